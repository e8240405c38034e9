/*
 * Sends a private message of at most 50 characters to the user named by the consumerId extra. The
 * text and id go out as GET query parameters, and the screen closes after a successful reply.
 */
package com.obrelio.mobile.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.obrelio.mobile.AppConfig;
import com.obrelio.mobile.R;
import com.obrelio.mobile.core.HttpTask;
import com.obrelio.mobile.utils.MyUtil;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;

/**
 * 发站内信
 */
public class FirendSendAct extends BaseAct {
	EditText contentEt;
	long consumerId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firend_send_act);
		setHeader("发站内信");
		contentEt = (EditText) findViewById(R.id.contentEt);
		// If the extra is missing the id is 0, which is still sent.
		consumerId = this.getIntent().getLongExtra("consumerId", 0);
	}

	@Override
	protected void onViewClick(View v) {
		switch (v.getId()) {
		case R.id.commitbtTv:
			String contennt = contentEt.getText().toString();
			// The text must be non-empty and no longer than 50 chars. Either failure shows a toast
			// and sends nothing.
			if (MyUtil.isEmpty(contennt)) {
				MyUtil.toast("内容不能为空");
				return;
			}
			if (contennt.length() > 50) {
				MyUtil.toast("字数不能超过50");
				return;
			}
			RequestParams p = new RequestParams();
			p.addQueryStringParameter("id", consumerId + "");
			p.addQueryStringParameter("content", contennt);
			new HttpTask(mAct, AppConfig.Urls.firend_msg).setMethod(HttpRequest.HttpMethod.GET)
					.addResponseListener(new HttpTask.ResponseListener() {
						@Override
						public void onResponse(int code, Object data)
								throws Exception {
							// Only a successful code closes the screen. Any other code keeps the
							// typed text.
							if (HttpTask.HttpCode.SUCCESSFUL == code) {
								MyUtil.toast("发送成功");
								finish();
							}
						}
					}).start(p);
			break;
		}
	}
}
