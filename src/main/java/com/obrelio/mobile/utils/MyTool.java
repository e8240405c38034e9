/*
 * Binds question, community and member records to recycled list rows, and offers three static
 * helpers that fetch a question, user or community by id and open the matching screen once the
 * response arrives. Each adapter inflates its row layout once and caches the child views in a
 * holder stored as the view's tag. It then rebinds every field on each getView call, so any view
 * state set for one item must be reset for the next. The helpers share one pattern: build a GET
 * HttpTask with the id as a query parameter, parse the success payload with the app's Gson
 * instance, then start an activity.
 */
package com.obrelio.mobile.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.common.ui.adapter.CBaseAdapter2;
import com.common.utils.CUtil;
import com.obrelio.mobile.App;
import com.obrelio.mobile.AppConfig;
import com.obrelio.mobile.R;
import com.obrelio.mobile.bean.CommunityDetail;
import com.obrelio.mobile.bean.CommunityResponse;
import com.obrelio.mobile.bean.Question;
import com.obrelio.mobile.bean.QuestionSimple;
import com.obrelio.mobile.bean.User;
import com.obrelio.mobile.core.HttpTask;
import com.obrelio.mobile.core.HttpTask.SimpleResponseListener;
import com.obrelio.mobile.ui.CommunityInfoAct;
import com.obrelio.mobile.ui.CommunityQuestionsAct;
import com.obrelio.mobile.ui.QuestionShowAct;
import com.obrelio.mobile.ui.UserMainAct;
import com.obrelio.mobile.ui.widget.GalleryDialog;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state of its own; it only groups the nested adapters and the static navigation helpers.
 */
