package com.obdavex.smarttt;

class DeviceConfigCallback implements com.device.sdk.ConfigClient {
	final ActivityDeviceConfig activity;
	
	DeviceConfigCallback(final ActivityDeviceConfig activity) {
		this.activity = activity;
	}
	
	@Override
	public void a() {
		activity.uiHandler.post(new ConfigStartTask(this));
	}

	@Override
	public void b() {
		activity.uiHandler.post(new ConfigStopTask(this));
	}

}
