/*
 * Serializable pair of a media path and its description text.
 */
package com.obrelio.mobile.bean;

import java.io.Serializable;

public class MediaResponse implements Serializable {
    public String description;
    public String path;
}
