/*
 * Serializable choice with an int id, a code and its content text.
 */
package com.obrelio.mobile.bean;

import java.io.Serializable;

public class OptionResponse implements Serializable {
    public int id;
    public String code;
    public String content;
}
