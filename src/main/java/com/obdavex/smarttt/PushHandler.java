/*
 * Handler for IFlyPushService: a message with what 1 carries "master" and "id" strings in its
 * bundle and shows the share dialog with them. Bundle.getString yields null for a missing key, so
 * either argument can be null.
 */
package com.obdavex.smarttt;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

class PushHandler extends Handler {

    final IFlyPushService service;

    PushHandler(IFlyPushService s) {
        service = s;
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle data = null;
        String master = null;
        String id = null;

        switch (msg.what) {
            case 1:
                data = msg.getData();
                master = data.getString("master");
                id = data.getString("id");
                service.showShareDialog(master, id);
                break;

            default:
                break;
        }
    }
}
