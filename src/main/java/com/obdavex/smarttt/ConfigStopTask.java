/*
 * Runnable that DeviceConfigCallback posts when configuration stops; its run body performs no
 * work.
 */
package com.obdavex.smarttt;

class ConfigStopTask implements Runnable {
	final DeviceConfigCallback callback;
	
	ConfigStopTask(final DeviceConfigCallback callback) {
		this.callback = callback;
	}
	
	@Override
	public void run() {
	}
}
