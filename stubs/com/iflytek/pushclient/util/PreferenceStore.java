package com.iflytek.pushclient.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the vendor push client's missing PreferenceStore: the client's key/value settings
 * (appId, did, bound apps, recent message ids, notification builders) in one SharedPreferences
 * file. init(Context) makes the shared instance that getInstance() returns (null before).
 */
public final class PreferenceStore {
    private static PreferenceStore instance;
    private final SharedPreferences prefs;

    private PreferenceStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("com.iflytek.pushclient", Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceStore init(Context context) {
        if (instance == null) {
            instance = new PreferenceStore(context);
        }
        return instance;
    }

    public static PreferenceStore getInstance() {
        return instance;
    }

    public static PreferenceStore of(Context context) {
        return init(context);
    }

    public String get(String key) {
        return prefs.getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }
}
