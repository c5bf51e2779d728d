package com.obdavex.smarttt;

import android.content.DialogInterface;

class NegativeClickListener implements android.content.DialogInterface.OnClickListener {

	final String body;
	final String title;
	final NotificationService service;

	NegativeClickListener(NotificationService service, String title, String body) {
		this.service = service;
		this.title = title;
		this.body = body;
	}

	@Override
	public void onClick(DialogInterface dialog, int flag) {
		if (flag == DialogInterface.BUTTON2) {
			service.sendShareAcceptResult(0, this.title, this.body);
		}
	}
}
