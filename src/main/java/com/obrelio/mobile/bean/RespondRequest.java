/*
 * Holds a question id, content and a chosen option id, all nullable.
 */
package com.obrelio.mobile.bean;

public class RespondRequest {
    public Long questinId;
    public String content;
    public Long optionId;
}
