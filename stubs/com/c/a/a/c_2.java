/*
 * Stand-in for the smart-config library's result (com.c.a.a.c_2), outside code that can't be had:
 * a() whether a device answered, b() the answering device's BSSID, c() whether the task was cancelled.
 */
package com.c.a.a;

public class c_2 {
	private final boolean success;
	private final String bssid;
	private final boolean cancelled;

	public c_2(boolean success, String bssid, boolean cancelled) {
		this.success = success;
		this.bssid = bssid;
		this.cancelled = cancelled;
	}

	public boolean a() {
		return success;
	}

	public String b() {
		return bssid;
	}

	public boolean c() {
		return cancelled;
	}
}
