/*
 * Dialog button listener that copies the text currently shown in the detail screen's nickname view
 * into the given edit field, replacing what was typed.
 */
package com.obdavex.smarttt;

import android.content.DialogInterface;
import android.widget.EditText;

class DetailFillCurrentListener implements DialogInterface.OnClickListener {
	final ActivityDeviceDetail activity;
	final EditText input;
	
	DetailFillCurrentListener(ActivityDeviceDetail activity, EditText input) {
		this.activity = activity;
		this.input = input;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		input.setText(activity.nickNameView.getText());

	}
}
