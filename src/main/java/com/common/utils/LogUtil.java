/*
 * Writes to Android's log under one fixed tag.
 */
package com.common.utils;

import android.util.Log;

public class LogUtil {
	private static final String TAG = "obrelio";

	public static void i(String msg) {
		// String.valueOf turns a null msg into the text null.
		Log.i(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}
