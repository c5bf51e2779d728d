/*
 * Animates the alert panel's top margin. doInBackground moves it by the given step every 20 ms and
 * publishes each value to onProgressUpdate, which applies it on the UI thread. The loop stops at
 * the first step past a bound, and onPostExecute applies the clamped final margin and clears
 * animating.
 */
package com.obdavex.smarttt;

import android.os.AsyncTask;

class SlideAnimationTask extends AsyncTask<Integer, Integer, Integer> {

	final DeviceInfoFragment fragment;
	/**
	 * Moved by the same step each frame on the background thread and read by the UI-thread
	 * callbacks.
	 */
	int savedBottomMargin;

	SlideAnimationTask(DeviceInfoFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	protected Integer doInBackground(Integer... moveDirection) {
		int currentTopMargin = fragment.layoutParams.topMargin;
		savedBottomMargin = fragment.layoutParams.bottomMargin;
		while (true) {
			currentTopMargin += moveDirection[0];
			savedBottomMargin += moveDirection[0];
			// Example: top 700 with step +10 and maxMargin 820 publishes 710 through 820, twelve
			// frames; 830 then overshoots and is clamped to 820. When minMargin equals maxMargin,
			// the first step already overshoots.
			if (currentTopMargin > fragment.maxMargin) {
				currentTopMargin = fragment.maxMargin;
				break;
			}
			if (currentTopMargin < fragment.minMargin) {
				currentTopMargin = fragment.minMargin;
				break;
			}
			publishProgress(currentTopMargin);
			fragment.sleepFor(20);
		}

		// The icon message follows the step's sign, so +10 (expand) sends msgSlideUp and -10
		// (collapse) sends msgSlideDown.
		if (moveDirection[0] < 0) {
			fragment.handler.sendEmptyMessage(DeviceInfoFragment.msgSlideDown);
		} else {
			fragment.handler.sendEmptyMessage(DeviceInfoFragment.msgSlideUp);
		}
		return currentTopMargin;
	}

	@Override
	protected void onPostExecute(Integer topMargin) {
		fragment.layoutParams.topMargin = topMargin;
		fragment.layoutParams.setMargins(fragment.layoutParams.leftMargin,
				fragment.layoutParams.topMargin,
				fragment.layoutParams.rightMargin, savedBottomMargin);
		fragment.alertLayout.setLayoutParams(fragment.layoutParams);
		fragment.animating = false;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		fragment.layoutParams.topMargin = progress[0];
		fragment.layoutParams.setMargins(fragment.layoutParams.leftMargin,
				fragment.layoutParams.topMargin,
				fragment.layoutParams.rightMargin, savedBottomMargin);
		fragment.alertLayout.setLayoutParams(fragment.layoutParams);
	}
}
