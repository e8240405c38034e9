/*
 * Stand-in for xUtils 2 (com.lidroid.xutils), which no registry here serves: only the members that
 * the app calls, doing real HTTP with java.net.HttpURLConnection.
 */
package com.lidroid.xutils.http;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

public class RequestParams {
    private final List<HeaderItem> headers = new ArrayList<HeaderItem>();
    private final List<NameValuePair> queryStringParams = new ArrayList<NameValuePair>();
    private HttpEntity bodyEntity;
    private String contentType;

    public void addHeader(String name, String value) {
        headers.add(new HeaderItem(new BasicHeader(name, value)));
    }

    public List<HeaderItem> getHeaders() {
        return headers;
    }

    /** Sent URL-encoded after the URL's own query; a name may repeat. */
    public void addQueryStringParameter(String name, String value) {
        queryStringParams.add(new BasicNameValuePair(name, value));
    }

    public List<NameValuePair> getQueryStringParams() {
        return queryStringParams;
    }

    public void setBodyEntity(HttpEntity bodyEntity) {
        this.bodyEntity = bodyEntity;
    }

    public HttpEntity getEntity() {
        // Returns only what setBodyEntity gave, where xUtils builds a form or multipart body from
        // body parameters when none is set.
        return bodyEntity;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }

    public class HeaderItem {
        public final Header header;

        public HeaderItem(Header header) {
            this.header = header;
        }
    }
}
