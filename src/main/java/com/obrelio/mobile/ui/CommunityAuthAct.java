/*
 * Displays a community's certification request. While the request has not been submitted, the user
 * can edit the company name and phone, pick images and submit. The CommunityAuth passed in the
 * intent sets the mode: only NO_SUBMITTED enables the fields, the header action and image picking.
 * A submit runs check, then an optional image re-encode, then httpSubmit. isDelHttp blocks a
 * second submit until each path ends.
 */
package com.obrelio.mobile.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.utils.CUtil;
import com.common.utils.ImageUtil;
import com.common.utils.LogUtil;
import com.obrelio.mobile.AppConfig;
import com.obrelio.mobile.R;
import com.obrelio.mobile.bean.CommunityAuth;
import com.obrelio.mobile.core.FileManager;
import com.obrelio.mobile.core.HttpTask;
import com.obrelio.mobile.utils.MyUtil;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.multipart.MultipartEntity;
import com.lidroid.xutils.http.client.multipart.content.FileBody;
import com.lidroid.xutils.http.client.multipart.content.StringBody;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * 圈子认证 申请 查看 提交
 */
public class CommunityAuthAct extends BaseAct {

	/**
	 * Required: onCreate throws when the intent carries no communityAuth extra.
	 */
	CommunityAuth communityAuth;

	TextView statusTv;
	EditText firmNameEt;
	EditText firmPhoneEt;
	ImageView yingyezhengIv;
	ImageView yingyefanIv;

	/**
	 * Set while a submit is in progress. Every exit path clears it again: success, a failed
	 * response, a validation failure, an image load failure or cancel, and an encoding error.
	 */
	boolean isDelHttp = false;

