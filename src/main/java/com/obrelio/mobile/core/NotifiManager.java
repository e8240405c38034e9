/*
 * Process-wide helper around the system NotificationManager: init creates the single instance, and
 * get throws until it has. Callers reserve an id with createOneId and pass it to showNormal or
 * showDownload, each of which builds a fresh notification. cancelAll removes from the status bar
 * every id still in the list, while cancel only drops an id from the list.
 */
package com.obrelio.mobile.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.obrelio.mobile.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotifiManager {
	final String TAG = "NotificatManager";
	NotificationManager mNm;
	static NotifiManager mMy;
	static Context mCtx;
	List<Integer> mIdList = new ArrayList<Integer>();

	private NotifiManager(Context ctx) {
		mCtx = ctx;
		mNm = (NotificationManager) mCtx
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static NotifiManager get() {
		if (mMy == null) {
			throw new RuntimeException("NotificatManager==null");
		}
		return mMy;
	}

	public static NotifiManager init(Context ctx) {
		if (mMy == null) {
			mMy = new NotifiManager(ctx);
		}
		return mMy;
	}

	/**
	 * The id is one above the highest id held, so it never repeats one still in the list.
	 */
	public int createOneId() {
		// With ids [0, 1, 4], the next id is 5. If cancel(4) later drops 4, the next call returns
		// 4 again.
		int id = mIdList.isEmpty() ? 0 : Collections.max(mIdList) + 1;
		mIdList.add(id);
		return id;
	}


	/**
	 * Shows a notification that clears itself when tapped, using the launcher icon for both the
	 * small and the large icon. Calling again with the same id replaces the notification.
	 */
	public void showNormal(String title, String contentText, String subText,
			PendingIntent pendingIntent,int noytifId) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				mCtx);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentIntent(pendingIntent);
		builder.setAutoCancel(true);
		builder.setLargeIcon(BitmapFactory.decodeResource(
				mCtx.getResources(), R.drawable.ic_launcher));
		builder.setContentTitle(title);
		builder.setContentText(contentText);
		builder.setSubText(subText);
		mNm.notify(noytifId, builder.build());
	}

	public void showDownload(long max, long progress, int noytifId) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				mCtx);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentTitle("正在下载");
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);
		builder.setDefaults(Notification.DEFAULT_LIGHTS);
		// Both longs are narrowed to int with intValue. Repeated calls with the same id update one
		// progress bar in place.
		builder.setProgress(Long.valueOf(max).intValue(), Long
				.valueOf(progress).intValue(), false);
		mNm.notify(noytifId, builder.build());
	}

	public void cancelAll() {
		// The ids stay in the list afterwards, so createOneId keeps counting up from them.
		for (int id : mIdList) {
			mNm.cancel(id);
		}
	}

	public void cancel(int id) {
		// remove the id itself, not the element at that index
		mIdList.remove(Integer.valueOf(id));
	}

}
