/*
 * Saves a new remark for the member picked in MemberItemClickListener. The store is updated by
 * device id and selectedNumber. Then the in-memory item at selectedPosition gets the same text and
 * is redrawn in the scroll view.
 */
package com.obdavex.smarttt;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;

import com.obdavex.smarttt.view.MemberItem;

class MemberRenameListener implements DialogInterface.OnClickListener {
	final ActivityDeviceDetail activity;
	final EditText input;

	MemberRenameListener(final ActivityDeviceDetail activity, EditText input) {
		this.activity = activity;
		this.input = input;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.deviceStore.updateMemberRemark(activity.device.getDeviceId(),
				activity.selectedNumber, input.getText().toString());
		MemberItem m = (MemberItem) activity.itemAdapter.getItem(activity.selectedPosition);
		m.displayName = input.getText().toString();
		Log.d(activity.logTag, "m.name:" + m.displayName);
		activity.horizontalScrollView.setItem(activity.selectedPosition, m);
	}
}
