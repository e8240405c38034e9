/*
 * Four string fields, c, cp, p and v, each null until set.
 */
package com.obrelio.mobile.bean;

public class RegistRequest {
    public String c;
    public String cp;
    public String p;
    public String v;
}
