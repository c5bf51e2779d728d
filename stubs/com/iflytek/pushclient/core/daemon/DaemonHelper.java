package com.iflytek.pushclient.core.daemon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.iflytek.pushclient.manager.PushService;

/**
 * Stand-in for the vendor push client's missing DaemonHelper: keeps the main PushService alive
 * by starting it (action START) again every ten minutes from a repeating alarm; stop() ends
 * that. The name is the main service's local socket name.
 */
public final class DaemonHelper {
    private static final long PERIOD = 10 * 60 * 1000L;
    private final Context context;
    private final String name;

    public DaemonHelper(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    private PendingIntent restartIntent() {
        Intent intent = new Intent("com.iflytek.pushclient.action.START");
        intent.setClass(context, PushService.class);
        return PendingIntent.getService(context, name.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void start() {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + PERIOD, PERIOD, restartIntent());
    }

    public void stop() {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(restartIntent());
    }
}
