package com.iflytek.pushclient.dispatch;

import android.net.LocalSocket;

import com.iflytek.pushclient.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the vendor push client's missing LocalServerTask: the main PushService holds the
 * named local server socket and accepts the other apps' push services on it, keeping their
 * sockets open; when this process dies they see the socket close and look for a new main one.
 */
class LocalServerTask implements Runnable {
    private final PushSdk sdk;
    private final List<LocalSocket> clients = new ArrayList<LocalSocket>();

    LocalServerTask(PushSdk sdk) {
        this.sdk = sdk;
    }

    @Override
    public void run() {
        try {
            while (sdk.localServerSocket != null) {
                clients.add(sdk.localServerSocket.accept());
            }
        } catch (IOException e) {
            Logger.warn("PushSDK", "LocalServerTask | " + e);
        }
        PushSdk.closeLocalServerSocket(sdk);
    }
}
