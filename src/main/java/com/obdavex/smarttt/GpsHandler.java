/*
 * Handles server replies for GpsService. A message with what 1 carries the reply text under
 * "recv_data", and that text goes to handleServerResponse when present. Any running
 * homeStateSender thread is then interrupted and cleared.
 */
package com.obdavex.smarttt;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

class GpsHandler extends Handler {

    final GpsService service;

    GpsHandler(GpsService serv) {
        service = serv;
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle data = null;
        String result = null;

        switch (msg.what) {
            // reply received from the server
            case 1:
                data = msg.getData();
                result = data.getString("recv_data");
                Log.d("smarttt.GpsService", "msg server:" + result);
                if (result != null) {
                    this.service.handleServerResponse(result);
                }
                // Runs whether or not the reply had text, so a null reply also stops the sender,
                // and the field is left null afterwards.
                if (this.service.homeStateSender != null) {
                    this.service.homeStateSender.interrupt();
                    this.service.homeStateSender = null;
                }
                break;

            default:
                break;
        }
    }
}
