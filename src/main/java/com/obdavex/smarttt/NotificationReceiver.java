/*
 * Starts NotificationService when the device finishes booting or when the app's own "set.alarm"
 * action arrives; any other action is ignored.
 */
package com.obdavex.smarttt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationReceiver extends BroadcastReceiver {
	
	private final String logTag = "smarttt.NotificationReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.d(logTag, "NotificationReceiver()");
		
		String action = intent.getAction();
		if (Intent.ACTION_BOOT_COMPLETED.equals(action) ||
				"com.obdavex.smarttt.set.alarm".equals(action)) {
			context.startService(new Intent(context, NotificationService.class));
		}
	}

}
