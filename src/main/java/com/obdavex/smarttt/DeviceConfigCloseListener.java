/*
 * Dialog button listener that finishes ActivityDeviceConfig, closing the configuration screen, for
 * whichever button is pressed.
 */
package com.obdavex.smarttt;

import android.content.DialogInterface;

class DeviceConfigCloseListener implements DialogInterface.OnClickListener {
	final ActivityDeviceConfig activity;
	
	DeviceConfigCloseListener(final ActivityDeviceConfig activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
