/*
 * Lists questions from question_commentList in a single MyListView backed by a
 * QuestionListAdapter. The list asks for pages through onListLoad, and doGetList fetches each
 * page, replacing the rows for page 0 and appending for later pages. Tapping a row opens that
 * question by id.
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

import java.util.List;

public class MyCommentedAct extends BaseAct {

    MyListView listView;
    MyTool.QuestionListAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_list_act);
        setHeader("我评论的问题");

        listView = (MyListView) findViewById(R.id.listView);
        listAdapter = new MyTool.QuestionListAdapter(mAct);
        listView.setAdapter(listAdapter);
        // The inner list gets a transparent selector and no divider, leaving row separation to the
        // item layout.
        listView.getRefreshableView().setSelector(R.color.transparent);
        listView.getRefreshableView().setDivider(null);
        listView.setListener(new MyListView.ListOperateListener() {

            @Override
            public void onListLoad(int page) {
                doGetList(page);
            }

            @Override
            public void onListItemClick(int position) {
                final QuestionSimple question = listAdapter.getItem(position);
                if (null != question) {
                    MyTool.doEnterQuestion(mAct, question.id);
                }
            }

            @Override
            public void onListItemLongClick(int position) {
            }

        });
        // Starts the first load once the adapter and listener are attached.
        listView.setRefreshing();
    }

    @Override
    protected void onViewClick(View v) {
    }

    private void doGetList(final int page) {
        // Skips the call while a load is in progress. loadBegan and the loadComplete in the
        // response bracket each request.
        if (listView.isLoading()) {
            return;
        }
        listView.loadBegan();
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("page", "" + page);
        params.addQueryStringParameter("size", "" + AppConfig.PAGE_SIZE);
        new HttpTask(mAct, AppConfig.Urls.question_commentList).setShowPd(false).setMethod(HttpRequest.HttpMethod.GET).addResponseListener(new HttpTask.ResponseListener() {

            @Override
            public void onResponse(int code, Object data) throws Exception {
                if (code == HttpTask.HttpCode.SUCCESSFUL) {
                    PageData<QuestionSimple> pageData = App.get().gson.fromJson(data.toString(), new TypeToken
                            <PageData<QuestionSimple>>() {
            }.getType());
                    List<QuestionSimple> list = pageData.records;

                    listView.setTotal(pageData.totalRecordCount);
                    // Page 0 or less replaces the rows, and higher pages append. loadComplete
                    // below runs even when the code is not SUCCESSFUL.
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
