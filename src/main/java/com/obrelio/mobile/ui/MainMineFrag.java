/*
 * Renders the profile page from the shared App.get().user: a logged-in layout with name, cellNo,
 * avatar and counters, or a logged-out layout. On first view creation it fetches the user from
 * insecure_self when a token is stored; otherwise it renders at once. Pull-to-refresh and the
 * user_changed broadcast fetch again. A successful fetch stores the user globally and through
 * PrefsManager and broadcasts user_info_update; a failed fetch clears the token and the user.
 * onViewClick routes menu taps, most of which require a logged-in user, and logout clears the
 * session after a confirmation.
 */
package com.obrelio.mobile.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.common.utils.CUtil;
import com.obrelio.mobile.App;
import com.obrelio.mobile.AppConfig;
import com.obrelio.mobile.R;
import com.obrelio.mobile.bean.User;
import com.obrelio.mobile.core.HttpTask;
import com.obrelio.mobile.core.PrefsManager;
import com.obrelio.mobile.utils.MyUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lidroid.xutils.http.client.HttpRequest;

public class MainMineFrag extends BaseFrag {
    PullToRefreshScrollView scrollView;
    ImageView headIv;
    TextView nameTv, desTv;
    /**
     * One counter badge per menu entry; each is shown only when its count on the user is positive.
     */
    TextView publishedNoTv, canyuNoTv, answeredNoTv, commentedNoTv, mycircleNoTv, myfriendNoTv, sysmsgNoTv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.main_mine_frag, null);
            scrollView = (PullToRefreshScrollView) mRootView.findViewById(R.id.scrollView);
            headIv = (ImageView) mRootView.findViewById(R.id.headIv);
            nameTv = (TextView) mRootView.findViewById(R.id.nameTv);
            desTv = (TextView) mRootView.findViewById(R.id.desTv);

            publishedNoTv = (TextView) mRootView.findViewById(R.id.publishedNoTv);
            canyuNoTv = (TextView) mRootView.findViewById(R.id.canyuNoTv);
            answeredNoTv = (TextView) mRootView.findViewById(R.id.answeredNoTv);
            commentedNoTv = (TextView) mRootView.findViewById(R.id.commentedNoTv);
            mycircleNoTv = (TextView) mRootView.findViewById(R.id.mycircleNoTv);
            myfriendNoTv = (TextView) mRootView.findViewById(R.id.myfriendNoTv);
            sysmsgNoTv = (TextView) mRootView.findViewById(R.id.sysmsgNoTv);

            // An empty token means no session, so no request is made and updateView renders from
            // the current App.get().user straight away.
            if (MyUtil.isEmpty(PrefsManager.get().getToken())) {
                updateView();
            } else {
                doGetMyself();
            }

            canyuNoTv.setVisibility(View.INVISIBLE);
            publishedNoTv.setVisibility(View.INVISIBLE);
            answeredNoTv.setVisibility(View.INVISIBLE);
            commentedNoTv.setVisibility(View.INVISIBLE);
            mycircleNoTv.setVisibility(View.INVISIBLE);
            myfriendNoTv.setVisibility(View.INVISIBLE);
            sysmsgNoTv.setVisibility(View.INVISIBLE);

            // Only pulling down from the top is enabled; each pull refetches the user, and the
            // response handler ends the refresh animation.
            scrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

                @Override
                public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                    doGetMyself();
                }
            });
        }
        return mRootView;
    }

    /**
     * GET with setShowMsg(false). onRefreshComplete runs first for every response code, so the
     * pull indicator stops on both success and failure.
     */
    private void doGetMyself() {
        new HttpTask(mAct, AppConfig.Urls.insecure_self).setMethod(HttpRequest.HttpMethod.GET).setShowMsg(false)
                .addResponseListener(new HttpTask.ResponseListener() {

                    @Override
                    public void onResponse(int code, Object data) throws Exception {
                        scrollView.onRefreshComplete();
                        if (code == HttpTask.HttpCode.SUCCESSFUL) {
                            // Replaces the shared user with the parsed response and saves it as
                            // the last logged-in user before notifying listeners of
                            // user_info_update, so they read the new data.
                            App.get().user = App.get().gson.fromJson(data.toString(), User.class);
                            // 保存当前用户
                            PrefsManager.get().saveLastLoginedUser(App.get().user);
                            MyUtil.sendBroadCast(AppConfig.Actions.user_info_update);
                            updateView();
                        } else {
                            // Any non-success code is treated as a lost session: the token is
                            // emptied and the user is cleared, and the page falls back to the
                            // logged-out layout.
                            PrefsManager.get().saveToken("");
                            App.get().user = null;
                            updateView();
                        }
                    }
                }).start();
    }

    /**
     * Reads App.get().user on every call and touches mRootView and the counter views, so it must
     * run only after onCreateView has assigned them.
     */
    void updateView() {
        if (App.get().user != null) {
            mRootView.findViewById(R.id.loginedLay).setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.nologinedLay).setVisibility(View.GONE);
            mRootView.findViewById(R.id.loginoutBt).setVisibility(View.VISIBLE);
            // Writes AppConfig.NO_NAME into the shared user object itself, so other readers of
            // App.get().user also see the placeholder.
            if (CUtil.isEmpty(App.get().user.nickName)) {
                App.get().user.nickName = AppConfig.NO_NAME;
            }
            nameTv.setText(App.get().user.nickName);
            desTv.setText(App.get().user.cellNo);

            // A user without an image passes an empty path, so displayHeadImg still gets called
            // and the avatar view is always given a value.
            if (App.get().user.image != null) {
                MyUtil.displayHeadImg(App.get().user.image.filePath, headIv);
            } else {
                MyUtil.displayHeadImg("", headIv);
            }

            // The counters are Integer fields that may be null, so each is checked for null before
            // comparing with zero. Example: questionNo 3 shows "3"; null or 0 makes the badge
            // INVISIBLE, which keeps its layout space.
            if (App.get().user.questionNo != null && App.get().user.questionNo > 0) {
                publishedNoTv.setVisibility(View.VISIBLE);
                publishedNoTv.setText(App.get().user.questionNo + "");
            } else {
                publishedNoTv.setVisibility(View.INVISIBLE);
            }
            if (App.get().user.participationNo != null && App.get().user.participationNo > 0) {
                canyuNoTv.setVisibility(View.VISIBLE);
                canyuNoTv.setText(App.get().user.participationNo + "");
            } else {
                canyuNoTv.setVisibility(View.INVISIBLE);
            }
            if (App.get().user.respondNo != null && App.get().user.respondNo > 0) {
                answeredNoTv.setVisibility(View.VISIBLE);
                answeredNoTv.setText(App.get().user.respondNo + "");
            } else {
                answeredNoTv.setVisibility(View.INVISIBLE);
            }
            if (App.get().user.participationNo != null && App.get().user.participationNo > 0) {
                commentedNoTv.setVisibility(View.VISIBLE);
                commentedNoTv.setText(App.get().user.participationNo + "");
            } else {
                commentedNoTv.setVisibility(View.INVISIBLE);
            }
            if (App.get().user.joinCommunityNo != null && App.get().user.joinCommunityNo > 0) {
                mycircleNoTv.setVisibility(View.VISIBLE);
                mycircleNoTv.setText(App.get().user.joinCommunityNo + "");
            } else {
                mycircleNoTv.setVisibility(View.INVISIBLE);
            }
            if (App.get().user.friendNo != null && App.get().user.friendNo > 0) {
                myfriendNoTv.setVisibility(View.VISIBLE);
                myfriendNoTv.setText(App.get().user.friendNo + "");
            } else {
                myfriendNoTv.setVisibility(View.INVISIBLE);
            }
            if (App.get().user.adviceNo != null && App.get().user.adviceNo > 0) {
                sysmsgNoTv.setVisibility(View.VISIBLE);
                // The system-message count is the only one shown with a text suffix.
                sysmsgNoTv.setText(App.get().user.adviceNo + "条");
            } else {
                sysmsgNoTv.setVisibility(View.INVISIBLE);
            }

        } else {
            // Logged out: shows the login prompt, hides the logout button and hides every counter.
            mRootView.findViewById(R.id.loginedLay).setVisibility(View.GONE);
            mRootView.findViewById(R.id.nologinedLay).setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.loginoutBt).setVisibility(View.GONE);

            publishedNoTv.setVisibility(View.INVISIBLE);
            canyuNoTv.setVisibility(View.INVISIBLE);
            answeredNoTv.setVisibility(View.INVISIBLE);
            commentedNoTv.setVisibility(View.INVISIBLE);
            mycircleNoTv.setVisibility(View.INVISIBLE);
            myfriendNoTv.setVisibility(View.INVISIBLE);
            sysmsgNoTv.setVisibility(View.INVISIBLE);
        }
        publishedNoTv.setVisibility(View.INVISIBLE);
        canyuNoTv.setVisibility(View.INVISIBLE);
        answeredNoTv.setVisibility(View.INVISIBLE);
        commentedNoTv.setVisibility(View.INVISIBLE);
        mycircleNoTv.setVisibility(View.INVISIBLE);
        myfriendNoTv.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onViewClick(View v) {
        // Except for loginedLay and loginBt, each entry first checks App.get().user; when it is
        // null, it shows a toast and returns without navigating. infoTv and updatePwTv start their
        // screens for a result with request code 101.
        switch (v.getId()) {
            case R.id.loginedLay:
                startActivity(new Intent(mAct, HeadIconAct.class));
                break;
            case R.id.loginBt:
                startActivity(new Intent(mAct, LoginAct.class));
                break;
            case R.id.infoTv:
                if (App.get().user == null) {
                    MyUtil.toast("当前未登录");
                    return;
                }
                startActivityForResult(new Intent(mAct, UserInfoUpdateAct.class), 101);
                break;
            case R.id.updatePwTv:
                if (App.get().user == null) {
                    MyUtil.toast("当前未登录");
                    return;
                }
                startActivityForResult(new Intent(mAct, PwUpdateAct.class), 101);
                break;
            case R.id.publishedTv:
                if (App.get().user == null) {
                    MyUtil.toast("当前未登录");
                    return;
                }
                startActivity(new Intent(mAct, MyPublishedAct.class));
                break;
            case R.id.canyuTv:
                if (App.get().user == null) {
                    MyUtil.toast("当前未登录");
                    return;
                }
                startActivity(new Intent(mAct, MyCanyuAct.class));
                break;
            case R.id.answeredTv:
                if (App.get().user == null) {
                    MyUtil.toast("当前未登录");
                    return;
                }
                startActivity(new Intent(mAct, MyRespondedAct.class));
                break;
            case R.id.commentedTv:
                if (App.get().user == null) {
                    MyUtil.toast("当前未登录");
                    return;
                }
                startActivity(new Intent(mAct, MyCommentedAct.class));
                break;
            case R.id.mycircleTv:
                if (App.get().user == null) {
                    MyUtil.toast("当前未登录");
                    return;
                }
                // Opens nothing itself; it broadcasts show_community_tab so the receiver can
                // switch to the community tab.
                MyUtil.sendBroadCast(AppConfig.Actions.show_community_tab);
                break;
            case R.id.myfriendTv:
                if (App.get().user == null) {
                    MyUtil.toast("当前未登录");
                    return;
                }
                startActivity(new Intent(mAct, MyFirendsAct.class));
                break;
            case R.id.sysmsgTv:
                if (App.get().user == null) {
                    MyUtil.toast("当前未登录");
                    return;
                }
                startActivity(new Intent(mAct, MySysMsgAct.class));
                break;
            case R.id.feedbackTv:
                if (App.get().user == null) {
                    MyUtil.toast("当前未登录");
                    return;
                }
                startActivity(new Intent(mAct, FeedbackAct.class));
                break;
            case R.id.loginoutBt:
                // Only the positive button logs out. The order matters: the token is emptied and
                // the shared user nulled first, then null is saved as the last logged-in user, and
                // only then is the page redrawn in its logged-out state.
                MyUtil.showConfirmDlg(mAct, "退出当前登录帐号？", true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            PrefsManager.get().saveToken("");
                            App.get().user = null;
                            // 保存当前用户
                            PrefsManager.get().saveLastLoginedUser(App.get().user);
                            updateView();
                        }
                    }
                });
                break;
        }
    }

    @Override
    protected void onBroadcastReceive(Intent intent) {
        // Calls the base handler before this class's own actions. user_changed refetches from the
        // server, while user_info_update only redraws from the user already in memory.
        super.onBroadcastReceive(intent);
        if (AppConfig.Actions.user_changed.equals(intent.getAction())) {
            doGetMyself();
        } else if (AppConfig.Actions.user_info_update.equals(intent.getAction())) {
            updateView();
        } else if (AppConfig.Actions.msg_clear.equals(intent.getAction())) {
            App.get().user.adviceNo = 0;
            updateView();
        }
    }

}
