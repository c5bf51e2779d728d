/*
 * Stand-in for the device SDK's client (com.device.sdk.SdkClient), an outside SDK that can't be had.
 * stopConfig() stops the SDK's device configuration; the stand-in sends nothing on any network, so
 * no configuration is running and there is nothing to stop.
 */
package com.device.sdk;

public class SdkClient {
	private static SdkClient instance;

	public static synchronized SdkClient getInstance() {
		if (instance == null) {
			instance = new SdkClient();
		}
		return instance;
	}

	public void stopConfig() {
	}
}
