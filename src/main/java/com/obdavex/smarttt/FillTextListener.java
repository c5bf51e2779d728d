/*
 * Dialog button listener that replaces the edit field's contents with the fixed text given at
 * construction; onClick never uses the stored activity.
 */
package com.obdavex.smarttt;

import android.content.DialogInterface;
import android.widget.EditText;

class FillTextListener implements DialogInterface.OnClickListener {
	final ActivityDeviceDetail activity;
	final EditText input;
	final String text;
	
	FillTextListener(ActivityDeviceDetail activity, EditText input, String text) {
		this.activity = activity;
		this.input = input;
		this.text = text;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		input.setText(text);
	}
}
