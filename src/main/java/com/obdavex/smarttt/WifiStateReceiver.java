/*
 * Reacts only to Wi-Fi state-change broadcasts and writes straight into the ssidInput field of the
 * activity it holds.
 */
package com.obdavex.smarttt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

/**
 * Keeps ActivityDeviceConfig's SSID field on the network the phone is on: filled when Wi-Fi is
 * enabled, cleared when it is disabled.
 */
class WifiStateReceiver extends BroadcastReceiver {
	final ActivityDeviceConfig activity;

	WifiStateReceiver(final ActivityDeviceConfig activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			// A missing extra reads as WIFI_STATE_UNKNOWN, which matches neither branch. ENABLING,
			// DISABLING and unknown states all leave the field as it is.
			int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
					WifiManager.WIFI_STATE_UNKNOWN);
			if (state == WifiManager.WIFI_STATE_ENABLED) {
				WifiManager wifiManager = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				// getSSID reports the connected network's name, which can be wrapped in double
				// quotes. It is passed through the activity's stripQuotes before it is shown.
				activity.ssidInput.setText(activity.stripQuotes(wifiManager
						.getConnectionInfo().getSSID()));
			} else if (state == WifiManager.WIFI_STATE_DISABLED) {
				activity.ssidInput.setText("");
			}
		}
	}
}
