package com.obdavex.smarttt;

import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.ImageView;

class GuidePageListener implements ViewPager.OnPageChangeListener {
	final StartGuide guide;

	GuidePageListener(StartGuide activity) {
		guide = activity;
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {
		Log.d("smarttt.ActivityDeviceList", "onPageSelected: " + arg0);
		for (int id : guide.imageIds) {
			ImageView img = (ImageView) guide.findViewById(id);
			img.setBackgroundResource(R.drawable.point);
		}

		ImageView img = (ImageView) guide.findViewById(guide.imageIds[arg0]);
		img.setBackgroundResource(R.drawable.point_enable);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

}
