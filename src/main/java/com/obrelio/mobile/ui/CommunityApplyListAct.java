/*
 * Shows the membership applications of one community as a paged list and lets the manager accept
 * or reject each one. The community id comes from the launching intent. The list view's load
 * callback calls doGetList with a page number, and each row's buttons call checkApply, which
 * refreshes the list after a successful decision. Both requests also update counters on the static
 * CommunityManageAct.communityDetail when that object is set.
 */
package com.obrelio.mobile.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.ui.adapter.CBaseAdapter2;
import com.google.gson.reflect.TypeToken;
import com.obrelio.mobile.App;
import com.obrelio.mobile.AppConfig;
import com.obrelio.mobile.R;
import com.obrelio.mobile.bean.PageData;
import com.obrelio.mobile.bean.User;
import com.obrelio.mobile.core.HttpTask;
import com.obrelio.mobile.ui.widget.MyListView;
import com.obrelio.mobile.utils.MyTool;
import com.obrelio.mobile.utils.MyUtil;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;

/**
 * 圈子申请记录
 */
public class CommunityApplyListAct extends BaseAct {
	long communityId;

	private MyListView listView;
	
	ListAdapter listAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.c_list_act);
		setHeader("申请记录");

		listView = (MyListView) findViewById(R.id.listView);
		// Defaults to 0 when the extra is missing, and that value is then sent as the id in every
		// request.
		communityId = getIntent().getLongExtra("communityId",0);

		listAdapter = new ListAdapter(mAct);
		listView.setAdapter(listAdapter);
		listView.setListener(new MyListView.ListOperateListener() {
			
			@Override
			public void onListLoad(int page) {
				doGetList(page);
			}
			
			@Override
			public void onListItemLongClick(int position) {
			}
			
			@Override
			public void onListItemClick(int position) {
				// Tapping the row itself opens the applicant's profile; this is separate from the
				// accept and reject buttons inside the row.
				User u = listAdapter.getItem(position);
				if(u != null){
					MyTool.doEnterUserMain(mAct, u.id);
				}
			}
		});
		listView.setRefreshing();
	}

	private void doGetList(final int page) {
		// The isLoading check drops a load request while another one is in flight, and loadBegan
		// and loadComplete bracket each request.
		if (!listView.isLoading()) {
			listView.loadBegan();
			RequestParams p = new RequestParams();
			p.addQueryStringParameter("id", communityId + "");
			p.addQueryStringParameter("page", page + "");
			p.addQueryStringParameter("size", "" + AppConfig.PAGE_SIZE);
			new HttpTask(mAct, AppConfig.Urls.community_applyList).setShowPd(false)
			.setMethod(HttpRequest.HttpMethod.GET).addResponseListener(new HttpTask.ResponseListener() {
				@Override
				public void onResponse(int code, Object data) throws Exception {
					if (code == HttpTask.HttpCode.SUCCESSFUL) {
						PageData<User> pageData = App.get().gson.fromJson(data.toString(), new TypeToken<PageData<User>>() {
							}.getType());
						List<User> list = pageData.records;
						// The total record count is copied into checkMemberNo on the shared
						// detail, but only when that static field is set.
						if(CommunityManageAct.communityDetail != null){
							CommunityManageAct.communityDetail.checkMemberNo = pageData.totalRecordCount;
						}
						
						listView.setTotal(pageData.totalRecordCount);
						// Page 0 or lower replaces the adapter's data, and any later page appends;
						// e.g. a response for page 2 adds its records after those already shown.
						if (page <= 0) {
							listAdapter.setDataList(list);
						} else {
							listAdapter.addDataList(list);
						}
					}
					// Called whatever the response code is, so a failed request still ends the
					// loading state and lets the next load through.
					listView.loadComplete();
				}
			}).start(p);
		}
	}

	@Override
	protected void onViewClick(View v) {
		
	}
	
	class VH {
		public ImageView iconIv;
		public TextView nameTv;
		public TextView descTv;
		public TextView agreeBtTv;
		public TextView rejectBtTv;
	}
	
	class ListAdapter extends CBaseAdapter2<User>{
		public ListAdapter(Context mContext) {
			super(mContext);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			VH vh;
			// Rows are recycled through a VH holder stored as the view tag, so findViewById runs
			// only when a row is first inflated.
			if (convertView == null) {
				vh = new VH();
				convertView = mLayoutInft.inflate(R.layout.community_apply_list_item, null);
				vh.iconIv = (ImageView) convertView.findViewById(R.id.iconIv);
				vh.nameTv = (TextView) convertView.findViewById(R.id.nameTv);
				vh.descTv = (TextView) convertView.findViewById(R.id.descTv);
				vh.agreeBtTv = (TextView) convertView.findViewById(R.id.agreeBtTv);
				vh.rejectBtTv = (TextView) convertView.findViewById(R.id.rejectBtTv);
				convertView.setTag(vh);
			} else {
				vh = (VH) convertView.getTag();
			}

			final User item = getItem(position);

			if(!MyUtil.isEmpty(item.image)){
				MyUtil.displayImg(item.image.filePath, vh.iconIv);
			}else{
				MyUtil.displayImg("", vh.iconIv);
			}
			vh.nameTv.setText(MyUtil.avoidNull(item.nickName));
			vh.descTv.setText(MyUtil.avoidNull(item.address));
			
			// The listeners are set again on every getView, so a recycled row acts on the user now
			// at this position and not on the one it showed before.
			vh.agreeBtTv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					checkApply(item.id, true);
				}
			});
			
			vh.rejectBtTv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					checkApply(item.id, false);
				}
			});
			
			return convertView;
		}
	}
	
	private void checkApply(long userId,final boolean isAgree){
		RequestParams p = new RequestParams();
		p.addQueryStringParameter("id", communityId + "");
		p.addQueryStringParameter("consumerId", userId + "");
		p.addQueryStringParameter("isAgree", isAgree + "");
		new HttpTask(mAct, AppConfig.Urls.community_check)
		.setMethod(HttpRequest.HttpMethod.GET).addResponseListener(new HttpTask.ResponseListener() {
			@Override
			public void onResponse(int code, Object data) throws Exception {
				if (code == HttpTask.HttpCode.SUCCESSFUL) {
					
					if(CommunityManageAct.communityDetail != null){
						// Only an accepted applicant raises memberNo; a rejection leaves the count
						// unchanged.
						if(isAgree){
							CommunityManageAct.communityDetail.memberNo ++;
						}
					}
					MyUtil.toast("操作成功");
					// The list refreshes only after a successful decision; a failure leaves it as
					// it is.
					listView.setRefreshing();
				}
			}
		}).start(p);
	}
}
