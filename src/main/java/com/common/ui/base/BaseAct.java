/*
 * onCreate keeps the activity and an inflater for subclasses. onClick looks through the fragment
 * manager's fragments, and recursively through their child managers, for a BaseFrag whose view
 * tree contains the clicked view. If none is found, the click falls back to the activity's own
 * onViewClick.
 */
package com.common.ui.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;

import java.util.List;

/**
 * Base activity. Layouts name onClick in android:onClick; a click on a view that a fragment's
 * view holds goes to that fragment's onViewClick, any other click to the activity's.
 */
public abstract class BaseAct extends FragmentActivity implements View.OnClickListener {
	protected final String TAG = getClass().getSimpleName();
	protected BaseAct mAct;
	protected LayoutInflater mLayoutInft;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAct = this;
		mLayoutInft = LayoutInflater.from(this);
	}

	@Override
	public void onClick(View v) {
		BaseFrag f = findOwner(getSupportFragmentManager(), v);
		if (f != null) {
			f.onViewClick(v);
		} else {
			onViewClick(v);
		}
	}

	/** The innermost fragment whose view holds v, or null. */
	private static BaseFrag findOwner(FragmentManager fm, View v) {
		// getFragments can return null, which means there is no owner at this level.
		List<Fragment> list = fm.getFragments();
		if (list == null) {
			return null;
		}
		// The first BaseFrag in list order whose view holds v wins. Fragments that are not
		// BaseFrag are skipped together with their child fragments.
		for (Fragment f : list) {
			if (f instanceof BaseFrag && f.getView() != null && holds(f.getView(), v)) {
				// Descending into the child manager lets a nested BaseFrag take the click before
				// its parent does.
				BaseFrag inner = findOwner(f.getChildFragmentManager(), v);
				return inner != null ? inner : (BaseFrag) f;
			}
		}
		return null;
	}

	private static boolean holds(View root, View v) {
		// Walks up the parents from v, and v equal to root at the start counts as held. Reaching a
		// parent that is not a View (the top of the window, or null when detached) means v lies
		// outside root.
		for (ViewParent p = v.getParent(); v != root; p = v.getParent()) {
			if (!(p instanceof View)) {
				return false;
			}
			v = (View) p;
		}
		return true;
	}

	protected abstract void onViewClick(View v);
}
