/*
 * Edits a community's description and whether joining needs approval. onCreate fills the form from
 * the static CommunityManageAct.communityDetail. The commit button checks the text, sends id,
 * description and isApplyCheck as GET query parameters, and on success writes both values back
 * into that same shared object before finishing. The caller must set
 * CommunityManageAct.communityDetail before starting this screen, because every read here goes
 * through it.
 */
package com.obrelio.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.obrelio.mobile.AppConfig;
import com.obrelio.mobile.R;
import com.obrelio.mobile.core.HttpTask;
import com.obrelio.mobile.utils.MyUtil;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;

public class CommunityDescUpdateAct extends BaseAct {
	
	EditText descEt;
	RadioGroup checkRg;
	/**
	 * Holds the choice made at commit time, so the asynchronous response callback copies into the
	 * shared detail exactly the value that was sent.
	 */
	boolean isCheck;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.community_desc_update_act);
		setHeader("圈子修改");
		descEt = (EditText) findViewById(R.id.descEt);
		checkRg = (RadioGroup) findViewById(R.id.checkRg);
		
		// check0Rb maps to isApplyCheck true and check1Rb to false; the commit handler applies the
		// same mapping in reverse.
		descEt.setText(CommunityManageAct.communityDetail.description);
		if(CommunityManageAct.communityDetail.isApplyCheck){
			checkRg.check(R.id.check0Rb);
		}else{
			checkRg.check(R.id.check1Rb);
		}
	}
	
	@Override
	protected void onViewClick(View v) {
		switch (v.getId()) {
		case R.id.commitBtTv:
			final String content = descEt.getText().toString();
			if(MyUtil.isEmpty(content)){
				MyUtil.toast("描述不能为空"); return;
			}
			// The limit is inclusive: a 200-character description passes and a 201-character one
			// is rejected before any request is made.
			if(content.length() > 200){
				MyUtil.toast("描述不能超过200字"); return;
			}
			RequestParams p = new RequestParams();
			p.addQueryStringParameter("id", ""+CommunityManageAct.communityDetail.id);
			p.addQueryStringParameter("description", content);
			if(checkRg.getCheckedRadioButtonId() == R.id.check0Rb){
				isCheck = true;
			}else{
				isCheck = false;
			}
			p.addQueryStringParameter("isApplyCheck", ""+isCheck);
			new HttpTask(mAct, AppConfig.Urls.community_update_desc)
			.setMethod(HttpRequest.HttpMethod.GET)
			.addResponseListener(new HttpTask.ResponseListener() {
				public void onResponse(int code, Object data) throws Exception {
					if(code == HttpTask.HttpCode.SUCCESSFUL){
						MyUtil.toast("更新成功");
						// The shared object changes only after the server reports success, so a
						// failed request leaves the cached detail untouched. The desc extra lets a
						// caller that used startActivityForResult refresh its own view.
						CommunityManageAct.communityDetail.isApplyCheck = isCheck;
						CommunityManageAct.communityDetail.description = content;
						setResult(RESULT_OK, new Intent().putExtra("desc", content));
						finish();
					}
				}
			}).start(p);
			break;
		}
	}
	
}
