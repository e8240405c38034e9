/*
 * Fields for a comment: nullable Long ids, content and a type code.
 */
package com.obrelio.mobile.bean;

public class CommentResquest {
    public Long questionId;
    public Long respondId;
    public Long commentId;
    public String content;
    public Long fromConsumerId;
    public String type;
}
