/*
 * Static helpers over Android system services and display metrics: network state, the soft
 * keyboard, a dim while a view is pressed, and screen size in pixels.
 */
package com.common.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class AppUtil {
	public static boolean isNetworkAvailable(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and a missing active network both count as unavailable.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void hideImm(Activity act) {
		// With nothing focused there is no window token to hide the keyboard against, so nothing
		// happens.
		View focus = act.getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/** Dims the view while it is pressed. */
	public static void pressEffect(View v) {
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				int a = event.getAction();
				// Down sets alpha to 0.6, move keeps whatever is current, and any other action
				// (up, cancel) restores 1.
				view.setAlpha(a == MotionEvent.ACTION_DOWN ? 0.6f : a == MotionEvent.ACTION_MOVE ? view.getAlpha() : 1f);
				// Returning false leaves the event to the view's own touch handling, so clicks
				// still fire. Later moves and the up only arrive if that handling takes the down,
				// as a clickable view does.
				return false;
			}
		});
	}

	public static int getScreenW(Activity act) {
		return act.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenH(Activity act) {
		return act.getResources().getDisplayMetrics().heightPixels;
	}
}
