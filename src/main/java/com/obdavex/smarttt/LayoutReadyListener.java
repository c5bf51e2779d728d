/*
 * Fires once after the device info layout is first measured. It copies that view's height and the
 * slide button's height into the fragment, then computes the panel bounds and the list offset,
 * both of which need non-zero heights.
 */
package com.obdavex.smarttt;

import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

class LayoutReadyListener implements ViewTreeObserver.OnGlobalLayoutListener {

	final View view;
	final DeviceInfoFragment fragment;

	LayoutReadyListener(DeviceInfoFragment fragment, View view) {
		this.fragment = fragment;
		this.view = view;
	}

	@Override
	public void onGlobalLayout() {
		// Removing itself first means later layout passes never reset the panel.
		view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		fragment.screenHeight = view.getHeight();
		fragment.buttonHeight = fragment.slideButton.getHeight();
		Log.w("smarttt.PlaceholderFragment", "onCreateView mScreenH: "
				+ fragment.screenHeight + ", btnHeight: "
				+ fragment.buttonHeight);
		fragment.adjustAlertLayout();
		// Example: buttonHeight 60 gives an offset of 210 px.
		fragment.alertListView.setOffset((int) (3.5 * fragment.buttonHeight));
	}
}
