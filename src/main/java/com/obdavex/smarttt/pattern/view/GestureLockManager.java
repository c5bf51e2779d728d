/*
 * Stores one string under the key "pattern" in its own private SharedPreferences file; every write
 * commits synchronously. After clear, getPattern returns null, which the unlock screen treats as
 * no pattern set.
 */
package com.obdavex.smarttt.pattern.view;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the app's gesture pattern (the touched points' numbers in order, e.g. "1478").
 */
public class GestureLockManager {
	private final SharedPreferences prefs;

	public GestureLockManager(Context context) {
		prefs = context.getSharedPreferences("gesture_lock", Context.MODE_PRIVATE);
	}

	/** The saved pattern, or null when none is saved. */
	public String getPattern() {
		return prefs.getString("pattern", null);
	}

	public void savePattern(String pattern) {
		prefs.edit().putString("pattern", pattern).commit();
	}

	public void clear() {
		prefs.edit().remove("pattern").commit();
	}
}
