package com.iflytek.pushclient.core.config;

import android.content.Context;

/**
 * Stand-in for the vendor push client's missing ConfigManager: holds the client's one
 * PushConfig; getInstance() is null until init(Context).
 */
public final class ConfigManager {
    private static ConfigManager instance;
    private final PushConfig config;

    private ConfigManager(PushConfig config) {
        this.config = config;
    }

    public static ConfigManager getInstance() {
        return instance;
    }

    public static synchronized ConfigManager init(Context context) {
        if (instance == null) {
            instance = new ConfigManager(new PushConfig());
        }
        return instance;
    }

    public PushConfig getConfig() {
        return config;
    }
}
