/*
 * Sends one message of at most 50 characters to a community whose id comes in the communityId
 * extra. The commit button checks the text, sends it with the id as GET query parameters, and
 * closes the screen after a successful reply. Any other reply leaves the text in place so it can
 * be sent again.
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
 * 圈子发站内信
 */
public class CommunitySendAllAct extends BaseAct {
	EditText descEt;
	long communityId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.community_send_all_act);
		setHeader("发站内信");
		descEt = (EditText) findViewById(R.id.descEt);
		// If the extra is missing the id is 0, and 0 is sent as it is.
		communityId = this.getIntent().getLongExtra("communityId", 0);
	}

	@Override
	protected void onViewClick(View v) {
		switch (v.getId()) {
		case R.id.commitBtTv:
			String content = descEt.getText().toString();
			if (MyUtil.isEmpty(content)) {
				MyUtil.toast("内容不能为空");
				return;
			}
			// length counts UTF-16 chars, so the 50 limit applies in char units, not in displayed
			// characters.
			if (content.length() > 50) {
				MyUtil.toast("内容不能超过50字");
				return;
			}
			RequestParams p = new RequestParams();
			p.addQueryStringParameter("id", communityId + "");
			p.addQueryStringParameter("message", content);
			new HttpTask(mAct, AppConfig.Urls.community_sendMsg2All)
					.setMethod(HttpRequest.HttpMethod.GET)
					.addResponseListener(new HttpTask.ResponseListener() {
						@Override
						public void onResponse(int code, Object data)
								throws Exception {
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
