package com.iflytek.pushclient.core.daemon;

import android.content.Context;

/**
 * Stand-in for the vendor push client's missing DaemonHelper, which kept the main PushService
 * (named by its local socket name) alive from outside the app: a plain stand-in that does nothing,
 * as the heartbeat alarm that PushSdk sets already starts PushService again.
 */
public final class DaemonHelper {

    public DaemonHelper(Context context, String name) {
    }

    public void start() {
    }

    public void stop() {
    }
}
