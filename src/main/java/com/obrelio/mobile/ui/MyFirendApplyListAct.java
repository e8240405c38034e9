/*
 * Shows the friend requests from firend_checkList as a paged list of users. Each row has an
 * avatar, name, address, optional message, and agree and reject buttons. Loading follows the
 * MyListView pattern: onListLoad calls doGetList, which guards against overlapping loads, replaces
 * the rows for page 0 and appends for later pages. Either button calls checkApply with the row's
 * user id and a flag, and a successful answer refreshes the list so handled requests are reloaded
 * from the server. Tapping the row itself opens that user's main page.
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

public class MyFirendApplyListAct extends BaseAct {

    private MyListView listView;
    ListAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_list_act);
        setHeader("好友申请记录");

        listView = (MyListView) findViewById(R.id.listView);
        listAdapter = new ListAdapter(mAct);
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
            }

        });

        // Starts the first load once the adapter and listener are in place.
        listView.setRefreshing();
    }

    private void doGetList(final int page) {
        if (listView.isLoading()) {
            return;
        }
        listView.loadBegan();
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("page", "" + page);
        params.addQueryStringParameter("size", "" + AppConfig.PAGE_SIZE);
        new HttpTask(mAct, AppConfig.Urls.firend_checkList).setShowPd(false).setMethod(HttpRequest.HttpMethod.GET).addResponseListener(new HttpTask.ResponseListener() {

            @Override
            public void onResponse(int code, Object data) throws Exception {
                if (code == HttpTask.HttpCode.SUCCESSFUL) {
                    PageData<User> pageData = App.get().gson.fromJson(data.toString(), new TypeToken
                            <PageData<User>>() {
            }.getType());
                    List<User> list = pageData.records;

                    // The total is set from totalRecordCount before the rows change. Page 0 or
                    // less replaces the data, and higher pages append.
                    listView.setTotal(pageData.totalRecordCount);
                    if (page <= 0) {
                        listAdapter.setDataList(list);
                    }
                    else {
                        listAdapter.addDataList(list);
                    }
                }
                // Reached for every response code, so the loading state always ends.
                listView.loadComplete();
            }
        }).start(params);
    }

    @Override
    protected void onViewClick(View v) {
    }

    /**
     * Sends the id and isAgree as query parameters, for example id=42&isAgree=true. Unlike the
     * list load, it leaves the HttpTask progress dialog setting at its default. On success it only
     * shows a toast and refreshes; other codes get no handling here.
     */
    private void checkApply(final long userId, final boolean isAgree) {
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("id", "" + userId);
        params.addQueryStringParameter("isAgree", "" + isAgree);
        new HttpTask(mAct, AppConfig.Urls.firend_check).setMethod(HttpRequest.HttpMethod.GET).addResponseListener(new HttpTask.ResponseListener() {

            @Override
            public void onResponse(int code, Object data) throws Exception {
                if (code == HttpTask.HttpCode.SUCCESSFUL) {
                    MyUtil.toast("操作成功");
                    listView.setRefreshing();
                }
            }

        }).start(params);
    }

    /**
     * Rows are recycled through a ViewHolder stored in the view tag, so each getView must reset
     * every field and listener from the current item.
     */
    class ListAdapter extends CBaseAdapter2<User> {

        public ListAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (null == convertView) {
                holder = new ViewHolder();
                convertView = MyFirendApplyListAct.this.mLayoutInft.inflate(R.layout.community_apply_list_item, null);
                holder.iconIv = (ImageView) convertView.findViewById(R.id.iconIv);
                holder.nameTv = (TextView) convertView.findViewById(R.id.nameTv);
                holder.descTv = (TextView) convertView.findViewById(R.id.descTv);
                holder.contentTv = (TextView) convertView.findViewById(R.id.contentTv);
                holder.agreeBtTv = (TextView) convertView.findViewById(R.id.agreeBtTv);
                holder.rejectBtTv = (TextView) convertView.findViewById(R.id.rejectBtTv);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            final User item = getItem(position);
            // When there is no image, an empty path is still passed, so a recycled row does not
            // keep the previous user's avatar.
            if (!MyUtil.isEmpty(item.image)) {
                MyUtil.displayHeadImg(item.image.filePath, holder.iconIv);
            }
            else {
                MyUtil.displayHeadImg("", holder.iconIv);
            }
            holder.nameTv.setText(MyUtil.avoidNull(item.nickName));
            holder.descTv.setText(MyUtil.avoidNull(item.address));
            // Visibility is set in both branches because a recycled row may arrive hidden or shown
            // from an earlier item.
            if (MyUtil.isEmpty(item.content)) {
                holder.contentTv.setVisibility(View.GONE);
            }
            else {
                holder.contentTv.setVisibility(View.VISIBLE);
                holder.contentTv.setText(item.content);
            }

            // Listeners are replaced on every bind and capture this row's item, so a click on a
            // recycled view acts on the user now displayed.
            holder.agreeBtTv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    checkApply(item.id, true);
                }
            });
            holder.rejectBtTv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    checkApply(item.id, false);
                }
            });

            return convertView;
        }

        class ViewHolder {
            public ImageView iconIv;
            public TextView nameTv;
            public TextView descTv;
            public TextView contentTv;
            public TextView agreeBtTv;
            public TextView rejectBtTv;
        }
    }
}
