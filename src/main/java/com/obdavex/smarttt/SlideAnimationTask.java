package com.obdavex.smarttt;

import android.os.AsyncTask;

class SlideAnimationTask extends AsyncTask<Integer, Integer, Integer> {

	final DeviceInfoFragment fragment;
	int savedBottomMargin;

	SlideAnimationTask(DeviceInfoFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	protected Integer doInBackground(Integer... moveDirection) {
		Integer currentTopMargin = fragment.layoutParams.topMargin;
		savedBottomMargin = fragment.layoutParams.bottomMargin;
		while (true) {
			currentTopMargin += moveDirection[0].intValue();
			savedBottomMargin += moveDirection[0].intValue();
			if (currentTopMargin > fragment.maxMargin) {
				currentTopMargin = Integer.valueOf(fragment.maxMargin);
				break;
			}
			if (currentTopMargin < fragment.minMargin) {
				currentTopMargin = Integer.valueOf(fragment.minMargin);
				break;
			}
			publishProgress(new Integer[] { currentTopMargin });
			fragment.sleepFor(20);
		}

		if (moveDirection[0].intValue() < 0) {
			fragment.handler.sendEmptyMessage(1101);
		} else {
			fragment.handler.sendEmptyMessage(1100);
		}
		return currentTopMargin;
	}

	@Override
	protected void onPostExecute(Integer topMargin) {
		fragment.layoutParams.topMargin = topMargin.intValue();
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
