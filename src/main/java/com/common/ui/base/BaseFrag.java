/*
 * Keeps the host activity in mAct once onAttach has run, and mAct is null before that. Subclasses
 * implement onViewClick to handle the clicks routed to them.
 */
package com.common.ui.base;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

/** Base fragment: clicks on its views reach onViewClick through its BaseAct. */
public abstract class BaseFrag extends Fragment {
	protected final String TAG = getClass().getSimpleName();
	protected Activity mAct;
	protected View mRootView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mAct = activity;
	}

	protected abstract void onViewClick(View v);
}
