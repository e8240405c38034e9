/*
 * Sends a friend request with a verification message of 1 to 50 characters to the user named by
 * the consumerId extra. On commit, the id and text go out as GET query parameters, and the screen
 * closes after a successful reply.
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
 * 好友申请
 */
public class FirendApplyAct extends BaseAct {
	EditText contentEt;
	long consumerId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firend_apply_act);
		setHeader("好友申请");
		contentEt = (EditText) findViewById(R.id.contentEt);
		// If the extra is missing the id is 0, which is still sent.
		consumerId = this.getIntent().getLongExtra("consumerId", 0);
	}

	@Override
	protected void onViewClick(View v) {
		switch (v.getId()) {
		case R.id.commitbtTv:
			String contennt = contentEt.getText().toString();
			// Empty text stops the submit first. Text over 50 chars stops it next, so a valid
			// message has 1 to 50 chars.
			if (MyUtil.isEmpty(contennt)) {
				MyUtil.toast("验证信息不能为空");
				return;
			}
			if (contennt.length() > 50) {
				MyUtil.toast("验证信息不能超过50字");
				return;
			}
			RequestParams p = new RequestParams();
			p.addQueryStringParameter("id", consumerId + "");
			p.addQueryStringParameter("content", contennt);
			new HttpTask(mAct, AppConfig.Urls.firend_apply)
					.setMethod(HttpRequest.HttpMethod.GET)
					.addResponseListener(new HttpTask.ResponseListener() {
						@Override
						public void onResponse(int code, Object data)
								throws Exception {
							// Only a successful code closes the screen. Any other code keeps the
							// typed text for another try.
							if (HttpTask.HttpCode.SUCCESSFUL == code) {
								MyUtil.toast("申请成功");
								finish();
							}
						}
					}).start(p);
			break;
		}
	}
}
