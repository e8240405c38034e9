/*
 * Hosts a QuestionListFrag restricted to the AppConfig.Channel.OFFICIAL channel below a search
 * header, built once into mRootView. Typing updates the child's title filter, and submitting a
 * search hides the keyboard and refreshes the list.
 */
package com.obrelio.mobile.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.common.utils.AppUtil;
import com.obrelio.mobile.AppConfig;
import com.obrelio.mobile.R;
import com.obrelio.mobile.ui.widget.SearchView;

public class MainGuessFrag extends BaseFrag {
    private TextView navTv;
    private SearchView searchLay;

    QuestionListFrag questionFrag;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mRootView == null) {
            mRootView = View.inflate(mAct, R.layout.main_guess_frag, null);
            navTv = (TextView) mRootView.findViewById(R.id.navTitleTv);
            navTv.setText("猜题");
            searchLay = (SearchView) mRootView.findViewById(R.id.navSearchEt);
            // onChanged stores the text without reloading; only onSearch calls refresh(), so the
            // list changes on submit.
            searchLay.setStatusChangeListener(new SearchView.onStatusChangeListener() {

                @Override
                public void onSearch(String s) {
                    AppUtil.hideImm(mAct);
                    questionFrag.setTitle(s);
                    questionFrag.refresh();
                }

                @Override
                public void onChanged(String s) {
                    questionFrag.setTitle(s);
                }
            });

            // Set up after the listener is attached, which is fine because the callbacks run only
            // after this.
            questionFrag = new QuestionListFrag();
            questionFrag.setChannel(AppConfig.Channel.OFFICIAL);
            // Inside the mRootView guard, so the child is placed into contentLay only once.
            getChildFragmentManager().beginTransaction().replace(R.id.contentLay, questionFrag, TAG).commit();

        }
        return mRootView;
    }

    @Override
    public void onViewClick(View v) {
        switch (v.getId()) {

        }
    }

}
