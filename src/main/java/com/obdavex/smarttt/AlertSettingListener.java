/*
 * Refresh callback that rewrites the alert setting screen's time label with the activity's current
 * time range text.
 */
package com.obdavex.smarttt;

import com.obdavex.smarttt.view.RefreshListener;

class AlertSettingListener implements RefreshListener {

	final ActivityAlertSetting activity;

	AlertSettingListener(ActivityAlertSetting setting) {
		activity = setting;
	}

	@Override
	public void onRefresh() {
		activity.alertTimeView.setText(activity.getTimeRangeText());
	}
}
