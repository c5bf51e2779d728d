/*
 * Dialog button listener that, for any button, has ActivityDeviceDetail send its unbind-or-delete
 * request through sendUnbindOrDelete.
 */
package com.obdavex.smarttt;

import android.content.DialogInterface;

class DetailActionListener implements DialogInterface.OnClickListener {
	final ActivityDeviceDetail activity;
	
	DetailActionListener(ActivityDeviceDetail activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.sendUnbindOrDelete();
	}
}
