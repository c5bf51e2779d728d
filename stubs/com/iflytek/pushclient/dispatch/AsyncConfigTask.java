package com.iflytek.pushclient.dispatch;

import android.text.TextUtils;

import com.iflytek.pushclient.util.PreferenceStore;

/**
 * Stand-in for the vendor push client's missing AsyncConfigTask: sets the client up when it
 * has no did yet - asks for one with the saved appId; with no appId saved (no app has started
 * the client) it waits for the first bind, which asks for it.
 */
class AsyncConfigTask implements Runnable {
    private final PushSdk sdk;

    AsyncConfigTask(PushSdk sdk) {
        this.sdk = sdk;
    }

    @Override
    public void run() {
        String appId = PreferenceStore.getInstance().getString("appId", "");
        if (!TextUtils.isEmpty(appId)) {
            new DidTask(sdk, sdk, appId).run();
        }
    }
}
