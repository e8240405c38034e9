/*
 * Builds the square tab once, caching its root view, and hosts a QuestionListFrag set to the
 * SQUARE channel with setIsHasDistance(true). The search bar feeds its keyword into that child
 * list: typing only updates its title, while submitting also hides the keyboard and refreshes it.
 * A click on the add view sends users with an empty token to LoginAct and others to
 * QuestionCreateAct. A question_added broadcast refreshes the list.
 */
package com.obrelio.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.common.utils.AppUtil;
import com.common.utils.CUtil;
import com.obrelio.mobile.AppConfig;
import com.obrelio.mobile.R;
import com.obrelio.mobile.core.PrefsManager;
import com.obrelio.mobile.ui.widget.SearchView;
import com.obrelio.mobile.utils.MyUtil;

public class MainSquareFrag extends BaseFrag {
    private TextView navTv;
    private SearchView searchLay;

    QuestionListFrag listFrag;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and child fragment are built only on the first call. Later calls return the
        // cached mRootView, so listFrag is created and committed once per fragment instance.
        if (null == mRootView) {
            mRootView = View.inflate(mAct, R.layout.main_square_frag, null);

            navTv = (TextView) mRootView.findViewById(R.id.navTitleTv);
            navTv.setText("广场");

            searchLay = (SearchView) mRootView.findViewById(R.id.navSearchEt);
            searchLay.setStatusChangeListener(new SearchView.onStatusChangeListener() {
                @Override
                public void onSearch(String keyword) {
                    AppUtil.hideImm(mAct);
                    listFrag.setTitle(keyword);
                    listFrag.refresh();
                }

                @Override
                public void onChanged(String keyword) {
                    listFrag.setTitle(keyword);
                }
            });

            listFrag = new QuestionListFrag();
            listFrag.setChannel(AppConfig.Channel.SQUARE);
            listFrag.setIsHasDistance(true);
            // listFrag is assigned before the commit, and the search callbacks read it only when
            // they fire later.
            getChildFragmentManager().beginTransaction().replace(R.id.contentLay, listFrag, TAG).commit();
        }
        return mRootView;
    }

    @Override
    public void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.addGuessView: {
                if (CUtil.isEmpty(PrefsManager.get().getToken())) {
                    MyUtil.toast("请先登录");
                    startActivity(new Intent(mAct, LoginAct.class));
                } else {
                    // The channel extra tells the creation screen which channel the new question
                    // belongs to, matching the channel given to listFrag.
                    startActivity(new Intent(mAct, QuestionCreateAct.class)
                            .putExtra("channel", AppConfig.Channel.SQUARE));
                }
                break;
            }
        }
    }

    @Override
    protected void onBroadcastReceive(Intent intent) {
        super.onBroadcastReceive(intent);
        if (AppConfig.Actions.question_added.equals(intent.getAction())) {
            listFrag.refresh();
        }
    }

}
