/*
 * Runs DeviceInfoFragment's messages on the handler's looper. msgRefreshTimer queries the device
 * and posts itself again, so it repeats until onPause removes it. The slide messages swap the
 * button icon once an animation finishes. msgDeleteAlert sends a delete request for the adapter
 * item at arg1, and msgRecvData ends the upload thread and passes the reply text to
 * handleServerMessage.
 */
package com.obdavex.smarttt;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.smart.device.AccountUtil;
import com.smart.device.Alert;

import org.json.JSONException;
import org.json.JSONObject;

class DeviceInfoHandler extends Handler {
	final DeviceInfoFragment fragment;

	DeviceInfoHandler(DeviceInfoFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case DeviceInfoFragment.msgRefreshTimer:
			fragment.requestDeviceInfo();
			sendEmptyMessageDelayed(DeviceInfoFragment.msgRefreshTimer, DeviceInfoFragment.msgRequestInterval);
			break;
		case DeviceInfoFragment.msgSlideUp:
			fragment.slideButton.setBackgroundResource(R.drawable.fy__icon_up);
			break;
		case DeviceInfoFragment.msgSlideDown:
			fragment.slideButton
					.setBackgroundResource(R.drawable.fy__icon_down);
			break;
		case DeviceInfoFragment.msgDeleteAlert:
			// Body holds the phone number, device id and the alert's start and end formatted by
			// AccountUtil.formatTime; the result comes back later as cmdDeleteAlertResult.
			JSONObject reqHeader = new JSONObject();
			JSONObject bodyInfo = new JSONObject();
			Log.d("smarttt.PlaceholderFragment", "position: " + msg.arg1);
			// Each delete overwrites pendingAlert, so a success reply removes only the most
			// recently requested alert.
			fragment.pendingAlert = fragment.alertAdapter
					.getItem(msg.arg1);

			try {
				bodyInfo.put("phone_number",
						AccountUtil.getPhoneNumber(fragment.getActivity()));
				bodyInfo.put("device_id", fragment.device.getDeviceId());
				bodyInfo.put("alert_begin",
						AccountUtil.formatTime(fragment.pendingAlert
								.getStart()));
				bodyInfo.put("alert_end",
						AccountUtil.formatTime(fragment.pendingAlert
								.getEnd()));
				reqHeader.put("command", DeviceInfoFragment.cmdDeleteAlert);
				reqHeader.put("data", bodyInfo);
				// A thread starts only once, so each request gets its own.
				fragment.uploadTask = new ServerSendThread();

				fragment.uploadTask.prepare(fragment.handler,
						reqHeader.toString());
				fragment.uploadTask.start();
			} catch (JSONException err) {
				err.printStackTrace();
			}
			break;
		case DeviceInfoFragment.msgRecvData:
			// The reply has arrived, so the upload thread is interrupted and dropped; a later
			// delete creates a new one.
			if (fragment.uploadTask != null) {
				fragment.uploadTask.interrupt();
				fragment.uploadTask = null;
			}
			String resp = msg.getData().getString("recv_data");
			Log.d("smarttt.PlaceholderFragment", "receive msg from server:" + resp);
			// A message without "recv_data" is only logged.
			if (resp != null) {
				fragment.handleServerMessage(resp);
			}
			break;
		case DeviceInfoFragment.msgStopUpload:
			if (fragment.uploadTask != null) {
				fragment.uploadTask.interrupt();
				fragment.uploadTask = null;
			}
			break;
		default:
			break;
		}
	}

}
