/*
 * Receives the SDK's configuration start and stop callbacks and posts a task for each to the
 * activity's uiHandler, so the work runs on that handler's thread.
 */
package com.obdavex.smarttt;

class DeviceConfigCallback implements com.device.sdk.ConfigClient {
	final ActivityDeviceConfig activity;
	
	DeviceConfigCallback(final ActivityDeviceConfig activity) {
		this.activity = activity;
	}
	
	@Override
	public void onConfigStart() {
		activity.uiHandler.post(new ConfigStartTask(this));
	}

	@Override
	public void onConfigStop() {
		activity.uiHandler.post(new ConfigStopTask(this));
	}

}
