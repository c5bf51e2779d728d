/*
 * Compares the phone's current position with each stored device's position and reports changes in
 * home state to the server. onHandleIntent requests location updates, then waits and polls
 * requestPending every second. Each good fix calls checkDevices, which computes a distance and a
 * state per device and stores a state once it has held for two fixes in a row. If any state
 * changed while the network was up, checkDevices sends the list on a ServerSendThread.
 * handleServerResponse parses the reply, may post a notification, and clears requestPending, which
 * lets onHandleIntent remove the updates and return.
 */
package com.obdavex.smarttt;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.smart.device.AccountUtil;
import com.smart.device.Device;
import com.smart.device.DeviceStore;

public class GpsService extends IntentService implements com.location.sdk.api.LocationCallback {
	private final String logTag = "smarttt.GpsService";
	private final int homeStateCommand = 0x04E4;
	private ConnectivityManager cm;
	DeviceStore deviceStore;
	private final float piValue = (float) Math.PI;
	private final double earthRadius = 6378137.0;
	private final float degToRad = 0.017453292F;
	private boolean networkConnected;
	int lastState = -1;
	final private String recvDataKey = "recv_data";
	/**
	 * Set by checkDevices when at least one changed state went into the request. It is reset only
	 * at the start of each intent, so later fixes in the same intent keep sending while it stays
	 * true.
	 */
	boolean statusChanged;
	
	
	// great-circle distance in meters
	private float distanceMeters(Double longitude1, Double latitude1, Double longitude2, Double latitude2) {
		// Applies the haversine formula on a sphere of earthRadius meters, with degrees scaled to
		// radians. Two points 0.001 degrees of latitude apart come out at about 111 meters.
		Double el1 = latitude1 * 0.01745329238474369;
		Double el2 = latitude2 * 0.01745329238474369;
		double result = Math.pow(Math.sin((el1-el2) / 2.0D), 2.0D)
						+ Math.cos(el1) * Math.cos(el2)
						* Math.pow(Math.sin((longitude1-longitude2) * 0.01745329238474369D /2.0D), 2.0D);
		result = Math.round(1.0D * earthRadius * (2.0D * Math.asin(Math.sqrt(result))) * 10000D) / 10000;
		return (float)result;
	}
	
	/**
	 * Returns 8 inside the threshold, 7 beyond threshold plus 100 meters, and 0 in between. With a
	 * threshold of 120, 100 m gives 8, 250 m gives 7 and 150 m gives 0.
	 */
	private int computeState(float distance, double longitude) {
		int state = 0;
		int distanceThreshold = 120;
		// The threshold rises to 430 when the device longitude's decimal string is longer than 13
		// characters; for example, "120.1234567891" has 14.
		if (String.valueOf(longitude).length() > 13)
			distanceThreshold = 430;
		if (distance < distanceThreshold) {
			state = 8;
		} else if (distance > distanceThreshold + 100) {
			state = 7;
		}
		return state;
	}
	
	
	
	private PendingIntent pendingIntent;
	/**
	 * Only handleServerResponse clears this, and onHandleIntent's loop keeps the worker thread
	 * waiting until it does.
	 */
	private volatile boolean requestPending;
	private com.location.sdk.api.LocationClient locationClient;
	private final int onePoint = 1;
	private void requestLocation() {
		Log.d(logTag, "start request location()");
        
		// onCreate already fetches the client, so this only fetches it again if the field is null.
		if (locationClient == null) {
			locationClient = com.location.sdk.api.LocationClient.getInstance(this);
		}
		locationClient.setGpsEnable(true);
		locationClient.requestLocationUpdates("lbs", 60000L, 15.0F, this);
		
	}
	
	@Override
	public void onLocationChanged(Location location) {
		Log.d(logTag, "onLocationChanged");
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.d(logTag, "onProviderDisabled()");
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.d(logTag, "onProviderEnabled()");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d(logTag, "onStatusChanged()");
	}

	
	/**
	 * A state takes effect only after two fixes in a row agree. The new state is compared with the
	 * last one saved by storeLastHomeState, and only when they match and differ from the stored
	 * home state is it stored and, when online, added to the request.
	 */
	private void checkDevices(Double longitude, Double latitude) {
		networkConnected = isNetworkConnected();
		ArrayList<String> deviceIds = deviceStore.getDeviceIds();
		JSONObject rootObj = new JSONObject();
		JSONObject dataObj = new JSONObject();
		JSONArray statusList = new JSONArray();
		for (int i = 0; i < deviceIds.size(); ++i) {
			Device device = deviceStore.getDevice(deviceIds.get(i));
			int curStoredState = device.getStoredHomeState(this);
			try {
				Double longitudeD = device.getLongitude();
				Double latitudeD = device.getLatitude();
				float distance = distanceMeters(longitude, latitude, longitudeD, latitudeD);
				// Devices more than 10,000,000 meters away are skipped without touching their
				// saved states.
				if (distance > 10000000)
					continue;
				
				int computeState = computeState(distance, device.getLongitude().doubleValue());
				// A state of 0 is skipped before storeLastHomeState, so a fix in the middle band
				// neither confirms nor resets the previous state.
				if (computeState == 0)
					continue;
				
				int lastValue = device.getLastHomeState(this);
				
				Log.d(logTag, "distance: " + distance + ", currentState: "+computeState + "lastState:"+lastValue+", deviceState:"+curStoredState);
				if (lastValue == computeState) {
					// A change made while offline is still stored locally but not reported. Once
					// stored, it matches curStoredState, so it is not sent later unless the state
					// changes again.
					if (computeState != curStoredState) {
						if (networkConnected) {
							statusChanged = true;
							JSONObject statusObj = new JSONObject();
							statusObj.put("device_id", device.getDeviceId());
							statusObj.put("user_status", computeState);
							statusList.put(statusObj);
						}
						deviceStore.storeDeviceHomeState(this, device.getDeviceId(), computeState);
					}
				}
				device.storeLastHomeState(this, computeState);
				
			} catch (JSONException e) {
				Log.e(logTag, "Could not serialize settings");
			}
		}
		
		// Sends one message carrying every change from this fix, tagged with the account's phone
		// number.
		if (statusChanged) {
			try {
				rootObj.put("command", homeStateCommand);
				dataObj.put("phone_number", AccountUtil.getPhoneNumber(this));
				dataObj.put("status_list", statusList);
				rootObj.put("data", dataObj);
				sendHomeState(rootObj.toString());
			} catch (JSONException je) {
				je.printStackTrace();
			}
		}
	}
	
