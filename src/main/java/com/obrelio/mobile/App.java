/*
 * The Application object is kept in a static so App.get() can reach it. onCreate sets up the
 * managers and the image loader, then restores the last logged-in user from preferences and syncs
 * shared data. The shared Gson, the current user and the last location live here for the whole
 * process.
 */
package com.obrelio.mobile;

import android.app.Application;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.obrelio.mobile.bean.User;
import com.obrelio.mobile.core.FileManager;
import com.obrelio.mobile.core.HttpManager;
import com.obrelio.mobile.core.NotifiManager;
import com.obrelio.mobile.core.PrefsManager;
import com.obrelio.mobile.utils.MyUtil;

public class App extends Application {
	private static App mApp;
	public Gson gson = new Gson();
	/** The logged-in user, null when logged out. */
	public User user;
	/**
	 * Both coordinates hold 0.0 until they are assigned.
	 */
	public double latitude;
	public double longitude;

	public static App get() {
		return mApp;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This must come first, because PrefsManager.getLastLoginedUser reaches Gson through
		// App.get(), which returns null until this line runs.
		mApp = this;
		PrefsManager.init(this);
		HttpManager.init(this);
		FileManager.init(this);
		NotifiManager.init(this);
		// ImageLoader has to be initialized before any image is displayed; its default options
		// come from AppConfig.
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(AppConfig.imageOptions).build());
		user = PrefsManager.get().getLastLoginedUser();
		MyUtil.syncTheme();
		MyUtil.syncReasons();
	}
}
