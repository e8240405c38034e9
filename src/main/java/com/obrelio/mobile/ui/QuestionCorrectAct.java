/*
 * Lets the user pick winning answers among the responses to the question passed in the intent
 * extra "question". The list pages through question_searchCorrectRespond, optionally filtered by a
 * keyword box that is shown only for the open category. Each loaded row keeps its own isCheck
 * flag, which the user toggles by tapping the row's mark. The submit button appears only once the
 * server reports at least one record. After a confirmation dialog, submit sends the checked ids to
 * question_selectCorrectRespond and returns RESULT_OK.
 */
package com.obrelio.mobile.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.ui.adapter.CBaseAdapter2;
import com.common.utils.CUtil;
import com.google.gson.reflect.TypeToken;
import com.obrelio.mobile.App;
import com.obrelio.mobile.AppConfig;
import com.obrelio.mobile.R;
import com.obrelio.mobile.bean.OptionResponse;
import com.obrelio.mobile.bean.PageData;
import com.obrelio.mobile.bean.Question;
import com.obrelio.mobile.bean.RespondResponse;
import com.obrelio.mobile.core.HttpTask;
import com.obrelio.mobile.ui.widget.MyListView;
import com.obrelio.mobile.utils.MyUtil;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;

/**
 * 中奖答案设置页
 */
public class QuestionCorrectAct extends BaseAct {
    
