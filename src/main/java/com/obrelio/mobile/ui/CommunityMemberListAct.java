/*
 * Paged list of a community's members, with role-based actions on long press. The detail arrives
 * as a serialized extra and supplies the community id and the viewer's role. MyListView drives
 * paging through onListLoad, which calls doGetList, and setRefreshing is called after every
 * successful kick or role change to reload the list. A long press stores the row position in the
 * list view's tag and opens the context menu. The menu builds items from the viewer's and the
 * target's roles and hands the position to onContextItemSelected inside each item's intent. A kick
 * also lowers the member count on the static CommunityManageAct.communityDetail, so the manage
 * screen shows the new count when it resumes.
 */
package com.obrelio.mobile.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.gson.reflect.TypeToken;
import com.obrelio.mobile.App;
import com.obrelio.mobile.AppConfig;
import com.obrelio.mobile.R;
import com.obrelio.mobile.bean.CommunityDetail;
import com.obrelio.mobile.bean.PageData;
import com.obrelio.mobile.bean.User;
import com.obrelio.mobile.core.HttpTask;
import com.obrelio.mobile.ui.widget.MyListView;
import com.obrelio.mobile.utils.MyTool;
import com.obrelio.mobile.utils.MyUtil;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;

public class CommunityMemberListAct extends BaseAct {
	private MyListView listView;
	CommunityDetail communityDetail;
	/**
	 * The context menu, the selection handler and the click handler all look rows up by position
	 * in this adapter.
	 */
	MyTool.MemberListAdapter listAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.c_list_act);
		setHeader("圈子成员");
		listView = (MyListView) findViewById(R.id.listView);
		
		communityDetail = (CommunityDetail) getIntent().getSerializableExtra("communityDetail");
		listAdapter = new MyTool.MemberListAdapter(mAct);
		listView.setAdapter(listAdapter);
		listView.setListener(new MyListView.ListOperateListener() {
			
			public void onListLoad(int page) {
				doGetList(page);
			}
			
			public void onListItemLongClick(int position) {
				// onCreateContextMenu unboxes this tag as an Integer, so it must be set before
				// showContextMenu is called.
				listView.setTag(position);
				listView.showContextMenu();
			}
			
			public void onListItemClick(int position) {
				User u = listAdapter.getItem(position);
				if(u != null){
					MyTool.doEnterUserMain(mAct, u.id);
				}
			}
		});
		// Registering the list is what makes showContextMenu reach onCreateContextMenu below.
		registerForContextMenu(listView);
		listView.setRefreshing();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		int pos = (Integer) v.getTag();
		MenuItem item0, item1, item2;
		User u = listAdapter.getItem(pos);
		
		// No menu is built for a missing row or for the signed-in user's own row; with no user
		// logged in, every non-null row qualifies.
		if(u != null && !(App.get().user !=null && u.id == App.get().user.id)){
			// Item ids match the switch in onContextItemSelected: 0 kicks, 1 makes a manager, 2
			// removes a manager. A creator can act on managers and members, a manager only on
			// plain members, and any other viewer role gets an empty menu.
			if(communityDetail.communityRole == AppConfig.CommunityRole.creator){ //我是队长
				if(u.communityRole == AppConfig.CommunityRole.manager){//管理员
					item0 = menu.add(Menu.NONE, 0, Menu.NONE, "踢出");
					// Each item carries the row position in its own intent, because
					// onContextItemSelected receives only the MenuItem.
					item0.setIntent(new Intent().putExtra("pos", pos));
					
					item2 = menu.add(Menu.NONE, 2, Menu.NONE, "取消管理员");
					item2.setIntent(new Intent().putExtra("pos", pos));
				}
				else if(u.communityRole == AppConfig.CommunityRole.member){//普通会员
					item0 = menu.add(Menu.NONE, 0, Menu.NONE, "踢出");
					item0.setIntent(new Intent().putExtra("pos", pos));
					item1 = menu.add(Menu.NONE, 1, Menu.NONE, "设置管理员");
					item1.setIntent(new Intent().putExtra("pos", pos));
				}
			}
			else if(communityDetail.communityRole == AppConfig.CommunityRole.manager){//我是管理员
				if(u.communityRole == AppConfig.CommunityRole.member){//普通会员
					item0 = menu.add(Menu.NONE, 0, Menu.NONE, "踢出");
					item0.setIntent(new Intent().putExtra("pos", pos));
					item1 = menu.add(Menu.NONE, 1, Menu.NONE, "设置管理员");
					item1.setIntent(new Intent().putExtra("pos", pos));
				}
			}
		}
	}
	
	public boolean onContextItemSelected(MenuItem item) {
		// The default -1 is used only when an item has no pos extra; the null check below skips
		// any position for which getItem finds no user.
		int pos = item.getIntent().getIntExtra("pos", -1);
		User u = listAdapter.getItem(pos);
		if(u != null){
			switch (item.getItemId()) {
			case 0:
				doRemove(u.id);
				break;
			case 1:
				setAdmin(u.id);
				break;
			case 2:
				removeAdmin(u.id);
				break;
			}
		}
		// Returns true for every item, so the selection counts as handled even when no action ran.
		return true;
	}
	
	private void doRemove(final long uid){
		MyUtil.showConfirmDlg(mAct, "确定要踢出该成员？", true, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(which == DialogInterface.BUTTON_POSITIVE){
					// consumerId names the member to remove; CommunityInfoAct and
					// CommunityManageAct call the same endpoint with only the community id.
					new HttpTask(mAct, AppConfig.Urls.community_removeConsumer + "?id="+communityDetail.id+"&consumerId="+uid)
					.setMethod(HttpRequest.HttpMethod.GET)
					.addResponseListener(new HttpTask.ResponseListener() {
						public void onResponse(int code, Object data)
								throws Exception {
							if(code == HttpTask.HttpCode.SUCCESSFUL){
								MyUtil.toast("踢出成功");
								listView.setRefreshing();
								// Changes the shared manage-screen detail by hand so its member
								// count is one lower when that screen resumes; this requires
								// CommunityManageAct.communityDetail to be set.
								CommunityManageAct.communityDetail.memberNo -= 1;
							}
						}
					}).start();
				}
			}
		});
	}
	
	private void setAdmin(final long uid){
		MyUtil.showConfirmDlg(mAct, "确定要设置该成员为管理员？", true, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(which == DialogInterface.BUTTON_POSITIVE){
					new HttpTask(mAct, AppConfig.Urls.community_setAdministration + "?id="+communityDetail.id+"&consumerId="+uid)
					.setMethod(HttpRequest.HttpMethod.GET)
					.addResponseListener(new HttpTask.ResponseListener() {
						public void onResponse(int code, Object data) throws Exception {
							if(code == HttpTask.HttpCode.SUCCESSFUL){
								MyUtil.toast("设置成功");
								listView.setRefreshing();
							}
						}
					}).start();
				}
			}
		});
	}
	
	private void removeAdmin(final long uid){
		MyUtil.showConfirmDlg(mAct, "确定要取消该成员为管理员？", true, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(which == DialogInterface.BUTTON_POSITIVE){
					new HttpTask(mAct, AppConfig.Urls.community_removeAdministration + "?id="+communityDetail.id+"&consumerId="+uid)
					.setMethod(HttpRequest.HttpMethod.GET)
					.addResponseListener(new HttpTask.ResponseListener() {
						public void onResponse(int code, Object data) throws Exception {
							if(code == HttpTask.HttpCode.SUCCESSFUL){
								MyUtil.toast("取消成功");
								listView.setRefreshing();
							}
						}
					}).start();
				}
			}
		});
	}
	
	private void doGetList(final int page){
		// A request made while a load is in progress is ignored. loadBegan and loadComplete
		// bracket each fetch, which is why loadComplete is called on every response code and not
		// only on success.
		if(listView.isLoading())return;
		listView.loadBegan();
		RequestParams p = new RequestParams();
		p.addQueryStringParameter("id", communityDetail.id+"");
		p.addQueryStringParameter("page", ""+ page);
		p.addQueryStringParameter("size", "" + AppConfig.PAGE_SIZE);
		
		new HttpTask(mAct, AppConfig.Urls.community_member_list).setShowPd(false)
		.setMethod(HttpRequest.HttpMethod.GET)
		.addResponseListener(new HttpTask.ResponseListener() {
			public void onResponse(int code, Object data) throws Exception {
				if(code == HttpTask.HttpCode.SUCCESSFUL){
					// The response text is parsed as PageData<User>; records become the page's
					// rows and totalRecordCount goes to setTotal.
					PageData<User> pageData = App.get().gson.fromJson(data.toString(), new TypeToken<PageData<User>>(){}.getType());
					List<User> list = pageData.records;
					listView.setTotal(pageData.totalRecordCount);
					// Page 0 or below replaces the adapter's rows, as after a refresh; any higher
					// page appends, so page 2 adds its up to PAGE_SIZE rows after those already
					// loaded.
					if(page<= 0){
						listAdapter.setDataList(list);
					}else{
						listAdapter.addDataList(list);
					}
				}
				listView.loadComplete();
			}
		}).start(p);
	}

	/**
	 * No click handling here; all actions go through the list listener and the context menu.
	 */
	@Override
	protected void onViewClick(View v) {
	}
}
