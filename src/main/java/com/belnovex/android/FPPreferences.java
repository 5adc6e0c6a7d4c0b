/*
 * Reads and writes settings across two SharedPreferences stores held in static fields: one named
 * by FPConstants and the app's default store. Each getter reads from the named store when that
 * store holds the key, and falls back to the default store otherwise. putValue writes only to the
 * named store, and remove clears the key from both. getInstance must run before any other method,
 * and each call rebinds both stores to the context it receives.
 */
package com.belnovex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * preferences 값 저장 및 조회
 */

public class FPPreferences {

	//  FPConstants 이름으로 지정된 Preferences
	private static SharedPreferences appPrefs;

	//  기본 Preferences
	private static SharedPreferences defaultPrefs;

	private static FPPreferences instance;
	private static Context context;

	/**
	 * The instance is created once, but the stores are refreshed on every call, so the static
	 * fields follow the most recent context passed in.
	 */
	protected static FPPreferences getInstance(Context context) {
		if(instance == null) {
			instance = new FPPreferences();
		}
		
		FPPreferences.context = context;
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		appPrefs = context.getSharedPreferences(FPConstants.getInstance().prefsName(), Context.MODE_PRIVATE);
		
		return instance;
	}

	protected final int getInt(String key, int defaultValue) {
		SharedPreferences prefs;
		// A key in the named store wins even when the default store also has it. A key found only
		// in the default store returns that store's value.
		prefs = appPrefs.contains(key) ? appPrefs : defaultPrefs;
		return prefs.getInt(key, defaultValue);
	}

	protected final long getLong(String key, long defaultValue) {
		SharedPreferences prefs;
		prefs = appPrefs.contains(key) ? appPrefs : defaultPrefs;
		return prefs.getLong(key, defaultValue);
	}

	protected SharedPreferences getDefaultPrefs() {
		return defaultPrefs;
	}

	protected final boolean getBoolean(String key, boolean defaultValue) {
		SharedPreferences prefs;
		prefs = appPrefs.contains(key) ? appPrefs : defaultPrefs;
		return prefs.getBoolean(key, defaultValue);
	}

	/**
	 * commit() writes synchronously on the calling thread, once for each store.
	 */
	protected final void remove(String key) {
		defaultPrefs.edit().remove(key).commit();
		appPrefs.edit().remove(key).commit();
	}

	protected final String getString(String key, String defaultValue) {
		SharedPreferences prefs;
		prefs = appPrefs.contains(key) ? appPrefs : defaultPrefs;
		return prefs.getString(key, defaultValue);
	}

	protected final String getStringOrEmpty(String key) {
		SharedPreferences prefs;
		prefs = appPrefs.contains(key) ? appPrefs : defaultPrefs;
		return prefs.getString(key, "");
	}

	/**
	 * Checks the named store only, so a key kept just in the default store reports false even
	 * though the getters can read it.
	 */
	protected final boolean contains(String key) {
		return appPrefs.contains(key);
	}
	
	/**
	 * Returns without writing when the store is null, the key is empty or the value is null.
	 * Integer, Long and Boolean keep their types, and any other value takes the String branch
	 * through a cast.
	 */
	protected final void putValue(String key, Object value) {
		if(appPrefs == null)return;
		
		if(TextUtils.isEmpty(key))return;
		
		if(value == null)return;

		if(value instanceof Integer)
			appPrefs.edit().putInt(key, (Integer) value).commit();
		else if(value instanceof Long)
			appPrefs.edit().putLong(key, (Long) value).commit();
		else if(value instanceof Boolean)
			appPrefs.edit().putBoolean(key, (Boolean) value).commit();
		else
			appPrefs.edit().putString(key, (String) value).commit();
	}

	
}
