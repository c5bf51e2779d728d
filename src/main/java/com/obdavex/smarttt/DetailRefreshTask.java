/*
 * Rebuilds the detail screen's member items on the AsyncTask background thread. Then, on the UI
 * thread, it hands the activity's item adapter to the horizontal scroll view. The Integer result
 * is always 0 and only reaches the superclass onPostExecute.
 */
package com.obdavex.smarttt;

import android.os.AsyncTask;

class DetailRefreshTask extends AsyncTask<String, Integer, Integer> {
	final ActivityDeviceDetail activity;
	
	DetailRefreshTask(final ActivityDeviceDetail activity) {
		this.activity = activity;
	}
	
	protected Integer buildMemberItems(String... params) {
		activity.buildMemberItems();
		return 0;
	}

	protected void updateUi(Integer result) {
		super.onPostExecute(result);
		activity.horizontalScrollView.setItems(activity.itemAdapter);
	}
	
	@Override
	protected Integer doInBackground(String... params) {
		return buildMemberItems(params);
	}

	@Override
	protected void onPostExecute(Integer result) {
		updateUi(result);
	}
}
