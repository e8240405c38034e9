/*
 * Shows the question list of one community by hosting a QuestionListFrag set to the community
 * channel and to the id from a serialized CommunityDetail extra. The header has two actions. The
 * first opens management for creators and managers, or the info screen for everyone else. The
 * second swaps the header for a search bar whose text is passed to the fragment as a title filter.
 * Broadcasts keep the screen current: it refreshes when a question is added and closes when this
 * community is destroyed.
 */
package com.obrelio.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.common.utils.AppUtil;
import com.common.utils.CUtil;
import com.common.utils.LogUtil;
import com.obrelio.mobile.AppConfig;
import com.obrelio.mobile.R;
import com.obrelio.mobile.bean.CommunityDetail;
import com.obrelio.mobile.core.PrefsManager;
import com.obrelio.mobile.ui.widget.SearchView;
import com.obrelio.mobile.utils.MyUtil;

public class CommunityQuestionsAct extends BaseAct {
	CommunityDetail communityDetail;
	QuestionListFrag questionListFrag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.community_questions_act);
		// The communityDetail extra must be present, because every later step in this activity
		// reads fields of communityDetail.
		communityDetail = (CommunityDetail) getIntent().getSerializableExtra(
				"communityDetail");
		setHeader(communityDetail.name);

		questionListFrag = new QuestionListFrag();
		questionListFrag.setChannel(AppConfig.Channel.COMMUNITY);
		questionListFrag.setCommunityId(communityDetail.id);

		// Creators and managers get the management label and a fragment flagged as manager. The
		// headerAction1 click repeats this same role test to choose its target screen.
		if (communityDetail.communityRole == AppConfig.CommunityRole.creator
				|| communityDetail.communityRole == AppConfig.CommunityRole.manager) {
			setAction("管理", "搜索");
			questionListFrag.setIsCommunityManager(true);
		} else {
			setAction("信息", "搜索");
		}
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.contentLay, questionListFrag, TAG).commit();
		// -----------------------------------------------------------------------------------------------------------------标题搜索

		searchLay = (SearchView) findViewById(R.id.navSearchEt);

		// Typing only stores the title in the fragment. A submit also hides the keyboard and
		// refreshes, so the list changes only when a search is submitted.
		searchLay.setStatusChangeListener(new SearchView.onStatusChangeListener() {
			@Override
			public void onSearch(String s) {
				AppUtil.hideImm(mAct);
				questionListFrag.setTitle(s);
				questionListFrag.refresh();
			}

			@Override
			public void onChanged(String s) {
				questionListFrag.setTitle(s);
			}
		});
		// The screen starts with the normal header shown and the search bar hidden. headerAction2
		// and the cancel button swap these two back and forth.
		findViewById(R.id.headerLay).setVisibility(View.VISIBLE);
		findViewById(R.id.searchLay).setVisibility(View.GONE);
	}

	private SearchView searchLay;

	@Override
	protected void onViewClick(View v) {
		switch (v.getId()) {
		case R.id.searchCancelBtTv:
			findViewById(R.id.headerLay).setVisibility(View.VISIBLE);
			findViewById(R.id.searchLay).setVisibility(View.GONE);
			break;
		case R.id.addGuessView:
			// Creating a question needs a stored token. Without one, the user gets a toast and is
			// sent to login instead.
			if (CUtil.isEmpty(PrefsManager.get().getToken())) {
				MyUtil.toast("请先登录");
				startActivity(new Intent(mAct, LoginAct.class));
			} else {
				// The new question is tied to this community through the channel and communityId
				// extras.
				startActivity(new Intent(mAct, QuestionCreateAct.class)
						.putExtra("channel", AppConfig.Channel.COMMUNITY).putExtra(
								"communityId", communityDetail.id));
			}
			break;
		case R.id.headerAction1:
			if (communityDetail.communityRole != AppConfig.CommunityRole.creator
					&& communityDetail.communityRole != AppConfig.CommunityRole.manager) {
				startActivity(new Intent(mAct, CommunityInfoAct.class)
						.putExtra("communityDetail", communityDetail));
			} else {
				// The manage screen receives the detail through its static field, not through the
				// intent.
				CommunityManageAct.communityDetail = communityDetail;
				startActivity(new Intent(mAct, CommunityManageAct.class));
			}
			break;
		case R.id.headerAction2:
			findViewById(R.id.headerLay).setVisibility(View.GONE);
			findViewById(R.id.searchLay).setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	protected void onBroadcastReceive(Intent intent) {
		super.onBroadcastReceive(intent);
		if (AppConfig.Actions.question_added.equals(intent.getAction())) {
			questionListFrag.refresh();
		} else if (AppConfig.Actions.community_destory.equals(intent.getAction())) {
			String id = intent.getStringExtra("value");
			LogUtil.i("onBroadcastReceive  community_destory  " + id);
			// The numeric id is turned into a string so it can be compared with the broadcast's
			// value extra. Only a matching id closes this screen.
			if (("" + communityDetail.id).equals(id)) {
				finish();
			}
		}
	}
}
