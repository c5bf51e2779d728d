/*
 * Applies broadcasts to the device list screen, dispatching on the intent action. Sync-related
 * actions refresh the pager and cancel the pending deviceCheckMsg timeout. State changes touch
 * only the fragment on screen. Low-battery data is forwarded as a handler message. Logout and exit
 * finish the activity.
 */
package com.obdavex.smarttt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

class DeviceListReceiver extends BroadcastReceiver {
	final ActivityDeviceList activity;
	DeviceListReceiver(final ActivityDeviceList activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d("smarttt.ActivityDeviceList", "receive broadcast, action: " + action);

		if ("com.kt.smarttt.DEVICE_CHANGE".equals(action)) {
			activity.removeDialog(ActivityDeviceList.progressDialogId);
			
			activity.refreshDevices();
			
			activity.pagerAdapter.notifyDataSetChanged();
			// Cancelling the pending sync timeout keeps DeviceListHandler from reloading and
			// refreshing a second time.
			activity.handler.removeMessages(ActivityDeviceList.deviceCheckMsg);
		} else if ("com.obdavex.smarttt.device_state_change".equals(action)) {
			String deviceId = intent.getStringExtra("dev_id");

			// State updates apply only when a page exists and the broadcast's dev_id matches the
			// device shown at currentIndex; other broadcasts are dropped.
			if (activity.devices.size() > 0) {
				DeviceInfoFragment fragment = (DeviceInfoFragment) activity.pagerAdapter.getItem(activity.currentIndex);
				String did = fragment.getDeviceId();
				if (deviceId != null && deviceId.equals(did)) {
					int state = intent.getIntExtra("dev_state", -1);
					int onlineState = intent.getIntExtra("online", -1);
					Log.d("smarttt.ActivityDeviceList", "onlineState: " + onlineState);
					// A missing online extra defaults to -1, which, like any value other than 1,
					// goes to updateOnlineState; only 1 updates the device state.
					if (onlineState != 1) {
						fragment.updateOnlineState(state);
					} else if (onlineState == 1) {
						fragment.updateDeviceState(state);
					} 
					// state 1: device is alarming
					if (state == 1) {
						activity.handler.sendEmptyMessage(ActivityDeviceList.alarmMsg);
					}
				}
			}
			
		} else if ("com.obdavex.smarttt.download_dev_complete".equals(action)) {
			// With no devices after download, the add-device screen opens instead of refreshing an
			// empty pager; either way the progress dialog and sync timeout are cleared.
			if (activity.deviceManager.deviceCount() == 0) {
				Intent addDeviceIntent = new Intent(activity, ActivityAddDevice.class);
				activity.startActivity(addDeviceIntent);
				
			} else {
				activity.refreshDevices();
				activity.pagerAdapter.notifyDataSetChanged();
			}
			activity.removeDialog(ActivityDeviceList.progressDialogId);
			activity.handler.removeMessages(ActivityDeviceList.deviceCheckMsg);
		} else if ("com.obdavex.smarttt.dev_name_change".equals(action)) {
			DeviceInfoFragment fragment = (DeviceInfoFragment) activity.pagerAdapter.getItem(activity.currentIndex);
			String id = fragment.getDeviceId();
			String name = activity.deviceManager.getDevice(id).getNickName();
			activity.titleView.setText(name);
			fragment.setDeviceAlias(name);

		} else if ("com.obdavex.smarttt.logout".equals(action)) {
			SharedPreferences settings = activity.getSharedPreferences(
					"user_center", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// Only the saved password is removed from user_center, and commit writes it
			// synchronously before the gesture lock is cleared.
			editor.remove("password");
			editor.commit();
			App.getInstance().getGestureLockManager().clear();
			activity.finish();
		} else if ("com.obdavex.smarttt.lowBT".equals(action)) {
			// Name and battery, defaulting to 0, are copied into the bundle that DeviceListHandler
			// passes to the low-battery dialog.
			Message m = new Message();
			Bundle b = new Bundle();
			b.putString("name", intent.getStringExtra("name"));
			b.putInt("battery", intent.getIntExtra("battery", 0));
			m.setData(b);
			m.what = ActivityDeviceList.lowBatteryMsg;
			activity.handler.sendMessage(m);
		} else if ("com.obdavex.smarttt.exit".equals(action)) {
			activity.finish();
		}
	}
}
