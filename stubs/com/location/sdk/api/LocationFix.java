/*
 * Stand-in for the location SDK's fix (com.location.sdk.api.LocationFix), an outside SDK that can't
 * be had: an android.location.Location with the SDK's error status.
 */
package com.location.sdk.api;

import android.location.Location;

public class LocationFix extends Location {

	public LocationFix(Location location) {
		super(location);
	}

	public LocationError getLocationError() {
		return new LocationError();
	}

	public static class LocationError {
		/** A fix handed on from LocationManager is a real position: code 0, no error. */
		public int getErrorCode() {
			return 0;
		}
	}
}
