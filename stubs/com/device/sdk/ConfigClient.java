/*
 * Stand-in for the device SDK's configuration callback (com.device.sdk.ConfigClient), an outside SDK
 * that can't be had: a() when a device configuration starts, b() when it stops.
 */
package com.device.sdk;

public interface ConfigClient {
	void a();

	void b();
}
