/*
 * Singleton wrapper over the private preferences file named obrelio. init must run before get,
 * which returns null until then. Every value is stored as a string, and a missing key reads as an
 * empty string, so an empty value means absent.
 */
package com.obrelio.mobile.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.obrelio.mobile.App;
import com.obrelio.mobile.bean.User;

/** The app's SharedPreferences: the session token, the last logged-in user and cached lists. */
public class PrefsManager {
	private static PrefsManager mInstance;
	private final SharedPreferences sp;

	private PrefsManager(Context c) {
		sp = c.getSharedPreferences("obrelio", Context.MODE_PRIVATE);
	}

	public static void init(Context c) {
		mInstance = new PrefsManager(c);
	}

	public static PrefsManager get() {
		return mInstance;
	}

	public String getToken() {
		return getString("token");
	}

	public void saveToken(String token) {
		save("token", token);
	}

	/** null logs the user out. */
	public void saveLastLoginedUser(User user) {
		// The user is stored as Gson JSON. null stores an empty string, which getLastLoginedUser
		// reads back as null.
		save("lastUser", user == null ? "" : App.get().gson.toJson(user));
	}

	public User getLastLoginedUser() {
		String s = getString("lastUser");
		return s.isEmpty() ? null : App.get().gson.fromJson(s, User.class);
	}

	public String getString(String key) {
		return sp.getString(key, "");
	}

	public void save(String key, String value) {
		// apply updates the in-memory preferences at once and writes them to disk in the
		// background.
		sp.edit().putString(key, value).apply();
	}
}
