/*
 * Shows the profile of the User passed in the intent, with three paged lists below it: questions
 * the user published, questions the user took part in, and communities the user joined. A
 * RadioGroup picks which list is visible, and a list loads its first page only when its tab is
 * shown while its adapter is empty. Each MyListView calls onListLoad with a page number, which
 * routes to the matching doGetList method; that method fetches one page by GET and either replaces
 * or extends the adapter. The friend buttons open the apply or send screen for this user's id.
 */
package com.obrelio.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.common.utils.CUtil;
import com.common.utils.LogUtil;
import com.google.gson.reflect.TypeToken;
import com.obrelio.mobile.App;
import com.obrelio.mobile.AppConfig;
import com.obrelio.mobile.R;
import com.obrelio.mobile.bean.CommunityResponse;
import com.obrelio.mobile.bean.PageData;
import com.obrelio.mobile.bean.QuestionSimple;
import com.obrelio.mobile.bean.User;
import com.obrelio.mobile.core.HttpTask;
import com.obrelio.mobile.ui.widget.GalleryDialog;
import com.obrelio.mobile.ui.widget.MyListView;
import com.obrelio.mobile.utils.MyTool;
import com.obrelio.mobile.utils.MyUtil;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

public class UserMainAct extends BaseAct {

	ImageView bgIv, iconIv;
	TextView nameTv, descTv, sexTv;
	/**
	 * The three lists share one screen; only the one matching the checked tab is visible at a
	 * time.
	 */
	MyListView listView0, listView1, listView2;
	RadioGroup tabRg;
	User user;

