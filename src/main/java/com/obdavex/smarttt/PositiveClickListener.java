package com.obdavex.smarttt;

import android.content.DialogInterface;

class PositiveClickListener implements android.content.DialogInterface.OnClickListener {

	final String body;
	final String title;
	final NotificationService service;

	PositiveClickListener(NotificationService service, String title, String body) {
		this.service = service;
		this.title = title;
		this.body = body;
	}

	@Override
	public void onClick(DialogInterface dialog, int flag) {
		if (flag == DialogInterface.BUTTON1) {
			service.sendShareAcceptResult(1, this.title, this.body);
		}
	}
}
