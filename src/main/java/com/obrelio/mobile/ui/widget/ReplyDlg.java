/*
 * A bottom-anchored dialog for typing a reply, with a title, hint and preset text, plus cancel and
 * reply actions. Setters store values and push them into the views once they exist. Reply passes
 * the typed text to an OnChooseListener.
 */
package com.obrelio.mobile.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.common.utils.AppUtil;
import com.obrelio.mobile.R;
import com.obrelio.mobile.utils.MyUtil;

public class ReplyDlg extends Dialog implements View.OnClickListener {
	String title;
	String hint;
	String msg;
	TextView titleTv;
	TextView cancelTv;
	TextView replyTv;
	EditText contentEt;
	Activity act;
	OnChooseListener chooseListener;
	public ReplyDlg(Context context) {
		super(context,R.style.mDialog);
		// The context must be an Activity; any other kind fails this cast.
		act=(Activity)context;
	}
	@Override
	protected void onCreate(Bundle bundle) {
		this.setContentView(R.layout.question_reply_dlg);
		titleTv=(TextView)findViewById(R.id.titleTv);
		cancelTv = (TextView) findViewById(R.id.cancelTv);
		replyTv = (TextView) findViewById(R.id.replyTv);
		contentEt = (EditText) findViewById(R.id.contentEt);
		setValue();
		cancelTv.setOnClickListener(this);
		replyTv.setOnClickListener(this);
	}
	@Override
	protected void onStart() {
		super.onStart();
		Window window = this.getWindow();
		window.setGravity(Gravity.BOTTOM);
		// Full screen width and 30% of screen height, e.g. 1920 pixels high gives 576.
		window.setLayout(AppUtil.getScreenW(act), (int)(AppUtil.getScreenH(act)*0.3));
	}

	/**
	 * Views are null until onCreate, so setters called earlier only store values; show applies
	 * them afterwards.
	 */
	private void setValue(){
		if (contentEt != null) {
			if (!MyUtil.isEmpty(hint)) {
				contentEt.setHint(hint);
			} else {
				contentEt.setHint("请输入内容");
			}
			if (!MyUtil.isEmpty(msg)) {
				contentEt.setText(msg);
			} else {
				// Each call resets the edit box to msg or empty, so reopening the dialog drops
				// earlier typed text unless msg is set.
				contentEt.setText("");
			}
		}
		if(titleTv!=null){
			if(!MyUtil.isEmpty(title)){
				titleTv.setText(title);
			}else{
				titleTv.setText("");
			}
		}
	}
	public void setTitle(String title){
		this.title=title;
		setValue();
	}
	public void setHint(String hint) {
		this.hint = hint;
		setValue();
	}

	public void setMsg(String msg) {
		this.msg = msg;
		setValue();
	}
	public void setChooseListener(OnChooseListener chooseListener) {
		this.chooseListener = chooseListener;
	}

	public void show() {
		super.show();
		// super.show runs onCreate on first show, so the views exist by the time setValue runs
		// here.
		setValue();
	};
	
	@Override
	public void onClick(View v) {
		if (v == cancelTv) {
			this.dismiss();
		} else if (v == replyTv) {
			// The dialog is dismissed before the callback runs, so the listener sees it already
			// closed.
			this.dismiss();
			if(chooseListener!=null){
				chooseListener.onOk(contentEt.getText().toString());
			}
		}
	}

	public interface OnChooseListener {
		public void onOk(String content);
	}
}
