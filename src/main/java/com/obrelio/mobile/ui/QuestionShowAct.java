/*
 * Shows one question in detail with two paged lists under it: answers on the first tab and
 * comments on the second. From this screen the user can answer, comment, reply, publish the
 * correct answer, report or delete entries. The question lives in the static question field, which
 * is handed in before the screen opens and replaced whenever doGetDetail returns; updateView
 * redraws the header and every action button from it. selectTab and refreshList pick one of two
 * paged endpoints that both feed the same adapter, and the adapter's getView reads tab to decide
 * how each row is drawn. Every write goes through HttpTask with a JSON body and, on success,
 * reloads the list from page 0.
 */
package com.obrelio.mobile.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.ui.adapter.CBaseAdapter2;
import com.common.utils.CUtil;
import com.common.utils.LogUtil;
import com.google.gson.reflect.TypeToken;
import com.obrelio.mobile.App;
import com.obrelio.mobile.AppConfig;
import com.obrelio.mobile.R;
import com.obrelio.mobile.bean.CommentResponse;
import com.obrelio.mobile.bean.CommentResquest;
import com.obrelio.mobile.bean.GongbuRequest;
import com.obrelio.mobile.bean.MediaResponse;
import com.obrelio.mobile.bean.OptionResponse;
import com.obrelio.mobile.bean.PageData;
import com.obrelio.mobile.bean.Question;
import com.obrelio.mobile.bean.Reason;
import com.obrelio.mobile.bean.ReportRequest;
import com.obrelio.mobile.bean.RespondRequest;
import com.obrelio.mobile.bean.RespondResponse;
import com.obrelio.mobile.core.HttpTask;
import com.obrelio.mobile.core.PrefsManager;
import com.obrelio.mobile.ui.widget.GalleryDialog;
import com.obrelio.mobile.ui.widget.MyListView;
import com.obrelio.mobile.ui.widget.ReplyDlg;
import com.obrelio.mobile.utils.MyTool;
import com.obrelio.mobile.utils.MyUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * mAct, setHeader, onViewClick and onBroadcastReceive come from BaseAct. iconIv registers this
 * activity as its click listener, so its taps arrive in onViewClick, and every other clickable id
 * is dispatched there as well.
 */
public class QuestionShowAct extends BaseAct {

    /**
     * One adapter serves both tabs. doGetList0 and doGetList1 replace or append its rows, and the
     * long-click handler reads from it with an offset of headerViewCount.
     */
    ListAdaper listAdapter;
    /**
     * A single dialog is reused for answering, commenting, replying and publishing an answer. Each
     * caller resets the title, hint, text and listener before show(), so whatever was set last
     * wins.
     */
    ReplyDlg replyDlg;
    /**
     * Kept as a field so a failed report request can show the same dialog again, with its
     * checkboxes and text still in place.
     */
    AlertDialog jubaoDlg;

    /**
     * Question header, added as the list's first header view. It holds every TextView, the image
     * strip and the option group that updateView binds.
     */
    View headerView;
    /**
     * tab1View scrolls with the list as its second header. tab2View is a copy of the same layout
     * pinned in contentLay and shown only while the header is scrolled off. selectTab keeps both
     * copies in the same enabled state.
     */
    View tab1View;
    View tab2View;

    RelativeLayout contentLay;

    ImageView iconIv;
    TextView authorTv;
    TextView categoryTv;
    TextView dateTv;

    /**
     * Option block of a choice question; updateView hides it for open questions.
     */
    View selectLay;
    /**
     * Radio buttons added in updateView use the option id as their view id and the OptionResponse
     * as their tag. getCheckedOption relies on both.
     */
    RadioGroup selectRg;

    TextView floorTv;
    TextView jubaoBtTv;
    TextView titleTv;
    TextView contentTv;
    /**
     * Shows the award. It may carry a clickable span placed by setFoldText or setZhankaiText,
     * which toggle between the folded and the full text.
     */
    TextView jiangTv;
    /**
     * Visible only after the deadline has passed and a standard answer exists; getCorrectAnswer
     * supplies its text.
     */
    TextView correctTv;
    LinearLayout imgLay;

    /**
     * Opens the plain-comment dialog through onViewClick.
     */
    TextView replyTv;

    View gongbuSelectLay;
    View gongbuOpenLay;

    /**
     * Static so the caller can hand the object over before starting the activity. doGetDetail
     * overwrites it and gongbu patches it in place. If it is null when updateView runs, the screen
     * closes.
     */
    public static Question question;

    /**
     * Set once the question has ended and a standard answer is known. It is only ever set to true,
     * never cleared, and it also gates the winner badge in answer rows.
     */
    boolean hasGongbuAndSetAnswer = false;
    /**
     * True once the clock is past stopTime. Like the flag above, it is never reset to false.
     */
    boolean hasStop = false;

    /**
     * Labels of the scrolling tab bar (tab0Tv, tab1Tv) and of the pinned copy (tab00Tv, tab11Tv).
     * A disabled label marks the current tab.
     */
    TextView tab0Tv;
    TextView tab1Tv;
    TextView tab00Tv;
    TextView tab11Tv;
    /**
     * Pull-to-refresh wrapper. getRefreshableView() returns the inner ListView that holds the
     * header views.
     */
    MyListView listView;

    /**
     * Offset between ListView positions and adapter indexes, used in onListItemLongClick; getView
     * also uses it for the floor number.
     */
    int headerViewCount = 2;

    /**
     * Starts at -1, so selectTab(0) in onCreate counts as a change and triggers the first load. 0
     * shows answers and 1 shows comments; onListLoad, refreshList, the long-click handler and
     * getView all branch on it.
     */
    int tab = -1;

    /**
     * Running counter, used only while the image strip is built. Each thumbnail is tagged with its
     * index so the gallery opens at the picture that was tapped.
     */
    int imgIndex = 0;

