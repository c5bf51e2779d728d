/*
 * Runnable that DeviceConfigCallback posts when configuration starts; its run body performs no
 * work.
 */
package com.obdavex.smarttt;

class ConfigStartTask implements Runnable {
	final DeviceConfigCallback callback;
	
	ConfigStartTask(final DeviceConfigCallback callback) {
		this.callback = callback;
	}
	
	@Override
	public void run() {
	}

}
