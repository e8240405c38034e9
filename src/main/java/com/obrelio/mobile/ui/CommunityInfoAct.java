/*
 * Shows a read-only summary of one community, received as a serialized CommunityDetail extra, with
 * links to the member list and the description editor plus a leave button. The editor reads the
 * static CommunityManageAct.communityDetail, so this screen copies its own detail there before
 * launching it with request code 101. It then shows the returned text in onActivityResult. Leaving
 * calls the remove endpoint with only the community id, broadcasts community_destory with that id,
 * and closes the screen.
 */
package com.obrelio.mobile.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obrelio.mobile.AppConfig;
import com.obrelio.mobile.R;
import com.obrelio.mobile.bean.CommunityDetail;
import com.obrelio.mobile.core.HttpTask;
import com.obrelio.mobile.utils.MyUtil;
import com.lidroid.xutils.http.client.HttpRequest;

public class CommunityInfoAct extends BaseAct {
	
	TextView nameTv, dateTv, descTv, themesTv, memberCountTv;
	/**
	 * Read once from the intent in onCreate and used by update and by every click handler.
	 */
	CommunityDetail communityDetail;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.community_info_act);
		setHeader("圈子详情");
		nameTv = (TextView) findViewById(R.id.nameTv);
		dateTv = (TextView) findViewById(R.id.dateTv);
		descTv = (TextView) findViewById(R.id.descTv);
		themesTv = (TextView) findViewById(R.id.themesTv);
		memberCountTv = (TextView) findViewById(R.id.memberCountTv);
		
		communityDetail = (CommunityDetail) getIntent().getSerializableExtra("communityDetail");
		update();
	}
	
	private void update(){
		// Without the extra there is nothing to show, so the screen finishes; the else branch
		// keeps the view code from dereferencing null.
		if(communityDetail == null){
			finish();
		}else{
			// Only users who have not joined lose the leave button; every other role keeps it.
			if(communityDetail.communityRole == AppConfig.CommunityRole.not_joined){
				findViewById(R.id.outbtTv).setVisibility(View.GONE);
			}
			if(AppConfig.CommunityAuthStatus.CERTIFICATION.equals(communityDetail.auth)){
				findViewById(R.id.authFlagTv).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.authFlagTv).setVisibility(View.GONE);
			}
			nameTv.setText(MyUtil.avoidNull(communityDetail.name));
			dateTv.setText("创建于" + MyUtil.parseDate(communityDetail.created));
			descTv.setText(MyUtil.avoidNull(communityDetail.description));
			memberCountTv.setText(MyUtil.avoidNull(communityDetail.memberNo));
			// Joins theme names with the enumeration comma, so [A, B, C] becomes A、B、C; the length
			// check skips the separator before the first name.
			if(!MyUtil.isEmpty(communityDetail.themeName)){
				StringBuffer sb = new StringBuffer();
				for(String s : communityDetail.themeName){
					if(sb.length() > 0){
						sb.append("、");
					}
					sb.append(s);
				}
				themesTv.setText(sb.toString());
			}else{
				themesTv.setText("");
			}
		}
	}
	
	@Override
	protected void onViewClick(View v) {
		switch (v.getId()) {
		case R.id.memberTv:
			// the member list reads the whole community detail from this extra
			startActivity(new Intent(mAct, CommunityMemberListAct.class).putExtra("communityDetail", communityDetail));
			break;
		case R.id.descTv:
			// CommunityDescUpdateAct reads and writes this static field, so it must be set before
			// launch; on success that screen updates this same object.
			CommunityManageAct.communityDetail = communityDetail;
			startActivityForResult(new Intent(mAct, CommunityDescUpdateAct.class)
			.putExtra("communityId", communityDetail.id)
			.putExtra("desc", communityDetail.description), 101);
			break;
		case R.id.outbtTv:
			MyUtil.showConfirmDlg(mAct, "确定要退出圈子？", true, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(which == DialogInterface.BUTTON_POSITIVE){
						new HttpTask(mAct, AppConfig.Urls.community_removeConsumer + "?id="+communityDetail.id)
						.setMethod(HttpRequest.HttpMethod.GET)
						.addResponseListener(new HttpTask.ResponseListener() {
							public void onResponse(int code, Object data)
									throws Exception {
								if(code == HttpTask.HttpCode.SUCCESSFUL){
									MyUtil.toast("成功退出圈子");
									MyUtil.sendBroadCast(AppConfig.Actions.community_destory, communityDetail.id+"");
									finish();
								}
							}
						}).start();
					}
				}
			});
			
			break;
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the description editor uses request code 101, and its result carries the new text
		// in the desc extra.
		if(resultCode == RESULT_OK && requestCode == 101){
			String desc = data.getStringExtra("desc");
			descTv.setText(desc);
		}
	}
}
