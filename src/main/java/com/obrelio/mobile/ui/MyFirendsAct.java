/*
 * Lists the user's friends from firend_memberList in a paged MyListView backed by a
 * MemberListAdapter, loaded through onListLoad and doGetList. Tapping a friend opens their main
 * page. A long press asks for confirmation; on the positive button it calls firend_remove for that
 * id and refreshes the list after success. The header action opens MyFirendApplyListAct.
 */
package com.obrelio.mobile.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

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

public class MyFirendsAct extends BaseAct {

    MyListView listView;
    MyTool.MemberListAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_list_act);
        setHeader("我的好友");
        // No listener is passed here. Clicks on the action reach onViewClick as headerAction1.
        setAction("申请记录", null);

        listView = (MyListView) findViewById(R.id.listView);
        listAdapter = new MyTool.MemberListAdapter(mAct);
        listView.setAdapter(listAdapter);
        listView.setListener(new MyListView.ListOperateListener() {

            @Override
            public void onListLoad(int page) {
                doGetList(page);
            }

            @Override
            public void onListItemClick(int position) {
                User user = listAdapter.getItem(position);
                if (null != user) {
                    MyTool.doEnterUserMain(mAct, user.id);
                }
            }

            @Override
            public void onListItemLongClick(int position) {
                final User user = listAdapter.getItem(position);
                if (null != user) {
                    // Only BUTTON_POSITIVE sends the request. Any other button leaves the list
                    // unchanged.
                    MyUtil.showConfirmDlg(mAct, "删除该好友？", true, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // The id is appended to the URL directly, so start() is called
                                // without RequestParams. A successful delete refreshes the whole
                                // list rather than removing the row locally.
                                new HttpTask(mAct, AppConfig.Urls.firend_remove + "?id=" + user.id).setMethod(HttpRequest.HttpMethod.GET).addResponseListener(new HttpTask.ResponseListener() {

                                    @Override
                                    public void onResponse(int code, Object data) throws Exception {
                                        if (code == HttpTask.HttpCode.SUCCESSFUL) {
                                            MyUtil.toast("删除成功");
                                            listView.setRefreshing();
                                        }
                                    }

                                }).start();
                            }
                        }
                    });
                }
            }
        });
        // Triggers the initial load once the adapter and listener are attached.
        listView.setRefreshing();
    }

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.headerAction1: {
                startActivity(new Intent(mAct, MyFirendApplyListAct.class));
                break;
            }
        }
    }

    private void doGetList(final int page) {
        // Ignores the call while a load is already running, so overlapping requests are not
        // started.
        if (listView.isLoading()) {
            return;
        }
        listView.loadBegan();
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("page", "" + page);
        params.addQueryStringParameter("size", "" + AppConfig.PAGE_SIZE);
        new HttpTask(mAct, AppConfig.Urls.firend_memberList).setShowPd(false).setMethod(HttpRequest.HttpMethod.GET).addResponseListener(new HttpTask.ResponseListener() {

            @Override
            public void onResponse(int code, Object data) throws Exception {
                if (code == HttpTask.HttpCode.SUCCESSFUL) {
                    PageData<User> pageData = App.get().gson.fromJson(data.toString(), new TypeToken
                            <PageData<User>>() {
                            }.getType());
                    List<User> list = pageData.records;

                    listView.setTotal(pageData.totalRecordCount);
                    // Page 0 or less replaces the friends shown, and higher pages append.
                    // loadComplete runs for any response code.
                    if (page <= 0) {
                        listAdapter.setDataList(list);
                    }
                    else {
                        listAdapter.addDataList(list);
                    }
                }
                listView.loadComplete();
            }

        }).start(params);
    }

}
