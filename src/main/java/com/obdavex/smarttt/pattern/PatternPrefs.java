/*
 * Process-wide holder around one private SharedPreferences file. Each put commits synchronously
 * before it returns. Reads of keys never written fall back to 0 or false, so a stored 0 or false
 * looks the same as no value. getInstance returns null before init and after release; a second
 * init replaces the instance.
 */
package com.obdavex.smarttt.pattern;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps small app values ("low", "camera", "isAddAlert") in SharedPreferences. init must run
 * before getInstance; release drops the instance until the next init.
 */
public class PatternPrefs {
	private static PatternPrefs instance;
	private final SharedPreferences prefs;

	private PatternPrefs(Context context) {
		prefs = context.getSharedPreferences("pattern_prefs", Context.MODE_PRIVATE);
	}

	public static void init(Context context) {
		instance = new PatternPrefs(context);
	}

	public static PatternPrefs getInstance() {
		return instance;
	}

	public void putInt(String key, int value) {
		// commit() writes to disk on the caller's thread and blocks until the write is done.
		prefs.edit().putInt(key, value).commit();
	}

	public int getInt(String key) {
		return prefs.getInt(key, 0);
	}

	public void putBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	public boolean getFlag(String key) {
		return prefs.getBoolean(key, false);
	}

	public void release() {
		// Only the static reference is cleared. Callers that kept the old instance can still read
		// and write the same file.
		instance = null;
	}
}