    RadioGroup tab1Rg;
    RadioGroup tab2Rg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question_show_act);
        setHeader("题目详情");

        contentLay = (RelativeLayout) findViewById(R.id.contentLay);

        // The header and both tab bars are inflated without a parent. Only tab2View goes into
        // contentLay; the other two become list header views further down.
        headerView = View.inflate(mAct, R.layout.question_show_header_view, null);
        tab1View = View.inflate(mAct, R.layout.question_show_tab_view, null);
        tab2View = View.inflate(mAct, R.layout.question_show_tab_view, null);
        tab2View.setVisibility(View.GONE);
        // Added to contentLay so it sits over the list. It starts GONE until onScroll reveals it.
        contentLay.addView(tab2View, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Both tab bars share one layout, so the same ids are looked up in each copy. Taps on
        // either copy reach the same cases in onViewClick.
        tab0Tv = (TextView) tab1View.findViewById(R.id.tab0Tv);
        tab1Tv = (TextView) tab1View.findViewById(R.id.tab1Tv);
        tab00Tv = (TextView) tab2View.findViewById(R.id.tab0Tv);
        tab11Tv = (TextView) tab2View.findViewById(R.id.tab1Tv);

        replyTv = (TextView) findViewById(R.id.replyTv);

        iconIv = (ImageView) headerView.findViewById(R.id.iconIv);
        authorTv = (TextView) headerView.findViewById(R.id.authorTv);
        categoryTv = (TextView) headerView.findViewById(R.id.categoryTv);
        dateTv = (TextView) headerView.findViewById(R.id.dateTv);
        floorTv = (TextView) headerView.findViewById(R.id.floorTv);
        jubaoBtTv = (TextView) headerView.findViewById(R.id.jubaoBtTv);
        titleTv = (TextView) headerView.findViewById(R.id.titleTv);
        contentTv = (TextView) headerView.findViewById(R.id.contentTv);
        jiangTv = (TextView) headerView.findViewById(R.id.jiangTv);
        correctTv = (TextView) headerView.findViewById(R.id.correctTv);
        imgLay = (LinearLayout) headerView.findViewById(R.id.imgLay);
        selectLay = headerView.findViewById(R.id.selectLay);
        selectRg = (RadioGroup) headerView.findViewById(R.id.selectRg);

        // Tapping the avatar opens the author's page through onViewClick, but only when the
        // question has a consumer.
        iconIv.setOnClickListener(this);

        listView = (MyListView) findViewById(R.id.listView);
        listAdapter = new ListAdaper(mAct);

        // Only pull-down refresh is enabled. Later pages arrive through onListLoad, with the page
        // number that MyListView supplies.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.setIsShowFooter(true);

        listView.setAdapter(listAdapter);
        // Header order matters: the question header sits above tab1View, and these two headers are
        // exactly what headerViewCount counts.
        listView.getRefreshableView().addHeaderView(headerView);
        listView.getRefreshableView().addHeaderView(tab1View);
        listView.getRefreshableView().setSelector(R.color.transparent);
        listView.getRefreshableView().setDivider(null);

        listView.setListener(new MyListView.ListOperateListener() {

            @Override
            public void onListLoad(int page) {
                // On the answers tab, every load also refetches the question, so the header, the
                // deadline state and the buttons refresh along with the list. The comments tab
                // reloads only its list.
                if (tab == 0) {
                    doGetDetail(question.id);
                    doGetList0(page);
                } else {
                    doGetList1(page);
                }

            }

            @Override
            public void onListItemLongClick(int position) {

                // Only a community creator or manager may delete entries. For anyone else a long
                // press does nothing.
                if (AppConfig.CommunityRole.creator == question.communityRole || AppConfig.CommunityRole.manager == question.communityRole) {
                    // Turns the list position into an adapter index by subtracting the two header
                    // views; r is null-checked before use.
                    final RespondResponse r = listAdapter.getItem(position
                            - headerViewCount);
                    if (r != null) {

                        if (tab == 0) {
                            // On a choice question, an answer that picked an option above 0 cannot
                            // be deleted, so the method returns silently. Answers without an
                            // option, and entries on the comments tab, go on to the confirmation.
                            if (AppConfig.Category.CLOSED.equals(question.category)) {
                                if (r.optionId != null && r.optionId > 0) {
                                    return;
                                }
                            }

                            // After confirmation the deletion is sent as a GET with the id in the
                            // query string. On success the current tab reloads from page 0.
                            MyUtil.showConfirmDlg(mAct, "删除该条回答？", true,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                new HttpTask(
                                                        mAct,
                                                        AppConfig.Urls.reply_removeRespond
                                                                + "?id=" + r.id)
                                                        .setMethod(
                                                                HttpRequest.HttpMethod.GET)
                                                        .addResponseListener(
                                                                new HttpTask.ResponseListener() {

                                                                    @Override
                                                                    public void onResponse(
                                                                            int code,
                                                                            Object data)
                                                                            throws Exception {
                                                                        if (code == HttpTask.HttpCode.SUCCESSFUL) {
                                                                            MyUtil.toast("删除成功");
                                                                            refreshList();
                                                                        }
                                                                    }
                                                                }).start();
                                            }
                                        }
                                    });
                        } else {
                            // Same flow as the answer branch, but sent to the comment removal
                            // endpoint, because rows on this tab are comments.
                            MyUtil.showConfirmDlg(mAct, "删除该条评论？", true,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                new HttpTask(
                                                        mAct,
                                                        AppConfig.Urls.reply_removeComment
                                                                + "?id=" + r.id)
                                                        .setMethod(
                                                                HttpRequest.HttpMethod.GET)
                                                        .addResponseListener(
                                                                new HttpTask.ResponseListener() {

                                                                    @Override
                                                                    public void onResponse(
                                                                            int code,
                                                                            Object data)
                                                                            throws Exception {
                                                                        if (code == HttpTask.HttpCode.SUCCESSFUL) {
                                                                            MyUtil.toast("删除成功");
                                                                            refreshList();
                                                                        }
                                                                    }
                                                                }).start();
                                            }
                                        }
                                    });
                        }
                    }
                }
            }

            @Override
            public void onListItemClick(int position) {
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view,
                                             int scrollState) {
            }

            // Show the floating tab bar once the question header has scrolled away and the list's own
            // tab bar is at the top (row 0 is the pull-to-refresh frame)
            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                if (firstVisibleItem >= 2) {
                    tab2View.setVisibility(View.VISIBLE);
                } else {
                    tab2View.setVisibility(View.GONE);
                }
            }
        });

        // Created once and shared by every reply, comment and publish flow; see the replyDlg
        // field.
        replyDlg = new ReplyDlg(mAct);

        // Starts the first page load of the answers tab, since tab goes from -1 to 0. updateView
        // then fills the header from the question that was handed in.
        selectTab(0);
        updateView();
    }

    private void updateView() {
        // Redraws the header and all action buttons from question. It runs on create, after every
        // detail fetch and after publishing an answer, so each branch sets visibility explicitly
        // instead of relying on earlier state.
        if (question == null) {
            finish();
        } else {
            dateTv.setText(MyUtil.parseDate(question.created));

            // A question without a consumer is shown as official, with the app icon as its avatar.
            // Further down, such questions get no visible report button and no publish button.
            if (MyUtil.isEmpty(question.consumer)) {
                authorTv.setText("官方");
                iconIv.setImageResource(R.drawable.ic_launcher);
            } else {
                authorTv.setText(MyUtil.avoidNull(question.consumer.nickName));

                if (!MyUtil.isEmpty(question.consumer.image)) {
                    MyUtil.displayHeadImg(question.consumer.image.filePath,
                            iconIv);
                } else {
                    MyUtil.displayHeadImg("", iconIv);
                }
            }
            // The author never answers their own question, so the submit button is hidden for
            // them.
            if (question.isOwner) {
                findViewById(R.id.commitBtTv).setVisibility(View.GONE);
            }

            // Open questions have no options. For choice questions the radio group is cleared and
            // rebuilt on each call, so repeated updateView calls never duplicate buttons.
            if (AppConfig.Category.OPEN.equals(question.category)) {
                categoryTv.setText("开放题");
                selectLay.setVisibility(View.GONE);
                selectRg.removeAllViews();
            } else {
                categoryTv.setText("选择题");
                selectLay.setVisibility(View.VISIBLE);
                selectRg.removeAllViews();
                if (!MyUtil.isEmpty(question.options)) {
                    for (OptionResponse option : question.options) {
                        RadioButton rb = new RadioButton(mAct);
                        rb.setText(option.code + "：" + option.content);
                        // Using the option id as the view id lets getCheckedOption find the button
                        // with findViewById. The tag carries the whole option, for its code and
                        // id.
                        rb.setId(option.id);
                        rb.setTag(option);
                        // Only the owner sees the stored standard answer pre-checked, and once an
                        // answer id above 0 exists their buttons are locked. Example:
                        // checkOptionId 5 checks the button with id 5 and disables every button;
                        // checkOptionId null or 0 leaves them selectable. Other users' buttons
                        // keep the default enabled state.
                        if (question.isOwner) {

                            if (question.standardAnswer != null && question.standardAnswer.checkOptionId != null
                                    && question.standardAnswer.checkOptionId.longValue() == option.id) {
                                rb.setChecked(true);
                            }
                            if (question.standardAnswer != null &&
                                    question.standardAnswer.checkOptionId != null &&
                                    question.standardAnswer.checkOptionId > 0) {
                                rb.setEnabled(false);
                            } else {
                                rb.setEnabled(true);
                            }

                        }

                        selectRg.addView(rb);
                    }
                }

            }

            // Thumbnails are rebuilt on every call. imgList collects the paths in display order,
            // so the gallery index matches each thumbnail's tag.
            if (MyUtil.isEmpty(question.images)) {
                imgLay.setVisibility(View.GONE);
            } else {
                imgLay.setVisibility(View.VISIBLE);
                imgLay.removeAllViews();

                final List<String> imgList = new ArrayList<String>();
                imgIndex = 0;
                for (MediaResponse m : question.images) {
                    View v = View.inflate(mAct,
                            R.layout.question_show_img_view, null);
                    final ImageView iv = (ImageView) v.findViewById(R.id.imgIv);
                    // The tag is the position in imgList. With three images the tags are 0, 1 and
                    // 2, and tapping the second opens the gallery at 1.
                    iv.setTag(imgIndex);
                    TextView tv = (TextView) v.findViewById(R.id.descTv);
                    imgList.add(m.path);

                    MyUtil.displayImg(m.path, iv);

                    iv.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Each tap builds a new GalleryDialog over the list captured for this
                            // updateView call.
                            GalleryDialog galleryDialog = new GalleryDialog(
                                    mAct, imgList);
                            galleryDialog.showPos((Integer) iv.getTag());
                        }
                    });
                    tv.setText(MyUtil.avoidNull(m.description));
                    imgLay.addView(v);
                    imgIndex++;
                }
            }

            // end is an HTML fragment appended after the escaped title: the deadline in red, a red
            // ended marker, or nothing when stopTime is missing or not positive.
            String end;

            if (question.stopTime != null && question.stopTime > 0) {
                end = "<font color='#b02923'>（"
                        + MyUtil.parseDate2(question.stopTime) + "结束）</font>";
                // stopTime is compared in milliseconds with the system clock. Once it has passed,
                // the question counts as ended and the correct answer, if one is stored, goes into
                // correctTv.
                if (System.currentTimeMillis() > question.stopTime) {
                    hasStop = true;
                    end = "<font color='#b02923'>（已结束）</font>";
                    String correctStr = getCorrectAnswer();
                    if (MyUtil.isEmpty(correctStr)) {
                        correctTv.setVisibility(View.GONE);
                    } else {
                        // A non-empty correct answer means one has been published. The publish
                        // button is hidden, and the flag later enables the winner badge and the
                        // owner's mark-correct button.
                        hasGongbuAndSetAnswer = true;
                        findViewById(R.id.gongbuBtTv).setVisibility(View.GONE);
                        correctTv.setVisibility(View.VISIBLE);
                        correctTv.setText(correctStr);
                    }
                } else {
                    // Before the deadline no answer is shown and the publish button is hidden
                    // here; the logged-in branch below may show it again for the owner.
                    correctTv.setVisibility(View.GONE);
                    findViewById(R.id.gongbuBtTv).setVisibility(View.GONE);
                }
            } else {
                end = "";
                correctTv.setVisibility(View.GONE);
            }

            // Only the title is escaped, so user text cannot inject markup while the end fragment
            // keeps its color. String.valueOf turns a null title into the text "null".
            titleTv.setText(Html.fromHtml(TextUtils.htmlEncode(String.valueOf(question.title)) + end));
            contentTv.setText(question.content);

            // Award names longer than 20 characters start folded to their first 20 characters,
            // with a clickable expand label. Shorter names are shown whole, after a prefix.
            if (!MyUtil.isEmpty(question.awardName)) {
                jiangTv.setVisibility(View.VISIBLE);
                if (question.awardName.length() > 20) {
                    setFoldText(question.awardName.substring(0, 20));
                } else {
                    jiangTv.setText("奖励：" + question.awardName);
                }
            } else {
                jiangTv.setVisibility(View.GONE);
            }

            // An empty token means nobody is logged in: the reply bar and every action button are
            // hidden, and only the login button stays.
            if (CUtil.isEmpty(PrefsManager.get().getToken())) {
                findViewById(R.id.replyLay).setVisibility(View.GONE);
                findViewById(R.id.nologinbtTv).setVisibility(View.VISIBLE);

                findViewById(R.id.gongbuBtTv).setVisibility(View.GONE);
                findViewById(R.id.commitBtTv).setVisibility(View.GONE);
                findViewById(R.id.jubaoBtTv).setVisibility(View.GONE);
                findViewById(R.id.commentBtTv).setVisibility(View.GONE);
                findViewById(R.id.selectCorrectBt).setVisibility(View.GONE);
            } else {
                // Logged in: the comment button is shown, and mark-correct stays hidden until the
                // ended-and-answered owner case below turns it on.
                findViewById(R.id.replyLay).setVisibility(View.VISIBLE);
                findViewById(R.id.nologinbtTv).setVisibility(View.GONE);
                findViewById(R.id.commentBtTv).setVisibility(View.VISIBLE);
                findViewById(R.id.selectCorrectBt).setVisibility(View.GONE);

                // Button rules when there is a deadline. After it, nobody can submit; the owner
                // gets mark-correct if an answer is published, and otherwise a prompt and the
                // publish button. Before it, the owner may publish early and everyone else may
                // submit.
                if (question.stopTime != null && question.stopTime > 0) {
                    if (hasStop) {
                        findViewById(R.id.commitBtTv).setVisibility(View.GONE);
                        if (question.isOwner) {
                            if (hasGongbuAndSetAnswer) {
                                findViewById(R.id.gongbuBtTv).setVisibility(View.GONE);
                                findViewById(R.id.selectCorrectBt).setVisibility(View.VISIBLE);
                            } else {
                                // The prompt appears every time updateView runs for an ended,
                                // unanswered question that the user owns, including after each
                                // detail refetch.
                                MyUtil.toast("题目已结束，请公布正确答案");
                                findViewById(R.id.gongbuBtTv).setVisibility(View.VISIBLE);
                            }
                        } else {
                            findViewById(R.id.gongbuBtTv).setVisibility(View.GONE);
                        }
                    } else {
                        if (question.isOwner) {
                            findViewById(R.id.commitBtTv).setVisibility(View.GONE);
                            if (hasGongbuAndSetAnswer) {
                                findViewById(R.id.gongbuBtTv).setVisibility(View.GONE);
                            } else {
                                findViewById(R.id.gongbuBtTv).setVisibility(View.VISIBLE);
                            }
                        } else {
                            findViewById(R.id.commitBtTv).setVisibility(View.VISIBLE);
                            findViewById(R.id.gongbuBtTv).setVisibility(View.GONE);
                        }
                    }
                } else {

                    // With no deadline, the owner can always publish and everyone else can always
                    // submit.
                    if (question.isOwner) {
                        findViewById(R.id.gongbuBtTv).setVisibility(View.VISIBLE);
                        findViewById(R.id.commitBtTv).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.gongbuBtTv).setVisibility(View.GONE);
                        findViewById(R.id.commitBtTv).setVisibility(View.VISIBLE);
                    }

                }


                // For an official question (no consumer) the report button becomes INVISIBLE, so
                // it still takes up its space, and the publish button is removed.
                if (!MyUtil.isEmpty(question.consumer)) {
                    findViewById(R.id.jubaoBtTv).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.jubaoBtTv).setVisibility(View.INVISIBLE);
                    findViewById(R.id.gongbuBtTv).setVisibility(View.GONE);
                }


            }

            // Mark-correct is offered only inside a community. An empty communityId hides it,
            // whatever the branches above decided.
            if (CUtil.isEmpty(question.communityId)) {
                findViewById(R.id.selectCorrectBt).setVisibility(View.GONE);
            }
            // This runs last, so replyLay always ends up GONE, including in the logged-in branch
            // that showed it.
            findViewById(R.id.replyLay).setVisibility(View.GONE);

        }
    }

    /**
     * Builds the correct-answer text with its prefix, or returns an empty string when none is
     * stored. Open questions use checkValue; choice questions look up checkOptionId among the
     * options and show that option's code. Example: checkOptionId 7, matching an option with code
     * B, gives the prefix followed by B. An id with no match gets the empty option from getOption,
     * whose null code goes through avoidNull.
     */
    private String getCorrectAnswer() {
        String correctStr;
        if (MyUtil.isEmpty(question.standardAnswer)) {
            correctStr = "";
        } else {
            if (AppConfig.Category.OPEN.equals(question.category)) {
                if (MyUtil.isEmpty(question.standardAnswer.checkValue)) {
                    correctStr = "";
                } else {
                    correctStr = "正确答案：" + question.standardAnswer.checkValue;
                }
            } else {
                if (question.standardAnswer.checkOptionId != null && question.standardAnswer.checkOptionId != 0) {
                    correctStr = "正确答案："
                            + MyUtil.avoidNull(getOption(question.standardAnswer.checkOptionId).code);
                } else {
                    correctStr = "";
                }
            }
        }
        return correctStr;
    }

    /**
     * Shows the given text, two spaces and an expand label, with a ClickableSpan over the label;
     * tapping it switches to the full award name through setZhankaiText. For a 25-character award,
     * the text is the first 20 characters, two spaces and the label, so the span starts at index
     * 22.
     */
    private void setFoldText(final String content) {
        SpannableStringBuilder ssb;
        final String zhankai = "更多";
        String s = content + "  " + zhankai;
        ssb = new SpannableStringBuilder(s);
        final int start = s.indexOf(zhankai);
        LogUtil.i(s + "    " + start);
        ssb.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                setZhankaiText(question.awardName);
            }

            // Overrides ClickableSpan's default link styling without calling super, so the label
            // is drawn grey on a transparent background with no underline.
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.bgColor = getResources().getColor(R.color.transparent);
                ds.setColor(getResources().getColor(R.color.mgrey));
            }
        }, start, start + zhankai.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        // LinkMovementMethod is what passes taps to the ClickableSpan; without it the label would
        // be drawn but would not react.
        jiangTv.setMovementMethod(LinkMovementMethod.getInstance());
        jiangTv.setText(ssb, TextView.BufferType.SPANNABLE);
    }

    /**
     * Mirror of setFoldText: the full text, then a collapse label whose tap folds it back to the
     * first 20 characters. The two methods call each other, so they only toggle the displayed text
     * and fetch nothing.
     */
    private void setZhankaiText(String content) {
        SpannableStringBuilder ssb;
        final String shouhui = "收起";
        String s = content + "  " + shouhui;
        ssb = new SpannableStringBuilder(s);
        final int start = s.indexOf(shouhui);

        ssb.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                setFoldText(question.awardName.substring(0, 20));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.bgColor = getResources().getColor(R.color.transparent);
                ds.setColor(getResources().getColor(R.color.mgrey));
            }
        }, start, start + shouhui.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        jiangTv.setMovementMethod(LinkMovementMethod.getInstance());
        jiangTv.setText(ssb, TextView.BufferType.SPANNABLE);
    }

    /**
     * Linear search of the question's options by id. A null id or an id with no match returns a
     * fresh, empty OptionResponse instead of null, so callers read code without a null check.
     */
    private OptionResponse getOption(Long id) {
        if (id != null) {
            for (OptionResponse o : question.options) {
                if (o.id == id.longValue()) {
                    return o;
                }
            }
        }
        return new OptionResponse();
    }

    /**
     * Reads the selected radio button through its id, which updateView set to the option id. With
     * nothing selected the group reports -1, findViewById finds no view, and null is returned;
     * both callers treat null as "no choice made".
     */
    private OptionResponse getCheckedOption() {
        int id = selectRg.getCheckedRadioButtonId();
        RadioButton r = (RadioButton) findViewById(id);
        if (r == null) {
            return null;
        }
        return (OptionResponse) r.getTag();
    }

    @Override
    protected void onBroadcastReceive(Intent intent) {
        super.onBroadcastReceive(intent);
        if (AppConfig.Actions.user_changed.equals(intent.getAction())) {
            refreshList();
            doGetDetail(question.id);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            refreshList();
            doGetDetail(question.id);
        }
    }

    /**
     * Acts only when the index actually changes, so tapping the current tab does nothing. The
     * selected tab's labels in both bars are disabled and the other pair enabled, then the new tab
     * reloads from page 0.
     */
    private void selectTab(int tab) {
        if (this.tab != tab) {
            this.tab = tab;

            if (tab == 0) {
                tab0Tv.setEnabled(false);
                tab00Tv.setEnabled(false);
                tab1Tv.setEnabled(true);
                tab11Tv.setEnabled(true);
            } else {
                tab0Tv.setEnabled(true);
                tab00Tv.setEnabled(true);
                tab1Tv.setEnabled(false);
                tab11Tv.setEnabled(false);
            }

            refreshList();
        }
    }

    /**
     * Reloads the current tab from page 0, which replaces the adapter's rows. It runs after every
     * successful write and every tab switch.
     */
    private void refreshList() {
        if (tab == 0) {
            doGetList0(0);
        } else {
            doGetList1(0);
        }
    }

    /**
     * Fetches one page of answers. If MyListView is already loading, the call is dropped rather
     * than queued, so a refresh requested in the middle of a load does not happen.
     */
    private void doGetList0(final int page) {
        if (!listView.isLoading()) {
            listView.loadBegan();
            RequestParams p = new RequestParams();
            p.addQueryStringParameter("questionId", question.id + "");
            p.addQueryStringParameter("page", page + "");
            p.addQueryStringParameter("size", "" + AppConfig.PAGE_SIZE);

            HttpTask httpTask = new HttpTask(mAct, AppConfig.Urls.question_questionRespondList);
            httpTask.setMethod(HttpRequest.HttpMethod.GET);
            httpTask.addResponseListener(new HttpTask.ResponseListener() {

                @Override
                public void onResponse(int code, Object data) throws Exception {
                    if (code == HttpTask.HttpCode.SUCCESSFUL) {
                        PageData<RespondResponse> pageData = App
                                .get().gson
                                .fromJson(
                                        data.toString(),
                                        new TypeToken<PageData<RespondResponse>>() {
                                        }.getType());
                        List<RespondResponse> list = pageData.records;

                        listView.setTotal(pageData.totalRecordCount);

                        // A page of 0 or less replaces the rows, and higher pages append. Example:
                        // the first load passes 0 and replaces; the next page from onListLoad
                        // passes 1 and appends.
                        if (page <= 0) {
                            listAdapter.setDataList(list);
                        } else {
                            listAdapter.addDataList(list);
                        }
                    }

                    // Runs whether or not the request succeeded, which clears the loading state so
                    // that the next load can start.
                    listView.loadComplete();
                }
            });
            httpTask.start(p);
        }
    }

    /**
     * Same paging and loading rules as doGetList0, but against the reply list endpoint. Its rows
     * share the RespondResponse type, and getView draws them from their owner fields.
     */
    private void doGetList1(final int page) {
        if (!listView.isLoading()) {
            listView.loadBegan();
            RequestParams p = new RequestParams();
            p.addQueryStringParameter("questionId", question.id + "");
            p.addQueryStringParameter("page", page + "");
            p.addQueryStringParameter("size", "" + AppConfig.PAGE_SIZE);

            HttpTask httpTask = new HttpTask(mAct,
                    AppConfig.Urls.question_questionReplyList);
            httpTask.setMethod(HttpRequest.HttpMethod.GET);
            httpTask.addResponseListener(new HttpTask.ResponseListener() {

                @Override
                public void onResponse(int code, Object data) throws Exception {
                    if (code == HttpTask.HttpCode.SUCCESSFUL) {
                        PageData<RespondResponse> pageData = App
                                .get().gson
                                .fromJson(
                                        data.toString(),
                                        new TypeToken<PageData<RespondResponse>>() {
                                        }.getType());
                        List<RespondResponse> list = pageData.records;
                        listView.setTotal(pageData.totalRecordCount);
                        if (page <= 0) {
                            listAdapter.setDataList(list);
                        } else {
                            listAdapter.addDataList(list);
                        }
                    }

                    listView.loadComplete();
                }
            });
            httpTask.start(p);
        }
    }

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.iconIv:
                if (question.consumer != null) {
                    MyTool.doEnterUserMain(mAct, question.consumer.id);
                }
                break;
            // Submitting an answer. Open questions take free text of at most 250 characters.
            // Choice questions send the checked option after a confirmation, with content left
            // null and the option id carrying the answer.
            case R.id.commitBtTv:
                if (AppConfig.Category.OPEN.equals(question.category)) {
                    replyDlg.setMsg("");
                    replyDlg.setTitle("答题");
                    replyDlg.setHint("250字以内");
                    replyDlg.setChooseListener(new ReplyDlg.OnChooseListener() {
                        @Override
                        public void onOk(String content) {
                            // Empty or over-long input shows a toast and opens the dialog again,
                            // so the user can retry.
                            if (MyUtil.isEmpty(content)) {
                                MyUtil.toast("请输入内容");
                                replyDlg.show();
                            } else if (content.length() > 250) {
                                MyUtil.toast("内容不能超过250字");
                                replyDlg.show();
                            } else {
                                // Keeping the text in the dialog means that a later show() of the
                                // same dialog still holds it.
                                replyDlg.setMsg(content);
                                RespondRequest r = new RespondRequest();
                                r.content = content;
                                r.questinId = question.id;
                                addRespond(r);
                            }

                        }
                    });
                    replyDlg.show();
                } else {
                    // With no option checked nothing is sent, and the user is asked to choose
                    // first.
                    final OptionResponse o = getCheckedOption();
                    if (o != null) {
                        MyUtil.showConfirmDlg(mAct, "确定提交答案" + o.code + "？",
                                true, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            RespondRequest r = new RespondRequest();
                                            r.content = null;
                                            r.optionId = (long) o.id;
                                            r.questinId = question.id;
                                            addRespond(r);
                                        }
                                    }
                                });
                    } else {
                        MyUtil.toast("请先选择一个答案");
                    }
                }

                break;
            case R.id.replyTv:
                // A plain comment, posted as a respond with no option and limited to 50
                // characters.
                replyDlg.setTitle("评论");
                replyDlg.setMsg("");
                replyDlg.setHint("50字以内");

                replyDlg.setChooseListener(new ReplyDlg.OnChooseListener() {
                    @Override
                    public void onOk(String content) {

                        if (MyUtil.isEmpty(content)) {
                            MyUtil.toast("请输入内容");
                            replyDlg.show();
                        } else if (content.length() > 50) {
                            MyUtil.toast("内容不能超过50字");
                            replyDlg.show();
                        } else {
                            RespondRequest r = new RespondRequest();
                            replyDlg.setMsg(content);
                            r.content = content;
                            r.optionId = null;
                            r.questinId = question.id;
                            addRespond(r);
                        }

                    }
                });
                replyDlg.show();
                break;
            case R.id.nologinbtTv:
                // The login result comes back through onActivityResult, which reloads the list and
                // the detail.
                startActivityForResult(new Intent(mAct, LoginAct.class), 107);
                break;
            case R.id.jubaoBtTv:
                // Reports the question itself. consumer is dereferenced here; for logged-in users
                // this button is visible only when a consumer exists.
                juBao(question.consumer.nickName, question.id, AppConfig.ReasonType.QUESTION,
                        question.consumer.id);
                break;
            case R.id.commentBtTv:
                // Top-level comment on the question, sent through addComment with the REPLY type.
                // Over-long text reopens the dialog; empty text only shows a toast. If the server
                // rejects the comment, addComment shows the dialog again.
                replyDlg.setTitle("评论");
                replyDlg.setMsg("");
                replyDlg.setHint("50字以内");
                replyDlg.setChooseListener(new ReplyDlg.OnChooseListener() {
                    @Override
                    public void onOk(String content) {
                        if (MyUtil.isEmpty(content)) {
                            MyUtil.toast("请输入内容");

                        } else if (content.length() > 50) {
                            MyUtil.toast("内容不能超过50字");
                            replyDlg.show();
                        } else {
                            CommentResquest r = new CommentResquest();

                            replyDlg.setMsg(content);
                            r.questionId = question.id;
                            r.type = AppConfig.CommentType.REPLY;
                            r.content = content;
                            addComment(r);
                        }
                    }
                });
                replyDlg.show();
                break;
            case R.id.gongbuBtTv:
                // Publishing the correct answer. An open question that already stores a checkValue
                // only needs a confirmation; otherwise the owner types the answer, up to 250
                // characters. A choice question publishes the checked radio button.
                if (AppConfig.Category.OPEN.equals(question.category)) {
                    if (question.standardAnswer != null && !CUtil.isEmpty(question.standardAnswer.checkValue)) {
                        MyUtil.showConfirmDlg(mAct, "确定公布答案？", true,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            GongbuRequest r = new GongbuRequest();
                                            r.checkValue = question.standardAnswer.checkValue;
                                            r.checkOptionId = null;
                                            r.questionId = question.id;
                                            gongbu(r);
                                        }
                                    }
                                });
                    } else {
                        replyDlg.setMsg("");
                        replyDlg.setTitle("公布答案");
                        replyDlg.setHint("250字以内");
                        replyDlg.setChooseListener(new ReplyDlg.OnChooseListener() {
                            @Override
                            public void onOk(String content) {

                                if (MyUtil.isEmpty(content)) {
                                    MyUtil.toast("请输入内容");
                                    replyDlg.show();
                                } else if (content.length() > 250) {
                                    MyUtil.toast("答案不能超过250字");
                                    replyDlg.show();
                                } else {
                                    replyDlg.setMsg(content);
                                    GongbuRequest r = new GongbuRequest();
                                    r.checkValue = content;
                                    r.checkOptionId = null;
                                    r.questionId = question.id;
                                    gongbu(r);
                                }
                            }
                        });
                        replyDlg.show();
                    }
                } else {
                    final OptionResponse o = getCheckedOption();
                    if (o != null) {
                        MyUtil.showConfirmDlg(mAct, "确定公布答案" + o.code + "？", true,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            GongbuRequest r = new GongbuRequest();
                                            r.checkValue = null;
                                            r.checkOptionId = (long) o.id;

                                            r.questionId = question.id;
                                            gongbu(r);
                                        }
                                    }
                                });
                    } else {
                        MyUtil.toast("请先选择一个答案");
                    }
                }
                break;
            case R.id.selectCorrectBt:
                // The question is passed as an extra, which requires Question to be Serializable
                // or Parcelable. The result is handled in onActivityResult.
                startActivityForResult(new Intent(mAct, QuestionCorrectAct.class).putExtra("question", question), 111);
                break;
            // Both copies of the tab bar use these ids, so a tap on either copy switches the tab.
            case R.id.tab0Tv:
                selectTab(0);
                break;
            case R.id.tab1Tv:
                selectTab(1);
                break;
        }
    }

    /**
     * Fetches the question by id, replaces the static question with the parsed result and redraws
     * the header. Only onSuccess is overridden, so a failed fetch leaves the old question in
     * place.
     */
    private void doGetDetail(Long id) {
        HttpTask httpTask = new HttpTask(mAct, AppConfig.Urls.question_detail + "?questionId=" + id);
        httpTask.setMethod(HttpRequest.HttpMethod.GET);
        httpTask.addResponseListener(new HttpTask.SimpleResponseListener() {
            @Override
            public void onSuccess(Object data) throws Exception {
                question = App.get().gson.fromJson(data.toString(),
                        Question.class);
                updateView();
            }
        });
        httpTask.start();
    }

    /**
     * Posts the published answer as JSON. On success the local question is patched instead of
     * being refetched: the standard answer copies the request, and stopTime is moved into the past
     * so that updateView treats the question as ended and answered. On failure the reply dialog is
     * shown again.
     */
    private void gongbu(final GongbuRequest r) {
        HttpTask httpTask = new HttpTask(
                mAct, AppConfig.Urls.question_gongbu);
        httpTask.addResponseListener(new HttpTask.ResponseListener() {

            @Override
            public void onResponse(int code, Object data) throws Exception {
                if (code == HttpTask.HttpCode.SUCCESSFUL) {
                    MyUtil.toast("公布答案成功");
                    refreshList();
                    question.standardAnswer = new Question.StandardAnswer();
                    question.standardAnswer.checkOptionId = r.checkOptionId;
                    question.standardAnswer.checkValue = r.checkValue;
                    // Subtracting 1000 ms makes sure currentTimeMillis() is past stopTime in
                    // updateView. That sets hasStop, then hasGongbuAndSetAnswer through
                    // getCorrectAnswer, which hides publishing and shows mark-correct to the
                    // owner.
                    question.stopTime = System.currentTimeMillis() - 1000;
                    updateView();
                } else {
                    replyDlg.show();
                }
            }
        });
        httpTask.start(App.get().gson.toJson(r));
    }

    /**
     * Posts an answer or a plain comment as JSON and reloads the current tab on success. Failures
     * get no special handling here.
     */
    private void addRespond(RespondRequest r) {
        HttpTask httpTask = new HttpTask(mAct, AppConfig.Urls.reply_add_respond);
        httpTask.addResponseListener(new HttpTask.ResponseListener() {

            @Override
            public void onResponse(int code, Object data) throws Exception {
                if (code == HttpTask.HttpCode.SUCCESSFUL) {
                    MyUtil.toast("提交成功");
                    refreshList();
                }
            }
        });
        httpTask.start(App.get().gson.toJson(r));
    }

    /**
     * Builds a report dialog with one checkbox per known reason and needs a non-empty reason list,
     * otherwise it only shows a toast. name goes into the title; id, type and consumerId go into
     * the request.
     */
    private void juBao(String name, final long id, final String type,
                       final long consumerId) {
        View cv = View.inflate(mAct, R.layout.dlg_jubao_view, null);
        final LinearLayout jubaoLay = (LinearLayout) cv
                .findViewById(R.id.jubaoLay);
        final EditText contentEt = (EditText) cv.findViewById(R.id.contentEt);

        final List<Reason> rlist = MyUtil.getReasonList();
        if (!MyUtil.isEmpty(rlist)) {
            for (Reason r : rlist) {
                CheckBox cb = new CheckBox(mAct);
                cb.setText(r.name);
                // The tag holds the reason id, which the submit loop casts back to Integer.
                cb.setTag(r.id);
                jubaoLay.addView(cb);
            }

            jubaoDlg = new AlertDialog.Builder(mAct)
                    .setTitle("举报 （" + name + "）").setView(cv)
                    .setCancelable(false)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("举报", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ReportRequest r = new ReportRequest();
                            // Supplementary text longer than 50 characters rejects the report with
                            // a toast, and nothing is sent.
                            if (contentEt.getText().toString().length() <= 50) {
                                // Children are read back by the index they were added at, so the
                                // i-th child is taken as the i-th reason.
                                for (int i = 0; i < rlist.size(); i++) {
                                    CheckBox cb = (CheckBox) jubaoLay
                                            .getChildAt(i);
                                    if (cb.isChecked()) {
                                        r.resaonsId.add((Integer) cb.getTag());
                                    }
                                }

                                // At least one reason must be ticked before anything is sent.
                                if (r.resaonsId.size() == 0) {
                                    MyUtil.toast("请至少选择一项原因");
                                    return;
                                }

                                r.content = contentEt.getText().toString();
                                r.id = id;
                                r.Type = type;
                                r.consumerId = consumerId;

                                HttpTask httpTask = new HttpTask(
                                        mAct, AppConfig.Urls.question_report);
                                httpTask.addResponseListener(new HttpTask.ResponseListener() {

                                    @Override
                                    public void onResponse(int code, Object data)
                                            throws Exception {
                                        if (code == HttpTask.HttpCode.SUCCESSFUL) {
                                            MyUtil.toast("举报成功，我们会尽快查证并处理");
                                        } else {
                                            // On failure the same dialog instance is shown again,
                                            // with its checkboxes and text as the user left them.
                                            jubaoDlg.show();
                                        }

                                    }
                                });
                                httpTask.start(App
                                        .get().gson
                                        .toJson(r));


                            } else {
                                MyUtil.toast("补充内容不能超过50字");
                            }


                        }
                    }).show();
        } else {
            MyUtil.toast("数据出错，暂时不能举报");
        }

    }

    /**
     * Posts a comment as JSON. Success reloads the current tab; failure shows the reply dialog
     * again, which still holds the text set before the call.
     */
    private void addComment(CommentResquest r) {
        HttpTask httpTask = new HttpTask(mAct, AppConfig.Urls.reply_add_comment);
        httpTask.addResponseListener(new HttpTask.ResponseListener() {

            @Override
            public void onResponse(int code, Object data) throws Exception {
                if (code == HttpTask.HttpCode.SUCCESSFUL) {
                    MyUtil.toast("评论成功");
                    refreshList();
                } else {
                    replyDlg.show();
                }
            }
        });
        httpTask.start(App.get().gson.toJson(r));
    }

    /**
     * Draws the rows of both tabs from RespondResponse. tab decides whether consumer (answers) or
     * owner (comments) supplies the name, avatar and report target. Rows are recycled, so every
     * branch resets the visibility, text and listeners that a previous row may have left.
     */
    class ListAdaper extends CBaseAdapter2<RespondResponse> {

        public ListAdaper(Context c) {
            super(c);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VH vh;
            // A fresh row is inflated only when there is no view to recycle; its child views are
            // cached in a VH stored as the view's tag.
            if (convertView == null) {
                convertView = View.inflate(mAct,
                        R.layout.question_show_respond_item, null);
                vh = new VH();
                vh.iconIv = (ImageView) convertView.findViewById(R.id.iconIv);
                vh.zhonjiangIv = (ImageView) convertView
                        .findViewById(R.id.zhonjiangIv);
                vh.commentLay = (LinearLayout) convertView
                        .findViewById(R.id.commentLay);
                vh.jubaoBtTv = (TextView) convertView
                        .findViewById(R.id.jubaoBtTv);
                vh.commentBtTv = (TextView) convertView
                        .findViewById(R.id.commentBtTv);
                vh.nameTv = (TextView) convertView.findViewById(R.id.nameTv);
                vh.floorTv = (TextView) convertView.findViewById(R.id.floorTv);
                vh.dateTv = (TextView) convertView.findViewById(R.id.dateTv);
                vh.contentTv = (TextView) convertView
                        .findViewById(R.id.contentTv);

                convertView.setTag(vh);
            } else {
                vh = (VH) convertView.getTag();
            }

            // Floor number taken from the adapter index. With headerViewCount 2, index 0 shows 1
            // and index 4 shows 5.
            vh.floorTv.setText(headerViewCount + position - 1 + "猜");

            final RespondResponse item = getItem(position);
            vh.dateTv.setText(MyUtil.parseDate(item.created));

            // Reset before the branches, so a recycled row never keeps a winner badge.
            vh.zhonjiangIv.setVisibility(View.INVISIBLE);

            if (tab == 0) {
                if (item.consumer != null
                        && !MyUtil.isEmpty(item.consumer.nickName)) {
                    vh.nameTv.setText(item.consumer.nickName);
                } else {
                    vh.nameTv.setText(AppConfig.NO_NAME);
                }
            } else {
                if (item.owner != null && !MyUtil.isEmpty(item.owner.nickName)) {
                    vh.nameTv.setText(item.owner.nickName);
                } else {
                    vh.nameTv.setText(AppConfig.NO_NAME);
                }
            }

            // active is checked for null first: only an explicit false marks the row as removed,
            // and null counts as active. A removed row shows a fixed red notice and loses its
            // buttons and nested comments.
            if (item.active != null && !item.active) {

                vh.contentTv.setText("*******该楼层已被管理员删除*******");
                vh.contentTv.setTextColor(Color.parseColor("#b02923"));

                vh.jubaoBtTv.setVisibility(View.INVISIBLE);
                vh.commentBtTv.setVisibility(View.INVISIBLE);
                vh.commentLay.removeAllViews();
                vh.commentLay.setVisibility(View.GONE);

            } else {
                // Resets the text and color that a removed row may have left on this recycled
                // view.
                vh.contentTv.setText("");
                vh.contentTv.setTextColor(getResources().getColor(
                        R.color.mcontent));

                if (tab == 0) {

                    if (item.consumer != null
                            && !MyUtil.isEmpty(item.consumer.nickName)) {
                        vh.nameTv.setText(item.consumer.nickName);
                    } else {
                        vh.nameTv.setText(AppConfig.NO_NAME);
                    }

                    // The winner badge appears only after an answer has been published, because
                    // hasGongbuAndSetAnswer is false until then.
                    if (item.isWinning && hasGongbuAndSetAnswer) {
                        vh.zhonjiangIv.setVisibility(View.VISIBLE);
                    } else {
                        vh.zhonjiangIv.setVisibility(View.INVISIBLE);
                    }

                    // Open questions show the free-text answer. Choice questions show the chosen
                    // option's code, looked up among the question's options, or nothing when there
                    // is no option id above 0.
                    if (AppConfig.Category.OPEN.equals(question.category)) {
                        vh.contentTv.setText(MyUtil.avoidNull(item.content));

                    } else {
                        vh.contentTv.setText("");
                        if (item.optionId != null && item.optionId > 0) {
                            OptionResponse option = getOption(item.optionId);
                            vh.contentTv.setText("选择了："
                                    + MyUtil.avoidNull(option.code));
                        }
                    }

                    if (item.consumer != null && !MyUtil.isEmpty(item.consumer.image)) {
                        MyUtil.displayHeadImg(item.consumer.image.filePath,
                                vh.iconIv);
                    } else {
                        MyUtil.displayHeadImg("", vh.iconIv);
                    }

                    // Listeners are set again on every bind, because the view may have been
                    // recycled from another row.
                    vh.iconIv.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            MyTool.doEnterUserMain(mAct,
                                    item.consumer.id);
                        }
                    });

                    // Reports an answer: the answer's id is sent with the RESPOND reason type and
                    // its consumer as the target.
                    vh.jubaoBtTv.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            juBao(item.consumer.nickName, item.id, AppConfig.ReasonType.RESPOND,
                                    item.consumer.id);
                        }
                    });

                } else {

                    if (item.owner != null
                            && !MyUtil.isEmpty(item.owner.nickName)) {
                        vh.nameTv.setText(item.owner.nickName);
                    } else {
                        vh.nameTv.setText(AppConfig.NO_NAME);
                    }

                    // Comments on this tab always show their text, since no option applies to
                    // them.
                    vh.contentTv.setText(MyUtil.avoidNull(item.content));

                    if (item.owner != null && !MyUtil.isEmpty(item.owner.image)) {
                        MyUtil.displayHeadImg(item.owner.image.filePath,
                                vh.iconIv);
                    } else {
                        MyUtil.displayHeadImg("", vh.iconIv);
                    }

                    vh.iconIv.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            MyTool.doEnterUserMain(mAct, item.owner.id);
                        }
                    });

                    // Reports a comment: the comment's id is sent with the COMMENT reason type and
                    // its owner as the target.
                    vh.jubaoBtTv.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            juBao(item.owner.nickName, item.id, AppConfig.ReasonType.COMMENT,
                                    item.owner.id);
                        }
                    });

                }

                // Reply to this row. On the answers tab the comment attaches to it through
                // respondId, on the comments tab through commentId; both use the COMMENT type and
                // a 50-character limit.
                vh.commentBtTv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (tab == 0) {
                            replyDlg.setHint("回复：" + item.consumer.nickName
                                    + "（50字以内）");
                        } else {
                            replyDlg.setHint("回复：" + item.owner.nickName
                                    + "（50字以内）");
                        }
                        replyDlg.setTitle("评论");
                        replyDlg.setMsg("");

                        replyDlg.setChooseListener(new ReplyDlg.OnChooseListener() {
                            @Override
                            public void onOk(String content) {
                                if (MyUtil.isEmpty(content)) {
                                    MyUtil.toast("请输入内容");
                                    replyDlg.show();
                                } else {
                                    replyDlg.setMsg(content);
                                    // The length check comes after setMsg, so the dialog shown
                                    // again still holds the over-long text for editing.
                                    if (content.length() > 50) {
                                        MyUtil.toast("内容不能超过50字");
                                        replyDlg.show();
                                    } else {
                                        if (tab == 0) {
                                            CommentResquest r = new CommentResquest();
                                            r.respondId = item.id;
                                            r.questionId = question.id;
                                            r.type = AppConfig.CommentType.COMMENT;
                                            r.content = content;
                                            addComment(r);
                                        } else {
                                            CommentResquest r = new CommentResquest();
                                            r.commentId = item.id;
                                            r.questionId = question.id;
                                            r.type = AppConfig.CommentType.COMMENT;
                                            r.content = content;
                                            addComment(r);
                                        }
                                    }
                                }

                            }
                        });
                        replyDlg.show();

                    }
                });


                // Nested comments are rebuilt on every bind. Only active comments that have an
                // owner are drawn; the rest are skipped without a placeholder.
                if (!MyUtil.isEmpty(item.comments)) {
                    vh.commentLay.setVisibility(View.VISIBLE);
                    vh.commentLay.removeAllViews();

                    for (final CommentResponse c : item.comments) {
                        if (c.active && c.owner != null) {

                            String ownerName;
                            String replyToName;
                            String commentHtml;

                            if (MyUtil.isEmpty(c.owner.nickName)) {
                                ownerName = AppConfig.NO_NAME;
                            } else {
                                ownerName = c.owner.nickName;
                            }

                            // When fromConsumer is set, the line reads as the owner replying to
                            // that person; otherwise it is the owner's name and the content.
                            // Missing nicknames fall back to NO_NAME.
                            if (c.fromConsumer == null) {
                                replyToName = "";
                            } else {
                                if (MyUtil.isEmpty(c.fromConsumer.nickName)) {
                                    replyToName = AppConfig.NO_NAME;
                                } else {
                                    replyToName = c.fromConsumer.nickName;
                                }
                            }

                            if (MyUtil.isEmpty(replyToName)) {
                                // Names and content are escaped before Html.fromHtml, so only the
                                // font tags added here act as markup.
                                commentHtml = "<font color='#333333'>" + TextUtils.htmlEncode(ownerName)
                                        + "</font>：" + TextUtils.htmlEncode(MyUtil.avoidNull(c.content));
                            } else {
                                commentHtml = "<font color='#333333'>" + TextUtils.htmlEncode(ownerName)
                                        + "</font> 回复  <font color='#333333'>" + TextUtils.htmlEncode(replyToName)
                                        + "</font>：" + TextUtils.htmlEncode(MyUtil.avoidNull(c.content));
                            }

                            TextView tv = (TextView) View
                                    .inflate(mAct,
                                            R.layout.question_show_comment_item,
                                            null);
                            tv.setText(Html.fromHtml(commentHtml));
                            tv.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    // Only the community owner, matched by comparing the user id
                                    // with communityOwnerId, gets the delete confirmation. The
                                    // long press returns true for everyone, so it never also fires
                                    // the click listener.
                                    if (App.get().user != null && question.communityOwnerId != null && App.get().user.id == question.communityOwnerId.longValue()) {
                                        MyUtil.showConfirmDlg(mAct, "删除该条评论？", true,
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                                            new HttpTask(
                                                                    mAct,
                                                                    AppConfig.Urls.reply_removeComment
                                                                            + "?id=" + c.id)
                                                                    .setMethod(
                                                                            HttpRequest.HttpMethod.GET)
                                                                    .addResponseListener(
                                                                            new HttpTask.ResponseListener() {

                                                                                @Override
                                                                                public void onResponse(
                                                                                        int code,
                                                                                        Object data)
                                                                                        throws Exception {
                                                                                    if (code == HttpTask.HttpCode.SUCCESSFUL) {
                                                                                        MyUtil.toast("删除成功");
                                                                                        refreshList();
                                                                                    }
                                                                                }
                                                                            }).start();
                                                        }
                                                    }
                                                });
                                    }
                                    return true;
                                }
                            });
                            // Tapping a nested comment replies to its author: fromConsumerId is
                            // set to that comment owner's id, and the parent row is referenced
                            // exactly as in the row-level reply.
                            tv.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    replyDlg.setHint("回复：" + ownerName
                                            + "（50字以内）");

                                    replyDlg.setTitle("评论");
                                    replyDlg.setMsg("");

                                    replyDlg.setChooseListener(new ReplyDlg.OnChooseListener() {
                                        @Override
                                        public void onOk(String content) {

                                            if (MyUtil.isEmpty(content)) {
                                                MyUtil.toast("请输入内容");
                                                replyDlg.show();
                                            } else {
                                                replyDlg.setMsg(content);
                                                if (content.length() > 50) {
                                                    MyUtil.toast("内容不能超过50字");
                                                    replyDlg.show();
                                                } else {
                                                    if (tab == 0) {
                                                        CommentResquest r = new CommentResquest();
                                                        r.respondId = item.id;
                                                        r.questionId = question.id;
                                                        r.type = AppConfig.CommentType.COMMENT;
                                                        r.fromConsumerId = c.owner.id;
                                                        r.content = content;
                                                        addComment(r);

                                                    } else {
                                                        CommentResquest r = new CommentResquest();
                                                        r.commentId = item.id;
                                                        r.questionId = question.id;
                                                        r.type = AppConfig.CommentType.COMMENT;
                                                        r.fromConsumerId = c.owner.id;
                                                        r.content = content;
                                                        addComment(r);
                                                    }
                                                }

                                            }
                                        }
                                    });
                                    replyDlg.show();

                                }
                            });

                            // Each nested comment is its own inflated TextView, stretched to the
                            // container's width.
                            vh.commentLay.addView(tv, new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));
                        }
                    }
                } else {
                    vh.commentLay.setVisibility(View.GONE);
                }

                // Logged-out users never see the report or comment buttons; this overrides any
                // visibility set earlier for this row.
                if (CUtil.isEmpty(PrefsManager.get().getToken())) {
                    vh.jubaoBtTv.setVisibility(View.INVISIBLE);
                    vh.commentBtTv.setVisibility(View.INVISIBLE);
                } else {
                    vh.jubaoBtTv.setVisibility(View.VISIBLE);
                    vh.commentBtTv.setVisibility(View.VISIBLE);
                }
            }
            return convertView;
        }

        /**
         * Holds the row's child views, so findViewById runs once per inflated row instead of on
         * every bind.
         */
        class VH {
            public ImageView iconIv;
            public ImageView zhonjiangIv;
            public LinearLayout commentLay;
            public TextView jubaoBtTv;
            public TextView commentBtTv;
            public TextView nameTv;
            public TextView floorTv;
            public TextView dateTv;
            public TextView contentTv;

        }

    }


}
