/*
 * Stand-in for the location SDK's client (com.location.sdk.api.LocationClient), an outside SDK
 * that can't be had. It hands on to android.location.LocationManager: fixes come from the network
 * provider (the SDK's "lbs") and, when GPS is enabled, the GPS provider, and reach the callback as
 * a LocationFix.
 */
package com.location.sdk.api;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;

public class LocationClient {
	private static LocationClient instance;
	private final Context context;
	private final LocationManager manager;
	private final HashMap<LocationCallback, LocationListener> listeners = new HashMap<LocationCallback, LocationListener>();
	private boolean gpsEnable;

	private LocationClient(Context context) {
		this.context = context;
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static synchronized LocationClient getInstance(Context context) {
		// one client per application (a hosted run may start a new application in the same process)
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new LocationClient(context.getApplicationContext());
		}
		return instance;
	}

	public void setGpsEnable(boolean enable) {
		gpsEnable = enable;
	}

	/**
	 * A negative minTime (one fix wanted) asks for fixes as they come. Fixes are delivered on the
	 * main thread, as the caller's own thread may be busy waiting for one.
	 */
	public void requestLocationUpdates(String provider, long minTime, float minDistance,
			final LocationCallback callback) {
		removeUpdates(callback);
		LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				callback.onLocationFix(new LocationFix(location));
			}

			@Override
			public void onStatusChanged(String name, int status, Bundle extras) {
				callback.onStatusChanged(name, status, extras);
			}

			@Override
			public void onProviderEnabled(String name) {
				callback.onProviderEnabled(name);
			}

			@Override
			public void onProviderDisabled(String name) {
				callback.onProviderDisabled(name);
			}
		};
		listeners.put(callback, listener);
		for (String name : manager.getAllProviders()) {
			if (LocationManager.NETWORK_PROVIDER.equals(name)
					|| (gpsEnable && LocationManager.GPS_PROVIDER.equals(name))) {
				manager.requestLocationUpdates(name, Math.max(minTime, 0), minDistance, listener,
						Looper.getMainLooper());
			}
		}
	}

	public void removeUpdates(LocationCallback callback) {
		LocationListener listener = listeners.remove(callback);
		if (listener != null) {
			manager.removeUpdates(listener);
		}
	}

	public void destroy() {
		for (LocationListener listener : listeners.values()) {
			manager.removeUpdates(listener);
		}
		listeners.clear();
		synchronized (LocationClient.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}
}
