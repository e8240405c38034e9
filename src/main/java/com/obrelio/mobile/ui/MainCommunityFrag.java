/*
 * Shows two paged community lists in a two-page ViewPager that stays in step with a RadioGroup.
 * Page 0 loads from community_joinList and page 1 from community_createdList. The view is built
 * once and cached in mRootView. Each MyListView calls back into doGetList1 or doGetList2 with a
 * page number; these fetch one page over GET, parse a PageData of CommunityResponse, and either
 * replace or extend that page's adapter. updateTab records the shown page in nowTab and starts a
 * first load only while that page's adapter is empty. User and community broadcasts force both
 * lists to refresh.
 */
package com.obrelio.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.common.ui.adapter.CPagerAdapter;
import com.google.gson.reflect.TypeToken;
import com.obrelio.mobile.App;
import com.obrelio.mobile.AppConfig;
import com.obrelio.mobile.R;
import com.obrelio.mobile.bean.CommunityResponse;
import com.obrelio.mobile.bean.PageData;
import com.obrelio.mobile.core.HttpTask;
import com.obrelio.mobile.ui.widget.MyListView;
import com.obrelio.mobile.utils.MyTool;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

public class MainCommunityFrag extends BaseFrag {
    RadioGroup radioGroup;
    ViewPager viewPager;
    private TextView titleTv, headerAction1, headerAction2;
    private MyListView listView1, listView2;
    MyTool.CommunityListAdapter listAdapter1, listAdapter2;
    /**
     * Starts at -1 so the first updateTab(0) counts as a page change and can trigger the initial
     * load of page 0.
     */
    int nowTab = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views, adapters and listeners are created only on the first call; later calls return the
        // cached mRootView, so list contents and the current page are kept.
        if (mRootView == null) {
            mRootView = View.inflate(mAct, R.layout.main_community_frag, null);
            titleTv = (TextView) mRootView.findViewById(R.id.headerTitleTv);
            headerAction1 = (TextView) mRootView.findViewById(R.id.headerAction1);
            headerAction2 = (TextView) mRootView.findViewById(R.id.headerAction2);
            titleTv.setText("圈子");
            headerAction1.setText("创建");
            headerAction2.setText("查找");
            headerAction1.setVisibility(View.VISIBLE);
            headerAction2.setVisibility(View.VISIBLE);
            headerAction1.setOnClickListener(clickListener);
            headerAction2.setOnClickListener(clickListener);
            // INVISIBLE hides the back button but keeps its space in the header, unlike GONE.
            mRootView.findViewById(R.id.headerBackTv).setVisibility(View.INVISIBLE);

            radioGroup = (RadioGroup) mRootView.findViewById(R.id.radioGroup);
            // viewPager is assigned further down, but this listener first fires when updateTab(0)
            // checks a radio at the end of setup, by which time the field is set.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Radio selection moves the pager, and the pager's onPageSelected calls
                    // updateTab, which re-checks the same radio. Setting the current page or
                    // checking the checked radio again does not re-notify, so the cycle ends.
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

            viewPager = (ViewPager) mRootView.findViewById(R.id.viewPager);

            // Both pages inflate the same list layout; the two instances differ only in their
            // adapter and load callback.
            listView1 = (MyListView) View.inflate(mAct, R.layout.c_list_view, null);
            listView2 = (MyListView) View.inflate(mAct, R.layout.c_list_view, null);

            listAdapter1 = new MyTool.CommunityListAdapter(mAct);
            listAdapter2 = new MyTool.CommunityListAdapter(mAct);

            listView1.setAdapter(listAdapter1);
            listView2.setAdapter(listAdapter2);

            // onListLoad receives the page number MyListView asks for. Long clicks are ignored,
            // and a click opens the tapped community by its id.
            listView1.setListener(new MyListView.ListOperateListener() {
                @Override
                public void onListLoad(int page) {
                    doGetList1(page);
                }

                @Override
                public void onListItemLongClick(int position) {
                }

                @Override
                public void onListItemClick(int position) {
                    // When getItem returns null, nothing is opened.
                    CommunityResponse c = listAdapter1.getItem(position);
                    if (c != null) {
                        MyTool.doEnterCommunity(mAct, c.id);
                    }
                }
            });
            listView2.setListener(new MyListView.ListOperateListener() {
                @Override
                public void onListLoad(int page) {
                    doGetList2(page);
                }

                @Override
                public void onListItemLongClick(int position) {
                }

                @Override
                public void onListItemClick(int position) {
                    CommunityResponse c = listAdapter2.getItem(position);
                    if (c != null) {
                        MyTool.doEnterCommunity(mAct, c.id);
                    }
                }
            });

            // The order of this list fixes the page indexes: listView1 (joined communities) is
            // page 0 and listView2 (created communities) is page 1.
            List<View> vlist = new ArrayList<>();
            vlist.add(listView1);
            vlist.add(listView2);
            viewPager.setAdapter(new CPagerAdapter(vlist));
            // Swiping also goes through updateTab, so the radio selection and the lazy first load
            // follow the visible page.
            viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    updateTab(position);
                }
            });
            // Checks radio1, and because nowTab is still -1, refreshes listView1 if its adapter is
            // empty. Page 1 is not loaded until it is first shown.
            updateTab(0);
        }
        return mRootView;
    }

    /**
     * Always re-checks the radio for cur, but considers loading only on a real page change; any
     * cur other than 0 counts as page 1. Example: a swipe to page 1 with adapter2 empty sets
     * nowTab to 1 and calls listView2.setRefreshing(). Going back to page 0 while adapter1 holds
     * 20 items loads nothing.
     */
    private void updateTab(int cur) {
        if (cur == 0) {
            radioGroup.check(R.id.radio1);
        } else {
            radioGroup.check(R.id.radio2);
        }
        if (cur != nowTab) {
            nowTab = cur;
            if (nowTab == 0) {
                // A page that already has data is not reloaded when shown again; only a pull or a
                // broadcast refreshes it.
                if (listAdapter1.getCount() == 0) {
                    listView1.setRefreshing();
                }
            } else {
                if (listAdapter2.getCount() == 0) {
                    listView2.setRefreshing();
                }
            }
        }
    }

    /**
     * Drops the call while this list is already loading. loadBegan marks it busy until
     * loadComplete, so overlapping requests for the same list cannot interleave replace and
     * append.
     */
    private void doGetList1(final int page) {
        if (listView1.isLoading()) {
            return;
        }
        listView1.loadBegan();
        RequestParams p = new RequestParams();
        // Sends paging as query strings, for example page=2&size=PAGE_SIZE.
        p.addQueryStringParameter("page", page + "");
        p.addQueryStringParameter("size", "" + AppConfig.PAGE_SIZE);

        new HttpTask(mAct, AppConfig.Urls.community_joinList).setShowPd(false)
                .setMethod(HttpRequest.HttpMethod.GET).addResponseListener(new HttpTask.ResponseListener() {

                    @Override
                    public void onResponse(int code, Object data) throws Exception {
                        if (code == HttpTask.HttpCode.SUCCESSFUL) {
                            // The TypeToken gives Gson the full generic type, so records is parsed
                            // as CommunityResponse objects.
                            PageData<CommunityResponse> pageData = App
                                    .get().gson
                                    .fromJson(data.toString(), new TypeToken<PageData<CommunityResponse>>() {
                                    }.getType());
                            List<CommunityResponse> list = pageData.records;
                            listView1.setTotal(pageData.totalRecordCount);
                            // Page 0 or below replaces the adapter contents, as on a refresh;
                            // higher pages append. Example: page 0 returning 10 records leaves 10
                            // items, and page 1 returning 10 more makes 20.
                            if (page <= 0) {
                                listAdapter1.setDataList(list);
                            } else {
                                listAdapter1.addDataList(list);
                            }
                        }
                        // Runs for success and error codes alike, so a failed request still ends
                        // the loading state and the list can be pulled again.
                        listView1.loadComplete();
                    }
                }).start(p);
    }

    /**
     * Mirrors doGetList1 for the second page, using listView2, listAdapter2 and the
     * community_createdList endpoint.
     */
    private void doGetList2(final int page) {
        if (listView2.isLoading()) {
            return;
        }
        listView2.loadBegan();
        RequestParams p = new RequestParams();
        p.addQueryStringParameter("page", page + "");
        p.addQueryStringParameter("size", "" + AppConfig.PAGE_SIZE);

        new HttpTask(mAct, AppConfig.Urls.community_createdList).setShowPd(false)
                .setMethod(HttpRequest.HttpMethod.GET).addResponseListener(new HttpTask.ResponseListener() {

                    @Override
                    public void onResponse(int code, Object data) throws Exception {
                        if (code == HttpTask.HttpCode.SUCCESSFUL) {
                            PageData<CommunityResponse> pageData = App
                                    .get().gson
                                    .fromJson(data.toString(), new TypeToken<PageData<CommunityResponse>>() {
                                    }.getType());
                            List<CommunityResponse> list = pageData.records;
                            listView2.setTotal(pageData.totalRecordCount);
                            if (page <= 0) {
                                listAdapter2.setDataList(list);
                            } else {
                                listAdapter2.addDataList(list);
                            }
                        }
                        listView2.loadComplete();
                    }
                }).start(p);
    }

    @Override
    public void onViewClick(View v) {
    }

    @Override
    protected void onBroadcastReceive(Intent intent) {
        // Any of these four actions reloads both lists. The null checks cover a broadcast arriving
        // before onCreateView has created the list views.
        if (AppConfig.Actions.user_changed.equals(intent.getAction())
                || AppConfig.Actions.community_update.equals(intent.getAction())
                || AppConfig.Actions.community_created.equals(intent.getAction())
                || AppConfig.Actions.community_destory.equals(intent.getAction())) {
            if (listView1 != null) {
                listView1.setRefreshing();
            }
            if (listView2 != null) {
                listView2.setRefreshing();
            }
        }
    }

    /**
     * Handles the two header actions: the first opens CommunityCreateAct and the second
     * CommunitySearchAct. As a field initializer it exists before onCreateView attaches it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.headerAction1:
                    startActivity(new Intent(mAct, CommunityCreateAct.class));
                    break;
                case R.id.headerAction2:
                    startActivity(new Intent(mAct, CommunitySearchAct.class));
                    break;
            }
        }
    };

}