	String uri0;
	String uri1;
	/**
	 * file0 caches the re-encoded copy of the image at uri0, so a repeated submit can skip loading
	 * it again.
	 */
	File file0;
	File file1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.community_auth_act);
		setHeader("圈子认证");

		statusTv = (TextView) findViewById(R.id.statusTv);
		firmNameEt = (EditText) findViewById(R.id.firmNameEt);
		firmPhoneEt = (EditText) findViewById(R.id.firmPhoneEt);
		yingyezhengIv = (ImageView) findViewById(R.id.yingyezhengIv);
		yingyefanIv = (ImageView) findViewById(R.id.yingyefanIv);

		communityAuth = (CommunityAuth) getIntent().getSerializableExtra(
				"communityAuth");
		if (communityAuth == null) {
			throw new RuntimeException("没有传参过来");
		}
		// An auth value other than the three known ones keeps this default text, with the fields
		// locked and no header action.
		String statusText = "未认证";
		firmNameEt.setEnabled(false);
		firmPhoneEt.setEnabled(false);
		if (AppConfig.CommunityAuthStatus.NO_SUBMITTED.equals(communityAuth.auth)) {
			statusText = "未认证";
			setAction("提交", null);
			firmNameEt.setEnabled(true);
			firmPhoneEt.setEnabled(true);
		} else if (AppConfig.CommunityAuthStatus.PENDING_AUDIT.equals(communityAuth.auth)) {
			statusText = "待审核";
		} else if (AppConfig.CommunityAuthStatus.CERTIFICATION.equals(communityAuth.auth)) {
			statusText = "已认证";
		}
		statusTv.setText(statusText);
		firmNameEt.setText(CUtil.avoidNull(communityAuth.name));
		firmPhoneEt.setText(CUtil.avoidNull(communityAuth.phone));

		MyUtil.displayImg(communityAuth.image, yingyezhengIv);
	}

	@Override
	protected void onViewClick(View v) {
		// Clicks are ignored in every other status, so a pending or certified request is
		// read-only.
		if (AppConfig.CommunityAuthStatus.NO_SUBMITTED.equals(communityAuth.auth)) {
			switch (v.getId()) {
			case R.id.yingyezhengIv:
				// The request codes 91 and 92 tell onActivityResult which image slot the picked
				// picture belongs to.
				ImageUtil.selectImage(mAct, 91);
				break;
			case R.id.yingyefanIv:
				ImageUtil.selectImage(mAct, 92);
				break;

			case R.id.headerAction1:
				check();
				break;

			default:
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 91) {
				uri0 = ImageUtil.getReultImageUriOfselect(mAct, data);
				MyUtil.displayImg(uri0, yingyezhengIv);
				// Clearing the cached file makes check re-encode the newly picked image instead of
				// sending the old one.
				file0 = null;
			} else if (requestCode == 92) {
				uri1 = ImageUtil.getReultImageUriOfselect(mAct, data);
				MyUtil.displayImg(uri1, yingyefanIv);
				file1 = null;
			}
		}
	}

	private void check() {
		if (!isDelHttp) {
			isDelHttp = true;

			communityAuth.name = firmNameEt.getText().toString();
			communityAuth.phone = firmPhoneEt.getText().toString();

			if (CUtil.isEmpty(communityAuth.name)) {
				MyUtil.toast("请填写公司名称");
				isDelHttp = false;
			} else if (CUtil.isEmpty(communityAuth.phone)) {
				MyUtil.toast("请填写联系电话");
				isDelHttp = false;
			} else {
				boolean cellError = CUtil.checkCellError(communityAuth.phone);
				boolean homePhoneError = CUtil.checkHomePhoneError(communityAuth.phone);
				LogUtil.i(cellError + "   " + homePhoneError);
				// A phone is rejected only when it fails both the mobile and the landline check,
				// so passing either check is enough.
				if (cellError && homePhoneError) {
					MyUtil.toast("请填写正确的联系电话");
					isDelHttp = false;
				} else if (uri0 == null) {
					if (CUtil.isEmpty(communityAuth.image)) {
						MyUtil.toast("请选择营业执照图片");
						isDelHttp = false;
					} else {
						httpSubmit();
					}
				} else {
					if (file0 == null) {
						// The picked image is loaded at up to 720x720, saved as a JPEG to a fixed
						// cache path and then submitted.
						ImageLoader.getInstance().loadImage(uri0,
								new ImageSize(720, 720),
								new SimpleImageLoadingListener() {
									@Override
									public void onLoadingComplete(
											String imageUri, View view,
											Bitmap loadedImage) {
										String path = FileManager.get()
												.getCacheDirPath() + "auth0.jpg";
										ImageUtil.saveBitmapToLocal(
												loadedImage, path,
												Bitmap.CompressFormat.JPEG);
										file0 = new File(path);
										httpSubmit();
									}

									@Override
									public void onLoadingFailed(String imageUri, View view,
											FailReason failReason) {
										isDelHttp = false;
									}

									@Override
									public void onLoadingCancelled(String imageUri, View view) {
										isDelHttp = false;
									}
								});
					} else {
						httpSubmit();
					}
				}
			}
		}
	}

	private void httpSubmit() {
		try {
			RequestParams p = new RequestParams();
			MultipartEntity entity = new MultipartEntity();

			// The id part is sent only when id is non-null and positive; otherwise it is left out
			// of the form.
			if (communityAuth.id != null && communityAuth.id > 0) {
				entity.addPart("id", new StringBody(communityAuth.id + ""));
			}
			entity.addPart("communityId", new StringBody(
					communityAuth.communityId + ""));
			entity.addPart("name",
					new StringBody(communityAuth.name));
			entity.addPart("phone",
					new StringBody(communityAuth.phone));

			// The image part is added only when a re-encoded file exists on disk.
			if (file0 != null && file0.exists()) {
				entity.addPart("imgFile", new FileBody(file0));
			}

			p.setBodyEntity(entity);

			new HttpTask(mAct, AppConfig.Urls.community_auth).setCancelPd(false)
					.addResponseListener(new HttpTask.ResponseListener() {
						@Override
						public void onResponse(int code, Object data)
								throws Exception {
							if (code == HttpTask.HttpCode.SUCCESSFUL) {
								MyUtil.toast("提交认证成功");
								finish();
							}
							// Cleared on every response code, so a failed submit can be retried.
							isDelHttp = false;
						}
					}).start(p);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			isDelHttp = false;
		}
	}
}
