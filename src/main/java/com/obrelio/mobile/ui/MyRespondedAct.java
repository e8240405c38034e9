/*
 * Shows the questions returned by the respond-list endpoint as a paged list that opens a question
 * on tap. The list widget's onListLoad callback passes a page number to doGetList. doGetList sends
 * a GET with page and size, parses the reply into PageData of QuestionSimple and fills the shared
 * QuestionListAdapter. isLoading, loadBegan and loadComplete on the list view keep at most one
 * request running.
 */
package com.obrelio.mobile.ui;

import android.os.Bundle;
import android.view.View;

import com.google.gson.reflect.TypeToken;
import com.obrelio.mobile.App;
import com.obrelio.mobile.AppConfig;
import com.obrelio.mobile.R;
import com.obrelio.mobile.bean.PageData;
import com.obrelio.mobile.bean.QuestionSimple;
import com.obrelio.mobile.core.HttpTask;
import com.obrelio.mobile.ui.widget.MyListView;
import com.obrelio.mobile.utils.MyTool;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;

import java.lang.reflect.Type;
import java.util.List;

/**
 * 我回答的问题 
 *
 */
public class MyRespondedAct extends BaseAct
{
	MyListView listView;
	MyTool.QuestionListAdapter listAdapter;
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.c_list_act);
		setHeader("我回答的问题");
		
		listView = (MyListView)findViewById(R.id.listView);
		listAdapter = new MyTool.QuestionListAdapter(mAct);
		listView.setAdapter(listAdapter);
		listView.getRefreshableView().setSelector(R.color.transparent);
		listView.getRefreshableView().setDivider(null);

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
				// The item is checked for null so that a tap on a position with no data opens
				// nothing.
				QuestionSimple s = listAdapter.getItem(position);
				if(s != null)
				{
					MyTool.doEnterQuestion(mAct, s.id);
				}
			}
		});
		listView.setRefreshing();
	}
	
	@Override
	protected void onViewClick(View v)
	{

	}
	
	private void doGetList(final int page)
	{
		// A load request that arrives while one is still running is ignored rather than queued.
		if(!listView.isLoading())
		{
			listView.loadBegan();
			
			RequestParams p = new RequestParams();
			p.addQueryStringParameter("page", page + "" );
			p.addQueryStringParameter("size", "" + AppConfig.PAGE_SIZE);

			new HttpTask(mAct, AppConfig.Urls.question_respondList)
				.setShowPd(false)
				.setMethod(HttpRequest.HttpMethod.GET)
				.addResponseListener(new HttpTask.ResponseListener() {
					@Override
					public void onResponse(int code, Object data)
							throws Exception {
						if (code == HttpTask.HttpCode.SUCCESSFUL){
							// Gson needs this TypeToken subclass to keep the generic PageData of
							// QuestionSimple type at runtime.
							Type t = new TypeToken<PageData<QuestionSimple>>() {}.getType();
							PageData<QuestionSimple> pageData = App.get().gson.fromJson(data.toString(), t);
							List<QuestionSimple> list = pageData.records;
							
							listView.setTotal(pageData.totalRecordCount);
							
							// A page of 0 or less replaces the list, as on refresh; a page such as
							// 3 appends to the rows already loaded.
							if(page <= 0) {
								listAdapter.setDataList(list);
							}
							else {
								listAdapter.addDataList(list);
							}
						}
						
						// This is reached on success and on failure alike, so the list never stays
						// stuck in its loading state.
						listView.loadComplete();
					}
				})
				.start(p);		
		}
	}
	
}
