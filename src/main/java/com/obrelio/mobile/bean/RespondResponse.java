/*
 * Respond with its comment list and three ConsumerResponse links; isCheck is a primitive that
 * defaults to false, while the other flags are nullable Booleans that may be absent.
 */
package com.obrelio.mobile.bean;

import java.util.List;

public class RespondResponse {
    public Long id;
    public String respondName;
    public String content;
    public Long created;
    public Boolean isWinning;//	是否中奖
    public Boolean active;
    public Long optionId;//	选项ID
    public List<CommentResponse> comments;
    public ConsumerResponse consumer;
    public ConsumerResponse owner;
    public ConsumerResponse fromConsumer;
    public String conclusion;
    public Boolean isOwner;
    public boolean isCheck;
}
