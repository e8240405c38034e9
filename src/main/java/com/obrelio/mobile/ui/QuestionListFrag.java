/*
 * Shows a paged, pull-to-refresh list of questions that can be filtered and sorted, for a host
 * that sets the filter fields through the setters. The filter bar works the same way for each
 * control. A sort tab changes `state`, a pick in the theme grid changes `theme`, and a distance
 * pick changes the spinner position. Each change ends in refresh(), which makes the list reload
 * and call back into doGetList through onListLoad. doGetList reads every filter field when it
 * builds the query, so a setter takes effect on the next load. Community managers can long-press
 * an item to pin or unpin it, and after confirmation the list reloads.
 */
package com.obrelio.mobile.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.common.utils.CUtil;
import com.google.gson.reflect.TypeToken;
import com.obrelio.mobile.App;
import com.obrelio.mobile.AppConfig;
import com.obrelio.mobile.R;
import com.obrelio.mobile.bean.PageData;
import com.obrelio.mobile.bean.QuestionSimple;
import com.obrelio.mobile.bean.Theme;
import com.obrelio.mobile.core.HttpTask;
import com.obrelio.mobile.ui.widget.MyListView;
import com.obrelio.mobile.utils.MyTool;
import com.obrelio.mobile.utils.MyUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

public class QuestionListFrag extends BaseFrag {

    /**
     * Read only when doGetList builds a query. Empty strings and a communityId of zero or less are
     * left out of the request.
     */
    String channel, category, chosen, title;
    long communityId;
    /**
     * Read only while the root view is first built, to show or hide the distance row; changing it
     * afterwards does not change what is shown.
     */
    boolean hasDistance; //是否显示距离筛选
    /**
     * The long-click callback opens the context menu only when this is true.
     */
    boolean isCommunityManager; //是否有管理权
    private MyListView listView;
    private MyTool.QuestionListAdapter listAdapter;
    private TextView filterLastTv;
    private TextView filterCommentTv;
    private TextView filterEndTimeTv;
    private TextView filterChoiceTv;
    private View filterMaskBg;
    private View filterPopLay;
    private GridView filterTypeGrid;

    //重置排序
    public static final int state_normal = -1;

    //按回复数量排序
    public static final int state_comment_up = 1; //升序
    public static final int state_comment_down = 2; //降序

    //按截至时间排序
    public static final int state_endtime_up = 3; //升序
    public static final int state_endtime_down = 4; //降序

    public static final int state_least_up = 5;
    public static final int state_least_down = 6;

    /**
     * Holds one of the state_* constants. updateFilterStatus highlights the matching tab, and
     * doGetList turns the comment and end-time states into an order parameter; the other states
     * send no ordering.
     */
    private int state = state_normal;

    List<String> distanceList = new ArrayList<>();
    private Spinner filterDistanceSp;
    /**
     * Parallel to distanceValues: spinner position i shows distanceStrs[i] and sends
     * distanceValues[i]. For example, position 2 sends distance=500, and position 0 sends no
     * distance parameter at all.
     */
    String[] distanceStrs = new String[]{"不限", "100米内", "500米内", "1000米内"};
    int[] distanceValues = new int[]{-1, 100, 500, 1000};
    private View filterDistanceLay;
    /**
     * Stays null until a theme is picked from the grid. The prepended entry has id -1, and
     * doGetList only sends ids above zero.
     */
    private Theme theme;

    @Override
    public void onViewClick(View v) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is built once per fragment instance and then reused, so views, adapters
        // and listeners are not attached a second time when the view is requested again.
        if (mRootView == null) {
            mRootView = View.inflate(mAct, R.layout.guess_list_frag, null);
            listView = (MyListView) mRootView.findViewById(R.id.listView);

            filterLastTv = (TextView) mRootView.findViewById(R.id.filterLastTv);
            filterCommentTv = (TextView) mRootView.findViewById(R.id.filterCommentTv);
            filterEndTimeTv = (TextView) mRootView.findViewById(R.id.filterEndTimeTv);
            filterChoiceTv = (TextView) mRootView.findViewById(R.id.filterChoiceTv);
            mRootView.findViewById(R.id.filterLastRLay).setOnClickListener(mFilterClickListener);
            mRootView.findViewById(R.id.filterCommentRLay).setOnClickListener(mFilterClickListener);
            mRootView.findViewById(R.id.filterEndTimeRLay).setOnClickListener(mFilterClickListener);
            mRootView.findViewById(R.id.filterChoiceRLay).setOnClickListener(mFilterClickListener);

            filterMaskBg = mRootView.findViewById(R.id.filterMaskBg);
            filterTypeGrid = (GridView) mRootView.findViewById(R.id.filterTypeGrid);
            filterPopLay = mRootView.findViewById(R.id.filterPopLay);
            filterDistanceLay = mRootView.findViewById(R.id.filterDistanceLay);
            filterDistanceSp = (Spinner) mRootView.findViewById(R.id.filterDistanceSp);
            // Copies the labels into a list for the spinner adapter; the order must stay in step
            // with distanceValues.
            for (int i = 0; i < distanceStrs.length; i++) {
                distanceList.add(distanceStrs[i]);
            }
            setSpinnerAdapter(filterDistanceSp, distanceList, 0, true);

            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START); //代表 下拉刷新

