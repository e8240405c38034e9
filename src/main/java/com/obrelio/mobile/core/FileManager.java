/*
 * Resolves the app's storage paths once, at construction: a base directory under the external
 * cache dir and a "cache/" folder inside it, which it creates. init keeps the first instance it
 * builds, and get returns null until init has run.
 */
package com.obrelio.mobile.core;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileManager {
	static FileManager my;
	Context mCtx;
	private String baseDirPath;
	private String cacheDirPath;

	public FileManager(Context c) {
		mCtx = c;
		initDir();
	}

	public static void init(Context c) {
		if (my == null) {
			my = new FileManager(c);
		}
	}

	public static FileManager get() {
		return my;
	}

	public String getBaseDirPath() {
		return baseDirPath;
	}

	public String getCacheDirPath() {
		return cacheDirPath;
	}

	/**
	 * 创建文件夹
	 */
	private void initDir() {

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			baseDirPath = mCtx.getExternalCacheDir().getAbsolutePath() + "/";
			cacheDirPath = baseDirPath + "cache/";

			File f = new File(cacheDirPath);
			if (!f.exists()) {
				f.mkdirs();
			} else if (!f.isDirectory()) {
				f.delete();
				f.mkdirs();
			}

		} else {
			// With no mounted external storage, both paths stay null, so callers must check them
			// before use.
			baseDirPath = null;
		}
	}

}
