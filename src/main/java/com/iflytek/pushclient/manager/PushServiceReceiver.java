/*
 * Starts PushService with the START action after boot completes or when connectivity changes, so
 * the main instance reconnects. It also hands notification SHOW broadcasts to
 * PushNotificationManager to be posted.
 */
package com.iflytek.pushclient.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.iflytek.pushclient.notification.PushNotificationManager;
import com.iflytek.pushclient.util.Logger;

public class PushServiceReceiver extends BroadcastReceiver
{
    private final String tag = "PushServiceReceiver";
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Any broadcast with a null context or intent is ignored.
        if (context == null || intent == null) {
            return;
        }
        String action = intent.getAction();
        Logger.debug(tag, "onReceive | action = "+action);
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
        {
            startPushService(context);
        } else if ("com.iflytek.pushclient.action.notification.SHOW"
                .equals(action))
        {
            PushNotificationManager.sendNotification(context, intent);
        }
    }  
    
    private void startPushService(Context context) {
        // startService can throw, for example when the platform refuses a background start. The
        // error is logged and swallowed so the broadcast still completes.
        try
        {
            Intent i = new Intent("com.iflytek.pushclient.action.START");
            i.setClass(context, PushService.class);
            context.startService(i);
        } catch (Exception e)
        {
            Logger.debug(tag, "startPushService | error", e);
        }
    }
}
