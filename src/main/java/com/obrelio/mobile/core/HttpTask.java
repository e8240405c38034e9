/*
 * Wraps a single xUtils HTTP call in the app's conventions: configure it through the chained
 * setters, add listeners, then call a start overload. start checks connectivity, shows a loading
 * dialog, adds the saved token as a header, defaults the content type to JSON and logs the request
 * before sending it. Every outcome, whether network failure, server error code or success, goes
 * through dealResponse. That method hides the dialog, toasts the error text, opens the login
 * screen for token codes and then passes the code and payload to each listener. The handler is
 * registered in HttpManager under the tag.
 */
package com.obrelio.mobile.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.common.utils.AppUtil;
import com.common.utils.CUtil;
import com.common.utils.HttpUtil;
import com.common.utils.LogUtil;
import com.obrelio.mobile.ui.LoginAct;
import com.obrelio.mobile.ui.widget.LoadingDialog;
import com.obrelio.mobile.utils.MyUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.http.client.multipart.MultipartEntity;

import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class HttpTask {
	/**
	 * Codes handed to listeners. SUCCESSFUL comes from the server's "c" field, and
	 * Unknow_EXCEPTION is the fallback when "c" is missing. This class itself produces NETWORK_NO,
	 * NETWORK_ERROR and APP_EXCEPTION, and the three TOKEN codes trigger the login redirect in
	 * dealResponse.
	 */
	public static class HttpCode {
		public final static int Unknow_EXCEPTION = 0xffff;

		/**
		 * 无网络
		 */
		public final static int NETWORK_NO = -2;

		/**
		 * 网络错误
		 */
		public final static int NETWORK_ERROR = -1;
		/**
		 * 成功
		 */
		public final static int SUCCESSFUL = 0;
		/**
		 * 无login
		 */
		public final static int TOKEN_REQUIRED = 2561;
		/**
		 * 非法login
		 */
		public final static int TOKEN_INVALID = 2562;
		/**
		 * 过期login
		 */
		public final static int TOKEN_EXPIRED = 2563;
		/**
		 * app异常
		 */
		public final static int APP_EXCEPTION = -3;

		public final static int minggan = 3331;
	}

	private Context mCtx;
	private String mUrl;
	/**
	 * When false, every toast is suppressed, including the one for a listener that throws; the
	 * login redirect still happens.
	 */
	private boolean isShowMsg = true; // 如果true，弹出错误信息
	private boolean isShowPd = true;
	private boolean isCancelPd = true;
	private int timeOutMs = 8000;
	/**
	 * The default of 0 retries means a single attempt, bounded by timeOutMs.
	 */
	private int maxNumRetries = 0;
	private String pdMsg = "宣旨中...";
	private LoadingDialog mPd;
	private String mRequestTag;
	private HttpRequest.HttpMethod method = HttpRequest.HttpMethod.POST;
	/**
	 * Public and shared by every task, so an entry added here changes the text shown for that code
	 * everywhere. For non-success server codes, an entry also replaces the server's own message.
	 */
	public static Map<Integer, String> mErrorCodeMap = new HashMap<Integer, String>();
	private ArrayList<ResponseListener> mResponseListeners;

	static {// 静态语句直接执行
		mErrorCodeMap.put(HttpCode.TOKEN_REQUIRED, "登录失效，请重新登录");
		mErrorCodeMap.put(HttpCode.TOKEN_INVALID, "登录失效，请重新登录");
		mErrorCodeMap.put(HttpCode.TOKEN_EXPIRED, "登录失效，请重新登录");
		mErrorCodeMap.put(HttpCode.NETWORK_ERROR, "网络出错");
		mErrorCodeMap.put(HttpCode.NETWORK_NO, "亲，没有网络哦");
		mErrorCodeMap.put(HttpCode.Unknow_EXCEPTION, "请求出错了");
		mErrorCodeMap.put(HttpCode.APP_EXCEPTION, "解析异常出错");

		mErrorCodeMap.put(HttpCode.minggan, "含有敏感词");

		// Server codes 3 and 261 get fixed texts (account locked, wrong username or password) that
		// override whatever message the server sends.
		mErrorCodeMap.put(3, "帐号已被锁定，请联系客服");

		mErrorCodeMap.put(261, "用户名或密码错误");

	}

	public static interface ResponseListener {

		void onResponse(int code, Object data) throws Exception;

	}

	/**
	 * Sends code 0 to onSuccess and every other code to onFailed. onFailed does nothing by
	 * default, so a failure only produces the toast unless the subclass overrides it.
	 */
	public static abstract class SimpleResponseListener implements
			ResponseListener {

		public abstract void onSuccess(Object data) throws Exception;

		public void onFailed(int code, Object data) throws Exception {

		}

		@Override
		public void onResponse(int code, Object data) throws Exception {
			if (code == HttpCode.SUCCESSFUL) {

				onSuccess(data);

			} else {
				onFailed(code, data);
			}
		}

	}

	public HttpTask(Context context, String url) {
		mCtx = context;
		mUrl = url;
		mResponseListeners = new ArrayList<ResponseListener>();
	}

	/**
	 * Expects a body shaped like {"c": code, "m": payload}. For {"c":261,"m":"x"}, listeners get
	 * the mapped text for 261; for an unmapped code such as 7, they get "x"; for
	 * {"c":0,"m":{...}}, they get the JSON object itself.
	 */
	private void parseResponseData(String data) {
		LogUtil.i(data);
		try {
			JSONObject json = new JSONObject(data);
			int code = json.optInt("c", HttpCode.Unknow_EXCEPTION);
			// get throws when "m" is absent, so that case, like malformed JSON, ends in the catch
			// and is reported as APP_EXCEPTION.
			Object payload = json.get("m");
			if (code != HttpCode.SUCCESSFUL) {
				String msg = mErrorCodeMap.get(code);
				if (!CUtil.isEmpty(msg)) {
					payload = msg;
				}
				if (code == HttpCode.Unknow_EXCEPTION) {
					payload = "请求出错了";
				}
			}
			dealResponse(code, payload);
		} catch (Exception e) {
			e.printStackTrace();
			dealResponse(HttpCode.APP_EXCEPTION);
		}
	}

	/**
	 * 包里面各种code的统一出来
	 * 
	 * @param code
	 */
	private void dealResponse(int code) {
		// Local failures have no server payload, so the mapped text becomes the data that
		// listeners receive; NETWORK_NO, for example, yields "亲，没有网络哦".
		dealResponse(code, mErrorCodeMap.get(code));
	}

	/**
	 * 每个网络请求成功与否的总的调度
	 * 
	 * @param code
	 * @param data
	 */
	private void dealResponse(int code, Object data) {
		// The dialog is closed first so that it goes away on every outcome, success included.
		hideProgress();
		if (code != HttpCode.SUCCESSFUL) {
			// A non-empty payload wins; otherwise the code's mapped text is shown, and showMsg
			// falls back to a generic text if that is null too.
			if (!MyUtil.isEmpty(data)) {
				showMsg(data.toString());
			} else {
				showMsg(mErrorCodeMap.get(code));
			}
			// The redirect runs before the listeners and does not depend on isShowMsg.
			if (code == HttpCode.TOKEN_EXPIRED // 登录过期
					|| code == HttpCode.TOKEN_INVALID // 非法登录
					|| code == HttpCode.TOKEN_REQUIRED) {
				mCtx.startActivity(new Intent(mCtx, LoginAct.class));
			}
		}
		// Listeners run in the order they were added, each inside its own try, so one that throws
		// does not stop the rest. They are also called on failure, with the message text as data.
		for (ResponseListener l : mResponseListeners) {
			try {
				l.onResponse(code, data);
			} catch (Exception e) {
				e.printStackTrace();
				showMsg(mErrorCodeMap.get(HttpCode.APP_EXCEPTION));
			}
		}
	}

	private void showMsg(String msg) {
		if (isShowMsg) {
			if (msg != null) {
				Toast.makeText(mCtx, msg, Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(mCtx, "未知错误", Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * Builds a new dialog on each call and keeps it in mPd for hideProgress. A failure while
	 * creating it is swallowed, and the request goes ahead without a dialog.
	 */
	private void showProgress() {
		if (isShowPd) {
			try {
				if (mCtx != null) {
					mPd = new LoadingDialog(mCtx);
					mPd.setMsg(pdMsg);
					mPd.setCancelable(isCancelPd);
					mPd.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	private void hideProgress() {
		if (mPd != null && mPd.isShowing()) {
			mPd.dismiss();
		}
	}

	public void start(RequestParams params) {
		start(params, null);
	}

	/**
	 * Sends with no body at all; start(String) wraps a non-empty string as a UTF-8 entity before
	 * calling the two-argument start.
	 */
	public void start() {
		start("");
	}

	public void start(String bodyStr) {
		RequestParams params = new RequestParams();
		if (!MyUtil.isEmpty(bodyStr)) {
			try {
				params.setBodyEntity(new StringEntity(bodyStr, "UTF-8"));
			} catch (UnsupportedCharsetException e) {
				e.printStackTrace();
			}
		}

		start(params, null);
	}

	/**
	 * 
	 * @param ContentType
	 *            null 会自动填充: params中不包含文件时为 application/json
	 */
	public void start(RequestParams params, String ContentType) {
		// Builds a single log line: the URL, a masked token, the query parameters and the body,
		// separated by six spaces.
		String separator = "      ";
		StringBuffer sb = new StringBuffer();
		sb.append(mUrl + separator);
		if (!AppUtil.isNetworkAvailable(mCtx)) {
			// With no network, nothing is sent and no dialog is shown. NETWORK_NO is posted 100 ms
			// later through a Handler bound to the calling thread's Looper, so start must run on a
			// thread that has one.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					dealResponse(HttpCode.NETWORK_NO);
				}
			}, 100);

		} else {
			showProgress();

			if (params == null) {
				params = new RequestParams();
			}

			// The token is sent as a "token" header, while the log line shows only asterisks in
			// its place.
			String token = PrefsManager.get().getToken();
			if (!TextUtils.isEmpty(token)) {
				sb.append("token=***" + separator);
				params.addHeader("token", token);
			}

			// With a null or empty ContentType, JSON is set unless the entity is multipart, in
			// which case no type is set here.
			if (MyUtil.isEmpty(ContentType)) {

				if (!(params.getEntity() instanceof MultipartEntity)) {// 不包含有文件类型
					params.setContentType("application/json");
				}
			} else {
				params.setContentType(ContentType);
			}

			List<NameValuePair> qlist = params.getQueryStringParams();
			if (!MyUtil.isEmpty(qlist)) {

				for (NameValuePair t : qlist) {
					sb.append("&");
					sb.append(t.getName() + "=" + t.getValue());
				}
				sb.append(separator);
			}

			// Only non-multipart bodies are logged; the entity's content stream is read to produce
			// the text.
			if (params.getEntity() != null
					&& !(params.getEntity() instanceof MultipartEntity)) {

				try {
					sb.append(HttpUtil.getInputStreamStr2(params.getEntity()
							.getContent()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (sb.length() > 0) {
				LogUtil.i(sb.toString());
			}

			// A new client is built for each call, and both cache expiries are set to 0 so that
			// responses are not reused from the xUtils HTTP cache.
			HttpUtils http = new HttpUtils();
			http.configTimeout(timeOutMs);
			http.configRequestRetryCount(maxNumRetries);
			http.configCurrentHttpCacheExpiry(0);
			http.configDefaultHttpCacheExpiry(0);
			HttpHandler httpHandler = http.send(method, mUrl, params,
					new RequestCallBack<String>() {

						// This only means the transport worked; the "c" code in the body decides
						// what listeners see.
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							parseResponseData(responseInfo.result);
						}

						// Any failure that xUtils reports is mapped to NETWORK_ERROR, and the
						// details are only printed.
						@Override
						public void onFailure(HttpException error, String msg) {
							error.printStackTrace();
							dealResponse(HttpCode.NETWORK_ERROR);
						}

						// Cancellation, whether through HttpManager or otherwise, only closes the
						// dialog, and listeners are not told.
						@Override
						public void onCancelled() {
							hideProgress();
						}
					});
			// Registered after sending, so a later task with the same tag cancels this one;
			// HttpManager must have been initialised by then.
			HttpManager.get().addToQueue(mRequestTag, httpHandler);
		}
	}

	/**
	 * Listeners are read when the result arrives, not when start runs, but all the other setters
	 * must be called before start.
	 */
	public HttpTask addResponseListener(ResponseListener listener) {
		mResponseListeners.add(listener);
		return this;
	}

	public HttpTask setShowMsg(boolean isShowMsg) {
		this.isShowMsg = isShowMsg;
		return this;
	}

	public HttpTask setShowPd(boolean isShowPd) {
		this.isShowPd = isShowPd;
		return this;
	}

	public HttpTask setCancelPd(boolean isCancelPd) {
		this.isCancelPd = isCancelPd;
		return this;
	}

	public HttpTask setMethod(HttpRequest.HttpMethod method) {
		this.method = method;
		return this;
	}

	public HttpTask setTimeOutMs(int timeOutMs) {
		this.timeOutMs = timeOutMs;
		return this;
	}

	public HttpTask setMaxNumRetries(int maxNumRetries) {
		this.maxNumRetries = maxNumRetries;
		return this;
	}

	public HttpTask setPdMsg(String pdMsg) {
		this.pdMsg = pdMsg;
		return this;
	}

	public HttpTask setTag(String tag) {
		mRequestTag = tag;
		return this;
	}

}
