/*
 * Stand-in for xUtils 2 (com.lidroid.xutils), which no registry here serves: only the members that
 * the app calls, doing real HTTP with java.net.HttpURLConnection.
 */
package com.lidroid.xutils.http;

import com.lidroid.xutils.http.callback.RequestCallBack;

public class HttpHandler<T> {
    private final RequestCallBack<T> callBack;
    private volatile boolean cancelled;
    private volatile boolean answered;

    public HttpHandler(RequestCallBack<T> callBack) {
        this.callBack = callBack;
    }

    /** A cancelled request calls back no more; one not yet answered gets onCancelled. */
    public void cancel() {
        // Only the callback is dropped here, while xUtils also aborts the request itself.
        if (!cancelled && !answered) {
            callBack.onCancelled();
        }
        cancelled = true;
    }

    /** Marks the request answered; true when its answer is still to be delivered. */
    public boolean answer() {
        answered = true;
        return !cancelled;
    }
}
