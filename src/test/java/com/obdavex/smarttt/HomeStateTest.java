/*
 * Tests GpsService started by NotificationService. setUp saves an account for a Backend user and
 * resets the location client. twoReadings runs one request of the service on a worker thread and
 * feeds it two GPS fixes through the shadow location manager. The assertions then read the
 * user_status that ends up on each Backend device, the per-device value in the user center
 * preferences, and notification 121.
 */
package com.obdavex.smarttt;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.location.sdk.api.LocationClient;
import com.smart.device.DeviceStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** GpsService, started by NotificationService, tells the stand-in at home (8) or away (7) per device. */
@RunWith(RobolectricTestRunner.class)
public class HomeStateTest {
	private Backend backend;
	private Application app;
	private ServiceController<NotificationService> service;
	private ShadowLocationManager locations;

	@Before
	public void setUp() throws Exception {
		DeviceStore.devices.clear();
		backend = TestSupport.backend();
		app = RuntimeEnvironment.getApplication();
		// LocationClient is obtained per application through getInstance; destroying it before and
		// after each test keeps one test's client from reaching the next.
		LocationClient.getInstance(app).destroy();
		locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		TestSupport.saveAccount(PushTest.PHONE, "secret1", backend.addUser(PushTest.PHONE, "secret1"));
	}

	@After
	public void tearDown() {
		// Set only by a test that boots the service.
		if (service != null) {
			service.destroy();
		}
		LocationClient.getInstance(app).destroy();
	}

	/** A fix at longitude 116.4, some minutes on (the service asks for one a minute). */
	private Location at(double latitude, long minutes) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(116.4);
		// Only latitude and time differ between fixes. The minutes become elapsed realtime in
		// nanoseconds, for example 2 gives 120,000,000,000 ns.
		location.setElapsedRealtimeNanos(TimeUnit.MINUTES.toNanos(minutes));
		return location;
	}

	/** One request of the service: its first reading only remembers, the equal second one sends. */
	private void twoReadings(GpsService gps, Intent intent, String id, Location first, Location second) throws Exception {
		// Listeners already registered are recorded, so the wait below notices only the
		// registration made by this request.
		List<LocationListener> before = locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER);
		// The request runs on its own thread and stays alive until both fixes are handled, while
		// this thread supplies the fixes.
		Thread request = new Thread(() -> gps.onHandleIntent(intent));
		request.start();
		TestSupport.await(() -> {
			List<LocationListener> now = locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER);
			return !now.isEmpty() && !now.equals(before);
		});
		int stored = TestSupport.userCenter().getInt(id, 0);
		locations.simulateLocation(first);
		ShadowLooper.idleMainLooper();
		// The first fix leaves the stored value for the device unchanged.
		assertEquals(stored, TestSupport.userCenter().getInt(id, 0));
		locations.simulateLocation(second);
		TestSupport.await(() -> !request.isAlive());
	}

	@Test
	public void homeStateIsSentAfterTwoEqualReadingsAndOpenDevicesNotify() throws Exception {
		// Both devices sit at longitude 116.4. far is 0.05 degrees of latitude north of home,
		// about 5.5 km.
		JSONObject home = backend.addDevice(PushTest.PHONE, "前门", "home").put("longitude", 116.4).put("latitude", 39.9);
		JSONObject far = backend.addDevice(PushTest.PHONE, "后门", "home").put("longitude", 116.4).put("latitude", 39.95);
		String id = home.getString("device_id");
		PushTest.download(new Intent(PushTest.DOWNLOAD));
		service = PushTest.boot(backend);
		// A minute of main looper time lets NotificationService start GpsService; the started
		// intent is then taken from the shadow application.
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(new ComponentName(app, GpsService.class), intent.getComponent());
		GpsService gps = Robolectric.buildIntentService(GpsService.class, intent).create().get();

		// Both fixes are within 0.0004 degrees of home, so home gets 8 and far gets 7. No
		// notification 121 appears, and the GPS listener is removed when the request ends.
		twoReadings(gps, intent, id, at(39.9002, 0), at(39.9004, 2));
		assertEquals(8, TestSupport.userCenter().getInt(id, 0));
		assertEquals(8, home.getInt("user_status"));
		assertEquals(7, far.getInt("user_status"));
		assertNull(PushTest.notification(121));
		assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

		// With far's user_status removed, its absence afterwards shows that the second request
		// wrote nothing to far.
		far.remove("user_status");
		// The home device is reported open before the phone moves 0.01 degrees north. Home then
		// gets 7, and notification 121 carries the forget_close_dev text.
		backend.deviceEvent(id, 1, 80);
		twoReadings(gps, intent, id, at(39.91, 4), at(39.9102, 6));
		assertEquals(7, TestSupport.userCenter().getInt(id, 0));
		assertEquals(7, home.getInt("user_status"));
		assertFalse(far.has("user_status"));
		assertEquals(app.getString(R.string.forget_close_dev), String.valueOf(PushTest.notification(121).tickerText));
	}
}
