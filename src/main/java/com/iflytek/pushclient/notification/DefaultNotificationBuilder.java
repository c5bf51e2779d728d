/*
 * Turns the builder's settings into a Notification, copying a field only when it is non-zero or
 * non-null, so unset fields keep the values from the Notification constructor.
 */
package com.iflytek.pushclient.notification;

import android.app.Notification;
import android.content.Context;

public class DefaultNotificationBuilder extends NotificationBuilder
{

    @Override
    public Notification buildNotification(Context context) {
        Notification notification = new Notification();
        if (defaults != 0) {
            notification.defaults = defaults;
        }
        if (sound != null) {
            notification.sound = sound;
        }
        if (vibrate != null) {
            notification.vibrate = vibrate;
        }
        if (icon != 0) {
            notification.icon = icon;
        }
        if (flags != 0) {
            notification.flags = flags;
        }
        // The content intent is passed as null here. PushNotificationManager attaches the click
        // and delete intents after building.
        notification.setLatestEventInfo(context, contentTitle, contentText, null);
        return notification;
    }
}
