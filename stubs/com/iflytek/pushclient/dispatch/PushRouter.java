package com.iflytek.pushclient.dispatch;

import android.content.Context;

import com.iflytek.pushclient.util.NetworkUtil;

/**
 * Stand-in for the vendor push client's missing PushRouter: the route back to the push server
 * after the long connection dropped - connects again when the phone has a network (otherwise
 * the heartbeat alarm tries later).
 */
public class PushRouter implements Runnable {
    private final Context context;
    private final ConnectManager connectManager;

    public PushRouter(Context context, ConnectManager connectManager) {
        this.context = context;
        this.connectManager = connectManager;
    }

    @Override
    public void run() {
        if (NetworkUtil.isConnected(context)) {
            connectManager.connect();
        }
    }
}
