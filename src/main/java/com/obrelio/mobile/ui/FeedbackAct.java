/*
 * Collects a phone number and feedback text, checks them, and posts them as a JSON body to the
 * feedback URL. A logged-in user's stored number fills the phone field, which is then locked. The
 * screen closes only after a successful reply.
 */
package com.obrelio.mobile.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.common.utils.CUtil;
import com.obrelio.mobile.App;
import com.obrelio.mobile.AppConfig;
import com.obrelio.mobile.R;
import com.obrelio.mobile.core.HttpTask;
import com.obrelio.mobile.utils.MyUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈
 */
public class FeedbackAct extends BaseAct {
	EditText cellEt, contentEt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_act);
		setHeader("意见反馈");

		cellEt = (EditText) findViewById(R.id.cellEt);
		contentEt = (EditText) findViewById(R.id.contentEt);
		// The prefill needs a user object with a non-empty cellNo. Otherwise the field stays empty
		// and editable.
		if (null != App.get().user
				&& !CUtil.isEmpty(App.get().user.cellNo)) {
			cellEt.setText(App.get().user.cellNo);
			cellEt.setEnabled(false);
		}
	}

	@Override
	protected void onViewClick(View v) {
		switch (v.getId()) {
		case R.id.submitBt:
			httpSubmit();
			break;
		}
	}

	private void httpSubmit() {
		String cell = cellEt.getText().toString();
		String content = contentEt.getText().toString();
		// The checks run in order: empty phone, invalid phone, empty content. Only the first
		// failing check shows its toast.
		if (CUtil.isEmpty(cell)) {
			MyUtil.toast("手机号码不能为空");
			return;
		}
		// checkCellError is treated as true for an invalid number, so true stops the submit here.
		if (CUtil.checkCellError(cell)) {
			MyUtil.toast("手机号码格式不正确");
			return;
		}
		if (CUtil.isEmpty(content)) {
			MyUtil.toast("内容不能为空");
			return;
		}
		JSONObject post = new JSONObject();
		// A JSONException from put is only printed, and the request is still sent with whatever
		// fields were set.
		try {
			post.put("content", content);
			post.put("phone", cell);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Unlike the other forms, the body here is the JSON string and no method is set, so
		// HttpTask uses its own default.
		new HttpTask(mAct, AppConfig.Urls.question_feedback)
				.addResponseListener(new HttpTask.ResponseListener() {
					@Override
					public void onResponse(int code, Object data)
							throws Exception {
						if (HttpTask.HttpCode.SUCCESSFUL == code) {
							MyUtil.toast("提交成功，感谢您的反馈");
							finish();
						}
					}
				}).start(post.toString());
	}
}
