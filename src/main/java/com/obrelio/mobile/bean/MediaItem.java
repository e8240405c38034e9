/*
 * Holds a single file path string, which is null until assigned.
 */
package com.obrelio.mobile.bean;

public class MediaItem {
    public String filePath;
}
