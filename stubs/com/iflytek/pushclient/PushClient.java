package com.iflytek.pushclient;

import android.content.Context;
import android.content.Intent;

import com.iflytek.pushclient.util.PreferenceStore;

/**
 * Stand-in for the vendor push client's missing entry point: startWork(context, appId) starts the
 * push client for this app - keeps the appId (read again on re-login and for the app-info log)
 * and broadcasts the bind request ("action.METHOD", method_bind) that RegistrationReceiver hands
 * to PushService.
 */
public final class PushClient {

    public static void startWork(Context context, String appId) {
        PreferenceStore store = PreferenceStore.getInstance();
        if (store == null) {
            store = PreferenceStore.init(context);
        }
        store.putString("appId", appId);
        Intent intent = new Intent("com.iflytek.pushclient.action.METHOD");
        intent.putExtra("method", "method_bind");
        intent.putExtra("appId", appId);
        intent.putExtra("pkgName", context.getPackageName());
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);
    }
}
