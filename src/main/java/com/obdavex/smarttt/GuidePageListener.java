/*
 * Moves the highlighted dot on the start guide as pages change: every image in imageIds is reset
 * to the plain point, then the one for the selected page is enabled.
 */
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
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		Log.d("smarttt.ActivityDeviceList", "onPageSelected: " + position);
		for (int id : guide.imageIds) {
			ImageView img = (ImageView) guide.findViewById(id);
			img.setBackgroundResource(R.drawable.point);
		}

		// imageIds needs one entry per guide page, or selecting a position past its end throws.
		ImageView img = (ImageView) guide.findViewById(guide.imageIds[position]);
		img.setBackgroundResource(R.drawable.point_enable);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

}
