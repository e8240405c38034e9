/*
 * Stand-in for xUtils 2 (com.lidroid.xutils), which no registry here serves: only the members that
 * the app calls, doing real HTTP with java.net.HttpURLConnection.
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
    private int exceptionCode;

    public HttpException(int exceptionCode, String msg) {
        super(msg);
        this.exceptionCode = exceptionCode;
    }

    public HttpException(Throwable cause) {
        super(cause.toString(), cause);
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
