/*
 * Version record with id, name, description, a forceUpdate flag that defaults to false, and a
 * downUrl string.
 */
package com.obrelio.mobile.bean;

public class Version {
    public int id;
    public String name;
    public String description;
    public boolean forceUpdate;
    public String downUrl;
}
