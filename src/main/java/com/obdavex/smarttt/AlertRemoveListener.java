/*
 * Turns swipes on the alert list into enable and disable toggles. The alert at the swiped position
 * is taken from the fragment's shared adapter. A left swipe enables it and a right swipe disables
 * it, and any other direction changes nothing. The adapter then redraws so the list shows the new
 * flag.
 */
package com.obdavex.smarttt;

import android.util.Log;

import com.smart.device.Alert;
import com.smart.kt.view.SwipeDirection;
import com.smart.kt.view.SwipeListener;

class AlertRemoveListener implements SwipeListener {

	final DeviceInfoFragment fragment;

	AlertRemoveListener(DeviceInfoFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onSwipe(SwipeDirection direction, int position) {
		Log.d("smarttt.PlaceholderFragment", "RemoveDirection: " + direction
				+ ", position: " + position);
		Alert item = fragment.alertAdapter.getItem(position);
		if (direction == SwipeDirection.LEFT) {
			item.setEnabled(true);
			fragment.alertAdapter.notifyDataSetChanged();
		} else if (direction == SwipeDirection.RIGHT) {
			item.setEnabled(false);
			fragment.alertAdapter.notifyDataSetChanged();
		}
	}
}
