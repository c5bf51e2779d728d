/*
 * Dispatches NotificationService messages on the handler's looper, so dialogs, toasts and
 * broadcasts are raised in one place. msgHeartBeat sends a heartbeat and posts itself again after
 * heartBeatInterval, so one message starts a loop that lasts until it is removed. The other cases
 * read service fields or Bundle extras ("name", "device_id", "battery", "message") and call the
 * matching service method.
 */
package com.obdavex.smarttt;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

class ServiceMessageHandler extends Handler {

	final NotificationService service;

	ServiceMessageHandler(NotificationService service) {
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case NotificationService.msgShareDevice:
			service.showShareDialog(msg);
			break;
		case NotificationService.msgHeartBeat:
			service.sendHeartBeat();
			sendEmptyMessageDelayed(NotificationService.msgHeartBeat, NotificationService.heartBeatInterval);
			break;
		case NotificationService.msgStartGps:
			// The GPS service starts only when a phone number, a server address and a network are
			// all present; otherwise the message is dropped and not retried.
			if (service.phoneNumber == null) {
				break;
			}
			if (service.serverAddress == null) {
				break;
			}
			if (!service.isNetworkAvailable()) {
				break;
			}
			Intent gpsIntent = new Intent(service, GpsService.class);
			service.startService(gpsIntent);
			break;
		case NotificationService.msgShareResult:
			Toast.makeText(service, service.shareResult, Toast.LENGTH_SHORT)
					.show();
			break;
		case NotificationService.msgLoginElsewhere:
			// 在其他设备登录，发送退出广播
			Intent logoutIntent = new Intent();
			logoutIntent.setAction("com.obdavex.smarttt.logout");
			service.sendBroadcast(logoutIntent);
			Log.d(service.TAG,
					"device is login on another device");
			Toast.makeText(service, R.string.error_accout_in_other_dev,
					Toast.LENGTH_LONG).show();
			break;
		case NotificationService.msgDeviceOffline:
			Bundle offlineData = msg.getData();
			String devName = offlineData.getString("name");
			// A missing name means no dialog is shown.
			if (devName != null) {
				service.showOfflineDialog(devName);
			}
			break;
		case NotificationService.msgForgetClose:
			Bundle closeData = msg.getData();
			String deviceName = closeData.getString("name");
			if (deviceName != null) {
				service.showForgetCloseDialog(deviceName);
			}
			break;
		case NotificationService.msgLowBattery:
			Bundle batteryData = msg.getData();
			String deviceid = batteryData.getString("device_id");
			// Bundle.getInt gives 0 when "battery" is absent; device_id is passed on as read, even
			// if null.
			int battery = batteryData.getInt("battery");

			service.showLowBatteryDialog(deviceid, battery);
			break;
		case NotificationService.msgServerMessage:
			String alertContent = msg.getData().getString("message");
			service.showDoorMagnetDialog(alertContent);
			break;
		default:
			break;
		}
	}
}
