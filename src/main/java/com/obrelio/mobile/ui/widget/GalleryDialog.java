/*
 * Builds one full-screen ImageView page per URL, in order, and pages them with a ViewPager through
 * CPagerAdapter. Tapping any page dismisses the dialog. tv shows the 1-based position over the
 * total and is refreshed on each page change.
 */
package com.obrelio.mobile.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.ui.adapter.CPagerAdapter;
import com.obrelio.mobile.R;
import com.obrelio.mobile.utils.MyUtil;

import java.util.ArrayList;
import java.util.List;

/** The images full screen, swipeable; a tap closes it. */
public class GalleryDialog extends Dialog {
	private final ViewPager viewPager;
	private final TextView tv;
	private final List<String> urls;

	public GalleryDialog(Activity act, List<String> urls) {
		super(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		this.urls = urls;
		setContentView(R.layout.common_gallery_dlg);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		tv = (TextView) findViewById(R.id.tv);
		List<View> pages = new ArrayList<View>();
		for (String url : urls) {
			ImageView iv = new ImageView(act);
			iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			MyUtil.displayImg(url, iv);
			pages.add(iv);
		}
		viewPager.setAdapter(new CPagerAdapter(pages));
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				tv.setText((position + 1) + "/" + GalleryDialog.this.urls.size());
			}
		});
	}

	public void showPos(int pos) {
		viewPager.setCurrentItem(pos, false);
		// The text is set from getCurrentItem because onPageSelected does not fire when the item
		// doesn't change, as with showPos(0) on a fresh dialog. ViewPager also clamps pos: with
		// three URLs, showPos(7) shows item 2 and the text 3/3.
		tv.setText((viewPager.getCurrentItem() + 1) + "/" + urls.size());
		show();
	}
}
