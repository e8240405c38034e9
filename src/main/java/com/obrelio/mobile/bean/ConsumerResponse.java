/*
 * Serializable user summary with a nullable id, an Image and a nickname.
 */
package com.obrelio.mobile.bean;

import java.io.Serializable;

public class ConsumerResponse implements Serializable {
    public Long id;
    public Image image;
    public String nickName;
}
