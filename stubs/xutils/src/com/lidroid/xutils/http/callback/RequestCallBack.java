/*
 * Stand-in for xUtils 2 (com.lidroid.xutils), which no registry here serves: only the members that
 * the app calls, doing real HTTP with java.net.HttpURLConnection.
 */
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/** All methods are called on the main thread. */
public abstract class RequestCallBack<T> {
    /**
     * No onStart or onLoading exist here, though xUtils calls both.
     */
    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);

    /** Called when the request is cancelled before its answer arrives. */
    public void onCancelled() {
    }
}
