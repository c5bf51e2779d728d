/*
 * Stand-in for the smart-config library's task, outside code that can't be had. The real task
 * sends the Wi-Fi SSID and password to a sensor waiting to be configured. The stand-in sends
 * nothing on any network and reports that no device answered.
 */
package com.c.a.a;

import android.content.Context;

public class SmartConfigTask implements ISmartConfigTask {
	public SmartConfigTask(String ssid, String password, Context context) {
	}

	@Override
	public SmartConfigResult execute() {
		return new SmartConfigResult(false, null, false);
	}
}
