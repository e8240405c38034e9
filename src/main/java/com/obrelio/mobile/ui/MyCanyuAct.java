/*
 * Shows two paged question lists in a ViewPager, switched either by swiping or by a two-button
 * RadioGroup kept in step with the pager. Each page is its own MyListView with its own
 * QuestionListAdapter. A list calls onListLoad with a page number, which routes to doGetList1 for
 * question_respondList or doGetList2 for question_commentList. A list is loaded lazily: updateTab
 * starts a refresh only the first time its tab is shown while its adapter is still empty. Tapping
 * a row opens that question by id.
 */
package com.obrelio.mobile.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;

import com.common.ui.adapter.CPagerAdapter;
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

import java.util.ArrayList;
import java.util.List;

public class MyCanyuAct extends BaseAct {

    RadioGroup radioGroup;
    ViewPager viewPager;
    private MyListView listView1, listView2;
    MyTool.QuestionListAdapter listAdapter1, listAdapter2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_canyu_act);

        setHeader("我参与的问题");

        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        // Checking a radio button moves the pager. The pager's page listener then calls updateTab,
        // which checks the matching radio, so both controls end up on the same index.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radio1:
                        viewPager.setCurrentItem(0);
                        break;

                    case R.id.radio2:
                        viewPager.setCurrentItem(1);
                        break;
                }
            }

        });

        viewPager = (ViewPager) findViewById(R.id.viewPager);

        // Both pages inflate the same layout, so each is a separate MyListView instance with its
        // own adapter and loading state.
        listView1 = (MyListView) View.inflate(mAct, R.layout.c_list_view, null);
        listView2 = (MyListView) View.inflate(mAct, R.layout.c_list_view, null);

        listAdapter1 = new MyTool.QuestionListAdapter(mAct);
        listAdapter2 = new MyTool.QuestionListAdapter(mAct);

        listView1.setAdapter(listAdapter1);
        listView2.setAdapter(listAdapter2);

        listView1.setListener(new MyListView.ListOperateListener() {

            @Override
            public void onListLoad(int page) {
                doGetList1(page);
            }

            @Override
            public void onListItemClick(int position) {
                final QuestionSimple question = listAdapter1.getItem(position);
                if (null != question) {
                    MyTool.doEnterQuestion(mAct, question.id);
                }
            }

            @Override
            public void onListItemLongClick(int position) {
            }

        });
        listView2.setListener(new MyListView.ListOperateListener() {

            @Override
            public void onListLoad(int page) {
                doGetList2(page);
            }

            @Override
            public void onListItemClick(int position) {
                final QuestionSimple question = listAdapter2.getItem(position);
                if (null != question) {
                    MyTool.doEnterQuestion(mAct, question.id);
                }
            }

            @Override
            public void onListItemLongClick(int position) {
            }

        });

        List<View> vlist = new ArrayList<View>();
        vlist.add(listView1);
        vlist.add(listView2);
        viewPager.setAdapter(new CPagerAdapter(vlist));
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                updateTab(position);
            }

        });

        // This runs after viewPager is assigned. updateTab checks radio1, and the checked-change
        // listener above dereferences viewPager, so the order matters.
        updateTab(0);
    }

    /**
     * Starts at -1 so the first updateTab(0) counts as a tab change and triggers the initial load
     * of the first list.
     */
    int nowTab = -1;

    @Override
    protected void onViewClick(View v) {
    }

    /**
     * Any index other than 0 is treated as the second tab. The radio state is set on every call,
     * but loading happens only when the index differs from nowTab. For example, with nowTab -1 and
     * cur 0, nowTab becomes 0 and listView1 refreshes if listAdapter1 is empty. Swiping back to 0
     * later, with data present, loads nothing.
     */
    private void updateTab(int cur) {
        if (cur == 0) {
            radioGroup.check(R.id.radio1);
        }
        else {
            radioGroup.check(R.id.radio2);
        }
        if (cur != nowTab) {
            nowTab = cur;
            if (nowTab == 0) {
                if (listAdapter1.getCount() == 0) {
                    listView1.setRefreshing();
                }
            }
            else {
                if (listAdapter2.getCount() == 0) {
                    listView2.setRefreshing();
                }
            }
        }
    }

    private void doGetList1(final int page) {
        // Returns early while a request is in progress, so a repeated onListLoad does not start a
        // parallel request for the same list.
        if (listView1.isLoading()) {
            return;
        }
        listView1.loadBegan();
        RequestParams params = new RequestParams();
        // Only this list sends the current user's id. It reads App.get().user, which must be set
        // before this list loads.
        params.addQueryStringParameter("consumerId", "" + App.get().user.id);
        params.addQueryStringParameter("page", "" + page);
        params.addQueryStringParameter("size", "" + AppConfig.PAGE_SIZE);
        new HttpTask(mAct, AppConfig.Urls.question_respondList).setShowPd(false).setMethod(HttpRequest.HttpMethod.GET).addResponseListener(new HttpTask.ResponseListener() {

            @Override
            public void onResponse(int code, Object data) throws Exception {
                if (code == HttpTask.HttpCode.SUCCESSFUL) {
                    PageData<QuestionSimple> pageData = App.get().gson.fromJson(data.toString(), new TypeToken
                            <PageData<QuestionSimple>>() {
            }.getType());
                    List<QuestionSimple> list = pageData.records;

                    listView1.setTotal(pageData.totalRecordCount);
                    // Page 0 or below replaces the adapter contents. Any later page, such as 1, is
                    // appended after the rows already shown.
                    if (page <= 0) {
                        listAdapter1.setDataList(list);
                    }
                    else {
                        listAdapter1.addDataList(list);
                    }
                }
                // Called whether or not the response code is SUCCESSFUL, so a failed request still
                // ends the loading state begun by loadBegan.
                listView1.loadComplete();
            }

        }).start(params);
    }

    private void doGetList2(final int page) {
        if (listView2.isLoading()) {
            return;
        }
        listView2.loadBegan();
        RequestParams params = new RequestParams();
        // Uses the same paging scheme as doGetList1 but sends no consumerId parameter.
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

                    listView2.setTotal(pageData.totalRecordCount);
                    if (page <= 0) {
                        listAdapter2.setDataList(list);
                    }
                    else {
                        listAdapter2.addDataList(list);
                    }
                }
                listView2.loadComplete();
            }

        }).start(params);
    }

}
