/*
 * When the device type radio selection changes, stores the checked button id and its index as the
 * pending type on the detail activity. It then sends a positionRequest carrying device_id and that
 * type, with a progress message.
 */
package com.obdavex.smarttt;

import android.widget.RadioGroup;

import org.json.JSONException;
import org.json.JSONObject;

class DeviceTypeChangeListener implements RadioGroup.OnCheckedChangeListener {
	final ActivityDeviceDetail activity;

	DeviceTypeChangeListener(final ActivityDeviceDetail activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		activity.pendingCheckedId = group.getCheckedRadioButtonId();
		activity.pendingType = activity.indexOfRadio(activity.pendingCheckedId);
		try {
			JSONObject message = new JSONObject();
			message.put("device_id", activity.device.getDeviceId());
			message.put("type", activity.pendingType);

			activity.sendRequest(ActivityDeviceDetail.positionRequest, message,
					R.string.progress_change_type);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
