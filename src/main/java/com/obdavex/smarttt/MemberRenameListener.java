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
		activity.memberManager.updateMemberName(activity.device.getDeviceId(),
				activity.selectedNumber, input.getText().toString());
		MemberItem m = (MemberItem) activity.memberList.getItem(activity.selectedPosition);
		m.name = input.getText().toString();
		Log.d(activity.tag, "m.name:" + m.name);
		activity.memberAdapter.setItem(activity.selectedPosition, m);
	}
}
