/*
 * Lists system notifications in pages and lets the user clear them all. doGetList fetches pages
 * from the advice-list endpoint into SysMsgListAdapter, guarded by the list view's loading flags.
 * The header action asks for confirmation and calls the clean endpoint. On success it refreshes
 * the list, zeroes the cached advice count and broadcasts msg_clear. The adapter turns each
 * message type into a sentence whose sender name and target title are clickable spans. These spans
 * lead to the user, question, community or application screens.
 */
package com.obrelio.mobile.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.common.ui.adapter.CBaseAdapter2;
import com.common.utils.CUtil;
import com.google.gson.reflect.TypeToken;
import com.obrelio.mobile.App;
import com.obrelio.mobile.AppConfig;
import com.obrelio.mobile.R;
import com.obrelio.mobile.bean.PageData;
import com.obrelio.mobile.bean.SysMsg;
import com.obrelio.mobile.core.HttpTask;
import com.obrelio.mobile.ui.widget.MyListView;
import com.obrelio.mobile.utils.MyTool;
import com.obrelio.mobile.utils.MyUtil;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;

import java.lang.reflect.Type;
import java.util.List;

public class MySysMsgAct extends BaseAct
{
	MyListView listView;
	SysMsgListAdapter listAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.c_list_act);
		setHeader("系统通知");
		setAction("清空", null);
	
		listView = (MyListView)findViewById(R.id.listView);
		listAdapter = new SysMsgListAdapter(mAct);
		listView.setAdapter(listAdapter);
		
		listView.setListener(new MyListView.ListOperateListener() {
			@Override
			public void onListLoad(int page) 
			{
				doGetList(page);
			}

			@Override
			public void onListItemLongClick(int position)
			{

			}

			@Override
			public void onListItemClick(int position)
			{

			}
		});
		
		listView.getRefreshableView().setSelector(R.color.transparent);
		listView.setRefreshing();
		
		// This is sent through LocalBroadcastManager, so only receivers registered inside this app
		// process get it, once per creation of the screen.
		LocalBroadcastManager.getInstance(mAct).sendBroadcast(new Intent(AppConfig.Actions.user_info_update)); //更新用户额外信息
	}
	
	@Override
	protected void onViewClick(View v)
	{
		switch (v.getId()) 
		{
		case R.id.headerAction1:
			// Only the positive button goes on to the request; any other button leaves the
			// notifications untouched.
			MyUtil.showConfirmDlg(mAct, "确定要清空通知消息？", true, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					if(which == DialogInterface.BUTTON_POSITIVE)
					{
						new HttpTask(mAct, AppConfig.Urls.insecure_cleanAdvice)
							.setMethod(HttpRequest.HttpMethod.GET)
							.addResponseListener(new HttpTask.ResponseListener() {
								@Override
								public void onResponse(int code, Object data) throws Exception
								{
									// Nothing changes locally unless the server reports success.
									// On success the list reloads, App's cached user.adviceNo
									// drops to 0 and msg_clear is broadcast.
									if(code == HttpTask.HttpCode.SUCCESSFUL)
									{
										MyUtil.toast("已清空所有消息");
										listView.setRefreshing();
										
										App.get().user.adviceNo = 0;
										MyUtil.sendBroadCast(AppConfig.Actions.msg_clear);
									}
								}
							})
							.start();
					}
				}
			});
			
			break;

		default:
			break;
		}
	}
	
	private void doGetList(final int page)
	{
		// Load calls that arrive while a fetch is running are dropped. loadBegan and the
		// loadComplete call below keep that flag balanced.
		if(!listView.isLoading())
		{
			listView.loadBegan();
			
			RequestParams p = new RequestParams();
			p.addQueryStringParameter("page", page + "" );
			p.addQueryStringParameter("size", "" + AppConfig.PAGE_SIZE);

			new HttpTask(mAct, AppConfig.Urls.insecure_adviceList)
				.setShowPd(false)
				.setMethod(HttpRequest.HttpMethod.GET)
				.addResponseListener(new HttpTask.ResponseListener() {
					@Override
					public void onResponse(int code, Object data)
							throws Exception
					{
						if (code == HttpTask.HttpCode.SUCCESSFUL) 
						{
							// The anonymous TypeToken subclass preserves PageData of SysMsg at
							// runtime for Gson.
							Type t = new TypeToken<PageData<SysMsg>>() {}.getType();
							PageData<SysMsg> pageData = App.get().gson.fromJson(data.toString(), t);
							List<SysMsg> list = pageData.records;
							
							listView.setTotal(pageData.totalRecordCount);
							
							// A page of 0 or less replaces all rows; a higher page appends its
							// records to those already shown.
							if(page <= 0) {
								listAdapter.setDataList(list);
							}
							else {
								listAdapter.addDataList(list);
							}
						}
						
						// This runs for any response code, so a failed fetch still ends the
						// loading state.
						listView.loadComplete();
					}
				})
				.start(p);
		}
	}
	
	/**
	 * The adapter is built on CBaseAdapter2, which provides mContext and getItem. Each row shows a
	 * date, an optional plain message and a generated sentence with clickable spans.
	 */
	public class SysMsgListAdapter extends CBaseAdapter2<SysMsg>
	{

		public SysMsgListAdapter(Context c)
		{
			super(c);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			VH vh;
			// Views are inflated and looked up only for a new row and cached in its tag. A
			// recycled row reuses the cached VH, so every view must be set again on each call.
			if(convertView == null) 
			{
				vh = new VH();
				
				convertView = View.inflate(mContext, R.layout.sysmsg_list_item, null);
				
				vh.dateTv = (TextView)convertView.findViewById(R.id.dateTv);
				vh.msgTv = (TextView)convertView.findViewById(R.id.msgTv);
				vh.contentTv = (TextView)convertView.findViewById(R.id.contentTv);
				
				convertView.setTag(vh);
			}
			else {
				vh = (VH) convertView.getTag();
			}
			
			// The item is final because the click spans below read it when tapped, long after
			// getView has returned.
			final SysMsg item = getItem(position);
			
			vh.dateTv.setText(MyUtil.parseDate(item.created));

			// The fallback name is written back into the item itself. who is therefore never empty
			// here, and later binds of the same item see the fallback too.
			if(MyUtil.isEmpty(item.consumerName)) {
				item.consumerName = "官方";
			}
			
			String s = "";
			String who = "";
			String aim = "";
			
			// Visibility is set in both branches because a recycled row may still be GONE from an
			// earlier message with no text.
			if(MyUtil.isEmpty(item.msg)) {
				vh.msgTv.setVisibility(View.GONE);
			}
			else {
				vh.msgTv.setVisibility(View.VISIBLE);
				vh.msgTv.setText(MyUtil.avoidNull(item.msg));
			}

			who = CUtil.avoidNull(item.consumerName);
			
			// Each type builds s from who and, for question or community types, from aim, the
			// title wrapped in 《》. aim is a bare 《》 when the id is null and stays empty for the
			// friend and MESSAGE types. An unknown type leaves s empty, so the row shows nothing
			// and gets no spans.
			if(AppConfig.SysMsgType.AGREED_FRIEND.equals(item.type)) 
			{
				s = who + "  同意了您的好友请求";
			}
			else if(AppConfig.SysMsgType.AGREED_JOIN_COMMUNITY.equals(item.type))
			{
				if(item.communityId != null) 
				{
					aim = "《" + item.communityName + "》";
				}
				else {
					aim = "《》";
				}
				
				s = who + "  同意您加入圈子  " + aim;
			}
			else if(AppConfig.SysMsgType.ANSWER.equals(item.type)) 
			{
				if(item.questionId != null) 
				{
					aim = "《" + item.questionName + "》";
				}
				else {
					aim = "《》";
				}
				
				s = who + "  回答了您的题目  " + aim;
			}
			else if(AppConfig.SysMsgType.APPLY_FRIEND.equals(item.type)) 
			{
				s = who + "  申请加您为好友";
			}
			else if(AppConfig.SysMsgType.APPLY_JOIN_COMMUNITY.equals(item.type)) 
			{
				if(item.communityId != null) 
				{
					aim = "《" + item.communityName + "》";
				}
				else {
					aim = "《》";
				}
				
				s = who + "  申请加入您的圈子  " + aim;
			}
			else if(AppConfig.SysMsgType.COMMENT_QUESTION.equals(item.type)) 
			{
				if(item.questionId != null) 
				{
					aim = "《" + item.questionName + "》";
				}
				else {
					aim = "《》";
				}
				
				s = who + "  评论了您的题目  " + aim;
			}
			else if(AppConfig.SysMsgType.COMMENT_USER.equals(item.type)) 
			{
				if(item.questionId != null) 
				{
					aim = "《" + item.questionName + "》";
				}
				else {
					aim = "《》";
				}
				
				s = who + "  在题目  " + aim + "  中回复了您  ";
			}
			else if(AppConfig.SysMsgType.COMMENT_REPLY.equals(item.type)) 
			{
				if(item.questionId != null) 
				{
					aim = "《" + item.questionName + "》";
				}
				else {
					aim = "《》";
				}
				
				s = who + "  在题目  " + aim + "  中回复了您  ";
			}
			else if(AppConfig.SysMsgType.COMMENT_RESPOND.equals(item.type)) 
			{
				if(item.questionId != null) 
				{
					aim = "《" + item.questionName + "》";
				}
				else {
					aim = "《》";
				}
				
				s = who + "  在题目  " + aim + "  中回复了您  ";
			}
			else if(AppConfig.SysMsgType.DISSOLVE_JOIN_COMMUNITY.equals(item.type))
			{
				if(item.communityId != null) 
				{
					aim = "《" + item.communityName + "》";
				}
				else {
					aim = "《》";
				}
				
				s = who + "  解散了圈子  " + aim;
			}
			else if(AppConfig.SysMsgType.MESSAGE.equals(item.type))
			{ 
				s = who + "  发来信息：";
			}
			else if(AppConfig.SysMsgType.REFUSE_FRIEND.equals(item.type)) 
			{
				s = who + "  拒绝了您的好友申请";
			}
			else if(AppConfig.SysMsgType.REFUSE_JOIN_COMMUNITY.equals(item.type))
			{
				if(item.communityId != null) 
				{
					aim = "《" + item.communityName + "》";
				}
				else {
					aim = "《》";
				}
				
				s = who + "  拒绝了您加入圈子  " + aim;
			}
			else if(AppConfig.SysMsgType.WINNING.equals(item.type))
			{
				if(item.questionId != null) 
				{
					aim = "《" + item.questionName + "》";
				}
				else {
					aim = "《》";
				}
				
				s = "您回答的题目  " + aim + "  中奖了";
			}
			else if(AppConfig.SysMsgType.QUIT_COMMUNITY.equals(item.type)) //主动退出
			{ 
				if(item.communityId != null) 
				{
					aim = "《" + item.communityName + "》";
				}
				else {
					aim = "《》";
				}
				
				s = who + "  主动退出了圈子  " + aim;
			}
			else if(AppConfig.SysMsgType.KICK_COMMUNITY.equals(item.type)) 
			{
				if(item.communityId != null) 
				{
					aim = "《" + item.communityName + "》";
				}
				else {
					aim = "《》";
				}
				
				s = "您被踢出了圈子  " + aim;
			}
			else if(AppConfig.SysMsgType.RELIEVE_FRIEND.equals(item.type)) 
			{
				s = who + "  解除了跟您的好友关系 ";
			}
			else if(AppConfig.SysMsgType.COMMUNITY_AUTH_SUCCESS.equals(item.type))
			{
				if(item.communityId != null) 
				{
					aim = "《" + item.communityName + "》";
				}
				else {
					aim = "《》";
				}
				
				s = "您的圈子  " + aim + "  已经认证成功";
			}
			else if(AppConfig.SysMsgType.COMMUNITY_AUTH_FALl.equals(item.type)) 
			{
				if(item.communityId != null) 
				{
					aim = "《" + item.communityName + "》";
				}
				else {
					aim = "《》";
				}
				
				s = "您的圈子  " + aim + "  认证失败了";
			}
			else if(AppConfig.SysMsgType.COMMUNITY_SET_ADMINISTRATION.equals(item.type))
			{
				if(item.communityId != null) 
				{
					aim = "《" + item.communityName + "》";
				}
				else {
					aim = "《》";
				}
				
				s = "您被设置成圈子  " + aim + "  的管理员";
			}
			else if(AppConfig.SysMsgType.COMMUNITY_REMOVE_ADMINISTRATION.equals(item.type)) 
			{
				if(item.communityId != null) 
				{
					aim = "《" + item.communityName + "》";
				}
				else {
					aim = "《》";
				}
				
				s = "您被移除了圈子  " + aim + "  的管理员";
			}

			SpannableStringBuilder ssb = new SpannableStringBuilder(s);
			
			// indexOf finds the first occurrence of who. For who "ab" and s "ab  申请加您为好友" the span
			// covers characters 0 to 2. Types whose sentence omits who, such as WINNING or
			// KICK_COMMUNITY, get -1 and no sender span.
			if(!CUtil.isEmpty(who))
			{
				int offset = -1;
				int index = s.indexOf(who);
				if(index >= 0) 
				{
					offset = index;
				}
				
				if(offset >= 0)
				{
					// The span draws orange text on a transparent background without calling
					// super, so the default link colour and underline are not applied.
					ssb.setSpan(new ClickableSpan() {
						@Override
						public void updateDrawState(TextPaint ds)
						{
							ds.bgColor = getResources().getColor(R.color.transparent);
							ds.setColor(getResources().getColor(R.color.morange));
						}
						
						@Override
						public void onClick(View widget) 
						{
							// A tap does something only for a positive consumerId. Friend
							// applications open the application list; every other type opens the
							// sender's user page.
							if(item.consumerId != null && item.consumerId > 0) 
							{
								if(AppConfig.SysMsgType.APPLY_FRIEND.equals(item.type))
								{
									startActivity(new Intent(mAct, MyFirendApplyListAct.class));
								}
								else {
									MyTool.doEnterUserMain(mAct, item.consumerId);
								}
							}
						}
						
					}, offset, offset + who.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}
			
			// This is skipped when aim is empty, so friend and MESSAGE rows get only the sender
			// span. A bare 《》 still gets a span and is found by the same first-occurrence search.
			if(!CUtil.isEmpty(aim))
			{
				int offset = -1;
				int index = s.indexOf(aim);
				if(index >= 0) 
				{
					offset = index;
				}
				
				if(offset >= 0)
				{
					ssb.setSpan(new ClickableSpan() {
						@Override
						public void updateDrawState(TextPaint ds)
						{
							ds.bgColor = getResources().getColor(R.color.transparent);
							ds.setColor(getResources().getColor(R.color.morange));
						}
						
						@Override
						public void onClick(View widget) 
						{
							// The question id wins over the community id. With neither set, as for
							// a 《》 target built from null ids, the tap does nothing.
							if(item.questionId != null && item.questionId > 0)
							{
								MyTool.doEnterQuestion(mAct, item.questionId);
							}
							else if(item.communityId != null && item.communityId > 0)
							{
								// Join applications open the community's application list, passing
								// the id as the "communityId" extra. A dissolved community opens
								// nothing. Every other community type opens the community page.
								if(AppConfig.SysMsgType.APPLY_JOIN_COMMUNITY.equals(item.type)) 
								{
									startActivity(new Intent(mAct, CommunityApplyListAct.class)
										.putExtra("communityId", item.communityId));
								}
								else if(AppConfig.SysMsgType.DISSOLVE_JOIN_COMMUNITY.equals(item.type)) 
								{
									// 圈子已解散，不跳转
								}
								else{
									MyTool.doEnterCommunity(mAct, item.communityId);
								}
							}
						}
						
					}, offset, offset + aim.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}
			
			// LinkMovementMethod routes touches on the TextView to the ClickableSpans; without it
			// the spans would draw but never receive clicks.
			vh.contentTv.setMovementMethod(LinkMovementMethod.getInstance());
			vh.contentTv.setText(ssb, TextView.BufferType.SPANNABLE);
			
			return convertView;
		}
		
		/**
		 * VH caches the row's date, message and content views, so a recycled row skips
		 * findViewById.
		 */
		class VH
		{
			public TextView dateTv;
			public TextView msgTv;
			public TextView contentTv;
		}
	}

}
