/*
 * Reason with an int id, a name and a created string.
 */
package com.obrelio.mobile.bean;

public class Reason {
    public int id;
    public String name;
    public String created;
}
