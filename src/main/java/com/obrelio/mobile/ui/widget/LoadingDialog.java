/*
 * A progress dialog that swaps in its own layout, showing a message plus a frame animation started
 * from the image's background drawable.
 */
package com.obrelio.mobile.ui.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrelio.mobile.R;

public class LoadingDialog extends ProgressDialog {
	String msg;
	public LoadingDialog(Context context) {
		super(context,R.style.mDialog);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dlg_loading_view);
		TextView tv=(TextView)findViewById(R.id.loadingTv);
		// msg is read only here, when the dialog is first created, so setMsg must come before the
		// first show to change the text.
		tv.setText(msg);
		ImageView img= (ImageView)findViewById(R.id.loadingIv);
		AnimationDrawable animation=(AnimationDrawable) img.getBackground();
		animation.start();
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
}
