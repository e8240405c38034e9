/*
 * Searches communities by name and by theme and shows the results in a paged list, with a join
 * button on each row. Paging loads from MyListView run doGetList, which reads the current name and
 * theme fields. Those fields are set by the search bar and by a theme grid in a pop-up panel, and
 * each change asks the list to refresh. The pop-up opens and closes through resetFilterTypeLay,
 * which animates the panel and a dimming mask. A row's join button sends a request and then
 * refreshes the list.
 */
package com.obrelio.mobile.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.common.ui.adapter.CBaseAdapter2;
import com.common.utils.AppUtil;
import com.google.gson.reflect.TypeToken;
import com.obrelio.mobile.App;
import com.obrelio.mobile.AppConfig;
import com.obrelio.mobile.R;
import com.obrelio.mobile.bean.CommunityResponse;
import com.obrelio.mobile.bean.PageData;
import com.obrelio.mobile.bean.Theme;
import com.obrelio.mobile.core.HttpTask;
import com.obrelio.mobile.ui.widget.MyListView;
import com.obrelio.mobile.ui.widget.SearchView;
import com.obrelio.mobile.utils.MyTool;
import com.obrelio.mobile.utils.MyUtil;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

public class CommunitySearchAct extends BaseAct {
	private SearchView searchView;
	private MyListView listView;
	private TextView filterChoiceTv;
	private View filterMaskBg;
	private View filterPopLay;
	private GridView filterTypeGrid;
	/**
	 * The open and close animations for the filter pop-up are loaded on first use in
	 * resetFilterTypeLay and reused after that.
	 */
	Animation in, out;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.community_search_act);
		setHeader("查找圈子");
		filterChoiceTv = (TextView) findViewById(R.id.searchTypeTv);
		listView = (MyListView) findViewById(R.id.listView);
		searchView = (SearchView) findViewById(R.id.searchView);
		filterMaskBg = findViewById(R.id.filterMaskBg);
		filterTypeGrid = (GridView) findViewById(R.id.filterTypeGrid);
		filterPopLay = findViewById(R.id.filterPopLay);
		// -----------------------------------------------------------------------------------------------------------------------listView
		listAdapter = new ListAdapter(mAct);
		listView.setAdapter(listAdapter);
		// Paging loads go to doGetList. A row click enters that community by its id, and long
		// clicks do nothing.
		listView.setListener(new MyListView.ListOperateListener() {
			@Override
			public void onListLoad(int page) {
				doGetList(page);
			}

			@Override
			public void onListItemLongClick(int position) {
			}

			@Override
			public void onListItemClick(int position) {
				CommunityResponse c = listAdapter.getItem(position);
				if (null != c) {
					MyTool.doEnterCommunity(mAct, c.id);
				}
			}
		});
		// -----------------------------------------------------------------------------------------------------------------------searchView
		searchView.setStatusChangeListener(new SearchView.onStatusChangeListener() {
			// name holds the search text and is read only when doGetList builds the next request.
			// That is why a submit asks for a refresh, while plain typing does not.
			@Override
			public void onSearch(String string) {
				AppUtil.hideImm(mAct);
				name = string;
				listView.setRefreshing();
			}

			@Override
			public void onChanged(String string) {
				name = string;
			}
		});
		// -----------------------------------------------------------------------------------------------------------------------filterTypeGrid
		final List<Theme> themeList = MyUtil.getThemeList();
		// An all entry with id -1 is put first. doGetList sends themeId only when it is above
		// zero, so choosing this entry drops the theme filter.
		themeList.add(0, new Theme(-1, "全部"));
		if (!MyUtil.isEmpty(themeList)) {
			// The names are built in themeList order, so a grid position picks the same Theme from
			// themeList.
			List<String> themeNames = new ArrayList<String>();
			for (Theme t : themeList)
				themeNames.add(t.name);
			filterTypeGrid.setAdapter(new ArrayAdapter<String>(mAct,
					R.layout.guess_filter_theme_item, R.id.nameTv, themeNames));
			filterMaskBg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					resetFilterTypeLay();
				}
			});
			// Pressing the pop-up layout closes it. Returning false leaves the touch unconsumed.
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
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Picking a theme stores it, shows its name on the filter label, closes the
					// pop-up and asks the list to refresh with the new filter.
					theme = themeList.get(position);
					filterChoiceTv.setText(theme.name);
					resetFilterTypeLay();
					listView.setRefreshing();
				}
			});
		}
		// The first load runs with no name and no theme, so it lists communities without filters.
		listView.setRefreshing();
	}

	/**
	 * Toggles the filter pop-up, using the grid's visibility as the current open or closed state.
	 */
	private void resetFilterTypeLay() {
		if (filterTypeGrid.isShown()) {// 关闭
			if (null == out) {
				out = AnimationUtils.loadAnimation(mAct, R.anim.pop_top_out);
				// The end listener is attached only once, together with the lazy load. It hides
				// the mask only after the close animation finishes.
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
			// The panel is hidden at once, but the mask stays visible until the out animation ends
			// and keeps covering the list until then.
			filterPopLay.startAnimation(out);
			filterPopLay.setVisibility(View.INVISIBLE);
		} else {// 打开
			if (null == in)
				in = AnimationUtils.loadAnimation(mAct, R.anim.pop_top_in);
			// Opening shows the panel and the mask together, with no listener needed.
			filterPopLay.startAnimation(in);
			filterPopLay.setVisibility(View.VISIBLE);
			filterMaskBg.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onViewClick(View v) {
		switch (v.getId()) {
		case R.id.searchTypeTv:
			resetFilterTypeLay();
			break;
		default:
			break;
		}
	}

	/**
	 * 列表适配器
	 */
	ListAdapter listAdapter;
	/**
	 * 圈子名称
	 */
	String name;
	/**
	 * 圈子的主题
	 */
	private Theme theme;

	/**
	 * Builds search result rows with a view holder. The join button's text and enabled state come
	 * from the community's membership status and from whether it is full.
	 */
	class ListAdapter extends CBaseAdapter2<CommunityResponse> {

		class VH {
			public TextView nameTv;
			public TextView authFlagTv;
			public TextView themeTv;
			public TextView countTv;
			public TextView descTv;
			public TextView applyBtTv;
		}

		public ListAdapter(Context c) {
			super(c);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final VH vh;
			// A new row is inflated and its views are looked up once. Recycled rows reuse the
			// holder stored in the view's tag.
			if (convertView == null) {
				vh = new VH();
				convertView = mLayoutInft.inflate(
						R.layout.community_searchlist_item, null);
				vh.nameTv = (TextView) convertView.findViewById(R.id.nameTv);
				vh.authFlagTv = (TextView) convertView
						.findViewById(R.id.authFlagTv);
				vh.themeTv = (TextView) convertView.findViewById(R.id.themeTv);
				vh.countTv = (TextView) convertView.findViewById(R.id.countTv);
				vh.descTv = (TextView) convertView.findViewById(R.id.descTv);
				vh.applyBtTv = (TextView) convertView
						.findViewById(R.id.applyBtTv);
				convertView.setTag(vh);
			} else {
				vh = (VH) convertView.getTag();
			}
			final CommunityResponse item = getItem(position);
			// Only communities the user has not joined get an enabled button. It asks for
			// confirmation and, on the positive button, sends a GET join request with the id in
			// the query string.
			if (AppConfig.CommunityStatus.notadd.equals(item.status)) {
				vh.applyBtTv.setEnabled(true);
				vh.applyBtTv.setText("申请加入");
				vh.applyBtTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MyUtil.showConfirmDlg(mAct, "申请加入该圈子？", true,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (which == DialogInterface.BUTTON_POSITIVE) {
											new HttpTask(
													mAct,
													AppConfig.Urls.community_apply
															+ "?id=" + item.id)
													.setMethod(
															HttpRequest.HttpMethod.GET)
													.addResponseListener(
															new HttpTask.SimpleResponseListener() {
																@Override
																public void onSuccess(
																		Object data)
																		throws Exception {
																	// After a successful request the list is refreshed
																	// so the row can show its new status. A
																	// community_update broadcast tells other screens
																	// about the change.
																	MyUtil.toast("申请成功");
																	listView.setRefreshing();
																	MyUtil.sendBroadCast(AppConfig.Actions.community_update);
																}
															}).start();
										}
									}
								});
					}
				});
			} else if (AppConfig.CommunityStatus.check.equals(item.status)) {
				// A pending application and an existing membership both show a disabled button,
				// with no click handling set here.
				vh.applyBtTv.setEnabled(false);
				vh.applyBtTv.setText("待审核");
			} else if (AppConfig.CommunityStatus.already.equals(item.status)) {
				vh.applyBtTv.setEnabled(false);
				vh.applyBtTv.setText("已加入");
			}
			// This check runs after the status branches and overrides them. It writes the clamped
			// count back into the item: count 52 with total 50 shows 50/50 and a disabled full
			// button.
			if (item.count >= item.total) {
				item.count = item.total;
				vh.applyBtTv.setEnabled(false);
				vh.applyBtTv.setText("人数已满");
			}
			vh.countTv.setText(item.count + "/" + item.total);
			// The certification flag shows only when auth equals CERTIFICATION. Otherwise it is
			// removed from the layout.
			if (AppConfig.CommunityAuthStatus.CERTIFICATION.equals(item.auth)) {
				vh.authFlagTv.setVisibility(View.VISIBLE);
			} else {
				vh.authFlagTv.setVisibility(View.GONE);
			}
			vh.nameTv.setText(MyUtil.avoidNull(item.name));
			// The theme text is always cleared, so recycled rows never keep an old value.
			vh.themeTv.setText("");
			vh.descTv.setText(MyUtil.avoidNull(item.description));
			return convertView;
		}
	}

	/**
	 * Builds and sends the request for one page. The isLoading guard drops calls while a request
	 * is running, and loadBegan marks that a request has started.
	 */
	private void doGetList(int page) {
		if (listView.isLoading()) {
			return;
		}
		listView.loadBegan();
		RequestParams p = new RequestParams();
		// Name and theme are optional filters. page and size are always sent, with size taken from
		// AppConfig.PAGE_SIZE.
		if (!MyUtil.isEmpty(name)) {
			p.addQueryStringParameter("name", name);
		}
		if (null != theme && theme.id > 0) {
			p.addQueryStringParameter("themeId", theme.id + "");
		}
		p.addQueryStringParameter("page", page + "");
		p.addQueryStringParameter("size", "" + AppConfig.PAGE_SIZE);
		new HttpTask(mAct, AppConfig.Urls.community_list)
				.setShowPd(false)
				.setMethod(HttpRequest.HttpMethod.GET)
				.addResponseListener(
						new HttpTask.ResponseListener() {
							@Override
							public void onResponse(int code, Object data)
									throws Exception {
								// On success, the JSON text is parsed into a page of communities.
								// The record total tells the list how far paging can go.
								if (HttpTask.HttpCode.SUCCESSFUL == code) {
									PageData<CommunityResponse> pageData = App
											.get().gson
											.fromJson(
													data.toString(),
													new TypeToken<PageData<CommunityResponse>>() {
													}.getType());
									List<CommunityResponse> responses = pageData.records;
									listView.setTotal(pageData.totalRecordCount);
									// A page of zero or below replaces the rows, and any later
									// page is appended to them.
									if (page <= 0) {
										listAdapter.setDataList(responses);
									} else {
										listAdapter.addDataList(responses);
									}
								}
								// loadComplete runs whatever the response code is, so a failed
								// request still ends the loading state and lets the next load
								// through.
								listView.loadComplete();
							}
						}).start(p);
	}
}
