/*
 * Holds a question id together with a chosen option id and value.
 */
package com.obrelio.mobile.bean;

public class GongbuRequest {
    public Long checkOptionId;
    public String checkValue;
    public Long questionId;
}