public class MyTool {
	/**
	 * Row adapter for QuestionSimple items; thumbnail taps cast mContext to Activity, so it must
	 * be built with an Activity context or a tap throws ClassCastException.
	 */
	public static class QuestionListAdapter extends CBaseAdapter2<QuestionSimple> {
		public QuestionListAdapter(Context c) {
			super(c);
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			if (view == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(mContext).inflate(R.layout.guess_list_item, null);
				holder.contentTv = (TextView) view.findViewById(R.id.contentTv);
				holder.topIconIv = (ImageView) view.findViewById(R.id.topIconIv);
				holder.consumerTv = (TextView) view.findViewById(R.id.consumerTv);
				holder.createTimeTv = (TextView) view.findViewById(R.id.createTimeTv);
				holder.endTimeTv = (TextView) view.findViewById(R.id.endTimeTv);
				holder.jiangIv = (ImageView) view.findViewById(R.id.jiangIv);
				holder.jingIv = (ImageView) view.findViewById(R.id.jingIv);
				holder.commentTv = (TextView) view.findViewById(R.id.commentTv);
				holder.picLay = (LinearLayout) view.findViewById(R.id.picLay);
				holder.pic0Iv = (ImageView) view.findViewById(R.id.pic0Iv);
				holder.pic1Iv = (ImageView) view.findViewById(R.id.pic1Iv);
				holder.pic2Iv = (ImageView) view.findViewById(R.id.pic2Iv);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			final QuestionSimple item = getItem(position);
			// Built fresh per bind and captured by this row's click listeners, so a recycled row
			// opens the current item's images and never the previous item's.
			final List<String> imgList = new ArrayList<String>();
			// Clearing all three thumbnails first stops a recycled row from showing an earlier
			// picture when the new item has fewer images.
			holder.pic0Iv.setImageResource(R.color.transparent);
			holder.pic1Iv.setImageResource(R.color.transparent);
			holder.pic2Iv.setImageResource(R.color.transparent);
			if (CUtil.isEmpty(item.images)) {
				holder.picLay.setVisibility(View.GONE);
			} else {
				holder.picLay.setVisibility(View.VISIBLE);

				// At most three images are shown; an item with five images fills pic0 to pic2, and
				// imgList holds those same three in order.
				if (item.images.size() > 0) {
					imgList.add(item.images.get(0));
					MyUtil.displayImg(item.images.get(0), holder.pic0Iv);
				}
				if (item.images.size() > 1) {
					imgList.add(item.images.get(1));
					MyUtil.displayImg(item.images.get(1), holder.pic1Iv);
				}
				if (item.images.size() > 2) {
					imgList.add(item.images.get(2));
					MyUtil.displayImg(item.images.get(2), holder.pic2Iv);
				}
			}
			// Listeners are replaced on every bind; the empty check makes a tap do nothing when
			// the item had no images.
			holder.pic0Iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					if (!CUtil.isEmpty(imgList)) {
						new GalleryDialog((Activity) mContext, imgList).showPos(0);
					}
				}
			});
			holder.pic1Iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					if (!CUtil.isEmpty(imgList)) {
						new GalleryDialog((Activity) mContext, imgList).showPos(1);
					}
				}
			});
			holder.pic2Iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					if (!CUtil.isEmpty(imgList)) {
						new GalleryDialog((Activity) mContext, imgList).showPos(2);
					}
				}
			});

			holder.contentTv.setText(MyUtil.avoidNull(item.title));
			// An empty consumer falls back to AppConfig.NO_NAME so the field never shows blank.
			if (MyUtil.isEmpty(item.consumer)) {
				holder.consumerTv.setText(AppConfig.NO_NAME);
			} else {
				holder.consumerTv.setText(item.consumer);
			}

			holder.createTimeTv.setText(MyUtil.parseDate2(item.created));
			String endStr = MyUtil.getDayLeftStr(item.stopTime);
			// The colour depends on the exact text getDayLeftStr returns: equal to this literal
			// gives red, any other text gives green.
			if ("已结束".equals(endStr)) {
				holder.endTimeTv.setTextColor(mContext.getResources().getColor(R.color.mRed));
			} else {
				holder.endTimeTv.setTextColor(mContext.getResources().getColor(R.color.mgreen));
			}
			holder.endTimeTv.setText(endStr);

			// Concatenation turns the reply count into its text form, so a count of 7 shows as 7.
			holder.commentTv.setText("" + item.respondCount);
			// Each badge is explicitly shown or hidden so a recycled row never keeps the previous
			// item's visibility.
			if (item.isClassic) {
				holder.jingIv.setVisibility(View.VISIBLE);
			} else {
				holder.jingIv.setVisibility(View.GONE);
			}
			if (item.hasReward) {
				holder.jiangIv.setVisibility(View.VISIBLE);
			} else {
				holder.jiangIv.setVisibility(View.GONE);
			}
			if(item.stick){
				holder.topIconIv.setVisibility(View.VISIBLE);
			} else {
				holder.topIconIv.setVisibility(View.GONE);
			}
			return view;
		}

		private class ViewHolder {
			public TextView endTimeTv;
			public ImageView jiangIv;
			public ImageView jingIv;
			public ImageView pic0Iv;
			public ImageView pic1Iv;
			public ImageView pic2Iv;
			public TextView consumerTv;
			public TextView createTimeTv;
			public TextView contentTv;
			public TextView commentTv;
			public LinearLayout picLay;
			public ImageView topIconIv;
			
		}
	}

	/**
	 * Loads the full question by id, then opens QuestionShowAct for a result; nothing happens
	 * until the request succeeds.
	 */
	public static void doEnterQuestion(final Activity act, Long questionId) {
		new HttpTask(act, AppConfig.Urls.question_detail + "?questionId=" + questionId).setMethod(HttpMethod.GET)
				.addResponseListener(new SimpleResponseListener() {
					@Override
					public void onSuccess(Object data) throws Exception {
						Question q = App.get().gson.fromJson(data.toString(), Question.class);
						// The question is handed over through a static field rather than the
						// intent, so it must be assigned before the activity starts; 101 is the
						// request code the calling activity receives in onActivityResult.
						QuestionShowAct.question = q;
						act.startActivityForResult(new Intent(act, QuestionShowAct.class),
								101);
					}

				}).start();
	}

	/**
	 * Fetches the user by consumerId and opens UserMainAct with the parsed User in the user extra.
	 */
	public static void doEnterUserMain(final Activity act, Long consumerId) {
		new HttpTask(act, AppConfig.Urls.firend_self + "?consumerId=" + consumerId).setMethod(HttpMethod.GET)
				.addResponseListener(new SimpleResponseListener() {
					@Override
					public void onSuccess(Object data) throws Exception {
						User u = App.get().gson.fromJson(data.toString(), User.class);
						act.startActivity(new Intent(act, UserMainAct.class).putExtra("user", u));
					}

				}).start();
	}

	public static void doEnterCommunity(final Activity act, Long communityId) {
		new HttpTask(act, AppConfig.Urls.community_detail + "?id=" + communityId).setMethod(HttpMethod.GET)
				.addResponseListener(new SimpleResponseListener() {
					@Override
					public void onSuccess(Object data) throws Exception {
						CommunityDetail c = App.get().gson.fromJson(data.toString(), CommunityDetail.class);
						// Users who have not joined see the info screen; any other role goes
						// straight to the question list, and both receive the parsed detail as the
						// communityDetail extra.
						if(c.communityRole==AppConfig.CommunityRole.not_joined){
							act.startActivity(new Intent(act,CommunityInfoAct.class).putExtra("communityDetail", c));
						} else {
							act.startActivity(new Intent(act,CommunityQuestionsAct.class).putExtra("communityDetail", c));
						}
					}

				}).start();
	}

	

	
	/**
	 * Row adapter for community summaries showing name, certification flag, member count and
	 * description.
	 */
	public static class CommunityListAdapter extends CBaseAdapter2<CommunityResponse> {
		public CommunityListAdapter(Context c) {
			super(c);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			VH vh;
			if (convertView == null) {
				vh = new VH();
				convertView = View.inflate(mContext, R.layout.community_list_item, null);
				vh.nameTv = (TextView) convertView.findViewById(R.id.nameTv);
				vh.authFlagTv = (TextView) convertView.findViewById(R.id.authFlagTv);
				vh.themeTv = (TextView) convertView.findViewById(R.id.themeTv);
				vh.countTv = (TextView) convertView.findViewById(R.id.countTv);
				vh.descTv = (TextView) convertView.findViewById(R.id.descTv);
				convertView.setTag(vh);
			} else {
				vh = (VH) convertView.getTag();
			}
			CommunityResponse item = getItem(position);
			// Calling equals on the constant keeps a null auth from throwing; null or any other
			// status hides the flag.
			if (AppConfig.CommunityAuthStatus.CERTIFICATION.equals(item.auth)) {
				vh.authFlagTv.setVisibility(View.VISIBLE);
			} else {
				vh.authFlagTv.setVisibility(View.GONE);
			}

			vh.nameTv.setText(MyUtil.avoidNull(item.name));
			vh.themeTv.setText(MyUtil.avoidNull(""));
			// Shows membership as count over total, so a count of 12 and a total of 50 display as
			// 12/50.
			vh.countTv.setText(item.count + "/" + item.total);
			vh.descTv.setText(MyUtil.avoidNull(item.description));

			return convertView;
		}

		class VH {
			public TextView nameTv;
			public TextView authFlagTv;
			public TextView themeTv;
			public TextView countTv;
			public TextView descTv;
		}
	}

	/**
	 * Row adapter for community members showing avatar, nickname with a role icon, and address.
	 */
	public static class MemberListAdapter extends CBaseAdapter2<User> {
		public MemberListAdapter(Context c) {
			super(c);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			VH vh;
			if (convertView == null) {
				vh = new VH();
				convertView = View.inflate(mContext, R.layout.community_member_list_item, null);
				vh.iconIv = (ImageView) convertView.findViewById(R.id.iconIv);
				vh.nameTv = (TextView) convertView.findViewById(R.id.nameTv);
				vh.descTv = (TextView) convertView.findViewById(R.id.descTv);
				convertView.setTag(vh);
			} else {
				vh = (VH) convertView.getTag();
			}

			User item = getItem(position);

			// Avatars are loaded through displayHeadImg in both branches, with an empty path when
			// the user has no image.
			if(!MyUtil.isEmpty(item.image)) {
				MyUtil.displayHeadImg(item.image.filePath,vh.iconIv);
			} else {
				MyUtil.displayHeadImg("",vh.iconIv);
			}
			// Defaults are written back into the User itself, so they persist in the adapter's
			// list and are seen by anything else holding the same object.
			if(CUtil.isEmpty(item.nickName)){
				item.nickName = AppConfig.NO_NAME;
			}
			if(CUtil.isEmpty(item.address)){
				item.address = "地址：未知";
			}
			
			// Zero means no drawable, so ordinary members get the right-hand icon cleared; this
			// matters because a recycled row may still carry an owner or manager icon.
			int rightD = 0;
			if(item.communityRole==AppConfig.CommunityRole.creator) {
				rightD = R.drawable.community_owner_ic;
			} else if(item.communityRole==AppConfig.CommunityRole.manager) {
				rightD = R.drawable.community_manager_ic;
			}
			
			vh.nameTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, rightD, 0);
			vh.nameTv.setText(MyUtil.avoidNull(item.nickName));
			vh.descTv.setText(MyUtil.avoidNull(item.address));

			return convertView;
		}

		class VH {
			public ImageView iconIv;
			public TextView nameTv;
			public TextView descTv;
		}
	}

}
