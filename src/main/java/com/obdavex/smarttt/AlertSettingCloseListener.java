/*
 * Dialog button listener that closes the alert settings screen by finishing the
 * ActivityAlertSetting it was built with, whichever button is pressed.
 */
package com.obdavex.smarttt;

import android.content.DialogInterface;

class AlertSettingCloseListener implements DialogInterface.OnClickListener {
	final ActivityAlertSetting activity;
	
	AlertSettingCloseListener(ActivityAlertSetting activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
