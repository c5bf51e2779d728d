/*
 * Dialog button listener that leaves configuration by finishing ActivityDeviceConfig, with the
 * same effect as DeviceConfigCloseListener.
 */
package com.obdavex.smarttt;

import android.content.DialogInterface;

class DeviceConfigExitListener implements DialogInterface.OnClickListener {
	final ActivityDeviceConfig activity;
	
	DeviceConfigExitListener(final ActivityDeviceConfig activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
