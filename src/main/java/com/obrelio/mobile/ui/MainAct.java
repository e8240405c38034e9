/*
 * Builds the bottom tab bar from TAB_NAMES and the five fragments, which share the same index
 * order. Every fragment is added to contentLay hidden in one transaction, and then tab 0 is shown.
 * showTab switches tabs by showing one fragment and hiding the rest, so the fragments and their
 * views persist across switches.
 */
package com.obrelio.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrelio.mobile.AppConfig;
import com.obrelio.mobile.R;

/** The start: five tabs, all added at start, one shown. */
public class MainAct extends BaseAct {
	private static final int[] TAB_NAMES = {R.string.main_guess, R.string.main_selection, R.string.main_square,
			R.string.main_community, R.string.main_mine};
	private final BaseFrag[] frags = new BaseFrag[5];
	private final TextView[] tabs = new TextView[5];
	/**
	 * -1 means no tab is shown yet, so the first showTab(0) is not skipped.
	 */
	private int current = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_act);
		frags[0] = new MainGuessFrag();
		frags[1] = new MainGoodFrag();
		frags[2] = new MainSquareFrag();
		frags[3] = new MainCommunityFrag();
		frags[4] = new MainMineFrag();
		ViewGroup tabLay = (ViewGroup) findViewById(R.id.tabLay);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < 5; i++) {
			final int index = i;
			// Inflated with attachToRoot false so the layout params come from tabLay, and then
			// added explicitly.
			tabs[i] = (TextView) mLayoutInft.inflate(R.layout.main_tab_item, tabLay, false);
			tabs[i].setText(TAB_NAMES[i]);
			// Each tab has its own listener, which replaces any android:onClick, so tab clicks
			// never reach onViewClick.
			tabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTab(index);
				}
			});
			tabLay.addView(tabs[i]);
			ft.add(R.id.contentLay, frags[i]).hide(frags[i]);
		}
		ft.commit();
		showTab(0);
	}

	void showTab(int index) {
		// Reselecting the current tab does nothing.
		if (index == current) {
			return;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < 5; i++) {
			tabs[i].setSelected(i == index);
			if (i == index) {
				ft.show(frags[i]);
			} else {
				ft.hide(frags[i]);
			}
		}
		ft.commit();
		current = index;
	}

	@Override
	protected void onBroadcastReceive(Intent intent) {
		super.onBroadcastReceive(intent);
		if (AppConfig.Actions.show_community_tab.equals(intent.getAction())) {
			showTab(3);
		}
	}

	@Override
	protected void onViewClick(View v) {
	}
}
