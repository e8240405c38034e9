/*
 * Serializable message with a type string and optional consumer, community and question ids and
 * names; every id and created are nullable Longs.
 */
package com.obrelio.mobile.bean;

import java.io.Serializable;

public class SysMsg implements Serializable {
    public Long id;
    public String type;
    public Long consumerId;
    public String consumerName;
    public Long communityId;
    public String communityName;
    public String content;
    public String msg;
    public Long created;
    public Long questionId;
    public String questionName;
}
