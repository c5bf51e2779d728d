/*
 * Stand-in for the smart-config library's result, outside code that can't be had: whether a device
 * answered, the answering device's BSSID, and whether the task was cancelled.
 */
package com.c.a.a;

public class SmartConfigResult {
	private final boolean success;
	private final String bssid;
	private final boolean cancelled;

	public SmartConfigResult(boolean success, String bssid, boolean cancelled) {
		this.success = success;
		this.bssid = bssid;
		this.cancelled = cancelled;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getBssid() {
		return bssid;
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