	MyTool.QuestionListAdapter listAdapter0, listAdapter1;
	MyTool.CommunityListAdapter listAdapter2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_main_act);
		setHeader("用户资料");

		// The caller must supply a User under "user"; the code below dereferences it with no null
		// check.
		user = (User) getIntent().getSerializableExtra("user");
		tabRg = (RadioGroup) findViewById(R.id.tabRg);
		listView0 = (MyListView) findViewById(R.id.listView0);
		listView1 = (MyListView) findViewById(R.id.listView1);
		listView2 = (MyListView) findViewById(R.id.listView2);

		bgIv = (ImageView) findViewById(R.id.bgIv);
		iconIv = (ImageView) findViewById(R.id.iconIv);
		nameTv = (TextView) findViewById(R.id.nameTv);
		descTv = (TextView) findViewById(R.id.descTv);
		sexTv = (TextView) findViewById(R.id.sexTv);

		listAdapter0 = new MyTool.QuestionListAdapter(mAct);
		listAdapter1 = new MyTool.QuestionListAdapter(mAct);
		listAdapter2 = new MyTool.CommunityListAdapter(mAct);
		listView0.setAdapter(listAdapter0);
		listView1.setAdapter(listAdapter1);
		listView2.setAdapter(listAdapter2);

		// Only the two question lists drop dividers and the selector; the community list keeps its
		// defaults.
		listView0.getRefreshableView().setDivider(null);
		listView0.getRefreshableView().setSelector(R.color.transparent);
		listView1.getRefreshableView().setDivider(null);
		listView1.getRefreshableView().setSelector(R.color.transparent);

		// Final so the icon click listener can capture it; it stays empty when the user has no
		// image, and tapping the icon then does nothing.
		final List<String> imgList = new ArrayList<String>();
		if (!MyUtil.isEmpty(user.image)) {
			MyUtil.displayImg(user.image.filePath, bgIv);
			MyUtil.displayHeadImg(user.image.filePath, iconIv);

			imgList.add(user.image.filePath);
		} else {
			MyUtil.displayHeadImg("", iconIv);
		}
		iconIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!CUtil.isEmpty(imgList)) {
					new GalleryDialog(mAct, imgList).showPos(0);
				}
			}
		});

		// Writes the placeholder into the user object itself, not only into the label.
		if (CUtil.isEmpty(user.nickName)) {
			user.nickName = AppConfig.NO_NAME;
		}
		nameTv.setText(MyUtil.avoidNull(user.nickName));
		sexTv.setText("性别：" + MyUtil.parseSex(user.sex));
		descTv.setText(MyUtil.avoidNull(user.address));

		// On the viewer's own profile both buttons are INVISIBLE, keeping their layout space; for
		// others one is GONE and the other shown, depending on isFriend.
		if (App.get().user != null && user.id == App.get().user.id) {
			findViewById(R.id.addFirendBtTv).setVisibility(View.INVISIBLE);
			findViewById(R.id.sendBtTv).setVisibility(View.INVISIBLE);
		} else {
			if (user.isFriend) {
				findViewById(R.id.addFirendBtTv).setVisibility(View.GONE);
				findViewById(R.id.sendBtTv).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.addFirendBtTv).setVisibility(View.VISIBLE);
				findViewById(R.id.sendBtTv).setVisibility(View.GONE);
			}
		}

		// 发布的提问
		listView0.setListener(new MyListView.ListOperateListener() {

			@Override
			public void onListLoad(int page) {
				doGetList0(page);
			}

			@Override
			public void onListItemLongClick(int position) {

			}

			@Override
			public void onListItemClick(int position) {
				// The null check skips a click when getItem returns no question.
				QuestionSimple question = listAdapter0.getItem(position);
				if (question != null) {
					MyTool.doEnterQuestion(mAct, question.id);
				}
			}
		});

		// 参与的提问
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
				QuestionSimple question = listAdapter1.getItem(position);
				if (question != null) {
					MyTool.doEnterQuestion(mAct, question.id);
				}
			}
		});

		// 加入的社区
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

		// Hides all lists, then shows the chosen one; setRefreshing runs only while that adapter
		// is empty, so going back to a tab that already has data does not reload it.
		tabRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				listView0.setVisibility(View.GONE);
				listView1.setVisibility(View.GONE);
				listView2.setVisibility(View.GONE);
				switch (checkedId) {
				case R.id.tab0:
					listView0.setVisibility(View.VISIBLE);
					if (listAdapter0.isEmpty()) {
						LogUtil.i("listView0.setRefreshing()");
						listView0.setRefreshing();
					}
					break;

				case R.id.tab1:
					listView1.setVisibility(View.VISIBLE);
					if (listAdapter1.isEmpty()) {
						LogUtil.i("listView1.setRefreshing()");
						listView1.setRefreshing();
					}

					break;

				case R.id.tab2:
					listView2.setVisibility(View.VISIBLE);
					if (listAdapter2.isEmpty()) {
						LogUtil.i("listView2.setRefreshing()");
						listView2.setRefreshing();
					}
					break;

				}
			}
		});

		// The listener is registered first so this check reaches it and opens the first tab with
		// its initial load.
		tabRg.check(R.id.tab0);
	}

	/**
	 * Fetches one page of questions the user published. The isLoading guard drops a request while
	 * one is running, and loadBegan marks the list busy until loadComplete runs in the response.
	 */
	private void doGetList0(final int page) {
		if (listView0.isLoading()) {
			return;
		}
		listView0.loadBegan();

		RequestParams p = new RequestParams();
		// The profile's user id, the page number and AppConfig.PAGE_SIZE go out as query
		// parameters, since the request uses GET.
		p.addQueryStringParameter("consumerId", user.id + "");
		p.addQueryStringParameter("page", page + "");
		p.addQueryStringParameter("size", "" + AppConfig.PAGE_SIZE);

		new HttpTask(mAct, AppConfig.Urls.question_publishList).setShowPd(false)
		        .setMethod(HttpRequest.HttpMethod.GET)
		        .addResponseListener(new HttpTask.ResponseListener() {

			        @Override
			        public void onResponse(int code, Object data)
			                throws Exception {
				        if (code == HttpTask.HttpCode.SUCCESSFUL) {
					        PageData<QuestionSimple> pageData = App
					                .get()
					                .gson
					                .fromJson(
					                        data.toString(),
					                        new TypeToken<PageData<QuestionSimple>>() {
					                        }.getType());

					        List<QuestionSimple> list = pageData.records;

					        // The total comes from the response's totalRecordCount, not from the
					        // size of this page.
					        listView0.setTotal(pageData.totalRecordCount);

					        // Page 0 or below replaces the adapter's data, as on a refresh; any
					        // higher page appends, so page 1 adds to page 0's records.
					        if (page <= 0) {
						        listAdapter0.setDataList(list);
					        } else {
						        listAdapter0.addDataList(list);
					        }
				        }

				        // Called outside the success check so a failed response still ends
				        // loading; otherwise isLoading would stay true and block every later load.
				        listView0.loadComplete();
			        }

		        }).start(p);
	}

	/**
	 * Same flow as doGetList0, for questions the user took part in, read from
	 * question_participationList.
	 */
	private void doGetList1(final int page) {
		if (listView1.isLoading()) {
			return;
		}
		listView1.loadBegan();

		RequestParams p = new RequestParams();
		p.addQueryStringParameter("consumerId", user.id + "");
		p.addQueryStringParameter("page", page + "");
		p.addQueryStringParameter("size", "" + AppConfig.PAGE_SIZE);

		new HttpTask(mAct, AppConfig.Urls.question_participationList).setShowPd(false)
		        .setMethod(HttpRequest.HttpMethod.GET)
		        .addResponseListener(new HttpTask.ResponseListener() {

			        @Override
			        public void onResponse(int code, Object data)
			                throws Exception {
				        if (code == HttpTask.HttpCode.SUCCESSFUL) {
					        PageData<QuestionSimple> pageData = App
					                .get()
					                .gson
					                .fromJson(
					                        data.toString(),
					                        new TypeToken<PageData<QuestionSimple>>() {
					                        }.getType());

					        List<QuestionSimple> list = pageData.records;

					        listView1.setTotal(pageData.totalRecordCount);

					        if (page <= 0) {
						        listAdapter1.setDataList(list);
					        } else {
						        listAdapter1.addDataList(list);
					        }
				        }

				        // Also runs on failure, for the same reason as in doGetList0.
				        listView1.loadComplete();
			        }

		        }).start(p);
	}

	/**
	 * Same flow as doGetList0, but the page holds CommunityResponse records from
	 * community_joinList and fills the community adapter.
	 */
	private void doGetList2(final int page) {
		if (listView2.isLoading()) {
			return;
		}
		listView2.loadBegan();

		RequestParams p = new RequestParams();
		p.addQueryStringParameter("consumerId", user.id + "");
		p.addQueryStringParameter("page", page + "");
		p.addQueryStringParameter("size", "" + AppConfig.PAGE_SIZE);

		new HttpTask(mAct, AppConfig.Urls.community_joinList).setShowPd(false)
		        .setMethod(HttpRequest.HttpMethod.GET)
		        .addResponseListener(new HttpTask.ResponseListener() {

			        @Override
			        public void onResponse(int code, Object data)
			                throws Exception {
				        if (code == HttpTask.HttpCode.SUCCESSFUL) {
					        PageData<CommunityResponse> pageData = App
					                .get()
					                .gson
					                .fromJson(
					                        data.toString(),
					                        new TypeToken<PageData<CommunityResponse>>() {
					                        }.getType());

					        List<CommunityResponse> list = pageData.records;

					        listView2.setTotal(pageData.totalRecordCount);

					        // Page 0 or below replaces the community list; higher pages append.
					        if (page <= 0) {
						        listAdapter2.setDataList(list);
					        } else {
						        listAdapter2.addDataList(list);
					        }
				        }

				        // Also runs on failure, so the list is never left in its loading state.
				        listView2.loadComplete();
			        }

		        }).start(p);
	}

	/**
	 * Both buttons pass this profile's user id as the "consumerId" extra to the screen they open.
	 */
	@Override
	protected void onViewClick(View v) {
		switch (v.getId()) {
		case R.id.addFirendBtTv:
			startActivity(new Intent(mAct, FirendApplyAct.class).putExtra(
			        "consumerId", user.id));
			break;
		case R.id.sendBtTv:
			startActivity(new Intent(mAct, FirendSendAct.class).putExtra(
			        "consumerId", user.id));
			break;

		default:
			break;
		}
	}
}
