/*
 * Stand-in for xUtils 2 (com.lidroid.xutils), which no registry here serves: only the members that
 * the app calls, doing real HTTP with java.net.HttpURLConnection.
 */
package com.lidroid.xutils.http.client.multipart.content;

import org.apache.http.entity.ContentType;

import java.io.UnsupportedEncodingException;

/** A text part in UTF-8. */
public class StringBody extends org.apache.http.entity.mime.content.StringBody {
    public StringBody(String text) throws UnsupportedEncodingException {
        super(text, ContentType.create("text/plain", "UTF-8"));
    }
}
