package com.iflytek.pushclient.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.iflytek.pushclient.model.CachedMessage;
import com.iflytek.pushclient.data.PushConstants;
import com.iflytek.pushclient.util.Logger;

/**
 * Posts a push message as a notification. It parses the message JSON into a CachedMessage and
 * builds click and delete PendingIntents aimed at the service named by the pkgName and className
 * extras, each carrying message, appId and msgId. It then builds the notification from the stored
 * builder for the message's builder id and posts it under the tag PushConstants.CATEGORY, with an
 * id derived from the message text. Any exception is logged and the notification is dropped.
 */
public class PushNotificationManager
{
    public static void sendNotification(Context context, Intent intent)
    {
        try {
            String pkgName = intent.getStringExtra("pkgName");
            String className = intent.getStringExtra("className");
            String msg = intent.getStringExtra("message");
            Logger.debug("PushNotificationManager", "handleMessage | msg = "+msg);
            // A missing or empty message posts nothing.
            if (TextUtils.isEmpty(msg)) {
                return; 
            }
            CachedMessage cachedMessage = CachedMessage.fromJson(msg);
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            Intent deleteIntent = new Intent();
            // The target is started as a service through getService. PushService handles these
            // CLICK and DELETE actions when it is the main instance.
            deleteIntent.setClassName(pkgName, className);
            deleteIntent.setAction("com.iflytek.pushclient.action.notification.DELETE");
            deleteIntent.putExtra("message", msg);
            deleteIntent.putExtra("appId", cachedMessage.getAppId());
            deleteIntent.putExtra("msgId", cachedMessage.getMsgId());
            // Identical message text gives the same hashCode, so reposting it replaces the
            // existing notification. Two different texts with equal hashes also share one id.
            int id = msg.hashCode();
            // The click and delete PendingIntents share a request code but have different actions,
            // so they stay distinct. With flags 0, an existing matching PendingIntent is reused
            // along with its earlier extras.
            PendingIntent deletePendingIntent = PendingIntent.getService(
                    context, id, deleteIntent, 0);
            Intent clickIntent = new Intent();
            clickIntent.setClassName(pkgName, className);
            clickIntent.setAction("com.iflytek.pushclient.action.notification.CLICK");
            clickIntent.putExtra("message", msg);
            clickIntent.putExtra("appId", cachedMessage.getAppId());
            clickIntent.putExtra("msgId", cachedMessage.getMsgId());
            PendingIntent clickPendingIntent = PendingIntent.getService(context,
                    id, clickIntent, 0);
            Notification notification = NotificationBuilderManager.createNotification(context, cachedMessage.getBuilderId(), 
                    cachedMessage.getTitle(), cachedMessage.getContent(), false);
            notification.contentIntent = clickPendingIntent;
            notification.deleteIntent = deletePendingIntent;
            Logger.debug("PushNotificationManager", "sendNotify | id = "+id);
            // The tag and id pair identify this notification, so a later notify with the same pair
            // replaces it.
            notificationManager.notify(PushConstants.CATEGORY, id, notification);
        } catch (Exception e)
        {
            Logger.debug("PushNotificationManager", "sendNotify error", e);
        }
    }

}
