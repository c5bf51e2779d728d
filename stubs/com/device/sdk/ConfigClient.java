/*
 * Stand-in for the device SDK's configuration callback (com.device.sdk.ConfigClient), an outside SDK
 * that can't be had: told when a device configuration starts and when it stops.
 */
package com.device.sdk;

public interface ConfigClient {
	void onConfigStart();

	void onConfigStop();
}
