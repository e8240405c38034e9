/*
 * Lets the logged-in user edit nickname, address and sex, starting from the values held in
 * App.get().user. onCreate fills the form, or finishes when no user is present. A click on saveBt
 * validates the fields and posts them as JSON. On success it copies them into the shared user,
 * saves it, broadcasts the change and returns RESULT_OK.
 */
package com.obrelio.mobile.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obrelio.mobile.App;
import com.obrelio.mobile.AppConfig;
import com.obrelio.mobile.R;
import com.obrelio.mobile.core.HttpTask;
import com.obrelio.mobile.core.PrefsManager;
import com.obrelio.mobile.utils.MyUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoUpdateAct extends BaseAct {

	TextView cellTv, sexTv;
	EditText nickNameEt, addrEt;
	RadioGroup sexRg;
	/**
	 * Kept as a field rather than a local so the response listener can read it; 2 is the value
	 * sent when neither sex0Rb nor sex1Rb is checked.
	 */
	int sex = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_info_update_act);
		setHeader("个人信息");

		cellTv = (TextView) findViewById(R.id.cellTv);
		sexTv = (TextView) findViewById(R.id.sexTv);
		nickNameEt = (EditText) findViewById(R.id.nickNameEt);
		addrEt = (EditText) findViewById(R.id.addrEt);
		sexRg = (RadioGroup) findViewById(R.id.sexRg);

		if (App.get().user == null) {
			finish();
		} else {
			// Radio ids are crossed with values: 0 checks sex1Rb and 1 checks sex0Rb, matching the
			// reverse mapping in onViewClick; null or values above 1 take the outer else and check
			// sex2Rb.
			if (App.get().user.sex != null && App.get().user.sex <= 1) {
				if (App.get().user.sex == 0) {
					sexRg.check(R.id.sex1Rb);
				} else if (App.get().user.sex == 1) {
					sexRg.check(R.id.sex0Rb);
				} else {
					sexRg.check(R.id.sex2Rb);
				}

				sexRg.setVisibility(View.VISIBLE);
				sexTv.setVisibility(View.GONE);
				sexTv.setText(MyUtil.parseSex(App.get().user.sex));
			} else {
				sexRg.setVisibility(View.VISIBLE);
				sexRg.check(R.id.sex2Rb);
				sexTv.setVisibility(View.GONE);
			}

			cellTv.setText(MyUtil.avoidNull(App.get().user.cellNo));
			nickNameEt.setText(MyUtil.avoidNull(App.get().user.nickName));
			addrEt.setText(MyUtil.avoidNull(App.get().user.address));
		}

	}

	@Override
	protected void onViewClick(View v) {

		switch (v.getId()) {
		case R.id.saveBt:
			final String nickName = nickNameEt.getText().toString();
			final String address = addrEt.getText().toString();

			// Checks run in order and stop at the first failure, so each click shows at most one
			// toast and sends nothing.
			if (MyUtil.isEmpty(nickName)) {
				MyUtil.toast("昵称不能为空");
				return;
			}

			if (nickName.length() > 8) {
				MyUtil.toast("昵称不能超过8个字");
				return;
			}

			if (MyUtil.isEmpty(address)) {
				MyUtil.toast("地址不能为空");
				return;
			}

			if (address.length() > 25) {
				MyUtil.toast("地址不能超过25个字");
				return;
			}

			sex = 2;
			if (sexRg.getCheckedRadioButtonId() == R.id.sex0Rb) {
				sex = 1;
			} else if (sexRg.getCheckedRadioButtonId() == R.id.sex1Rb) {
				sex = 0;
			}

			JSONObject post = new JSONObject();
			try {
				post.put("nickName", nickName);
				post.put("address", address);
				post.put("sex", sex + "");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			new HttpTask(mAct, AppConfig.Urls.insecure_update).addResponseListener(
				new HttpTask.ResponseListener() {

					@Override
					public void onResponse(int code, Object data)
					        throws Exception {
						// Any other code leaves the form open and the stored user unchanged.
						if (code == HttpTask.HttpCode.SUCCESSFUL) {
							MyUtil.toast("修改成功");

							App.get().user.address = address;
							App.get().user.nickName = nickName;
							App.get().user.sex = sex;
							// The in-memory user is updated before it is saved and before the
							// broadcast, so receivers of user_info_update see the new values.
							PrefsManager
							        .get()
							        .saveLastLoginedUser(App.get().user);
							MyUtil.sendBroadCast(AppConfig.Actions.user_info_update);
							
							setResult(RESULT_OK);
							finish();
						}
					}

				}).start(post.toString());
			break;
		}
	}
}
