/*
 * Handles touches on the slide button. While an animation runs, every event is consumed and
 * ignored. A move drags the panel by the touch Y relative to the button, clamped in
 * moveSlideButton. A release animates to the other bound based on alertExpanded. Returning true
 * consumes each event, so the release here does the toggling.
 */
package com.obdavex.smarttt;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

class SlideTouchListener implements View.OnTouchListener {

	final DeviceInfoFragment fragment;

	SlideTouchListener(DeviceInfoFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		if (fragment.animating) {
			return true;
		}
		switch (motionEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			fragment.touchDownY = motionEvent.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float moveHeight = motionEvent.getY();
			fragment.moveSlideButton((int) moveHeight);
			break;
		case MotionEvent.ACTION_UP:
			fragment.touchUpY = motionEvent.getRawY();
			Log.d("smarttt.PlaceholderFragment",
					"OnTouch  mIsDown: " + fragment.alertExpanded);
			if (fragment.alertExpanded) {
				fragment.collapseAlert();
			} else {
				fragment.expandAlert();
			}
			break;
		default:
			break;
		}
		return true;
	}

}
