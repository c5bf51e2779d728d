/*
 * Listens for member change broadcasts. For each one it starts a new DetailRefreshTask, which
 * rebuilds the member items in the background and pushes them to the scroll view.
 */
package com.obdavex.smarttt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class MemberChangeReceiver extends BroadcastReceiver {
	final ActivityDeviceDetail activity;
	
	MemberChangeReceiver(final ActivityDeviceDetail activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(activity.logTag, "receive broadcast, action: " + action);

		if ("com.obdavex.smarttt.member_change".equals(action)) {
			new DetailRefreshTask(activity).execute();
		}
	}
}
