/*
 * A pull-to-refresh list that loads data a page at a time. Paging state lives here, and the data
 * loading happens through a ListOperateListener. A pull or a manual refresh resets page to 0 and
 * asks for it, and reaching the last row asks for page+1 while more rows remain. The caller
 * brackets each load with loadBegan and loadComplete and reports the row count with setTotal. A
 * footer text view shows loading, no-data or no-more status derived from total and the adapter's
 * count.
 */
package com.obrelio.mobile.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obrelio.mobile.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class MyListView extends PullToRefreshListView{
	BaseAdapter adapter;
	/**
	 * Zero-based page index handed to onListLoad; only a refresh resets it.
	 */
	private int page=0;
	/**
	 * -1 until setTotal is called, which blocks paging because it is never greater than the
	 * adapter count.
	 */
	private int total=-1;
	private boolean isLoading=false;
	private boolean isShowFooter=true;
	private TextView footerTv;
	private ListOperateListener listener;
	private OnRefreshListener<ListView> refresher;
	public MyListView(Context context) {
		this(context, null);
	}
	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
			// Kept in a field so onRefreshing can run the same reset-and-load for a manual
			// refresh.
			this.setOnRefreshListener(refresher = new OnRefreshListener<ListView>() {
			@Override
				public void onRefresh(
						PullToRefreshBase<ListView> refreshView) {
					// 下拉刷新，重置page
					page=0;
					footerTv.setText("");
					if(listener!=null) listener.onListLoad(page);
				}
		});
		this.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Asks for the next page only while no page is loading and total exceeds the rows
				// held. While total is still -1, reaching the end loads nothing.
				if(adapter!=null && !isLoading && total>adapter.getCount()){
					// Example: with page 0 loaded, 20 rows held and total 45, reaching the end
					// asks for page 1.
					page++;
					footerTv.setText("正在加载数据...");
					if(listener!=null) listener.onListLoad(page);
				}
			}
		});
		this.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// Shifts the position down by one, so a row at list position 1 reaches the
				// listener as 0; long clicks are shifted the same way.
				if(listener!=null) listener.onListItemClick(position-1);
			}
			
		});
		this.getRefreshableView().setOnItemLongClickListener(new ListView.OnItemLongClickListener(){ 
            @Override 
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, 
                                           int position, long id) { 
            	if(listener!=null) listener.onListItemLongClick(position-1);
                // Returning true consumes the long press.
                return true; 
            } 
        });
		
		// Inflated after the listeners are attached, which is fine because they touch footerTv
		// only when an event fires.
		footerTv=(TextView)View.inflate(context, R.layout.c_list_footer_tv, null);
		this.getRefreshableView().setDivider(null);
		// isShowFooter still holds its initial true here, so the footer is always added at
		// construction; setIsShowFooter changes it later.
		if(isShowFooter){
			this.getRefreshableView().addFooterView(footerTv);
			footerTv.setVisibility(View.VISIBLE);
		}else{
			footerTv.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Pull-to-refresh 2.1.1 tells the listener only of a pull; a refresh asked for with
	 * setRefreshing() loads the first page here.
	 */
	@Override
	protected void onRefreshing(boolean doScroll) {
		super.onRefreshing(doScroll);
		if (getState() == State.MANUAL_REFRESHING) refresher.onRefresh(this);
	}

	/**
	 * The stored adapter is what paging and footer text count rows against; passing null clears it
	 * but leaves the list's current adapter in place.
	 */
	public void setAdapter(BaseAdapter adapter){
		this.adapter=adapter;
		if(adapter!=null){
			super.setAdapter(this.adapter);
			adapter.notifyDataSetChanged();
		}
	}
	public int getPage() {
		return page;
	}
	/**
	 * Example: total 0 shows the no-data text, total 20 with 20 rows shows no-more, and total 45
	 * with 20 rows clears the footer.
	 */
	public void setTotal(int total) {
		this.total = total;
		if(total<=0){
			footerTv.setText("没有数据哦~~");
		}else{
			if(adapter!=null && total<=adapter.getCount()){
				footerTv.setText("没有更多的数据了~~");
			}else{
				footerTv.setText("");
			}
		}
	}
	//监听器：用于注册事件
	public void setListener(ListOperateListener listener) {
		this.listener = listener;
	}
	//监听器接口：用于实现接口添加事件
	public interface ListOperateListener{
		public void onListLoad(int page);
		public void onListItemClick(int position);
		public void onListItemLongClick(int position);
	}
	public void setIsShowFooter(boolean isShowFooter) {
		this.isShowFooter = isShowFooter;
		if(footerTv!=null){
			if(this.isShowFooter){
				//加载foot view
				if(this.getRefreshableView().getFooterViewsCount()==0){
					this.getRefreshableView().addFooterView(footerTv);
				}
				footerTv.setVisibility(View.VISIBLE);
			}else{
				//隐藏foot view
				if(this.getRefreshableView().getFooterViewsCount()>0){
					this.getRefreshableView().removeFooterView(footerTv);
				}
				footerTv.setVisibility(View.GONE);
			}
		}
	}
	public boolean isLoading() {
		return isLoading;
	}
	/**
	 * Must be called when a load starts; otherwise reaching the end again while a page is in
	 * flight asks for yet another page.
	 */
	public void loadBegan() {
		this.isLoading = true;
	}
	public void loadComplete() {
		this.isLoading = false;
		// Ends the pull indicator for both pull and manual refreshes.
		this.onRefreshComplete();
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
		
		// Footer status is recomputed against the updated row count, so after the last page
		// arrives, total 45 with 45 rows shows the no-more text.
		if(total<=0){
			footerTv.setText("没有数据哦~~");
		}else{
			if(adapter!=null && total<=adapter.getCount()){
				footerTv.setText("没有更多的数据了~~");
			}else{
				footerTv.setText("");
			}
		}
	}
	
}
