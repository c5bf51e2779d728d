/*
 * Keeps the device list screen in step with the pager: each selected page updates currentIndex and
 * the title, then moves the highlighted dot among the indicator images.
 */
package com.obdavex.smarttt;

import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.ImageView;

class DevicePageListener implements ViewPager.OnPageChangeListener {
	final ActivityDeviceList activity;
	
	DevicePageListener(final ActivityDeviceList activity) {
		this.activity = activity;
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		Log.d("smarttt.ActivityDeviceList", "onPageSelected: " + position);
		activity.currentIndex = position;
		activity.titleView.setText(activity.pagerAdapter.getPageTitle(position));
		// Dots are left alone with fewer than two devices or at positions 10 and up; otherwise
		// indicatorIds needs an entry at position.
		if (activity.devices.size() < 2 || position >= 10)
			return;
		// All dots are reset first so only the selected one stays enabled; for example, page 2 of
		// 3 leaves indicatorIds[2] highlighted.
		for (int id : activity.indicatorIds) {
			ImageView img = (ImageView) activity.findViewById(id);
			img.setBackgroundResource(R.drawable.point);
		}

		ImageView img = (ImageView) activity
				.findViewById(activity.indicatorIds[position]);
		img.setBackgroundResource(R.drawable.point_enable);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

}
