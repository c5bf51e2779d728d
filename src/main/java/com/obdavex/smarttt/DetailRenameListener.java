/*
 * Dialog button listener that passes the edit field's current text, as a String, to changeNickName
 * on the detail activity when a button is clicked.
 */
package com.obdavex.smarttt;

import android.content.DialogInterface;
import android.widget.EditText;

class DetailRenameListener implements DialogInterface.OnClickListener {
	final ActivityDeviceDetail activity;
	final EditText input;
	
	DetailRenameListener(ActivityDeviceDetail activity, EditText input) {
		this.activity = activity;
		this.input = input;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.changeNickName(input.getText().toString());
	}
}
