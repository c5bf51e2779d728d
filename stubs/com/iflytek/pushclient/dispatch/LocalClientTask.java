package com.iflytek.pushclient.dispatch;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.iflytek.pushclient.util.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the vendor push client's missing LocalClientTask: a push service that is not the
 * main one connects to the main one's named local socket and waits; when that socket closes
 * (the main app is gone) it asks the push services to check which one is main now.
 */
class LocalClientTask implements Runnable {
    private final PushSdk sdk;

    LocalClientTask(PushSdk sdk) {
        this.sdk = sdk;
    }

    @Override
    public void run() {
        try {
            sdk.localSocket = new LocalSocket();
            sdk.localSocket.connect(new LocalSocketAddress("com.iflytek.pushclient.manager.PushService.singelinstance"));
            InputStream in = sdk.localSocket.getInputStream();
            while (in.read() != -1) {
                // the main service sends nothing; read only to see the socket close
            }
        } catch (IOException e) {
            Logger.warn("PushSDK", "LocalClientTask | " + e);
        }
        PushSdk.closeLocalSocket(sdk);
        sdk.sendCheckMainService();
    }
}
