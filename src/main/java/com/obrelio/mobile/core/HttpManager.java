/*
 * Process-wide registry of in-flight xUtils requests keyed by a tag, so that a newer request can
 * replace an older one. init must run once before get, which otherwise logs an error and returns
 * null. The stored context is the application context, so holding it does not keep an Activity
 * alive.
 */
package com.obrelio.mobile.core;

import android.content.Context;

import com.common.utils.LogUtil;
import com.obrelio.mobile.utils.MyUtil;
import com.lidroid.xutils.http.HttpHandler;

import java.util.HashMap;
import java.util.Map;

public class HttpManager {
	private static Context mAppContext;
	private static HttpManager mInstance;
	private Map<String, HttpHandler> taskQueue = new HashMap<String, HttpHandler>();

	public static void init(Context context) {
		if (mInstance == null) {
			mInstance = new HttpManager(context);
		}
	}

	private HttpManager(Context context) {
		mAppContext = context.getApplicationContext();
	}

	public static HttpManager get() {
		if (mInstance == null) {
			LogUtil.e("NetworkController should init when the app Oncreate!");
		}
		return mInstance;
	}



	/**
	 * Reusing a tag cancels the handler already stored under it and stores the new one in its
	 * place; empty tags are not tracked at all.
	 */
	public void addToQueue(String tag, HttpHandler req) {
		if (!MyUtil.isEmpty(tag)) {
			HttpHandler h = taskQueue.get(tag);
			if (h != null) {
				h.cancel();
			}
			taskQueue.put(tag, req);
		}
	}

	public void cancelRequest(String tag) {
		if (!MyUtil.isEmpty(tag)) {
			HttpHandler h = taskQueue.get(tag);
			if (h != null) {
				h.cancel();
			}
		}
	}



}