	ServerSendThread homeStateSender;
	
	private void sendHomeState(String message) {
		Log.d(logTag, "sendHomeStateChange");
		// Each call starts a new ServerSendThread with handler and replaces the previous reference
		// in homeStateSender.
		homeStateSender = new ServerSendThread();
		homeStateSender.prepare(handler, message);
		homeStateSender.start();
	}

	private boolean isNetworkConnected() {
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Counts as online only when an active network exists and is CONNECTED; CONNECTING counts
		// as offline.
		return (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED);
	}
	
	Notification notification;
	NotificationManager notificationManager;
	final private int notifyId = 121;
	/**
	 * Cancels the previous notification with the same id and builds a new one, so only one is
	 * shown at a time. Tapping it opens ActivityDeviceList.
	 */
	private void updateNotification(String message) {
		if (notificationManager == null) {
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}
		notificationManager.cancel(notifyId);
		notification = null;
		// setNotificationDefaults assigns the new object to the notification field, which the
		// following lines depend on.
		setNotificationDefaults();
		notification.tickerText = message;
		pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, ActivityDeviceList.class), PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, message, "点击查看", pendingIntent);
		notificationManager.notify(notifyId, notification);
	}
	
	private void setNotificationDefaults() {
	    notification = new Notification();
	    notification.icon = R.drawable.ic_launcher;
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;
	    SharedPreferences settings = getSharedPreferences("user_center", MODE_PRIVATE);
	    boolean alertRing = settings.getBoolean("alert_ring", false);
	    boolean alertVibrate = settings.getBoolean("alert_vibrate", false);
	    // Sound, vibration or both follow the user_center switches; with both off, only the lights
	    // default is set.
	    if (alertRing&&alertVibrate) {
	        notification.defaults = Notification.DEFAULT_SOUND;
	        notification.defaults |= Notification.DEFAULT_VIBRATE;
	    } else if (alertRing) {
	    	notification.defaults = Notification.DEFAULT_SOUND;
	    } else if (alertVibrate) {
	    	notification.defaults = Notification.DEFAULT_VIBRATE;
	    } else {
	    	notification.defaults = Notification.DEFAULT_LIGHTS;
	    }
	    
	}
	
	@Override
	public void onCreate() {
		// These fields are set before super.onCreate, so they are ready before any intent is
		// handled.
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		deviceStore = new DeviceStore(GpsService.this);
		locationClient = com.location.sdk.api.LocationClient.getInstance(this);
		super.onCreate();
	}

	Handler handler = new GpsHandler(this);
	
	public GpsService() {
		super("GpsService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Both flags are reset for each intent, so every request starts with nothing pending from
		// the previous one.
		statusChanged = false;
		requestPending = true;
		requestLocation();
		while (requestPending) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// The request is over: no more fixes until the next one asks again.
		locationClient.removeUpdates(this);
	}

	@Override
	public void onLocationFix(com.location.sdk.api.LocationFix locationFix) {
		// A fix is used only when it is present and its error code is 0. Anything else is ignored
		// and the wait goes on.
		if (locationFix != null 
			  && locationFix.getLocationError().getErrorCode() == 0) {
			Log.d(logTag, "accuracy: "+locationFix.getAccuracy());
		} else {
			return;
		}
		Double latitude = Double.valueOf(locationFix.getLatitude());
		Double longitude = Double.valueOf(locationFix.getLongitude());
		Log.d(logTag, "gpsResult, latitude: " + latitude + ", longitude: " + longitude);
		checkDevices(longitude, latitude);
	}
	
	public void handleServerResponse(String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			int command = jsonObject.optInt("command");
			JSONObject jsonData = jsonObject.optJSONObject("data");
			// Only command 0x04E5 with a data object is handled; any other reply still clears
			// requestPending at the end.
			if (jsonData != null && command == 0x04E5) {
				int status = jsonData.optInt("status");
				if (status == 1) {
					JSONArray jsonArray = jsonData.optJSONArray("status_list");
					if (jsonArray != null) {
						DeviceStore deviceStore = new DeviceStore(GpsService.this);
						String names = "";
						try {
							for (int i = 0; i < jsonArray.length(); ++i) {
								JSONObject subObject = (JSONObject)jsonArray.get(i);
								int statusData = subObject.optInt("device_status");
								// device_status 1 marks a device to report. One or more such
								// devices post a single notification with a fixed message.
								if (statusData == 1) {
									String deviceId = subObject.optString("device_id");
									Device device = deviceStore.getDevice(deviceId);
									names += "\"" + device.getNickName() + "\"";
								}
							}
							if (names.length() > 0) {
								updateNotification(getString(R.string.forget_close_dev));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else {
					Log.e(logTag, "send gps fail");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs after every reply, whether or not it parsed, and releases onHandleIntent's wait
		// loop.
		requestPending = false;
	}
}
