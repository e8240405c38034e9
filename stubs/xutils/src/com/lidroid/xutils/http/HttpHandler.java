/*
 * Stand-in for xUtils 2 (com.lidroid.xutils), which no registry here serves: only the members that
 * the app calls, doing real HTTP with java.net.HttpURLConnection.
 */
package com.lidroid.xutils.http;

public class HttpHandler<T> {
    private volatile boolean cancelled;

    /** A cancelled request calls back no more. */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
