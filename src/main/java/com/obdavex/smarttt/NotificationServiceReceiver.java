/*
 * Routes two broadcast actions to the NotificationService it was built with, and ignores every
 * other action. One action restarts the heart beat through the service's handler. The other shows
 * the forgot-to-close dialog for the device named in the intent, then posts a notification.
 */
package com.obdavex.smarttt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class NotificationServiceReceiver extends BroadcastReceiver {

    final NotificationService service;

    NotificationServiceReceiver(NotificationService serv) {
        this.service = serv;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The constant string is the receiver of each equals call, so an intent with a null action
        // matches neither branch and does nothing.
        String action = intent.getAction();
        String name = null;

        // Pending 10008 messages are removed first, so only one heart beat message is queued and
        // it runs immediately.
        if ("com.obdavex.smarttt.start_heart_beat".equals(action)) {
            // restart the heart beat immediately
            this.service.handler.removeMessages(NotificationService.msgHeartBeat);
            this.service.handler.sendEmptyMessage(NotificationService.msgHeartBeat);
        } else if ("com.obdavex.smarttt.forgot_close".equals(action)) {
            name = intent.getStringExtra("name");
            this.service.showForgetCloseDialog(name);
            // The notification uses the fixed forget_close_dev text, while the dialog shows the
            // device name.
            name = this.service.getString(R.string.forget_close_dev);
            this.service.showNotification(name);
        }
    }

}
