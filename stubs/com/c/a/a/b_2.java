/*
 * Stand-in for the smart-config library's task (com.c.a.a.b_2), outside code that can't be had. The
 * real task sends the Wi-Fi SSID and password to a sensor waiting to be configured. The stand-in
 * sends nothing on any network and reports that no device answered.
 */
package com.c.a.a;

import android.content.Context;

public class b_2 implements d_2 {
	public b_2(String ssid, String password, Context context) {
	}

	@Override
	public c_2 a() {
		return new c_2(false, null, false);
	}
}
