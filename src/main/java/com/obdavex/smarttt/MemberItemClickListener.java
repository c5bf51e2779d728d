/*
 * Routes taps on the detail screen's member strip. An item of any type but 1 opens the rename
 * dialog with its position, number and name. The type 1 item opens device sharing unless the
 * member limit is reached.
 */
package com.obdavex.smarttt;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.obdavex.smarttt.view.MemberItem;
import com.obdavex.smarttt.view.OnItemClickListener;

class MemberItemClickListener implements OnItemClickListener {
	final ActivityDeviceDetail activity;
	
	MemberItemClickListener(final ActivityDeviceDetail activity) {
		this.activity = activity;
	}
	@Override
	public void onItemClick(View view, int pos) {

		MemberItem m = (MemberItem) activity.itemAdapter.getItem(pos);
		if (m.type != 1) {
			Bundle b = new Bundle();
			b.putInt("position", pos);
			b.putString("number", m.number);
			b.putString("name", m.displayName);
			Log.d(activity.logTag, "onItemClick " + pos
					+ ", name " + m.displayName + ", number:" + m.number);
			// selectedPosition and selectedNumber are set before the dialog shows, so
			// MemberRenameListener later updates this member.
			activity.selectedPosition = pos;
			activity.selectedNumber = m.number;
			activity.showDialog(ActivityDeviceDetail.memberRenameDialogId, b);
		} else if (m.type == 1) {
			// More than three members blocks sharing: with 3 the share screen opens, and with 4
			// the error toast shows instead.
			if (activity.device.getMembers().size() > 3) {
				Toast.makeText(activity, R.string.error_member_max,
						Toast.LENGTH_SHORT)
						.show();
			} else {
				Intent intent = new Intent(activity, ActivityShareDevice.class);
				intent.putExtra("device_id", activity.device.getDeviceId());
				activity.startActivity(intent);
			}
		}
	}
}
