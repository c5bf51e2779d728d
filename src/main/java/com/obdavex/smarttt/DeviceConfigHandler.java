/*
 * Drives the device binding loop for ActivityDeviceConfig through three messages. A retry builds
 * and sends the bind or reconfig request. A timeout tick counts a step, then either schedules
 * another retry and tick or gives up. A done message ends the loop and starts the device download
 * service. Retry and tick are sent to this handler itself, so the loop keeps going until the step
 * limit passes or the pending tick is removed.
 */
package com.obdavex.smarttt;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.smart.device.AccountUtil;
import com.smart.device.DeviceStore;

import org.json.JSONException;
import org.json.JSONObject;

class DeviceConfigHandler extends Handler {
	final ActivityDeviceConfig activity;
	
	DeviceConfigHandler(final ActivityDeviceConfig activity) {
		this.activity = activity;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case ActivityDeviceConfig.msgRetry: // send bind request
			try {
				JSONObject message = new JSONObject();
				message.put("phone_number", AccountUtil.getPhoneNumber(activity));
				message.put("ssid", activity.ssidInput.getText().toString());
				message.put("longitude", activity.longitude);
				message.put("latitude", activity.latitude);
				int cmd = ActivityDeviceConfig.cmdBind;
				// Reconfiguring an existing device uses cmdReconfig and must name it by deviceId;
				// a fresh bind sends no device_id.
				if (activity.isReconfig) {
					cmd = ActivityDeviceConfig.cmdReconfig;
					message.put("device_id", activity.deviceId);
				}
				activity.sendRequest(cmd, message, 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			break;
		case ActivityDeviceConfig.msgDone: // bind success
			Log.d("smarttt.ActivityDeviceConfig", "msg bind success'");
			activity.updateProgressText(0);
			activity.removeDialog(ActivityDeviceConfig.dialogProgress);
			// Removing the pending tick keeps the retry loop from firing again after success.
			activity.uiHandler.removeMessages(ActivityDeviceConfig.msgTimeout);
			Intent service = new Intent();
			service.setAction("com.obdavex.smarttt.DOWNLOAD_DEV_SERVICE");
			activity.startService(service);
			activity.showDialog(ActivityDeviceConfig.dialogInitState);
			DeviceStore deviceStore = new DeviceStore(activity);
			deviceStore.markTest(activity.deviceId);
			
			break;
		case ActivityDeviceConfig.msgTimeout: // time out tick
			activity.dialogStep += 1;
			// With dialogStep starting at 0, ticks 1 to 8 each send a retry. The ninth tick
			// reaches 9, which stops the SDK config and shows the result dialog.
			if (activity.dialogStep > 8) {
				Log.d("smarttt.ActivityDeviceConfig", "MSG_TIME_OUT, stop thread");
				activity.sdkClient.stopConfig();
				activity.removeDialog(ActivityDeviceConfig.dialogProgress);
				activity.showDialog(ActivityDeviceConfig.dialogResult);
			} else {
				sendEmptyMessage(ActivityDeviceConfig.msgRetry);
				sendEmptyMessageDelayed(ActivityDeviceConfig.msgTimeout, ActivityDeviceConfig.timeoutDelay);
				activity.updateProgressText(activity.dialogStep);
			}
			
			break;
		default:
			break;
		}
	}
}
