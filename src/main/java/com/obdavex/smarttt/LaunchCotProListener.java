/*
 * Dialog button listener that opens the launcher activity of the external package named below when
 * it is installed, and does nothing otherwise.
 */
package com.obdavex.smarttt;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

class LaunchCotProListener implements DialogInterface.OnClickListener {
	final ActivityDeviceList activity;
	
	LaunchCotProListener(final ActivityDeviceList activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		PackageManager pm = activity.getPackageManager();
		Intent intent = pm.getLaunchIntentForPackage("com.cot_pro");
		if (intent != null) {
			// These flags start it as a new task from this activity's context, clear activities
			// above it and reset its task if needed.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			activity.startActivity(intent);
		}
	}
}
