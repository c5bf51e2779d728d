/*
 * Broadcast receiver that opens the test activity on every broadcast it gets, logging each call.
 */
package com.obdavex.smarttt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TestReceiver extends BroadcastReceiver {
	private final String tag = "smarttt.TestReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(tag, "TestReceiver");
		Intent i = new Intent(context, ActivityTest.class);
		// FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an activity, and
		// starting an activity from it without the flag throws.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

}
