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
		case 311: // device sync timed out
			activity.removeDialog(300);
			activity.deviceManager.loadAll();
			activity.refreshDevices();
			activity.pagerAdapter.notifyDataSetChanged();
			
			break;
		case 312: // low battery
			Bundle b = msg.getData();
			activity.lowBatteryCount = PatternPrefs.getInstance().getInt("low") + 1;
			PatternPrefs.getInstance().putInt("low", activity.lowBatteryCount);
			if (PatternPrefs.getInstance().getInt("low") == 1) {
				activity.showDialog(301, b);
			}
			
			break;

		case 313: // alarming
			PackageManager pm = activity.getPackageManager();
			Intent intent = pm.getLaunchIntentForPackage("com.cot_pro");
			if (intent != null 
					&& PatternPrefs.getInstance().getInt("camera") == 1) {
				activity.showDialog(303, null);
			}
			
			break;
		default:
			break;
		}
	}
}
