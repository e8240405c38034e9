/*
 * Keeps the rows for a list view and answers BaseAdapter's count, item and id queries from them.
 * setDataList replaces the rows with a copy of the given list and addDataList appends, and each
 * then calls notifyDataSetChanged so the view redraws. Subclasses supply getView and can inflate
 * rows with mLayoutInft.
 */
package com.common.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class CBaseAdapter2<T> extends BaseAdapter {
	protected Context mContext;
	protected LayoutInflater mLayoutInft;
	private List<T> dataList = new ArrayList<T>();

	public CBaseAdapter2(Context c) {
		mContext = c;
		mLayoutInft = LayoutInflater.from(c);
	}

	public void setDataList(List<T> list) {
		dataList = list == null ? new ArrayList<T>() : new ArrayList<T>(list);
		notifyDataSetChanged();
	}

	public void addDataList(List<T> list) {
		if (list != null) {
			dataList.addAll(list);
		}
		notifyDataSetChanged();
	}

	/**
	 * This is the adapter's own list: changes made through it reach the view only after
	 * notifyDataSetChanged.
	 */
	public List<T> getDataList() {
		return dataList;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	/** Null for a position outside the list. */
	@Override
	public T getItem(int position) {
		return position >= 0 && position < dataList.size() ? dataList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
