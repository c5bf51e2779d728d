/*
 * Stand-in for the location SDK's callback (com.location.sdk.api.LocationCallback), an outside SDK
 * that can't be had: android.location.LocationListener plus the SDK's own fix callback.
 */
package com.location.sdk.api;

import android.location.LocationListener;

public interface LocationCallback extends LocationListener {
	void onLocationFix(LocationFix locationFix);
}
