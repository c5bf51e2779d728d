package com.iflytek.pushclient.dispatch;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.pushclient.util.Logger;
import com.iflytek.pushclient.util.PreferenceStore;

import java.io.IOException;

/**
 * Stand-in for the vendor push client's missing DidManager: this phone's device id (did) from
 * the push server, kept in the client's preferences. requestDid sends "DID <appId>" and expects
 * "DID <did> <sid>" (or "ERR <code> <text>").
 */
public class DidManager {
    private static final String KEY_DID = "com.iflytek.pushclient.did";
    private static final String KEY_SID = "com.iflytek.pushclient.sid";
    private final Context context;
    private final String server;

    public DidManager(Context context, String server) {
        this.context = context;
        this.server = server;
    }

    public String getDid() {
        return PreferenceStore.of(context).getString(KEY_DID, "");
    }

    public String getSid() {
        return PreferenceStore.of(context).getString(KEY_SID, "");
    }

    public boolean hasDid() {
        return !TextUtils.isEmpty(getDid());
    }

    public void clear() {
        PreferenceStore.of(context).putString(KEY_DID, "");
        PreferenceStore.of(context).putString(KEY_SID, "");
    }

    public synchronized boolean requestDid(String appId) {
        if (hasDid()) {
            return true;
        }
        try {
            String[] reply = ConnectManager.request(server, "DID " + appId).split(" ");
            if (reply.length >= 3 && "DID".equals(reply[0])) {
                PreferenceStore.of(context).putString(KEY_DID, reply[1]);
                PreferenceStore.of(context).putString(KEY_SID, reply[2]);
                return true;
            }
            Logger.warn("DidManager", "requestDid | refused: " + TextUtils.join(" ", reply));
        } catch (IOException e) {
            Logger.warn("DidManager", "requestDid | " + e);
        }
        return false;
    }
}
