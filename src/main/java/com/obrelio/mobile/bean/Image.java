/*
 * Serializable file reference with names, a path, and an existed flag that defaults to false.
 */
package com.obrelio.mobile.bean;

import java.io.Serializable;

public class Image implements Serializable {
    public String fileName;
    public String filePath;
    public String originalName;
    public boolean existed;
}
