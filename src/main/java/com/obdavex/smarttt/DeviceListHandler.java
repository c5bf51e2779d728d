/*
 * Handles the device list screen's deferred events. A sync timeout reloads all devices from
 * storage and refreshes the pager. A low-battery event bumps a persisted counter. An alarm may
 * offer the camera dialog.
 */
package com.obdavex.smarttt;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obdavex.smarttt.pattern.PatternPrefs;

class DeviceListHandler extends Handler {
	final ActivityDeviceList activity;
	
	DeviceListHandler(final ActivityDeviceList activity) {
		this.activity = activity;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case ActivityDeviceList.deviceCheckMsg: // device sync timed out
			activity.removeDialog(ActivityDeviceList.progressDialogId);
			activity.deviceManager.loadAll();
			activity.refreshDevices();
			activity.pagerAdapter.notifyDataSetChanged();
			
			break;
		case ActivityDeviceList.lowBatteryMsg: // low battery
			Bundle b = msg.getData();
			// The PatternPrefs counter low rises on every event, so the dialog shows only when it
			// becomes 1: a stored 0 gives 1 and a dialog, and the next event gives 2 and none.
			activity.lowBatteryCount = PatternPrefs.getInstance().getInt("low") + 1;
			PatternPrefs.getInstance().putInt("low", activity.lowBatteryCount);
			if (PatternPrefs.getInstance().getInt("low") == 1) {
				activity.showDialog(ActivityDeviceList.lowBatteryDialogId, b);
			}
			
			break;

		case ActivityDeviceList.alarmMsg: // alarming
			PackageManager pm = activity.getPackageManager();
			Intent intent = pm.getLaunchIntentForPackage("com.cot_pro");
			// The camera dialog needs both the external package installed, shown by a non-null
			// launch intent, and the camera preference equal to 1.
			if (intent != null 
					&& PatternPrefs.getInstance().getInt("camera") == 1) {
				activity.showDialog(ActivityDeviceList.cameraDialogId, null);
			}
			
			break;
		default:
			break;
		}
	}
}
