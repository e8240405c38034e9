/*
 * Comment node whose comments list holds nested CommentResponse objects, forming a tree.
 */
package com.obrelio.mobile.bean;

import java.util.List;

public class CommentResponse {
    public long id;
    public Boolean active;
    public List<CommentResponse> comments;
    public ConsumerResponse fromConsumer;
    public String content;
    public ConsumerResponse owner;
}
