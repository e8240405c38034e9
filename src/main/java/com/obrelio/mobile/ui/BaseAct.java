/*
 * Shared base for this app's activities: it fills in the common header (title, back button, two
 * text actions) and relays local broadcasts to fragments. onCreate builds a filter through
 * setIntentFilter and registers one receiver with LocalBroadcastManager. Each intent that receiver
 * gets goes to onBroadcastReceive, which by default hands it to every attached BaseFrag. onDestroy
 * unregisters the same receiver. Subclasses can add actions by overriding setIntentFilter and
 * change delivery by overriding onBroadcastReceive.
 */
package com.obrelio.mobile.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.obrelio.mobile.AppConfig;
import com.obrelio.mobile.R;
import com.obrelio.mobile.utils.MyUtil;

import java.util.List;

public abstract class BaseAct extends com.common.ui.base.BaseAct {

	/**
	 * Held in a field so onDestroy can unregister the same instance that onCreate registered.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onBroadcastReceive(intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter f = new IntentFilter();
		// The filter is filled before registering, so any actions an override of setIntentFilter
		// adds apply from the start.
		setIntentFilter(f);
		LocalBroadcastManager.getInstance(mAct).registerReceiver(receiver, f);
	}

	protected void setIsShowBack(boolean show) {
		View v = findViewById(R.id.headerBackTv);
		if (v != null) {
			if (show) {
				v.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the view's layout space, so the rest of the
				// header does not shift when the back button is hidden.
				v.setVisibility(View.INVISIBLE);
			}
		}
	}

	protected void setAction(String action1, String action2) {
		View v = findViewById(R.id.headerLay);
		if (v != null) {
			// Both action slots are updated on every call, and a null or empty text hides its
			// slot; e.g. setAction(text, null) shows only the first action.
			TextView headerAction1 = (TextView) v
					.findViewById(R.id.headerAction1);
			if (MyUtil.isEmpty(action1)) {
				headerAction1.setVisibility(View.INVISIBLE);
			} else {
				headerAction1.setVisibility(View.VISIBLE);
				headerAction1.setText(action1);
			}
			TextView headerAction2 = (TextView) v
					.findViewById(R.id.headerAction2);
			if (MyUtil.isEmpty(action2)) {
				headerAction2.setVisibility(View.INVISIBLE);
			} else {
				headerAction2.setVisibility(View.VISIBLE);
				headerAction2.setText(action2);
			}
		}
	}

	protected void setHeader(String title) {
		View v = findViewById(R.id.headerLay);
		if (v != null) {
			TextView titleTv = (TextView) v.findViewById(R.id.headerTitleTv);
			titleTv.setText(title);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.headerBackTv:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(mAct).unregisterReceiver(receiver);
		super.onDestroy();
	}

	/************************** 广播监控系统 *************************/

	protected void setIntentFilter(IntentFilter f) {
		// An override that does not call super loses all of these actions.
		f.addAction(AppConfig.Actions.user_changed);
		f.addAction(AppConfig.Actions.user_info_update);
		
		f.addAction(AppConfig.Actions.community_created);
		f.addAction(AppConfig.Actions.community_update);
		f.addAction(AppConfig.Actions.community_destory);

		f.addAction(AppConfig.Actions.show_community_tab);

		f.addAction(AppConfig.Actions.question_added);

		f.addAction(AppConfig.Actions.msg_clear);
	}

	protected void onBroadcastReceive(Intent intent) {
		List<Fragment> fList = getSupportFragmentManager().getFragments();
		// Only fragments in this activity's own support manager are reached; null entries and
		// fragments that are not BaseFrag are skipped.
		if (fList != null && fList.size() > 0) {
			for (Fragment f : fList) {
				if (f != null && f instanceof BaseFrag) {
					BaseFrag bf = (BaseFrag) f;
					bf.onBroadcastReceive(intent);
				}
			}
		}
	}
}
