/*
 * A search bar inflated from a layout: an edit box and a search button report to an
 * onStatusChangeListener. Every text change calls onChanged with the full text, while the button,
 * the IME send action or an Enter key calls onSearch with the current content. Getters and setters
 * expose the child views, and the listener may be null, in which case events are ignored.
 */
package com.obrelio.mobile.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.common.utils.AppUtil;
import com.obrelio.mobile.R;

public class SearchView extends LinearLayout implements
		OnFocusChangeListener, OnClickListener {
	private EditText edtTxtName;
	/**
	 * Not looked up in the layout, so it holds only what setPb stores and stays null until then.
	 */
	private ProgressBar pb;
	private ImageButton imgBtnSearch;

	private onStatusChangeListener statusChangeListener;

	public SearchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		initView(context);
	}

	public SearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public SearchView(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflating with this as root attaches the layout as children, so findViewById below finds
		// its views.
		inflater.inflate(R.layout.my_search_view, this);

		edtTxtName = (EditText) findViewById(R.id.edtTxtName);
		
		edtTxtName.setOnFocusChangeListener(this);
		edtTxtName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Fires after every edit, including text set from code, and passes the whole
				// current text.
				if(statusChangeListener != null) {
					statusChangeListener.onChanged(s.toString()) ;
			      }
			}
		});
		edtTxtName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// IME actions may arrive with a null event, hence the check before reading the key
				// code.
				if (actionId == EditorInfo.IME_ACTION_SEND
						|| (event!=null && event.getKeyCode()==KeyEvent.KEYCODE_ENTER)) {
					if(statusChangeListener != null) {
						statusChangeListener.onSearch(getContent());
				      }
					handled = true;
				}
				// True marks the action as handled so the editor skips its default behaviour.
				return handled;
			}
		});

		imgBtnSearch = (ImageButton) findViewById(R.id.imgBtnSearch);

		// Clicks on the edit box reach onClick but fall to the default case, which does nothing.
		edtTxtName.setOnClickListener(this);
		imgBtnSearch.setOnClickListener(this);

		AppUtil.pressEffect(imgBtnSearch);
	}

	public EditText getEdtTxtName() {
		return edtTxtName;
	}

	public void setEdtTxtName(EditText edtTxtName) {
		// Replaces only the reference: listeners stay on the inflated box, while getContent reads
		// the new one.
		this.edtTxtName = edtTxtName;
	}

	public ProgressBar getPb() {
		return pb;
	}

	public void setPb(ProgressBar pb) {
		this.pb = pb;
	}

	public ImageButton getImgBtnSearch() {
		return imgBtnSearch;
	}

	public void setImgBtnSearch(ImageButton imgBtnSearch) {
		this.imgBtnSearch = imgBtnSearch;
	}
	
	public onStatusChangeListener getStatusChangeListener() {
		return statusChangeListener;
	}

	public void setStatusChangeListener(onStatusChangeListener statusChangeListener) {
		this.statusChangeListener = statusChangeListener;
	}
	
	public String getContent(){
		// Returns an empty string for an empty box, never null.
		return edtTxtName.getEditableText().toString();
	}

	// handlers
	@Override
	public void onFocusChange(View view, boolean hasFocus) {

	}

	public void onClick(View view) {
		// Dispatch is by view id, so only the search button triggers onSearch.
		switch (view.getId()) {
		case R.id.imgBtnSearch:
			if(statusChangeListener != null) {
				statusChangeListener.onSearch(getContent());
		      }
			break;
		default:
			break;
		}
	}

	//interfaces
	public interface onStatusChangeListener {
		public void onChanged(String text);
		public void onSearch(String text);
	}
}