    private MyListView listView;
    EditText searchEt;
    Question question;
    ListAdaper listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question_correct_act);
        setHeader("选择中奖答案");
        // question must be present in the intent, since its category is read at once. Its id,
        // category and options drive the request, the search bar and how each row is rendered.
        question = (Question) getIntent().getSerializableExtra("question");
        searchEt = (EditText) findViewById(R.id.searchEt);
        if(AppConfig.Category.OPEN.equals(question.category)) {//开放型
            findViewById(R.id.searchLay).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.searchLay).setVisibility(View.GONE);
        }
        
        listView = (MyListView) findViewById(R.id.listView);
        listAdapter = new ListAdaper(mAct);
        listView.setAdapter(listAdapter);
        // The list calls onListLoad with the page to fetch. Item clicks are ignored because
        // selection happens on each row's check mark.
        listView.setListener(new MyListView.ListOperateListener() {
            @Override
            public void onListLoad(int page) {
                httpGetRespondList(page);
            }
            @Override
            public void onListItemClick(int position) {
            }

            @Override
            public void onListItemLongClick(int position) {
            }
        });
        
        searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Search, go and done from the keyboard all restart the list refresh, the same as
                // the search button; returning true consumes the action.
                if(actionId == EditorInfo.IME_ACTION_SEARCH 
                        || actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    listView.setRefreshing();
                    return true;
                }
                return false;
            }
        });
        
        // Hidden until a loaded page reports at least one record.
        findViewById(R.id.submit).setVisibility(View.GONE);
        listView.setRefreshing();
    }

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()) {
        case R.id.searchBt:
            listView.setRefreshing();
            break;
        case R.id.submit:
            httpSet();
            break;
        }
    }
    
    //获取答案列表
    private void httpGetRespondList(final int page) {
        // Drops the call while a load is in flight. loadComplete at the end runs for every status,
        // so a failed request still releases this guard.
        if(listView.isLoading()) {
            return;
        }
        listView.loadBegan();
        String keyword = searchEt.getText().toString();
        
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("questionId", "" + question.id);
        // keywords is sent only when the box is non-empty. It is read afresh on every page, so
        // later pages use whatever text the box holds at that moment.
        if(!CUtil.isEmpty(keyword)) {
            params.addQueryStringParameter("keywords", keyword);
        }
        params.addQueryStringParameter("page", page + "");
        params.addQueryStringParameter("size", "" + AppConfig.PAGE_SIZE);
        new HttpTask(mAct, AppConfig.Urls.question_searchCorrectRespond)
        .setMethod(HttpRequest.HttpMethod.GET)
        .addResponseListener(new HttpTask.ResponseListener() {
            @Override
            public void onResponse(int status, Object data) throws Exception {
                // totalRecordCount feeds the list's total for paging and also decides whether
                // submit is shown.
                if(status == HttpTask.HttpCode.SUCCESSFUL) {//成功
                    PageData<RespondResponse> pageData = App.get().gson.fromJson(data.toString(), 
                            new TypeToken<PageData<RespondResponse>>(){}.getType());
                    listView.setTotal(pageData.totalRecordCount);
                    if(pageData.totalRecordCount == 0) {
                        findViewById(R.id.submit).setVisibility(View.GONE);//没有记录了，自然也没办法设置中奖了。
                    } else {
                        findViewById(R.id.submit).setVisibility(View.VISIBLE);//有记录，可以设置中奖了。
                    }
                    final List<RespondResponse> list = pageData.records;
                    // Page 0 or below replaces the adapter data, which drops every isCheck flag. A
                    // later page is appended and keeps earlier checks.
                    if(page <= 0) {
                        listAdapter.setDataList(list);
                    } else {
                        listAdapter.addDataList(list);
                    }
                }
                listView.loadComplete();
            }
        })
        .start(params);
    }
    
    private void httpSet() {
        MyUtil.showConfirmDlg(mAct, "确定要设置所选答案为中奖", false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    RequestParams params = new RequestParams();
                    List<RespondResponse> list = listAdapter.getDataList();
                    int count = 0;
                    // Each checked row adds one repeated respondIds query parameter; for example,
                    // checked ids 5 and 9 give respondIds=5 and respondIds=9.
                    for(RespondResponse r : list) {
                        if(r.isCheck) {
                            count++;
                            params.addQueryStringParameter("respondIds", r.id + "");
                        }
                    }
                    // With nothing checked, the dialog action ends in a toast and no request is
                    // sent.
                    if(count <= 0) {
                        MyUtil.toast("请选择中奖答案");
                        return;
                    }
                    new HttpTask(mAct, AppConfig.Urls.question_selectCorrectRespond)
                    .setMethod(HttpRequest.HttpMethod.GET)
                    .addResponseListener(new HttpTask.ResponseListener() {
                        @Override
                        public void onResponse(int status, Object r) throws Exception {
                            if(status == HttpTask.HttpCode.SUCCESSFUL) {//成功
                                MyUtil.toast("设置成功");
                                // RESULT_OK is set only after the server reports success; the
                                // caller gets no result on failure.
                                setResult(RESULT_OK);
                                finish();
                            }
                        }
                    })
                    .start(params);
                }
            }
        });
    }

    /**
     * Renders each response using a view holder kept in the row's tag. Rows are recycled, so the
     * active and deleted branches each reset the visibility, text and colour that the other branch
     * changes.
     */
    class ListAdaper extends CBaseAdapter2<RespondResponse> {
        
        public ListAdaper(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VH vh;
            if(convertView == null) {
                convertView = View.inflate(mContext, R.layout.question_correct_list_item, null);
                vh = new VH();
                vh.iconIv = (ImageView) convertView.findViewById(R.id.iconIv);
                vh.correctTv = (TextView) convertView.findViewById(R.id.correctTv);
                vh.nameTv = (TextView) convertView.findViewById(R.id.nameTv);
                vh.floorTv = (TextView) convertView.findViewById(R.id.floorTv);
                vh.dateTv = (TextView) convertView.findViewById(R.id.dateTv);
                vh.contentTv = (TextView) convertView.findViewById(R.id.contentTv);
                convertView.setTag(vh);
            }

            vh = (VH) convertView.getTag();
            
            final RespondResponse item = getItem(position);
            
            // Without a consumer or image, an empty path is still passed to displayHeadImg, so a
            // recycled ImageView is always reassigned.
            if(item.consumer != null && !MyUtil.isEmpty(item.consumer.image)) {
                MyUtil.displayHeadImg(item.consumer.image.filePath, vh.iconIv);
            } else {//没有设置头像
                MyUtil.displayHeadImg("", vh.iconIv);
            }
            if(item.consumer != null && !MyUtil.isEmpty(item.consumer.nickName)) {
                vh.nameTv.setText(item.consumer.nickName);
            } else {
                vh.nameTv.setText(AppConfig.NO_NAME);
            }
            
            // The floor label is position + 1, so the first row reads 1猜; it follows list order,
            // not a server field.
            vh.floorTv.setText((position + 1) + "猜");
            vh.dateTv.setText(MyUtil.parseDate(item.created));
            // A null active counts as active. Only an explicit false renders the row as deleted,
            // with its check mark hidden.
            if(item.active == null || item.active) {
                vh.correctTv.setVisibility(View.VISIBLE);
                vh.contentTv.setText("");
                vh.contentTv.setTextColor(getResources().getColor(R.color.mcontent));
                if(AppConfig.Category.OPEN.equals(question.category)) {//开放型
                    vh.contentTv.setText(MyUtil.avoidNull(item.content));
                } else {
                    vh.contentTv.setText("");
                    // Choice answers show the matching option's code. With no optionId, or one of
                    // 0 or less, the content stays blank.
                    if(item.optionId != null && item.optionId > 0) {
                        OptionResponse o = getOption(item.optionId);
                        vh.contentTv.setText("选择了：" + MyUtil.avoidNull(o.code));
                    }
                }
                
                // Winning rows show a green already-won label with no check icon. Other rows show
                // check_h or check_n, chosen from isCheck.
                if(item.isWinning != null && item.isWinning) {
                    vh.correctTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    vh.correctTv.setText("已中奖");
                    vh.correctTv.setTextColor(getResources().getColor(R.color.mgreen));
                } else {
                    vh.correctTv.setTextColor(getResources().getColor(R.color.mLabel));
                    if(item.isCheck) {
                        vh.correctTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_h, 0);
                    } else {
                        vh.correctTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_n, 0);
                    }
                }
                vh.correctTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Winning rows ignore taps. Other rows flip isCheck on the data item
                        // itself, so the choice survives view recycling and reaches httpSet;
                        // notifyDataSetChanged then redraws the icon.
                        if(item.isWinning == null || !item.isWinning) {
                            if(!item.isCheck) {
                                item.isCheck = true;
                            } else {
                                item.isCheck = false;
                            }
                            notifyDataSetChanged();
                        }
                    }
                });
            } else {//被管理员删除了
                vh.contentTv.setText("*******该楼层已被管理员删除*******");
                vh.contentTv.setTextColor(Color.parseColor("#b02923"));
                vh.correctTv.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }
        
        /**
         * Falls back to a fresh OptionResponse when id is null or matches no option in
         * question.options. The caller can therefore read o.code without a null check, and
         * avoidNull guards against a null code.
         */
        private OptionResponse getOption(Long id) {
            OptionResponse r = new OptionResponse();
            if(id != null) {
                for(OptionResponse o : question.options) {
                    if(o.id == id) {
                        r = o;
                        break;
                    }
                }
            }
            return r;
        }
        
        class VH {
            public TextView nameTv;
            public TextView floorTv;
            public TextView correctTv;
            public TextView dateTv;
            public TextView contentTv;
            public ImageView iconIv;
        }
    }
}
