/*
 * Theme id and name set by the constructor; checked defaults to false.
 */
package com.obrelio.mobile.bean;

public class Theme {
    public Integer id;
    public String name;
    public boolean checked;

    public Theme(Integer id, String name) {
        this.id = id;
        this.name = name;
    }
}
