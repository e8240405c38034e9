/*
 * Management screen for one community. It works entirely off the public static communityDetail,
 * which other screens set before starting it and which CommunityDescUpdateAct and
 * CommunityMemberListAct also change. Because update runs in onResume, changes made by those
 * screens (a new description, a lower member count) appear when the user returns here. The
 * viewer's role decides which controls show: the creator gets the verification and dissolve
 * controls, and every other role gets a leave button. Applicant review, group messaging and
 * verification hand off to other activities with the community id. Leaving and dissolving ask for
 * confirmation, call the server, broadcast community_destory and finish.
 */
package com.obrelio.mobile.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obrelio.mobile.App;
import com.obrelio.mobile.AppConfig;
import com.obrelio.mobile.R;
import com.obrelio.mobile.bean.CommunityAuth;
import com.obrelio.mobile.bean.CommunityDetail;
import com.obrelio.mobile.core.HttpTask;
import com.obrelio.mobile.utils.MyUtil;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;

public class CommunityManageAct extends BaseAct {
	
	TextView nameTv, dateTv, descTv, themesTv, memberCountTv, checkCountTv, authStatusTv;
	/**
	 * Shared across activities with no single owner: it stays set after this screen finishes, and
	 * CommunityInfoAct overwrites it before opening the description editor.
	 */
	public static CommunityDetail communityDetail;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.community_manage_act);
		setHeader("管理圈子");
		nameTv = (TextView) findViewById(R.id.nameTv);
		dateTv = (TextView) findViewById(R.id.dateTv);
		descTv = (TextView) findViewById(R.id.descTv);
		themesTv = (TextView) findViewById(R.id.themesTv);
		memberCountTv = (TextView) findViewById(R.id.memberCountTv);
		checkCountTv = (TextView) findViewById(R.id.checkCountTv);
		authStatusTv = (TextView) findViewById(R.id.authStatusTv);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing here rather than in onCreate picks up edits that screens opened from this one
		// made to communityDetail.
		update();
	}
	
	private void update(){
		// If no detail was set, the screen closes; the else keeps the view code from dereferencing
		// null.
		if(communityDetail == null){
			finish();
		}else{
			if(AppConfig.CommunityAuthStatus.CERTIFICATION.equals(communityDetail.auth)){
				findViewById(R.id.authFlagTv).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.authFlagTv).setVisibility(View.GONE);
			}
			nameTv.setText(MyUtil.avoidNull(communityDetail.name));
			dateTv.setText("创建于" + MyUtil.parseDate(communityDetail.created));
			descTv.setText(MyUtil.avoidNull(communityDetail.description));
			// For example, a memberNo of 12 is shown as 12人.
			memberCountTv.setText(MyUtil.avoidNull(communityDetail.memberNo+"人"));
			
			// The pending-applicant count appears only when it is positive; zero hides the label
			// rather than showing 0.
			if(communityDetail.checkMemberNo > 0){
				checkCountTv.setText(MyUtil.avoidNull(communityDetail.checkMemberNo+"人"));
				checkCountTv.setVisibility(View.VISIBLE);
			}else{
				checkCountTv.setVisibility(View.GONE);
			}
			// Only the creator gets the verification section and the dissolve button; the leave
			// button is shown exactly when those two are hidden.
			if(communityDetail.communityRole == AppConfig.CommunityRole.creator){
				findViewById(R.id.authenticLay).setVisibility(View.VISIBLE);
				findViewById(R.id.jiesanBtTv).setVisibility(View.VISIBLE);
				findViewById(R.id.outbtTv).setVisibility(View.GONE);
			}else{
				findViewById(R.id.authenticLay).setVisibility(View.GONE);
				findViewById(R.id.jiesanBtTv).setVisibility(View.GONE);
				findViewById(R.id.outbtTv).setVisibility(View.VISIBLE);
			}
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
			startActivity(new Intent(mAct, CommunityMemberListAct.class).putExtra("communityDetail", communityDetail));
			break;
		case R.id.descTv:
			// No extras are passed, because the editor reads communityDetail directly. It is
			// started without a request code, so the new description appears through onResume and
			// not through onActivityResult.
			startActivity(new Intent(mAct, CommunityDescUpdateAct.class));
			break;
		case R.id.outbtTv:
			MyUtil.showConfirmDlg(mAct, "确定要退出圈子？", true, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(which == DialogInterface.BUTTON_POSITIVE){
						// Unlike the kick in CommunityMemberListAct, this request carries only the
						// community id and no consumerId.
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
		case R.id.checkTv:
			startActivity(new Intent(mAct, CommunityApplyListAct.class).putExtra("communityId", communityDetail.id));
			break;
		case R.id.sendTv:
			startActivity(new Intent(mAct, CommunitySendAllAct.class).putExtra("communityId", communityDetail.id));
			break;
		case R.id.authenticTv:
			new HttpTask(mAct, AppConfig.Urls.community_authDetail + "?id="+communityDetail.id)
			.setMethod(HttpRequest.HttpMethod.GET)
			.addResponseListener(new HttpTask.ResponseListener() {
				public void onResponse(int code, Object data) throws Exception {
					if(code == HttpTask.HttpCode.SUCCESSFUL){
						// Gson returns null for empty input, and that case is treated as a
						// verification never submitted, so CommunityAuthAct always gets an object
						// with a status.
						CommunityAuth communityAuth = App.get().gson.fromJson(data.toString(), CommunityAuth.class);
						if(communityAuth == null){
							
							communityAuth = new CommunityAuth();
							communityAuth.auth = AppConfig.CommunityAuthStatus.NO_SUBMITTED;
						}
						// The community id is set on the client, so the next screen has it
						// whatever the server response contained.
						communityAuth.communityId = communityDetail.id;
						startActivity(new Intent(mAct, CommunityAuthAct.class).putExtra("communityAuth", communityAuth));
					}
				}
			}).start();
			break;
		case R.id.jiesanBtTv:
			
			//解散
			MyUtil.showConfirmDlg(mAct, "确定要解散该圈子？", true, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(which == DialogInterface.BUTTON_POSITIVE){
						MyUtil.showInputDlg(mAct, "请输入账户密码", null, null, true, new MyUtil.OnOkClick() {
							public void onOk(Object text) {
								String password = text.toString();
								if(MyUtil.isEmpty(password)){
									MyUtil.toast("请输入密码");
								}else{
									RequestParams p = new RequestParams();
									p.addQueryStringParameter("id", communityDetail.id+"");
									// Both the id and the password travel as query parameters of
									// the GET request.
									p.addQueryStringParameter("password", password);
									new HttpTask(mAct, AppConfig.Urls.community_dissolve)
									.setMethod(HttpRequest.HttpMethod.GET).addResponseListener(new HttpTask.ResponseListener() {
										public void onResponse(int code, Object data) throws Exception {
											if(code == HttpTask.HttpCode.SUCCESSFUL){
												MyUtil.toast("解散成功");
												MyUtil.sendBroadCast(AppConfig.Actions.community_destory, communityDetail.id+"");
												// RESULT_OK tells a caller that used
												// startActivityForResult that the community is gone,
												// while the broadcast reaches other listeners.
												setResult(RESULT_OK);
												finish();
											}
										}
									}).start(p);
								}
							}
						});
					}
				}
			});
			
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only forwards to the superclass; this screen handles no request codes.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