            listView.getRefreshableView().setSelector(R.color.transparent);
            listView.getRefreshableView().setDivider(null);
            listAdapter = new MyTool.QuestionListAdapter(getActivity());
            listView.setAdapter(listAdapter);
            // MyListView reports page loads, taps and long presses here, and every load goes
            // through doGetList.
            listView.setListener(new MyListView.ListOperateListener() {
                @Override
                public void onListLoad(int page) {
                    doGetList(page);
                }

                @Override
                public void onListItemLongClick(int position) {
                    if (isCommunityManager) {
                        // The context-menu callback only receives the view, so the pressed
                        // position is stored in its tag for onCreateContextMenu to read.
                        listView.setTag(position);
                        listView.showContextMenu(); //触发长按事件,下个方法为菜单创建
                    }
                }

                @Override
                public void onListItemClick(int position) {
                    QuestionSimple question = listAdapter.getItem(position);
                    if (question != null) MyTool.doEnterQuestion(mAct, question.id);
                }
            });
            // Puts an "all" entry with id -1 in front, so grid position equals list position and
            // onItemClick can index themeList directly.
            List<Theme> themeList = MyUtil.getThemeList();
            themeList.add(0, new Theme(-1, "全部"));
            if (!MyUtil.isEmpty(themeList)) {
                List<String> themeNames = new ArrayList<>();
                for (Theme t : themeList) {
                    themeNames.add(t.name);
                }
                filterTypeGrid.setAdapter(new ArrayAdapter(mAct, R.layout.guess_filter_theme_item, R.id.nameTv, themeNames));

                filterMaskBg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resetFilterTypeLay();
                    }
                });
                // A press that reaches the popup layout itself closes the popup; returning false
                // leaves the event unconsumed.
                filterPopLay.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN)
                            resetFilterTypeLay();
                        return false;
                    }
                });
                filterTypeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Records the choice, shows its name on the tab, closes the popup and
                        // reloads from the first page.
                        theme = themeList.get(position);
                        filterChoiceTv.setText(theme.name);
                        resetFilterTypeLay();
                        refresh();
                    }
                });
            }
            if (hasDistance) filterDistanceLay.setVisibility(View.VISIBLE);
            else filterDistanceLay.setVisibility(View.GONE);

            // Highlights the default tab and, through its refresh(), starts the first load.
            updateFilterStatus();
        }
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Done once the view exists, so the list can show a context menu. The menu depends on the
        // tag set by the long-click callback.
        registerForContextMenu(listView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Expects the position tag stored by onListItemLongClick before the menu is opened.
        int pos = (Integer) v.getTag();
        QuestionSimple item = listAdapter.getItem(pos);
        if (item != null) {
            // A null stick flag counts as not pinned. Item id 1 means unpin and id 0 means pin,
            // and the position travels in the item's intent extra to onContextItemSelected.
            if (item.stick != null && item.stick) {
                MenuItem mItem1 = menu.add(Menu.NONE, 1, Menu.NONE, "取消置顶");
                mItem1.setIntent(new Intent().putExtra("pos", pos));
            } else {
                MenuItem mItem0 = menu.add(Menu.NONE, 0, Menu.NONE, "设置置顶");
                mItem0.setIntent(new Intent().putExtra("pos", pos));
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Reads back the position stored by onCreateContextMenu; -1 is used when the extra is
        // absent.
        int pos = item.getIntent().getIntExtra("pos", -1);
        QuestionSimple question = listAdapter.getItem(pos);
        if (question != null) {
            if (item.getItemId() == 0) httpSetIsUp(question.id, true); //设置为置顶
            else if (item.getItemId() == 1) httpSetIsUp(question.id, false); //取消置顶
        }
        return true;
    }

    /**
     * Asks for confirmation first, and only the positive button sends the GET with questionId and
     * isTop. On success it shows a toast and refreshes the list so the new order appears.
     */
    private void httpSetIsUp(final long id, final boolean isTop) {
        String msg = "确定要取消置顶吗？";
        if (isTop) msg = "确定要设置为置顶吗？";
        MyUtil.showConfirmDlg(mAct, msg, true, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    new HttpTask(mAct, AppConfig.Urls.question_setTop + "?questionId=" + id
                            + "&isTop=" + isTop)
                            .setMethod(HttpRequest.HttpMethod.GET)
                            .addResponseListener(new HttpTask.ResponseListener() {
                                @Override
                                public void onResponse(int code, Object data) throws Exception {
                                    if (code == HttpTask.HttpCode.SUCCESSFUL) {
                                        MyUtil.toast("设置成功");
                                        listView.setRefreshing();
                                    }
                                }
                            }).start();
                }
            }
        });
    }

    /**
     * The comment and end-time tabs toggle direction on repeated taps. For example, starting from
     * normal, the first comment tap gives comment_down, the second comment_up, and the third
     * comment_down again. Coming from any other state, the first tap always gives descending. The
     * latest tab resets to normal, and the choice tab toggles the theme popup.
     */
    View.OnClickListener mFilterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.filterLastRLay:
                    state = state_normal;
                    updateFilterStatus();
                    break;
                case R.id.filterCommentRLay:
                    if (state == state_comment_down) state = state_comment_up;
                    else if (state == state_comment_up) state = state_comment_down;
                    else state = state_comment_down;
                    updateFilterStatus();
                    break;
                case R.id.filterEndTimeRLay:
                    if (state == state_endtime_down) state = state_endtime_up;
                    else if (state == state_endtime_up) state = state_endtime_down;
                    else state = state_endtime_down;
                    updateFilterStatus();
                    break;
                case R.id.filterChoiceRLay:
                    resetFilterTypeLay();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Loaded on first use and reused for every later toggle.
     */
    Animation out, in;

    /**
     * Toggles the theme popup. If the grid is showing, the popup slides out and the mask is hidden
     * only when that animation ends; otherwise the popup slides in and both the popup and the mask
     * become visible.
     */
    private void resetFilterTypeLay() {
        if (filterTypeGrid.isShown()) {
            if (out == null) {
                out = AnimationUtils.loadAnimation(mAct, R.anim.pop_top_out);
                out.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        filterMaskBg.setVisibility(View.INVISIBLE);
                    }
                });
            }
            filterPopLay.startAnimation(out);
            // The parent still draws a child that has a running animation, so the slide-out stays
            // visible even though visibility is set right away.
            filterPopLay.setVisibility(View.INVISIBLE);
        } else {
            if (in == null) in = AnimationUtils.loadAnimation(mAct, R.anim.pop_top_in);
            filterPopLay.startAnimation(in);
            filterPopLay.setVisibility(View.VISIBLE);
            filterMaskBg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * First clears the arrows and colours on all four tabs, then marks only the one that matches
     * `state`. Up and down arrows show the direction, and the least states reuse the latest tab.
     * It always ends with refresh(), so every sort change reloads the list.
     */
    private void updateFilterStatus() {
        filterLastTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        filterCommentTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        filterEndTimeTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        filterChoiceTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        filterLastTv.setTextColor(getResources().getColor(R.color.msubtitle));
        filterCommentTv.setTextColor(getResources().getColor(R.color.msubtitle));
        filterEndTimeTv.setTextColor(getResources().getColor(R.color.msubtitle));
        filterChoiceTv.setTextColor(getResources().getColor(R.color.msubtitle));
        switch (state) {
            case state_normal:
                filterLastTv.setTextColor(getResources().getColor(R.color.morange));
                break;
            case state_comment_up:
                filterCommentTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_up2, 0);
                filterCommentTv.setTextColor(getResources().getColor(R.color.morange));
                break;
            case state_comment_down:
                filterCommentTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down2, 0);
                filterCommentTv.setTextColor(getResources().getColor(R.color.morange));
                break;
            case state_endtime_up:
                filterEndTimeTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_up2, 0);
                filterEndTimeTv.setTextColor(getResources().getColor(R.color.morange));
                break;
            case state_endtime_down:
                filterEndTimeTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down2, 0);
                filterEndTimeTv.setTextColor(getResources().getColor(R.color.morange));
                break;
            case state_least_up:
                filterLastTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down2, 0);
                filterLastTv.setTextColor(getResources().getColor(R.color.morange));
                break;
            case state_least_down:
                filterLastTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_up2, 0);
                filterLastTv.setTextColor(getResources().getColor(R.color.morange));
                break;
            default:
                break;
        }
        refresh();
    }

    /**
     * The isLoading guard drops a load requested while another is in flight; loadBegan marks the
     * list busy. For example, with channel a, communityId 7, state_comment_down, theme 3 and
     * spinner position 1, the query is
     * ?channel=a&communityId=7&orderRespondCount=DESC&themeId=3&longitude=…&latitude=…&distance=100&page=…&size=….
     */
    private void doGetList(final int page) {
        if (!listView.isLoading()) {
            listView.loadBegan();

            StringBuffer sb = new StringBuffer();
            sb.append("?");
            if (!MyUtil.isEmpty(channel)) sb.append("channel=" + channel);
            // Category and title are Uri-encoded, while channel and chosen are appended as they
            // are.
            if (!MyUtil.isEmpty(category)) sb.append("&category=" + Uri.encode(category));
            if (!MyUtil.isEmpty(chosen)) sb.append("&isChosen=" + chosen);
            if (!MyUtil.isEmpty(title)) sb.append("&title=" + Uri.encode(title));
            if (communityId > 0) sb.append("&communityId=" + communityId);
            switch (state) {
                case state_comment_up:
                    sb.append("&orderRespondCount=ASC");
                    break;
                case state_comment_down:
                    sb.append("&orderRespondCount=DESC");
                    break;
                case state_endtime_up:
                    sb.append("&orderLeftTime=ASC");
                    break;
                case state_endtime_down:
                    sb.append("&orderLeftTime=DESC");
                    break;
                default:
                    break;
            }
            if (theme != null && theme.id > 0) sb.append("&themeId=" + theme.id);
            sb.append("&longitude=" + CUtil.doubleToStr(App.get().longitude, 4));
            sb.append("&latitude=" + CUtil.doubleToStr(App.get().latitude, 4));
            // The spinner position is read at request time, so the current selection always
            // applies.
            int distanceIndex = filterDistanceSp.getSelectedItemPosition();
            if (distanceIndex != 0) sb.append("&distance=" + distanceValues[distanceIndex]);
            sb.append("&page=" + page);
            sb.append("&size=" + AppConfig.PAGE_SIZE);
            // The tag includes this instance's hashCode, so each fragment's list requests carry
            // their own tag.
            new HttpTask(mAct, AppConfig.Urls.question_list + sb.toString())
                    .setTag("questionList" + hashCode()).setShowPd(false)
                    .setMethod(HttpRequest.HttpMethod.GET)
                    .addResponseListener(new HttpTask.ResponseListener() {
                        @Override
                        public void onResponse(int code, Object data) throws Exception {
                            if (code == HttpTask.HttpCode.SUCCESSFUL) {
                                PageData<QuestionSimple> pageData = App.get().gson.fromJson(data.toString(),
                                        new TypeToken<PageData<QuestionSimple>>() {
                                        }.getType());
                                List<QuestionSimple> list = pageData.records;
                                listView.setTotal(pageData.totalRecordCount);
                                // Page zero or below replaces the adapter's data; any later page
                                // is appended.
                                if (page <= 0) listAdapter.setDataList(list);
                                else listAdapter.addDataList(list);
                            }
                            // Runs for every response code, so the list leaves its loading state
                            // even when the request did not succeed.
                            listView.loadComplete();
                        }
                    }).start();
        }
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setCommunityId(long communityId) {
        this.communityId = communityId;
    }

    public void setChosen(String choosen) {
        this.chosen = choosen;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIsHasDistance(boolean has) {
        this.hasDistance = has;
    }

    public void setIsCommunityManager(boolean isManager) {
        this.isCommunityManager = isManager;
    }

    /**
     * Triggers the list's refresh, which in turn calls onListLoad. It needs the view to have been
     * created first.
     */
    public void refresh() {
        listView.setRefreshing();
    }

    /**
     * Every selection, including one made in code, toggles the theme popup and refreshes the list.
     */
    private void setSpinnerAdapter(Spinner sp, List<String> itemList, int select,
                                   boolean enable) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mAct,
                android.R.layout.simple_spinner_dropdown_item, itemList);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        sp.setAdapter(adapter);
        sp.setEnabled(enable);
        sp.setSelection(select, true);
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                resetFilterTypeLay();
                listView.setRefreshing();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
