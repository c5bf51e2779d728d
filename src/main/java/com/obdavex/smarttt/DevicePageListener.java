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
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {
		Log.d("smarttt.ActivityDeviceList", "onPageSelected: " + arg0);
		activity.currentIndex = arg0;
		activity.titleView.setText(activity.pagerAdapter.getPageTitle(arg0));
		if (activity.devices.size() < 2 || arg0 >= 10)
			return;
		for (int id : activity.indicatorIds) {
			ImageView img = (ImageView) activity.findViewById(id);
			img.setBackgroundResource(R.drawable.point);
		}

		ImageView img = (ImageView) activity
				.findViewById(activity.indicatorIds[arg0]);
		img.setBackgroundResource(R.drawable.point_enable);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

}
