/*
 * Builds a sample line of ten user names, each tappable, with an image in front and a count after,
 * and shows it in one TextView. onCreate joins the names with the 、 separator and passes that
 * string to addClickablePart, which lays out the spans.
 */
package com.obrelio.mobile.ui;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obrelio.mobile.R;

public class TestAct extends BaseAct {

	TextView tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.test_act);

		tv = (TextView) findViewById(R.id.tv);

		StringBuilder sbBuilder = new StringBuilder();
		for (int i = 0; i < 10; i++) {
			sbBuilder.append("username-" + i + "、");
		}
		// Drops the separator added by the last loop pass, so split later yields exactly ten
		// names.
		String likeUsers = sbBuilder.substring(0, sbBuilder.lastIndexOf("、"));

		// Without LinkMovementMethod the TextView ignores touches on a ClickableSpan, so onClick
		// would never run.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		tv.setText(addClickablePart(likeUsers), TextView.BufferType.SPANNABLE);
	}

	private SpannableStringBuilder addClickablePart(final String str) {
		ImageSpan span = new ImageSpan(this, R.drawable.ic_guess_jiang);
		SpannableString spanStr = new SpannableString("..");
		spanStr.setSpan(span, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

		SpannableStringBuilder ssb = new SpannableStringBuilder(spanStr);
		ssb.append(str);

		final String[] likeUsers = str.split("、");
	
		for (int i = 0; i < likeUsers.length; i++) {
			final String name = likeUsers[i];
			// A name's offset in the builder is its offset in str shifted by the two-character
			// prefix; for username-1, indexOf gives 11, so the span covers 13 to 23.
			int start=str.indexOf(name) + spanStr.length();

			ClickableSpan cSpan = new ClickableSpan() {

				@Override
				public void onClick(View widget) {
					Toast.makeText(mAct, name, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void updateDrawState(TextPaint ds) { // 改变颜色
					ds.bgColor = getResources().getColor(R.color.transparent);
					ds.setColor(getResources().getColor(R.color.morange));
				}

			};
			ssb.setSpan(cSpan, start, start + name.length(),
			        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

		}
		
		ssb.append("等" + likeUsers.length + "个人赞了您."); 
		return ssb;

	}

	@Override
	protected void onViewClick(View v) {
	}

}
