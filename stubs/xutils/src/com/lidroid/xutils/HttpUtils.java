/*
 * Stand-in for xUtils 2 (com.lidroid.xutils), which no registry here serves: only the members that
 * the app calls, doing real HTTP with java.net.HttpURLConnection.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpUtils {
    /**
     * Runs every request at once on an unbounded pool, where xUtils by default queues requests on
     * a pool of three threads.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private int timeoutMs = 15000;
    /**
     * Starts at no retry, where xUtils starts at three retries; send makes retryCount + 1 attempts
     * in all.
     */
    private int retryCount = 0;

    public HttpUtils configTimeout(int timeoutMs) {
        this.timeoutMs = timeoutMs;
        return this;
    }

    public HttpUtils configRequestRetryCount(int count) {
        this.retryCount = count;
        return this;
    }

    /** Responses are never cached by this stand-in. */
    public HttpUtils configCurrentHttpCacheExpiry(long expiry) {
        return this;
    }

    public HttpUtils configDefaultHttpCacheExpiry(long expiry) {
        return this;
    }

    public <T> HttpHandler<T> send(final HttpMethod method, final String url, final RequestParams params,
                                   final RequestCallBack<T> callBack) {
        final HttpHandler<T> handler = new HttpHandler<T>(callBack);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                HttpException error = null;
                String result = null;
                for (int i = 0; i <= retryCount && result == null; i++) {
                    try {
                        result = execute(method, url, params);
                    } catch (HttpException e) {
                        error = e;
                    }
                }
                final String body = result;
                final HttpException failure = error;
                MAIN.post(new Runnable() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void run() {
                        if (!handler.answer()) {
                            return;
                        }
                        if (body != null) {
                            callBack.onSuccess(new ResponseInfo<T>((T) body));
                        } else {
                            callBack.onFailure(failure, failure.getMessage());
                        }
                    }
                });
            }
        });
        return handler;
    }

    private String execute(HttpMethod method, String url, RequestParams params) throws HttpException {
        try {
            StringBuilder full = new StringBuilder(url);
            if (params != null) {
                for (NameValuePair p : params.getQueryStringParams()) {
                    full.append(full.indexOf("?") < 0 ? '?' : '&');
                    full.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
                }
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(full.toString()).openConnection();
            conn.setRequestMethod(method.name());
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setUseCaches(false);
            HttpEntity entity = params == null ? null : params.getEntity();
            if (params != null) {
                for (RequestParams.HeaderItem item : params.getHeaders()) {
                    // setRequestProperty replaces an earlier header of the same name, so a
                    // repeated addHeader sends only its last value, where xUtils adds both.
                    conn.setRequestProperty(item.header.getName(), item.header.getValue());
                }
                String type = params.getContentType();
                Header entityType = entity == null ? null : entity.getContentType();
                if (entityType != null && (type == null || type.isEmpty())) {
                    type = entityType.getValue();
                }
                if (type != null && !type.isEmpty()) {
                    conn.setRequestProperty("Content-Type", type);
                }
            }
            if (entity != null && method != HttpMethod.GET) {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                entity.writeTo(out);
                out.close();
            }
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new HttpException("HTTP " + status + " " + conn.getResponseMessage());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
            in.close();
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new HttpException(e);
        }
    }
}
