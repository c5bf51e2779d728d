/*
 * Handles a share-offer dialog button for one device. Only a BUTTON2 (negative) press reports
 * result 0 through the NotificationService, together with the master and device id captured at
 * construction; any other button does nothing.
 */
package com.obdavex.smarttt;

import android.content.DialogInterface;

class NegativeClickListener implements android.content.DialogInterface.OnClickListener {

	final String deviceId;
	final String master;
	final NotificationService service;

	NegativeClickListener(NotificationService service, String master, String deviceId) {
		this.service = service;
		this.master = master;
		this.deviceId = deviceId;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON2) {
			service.sendShareAcceptResult(0, this.master, this.deviceId);
		}
	}
}
