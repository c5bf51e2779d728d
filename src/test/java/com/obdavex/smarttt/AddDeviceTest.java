/*
 * Drives the add-device screen into the config screen under Robolectric, types a Wi-Fi password
 * and then steps the config screen's 5-second retry loop one tick at a time. Between ticks the
 * test Backend makes a sensor join the network, so each test controls exactly when the sensor
 * becomes visible. Each test then checks the backend's device record, the result dialog's message
 * and the ids that DeviceStore's export writes. setUp clears the static device cache, saves an
 * account and puts the phone on "home", so every screen built afterwards reads that SSID and acts
 * for that phone.
 */
package com.obdavex.smarttt;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.smart.device.DeviceStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import standin.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Wi-Fi setup of a sensor and its binding [1225/1226], or reconfiguring [1277/1278]. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
	private static final String PHONE = "13800000001";
	private Application app;
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		// DeviceStore.devices is static, so it survives from one test to the next in the same JVM
		// unless it is cleared here.
		DeviceStore.devices.clear();
		app = RuntimeEnvironment.getApplication();
		backend = TestSupport.backend();
		TestSupport.saveAccount(PHONE, "secret1", "7");
		joinWifi("home");
	}

	private void joinWifi(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** The add-device screen's "next" leads to the config screen, which is set up as Android would. */
	private ActivityDeviceConfig config(Intent intent) {
		// setup() takes the add screen through create, start and resume before the click. The
		// click only records the next intent, which getNextStartedActivity pops and which is then
		// built as a real config activity.
		ActivityAddDevice add = Robolectric.buildActivity(ActivityAddDevice.class, intent).setup().get();
		add.findViewById(R.id.nav_right_text).performClick();
		Intent next = shadowOf(add).getNextStartedActivity();
		return Robolectric.buildActivity(ActivityDeviceConfig.class, next).setup().get();
	}

	/**
	 * Returns the screen after "next" has been pressed, so the caller's first tick already finds a
	 * request under way.
	 */
	private ActivityDeviceConfig start(Intent intent, String pwd) {
		ActivityDeviceConfig a = config(intent);
		((EditText) a.findViewById(R.id.wifi_pwd)).setText(pwd);
		a.findViewById(R.id.next_btn).performClick();
		return a;
	}

	/** One 5 s tick: the bind request goes out, and its reply is awaited. */
	private void tick(final ActivityDeviceConfig a) throws Exception {
		// Advancing the clock by 5 s fires one delayed retry. The await then blocks until isIdle
		// shows that the reply, handled off the main thread, has been processed.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		TestSupport.await(() -> a.isIdle);
	}

	private String progress() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.progress_text)).getText().toString();
	}

	/** What the test export writes to Download/test.txt: the ids that a finished config marked. */
	private String exported() throws Exception {
		// The parent folder is created so that dumpTests can write the file. The file holds one
		// marked id per line, so a single finished config reads as id + "\n".
		File file = new File(Environment.getExternalStorageDirectory(), "Download/test.txt");
		file.getParentFile().mkdirs();
		new DeviceStore(app).dumpTests();
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private String alert() {
		// Reads the message of the newest alert dialog, which is where the config result is shown.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void newSensorIsBoundListedAndMarked() throws Exception {
		ActivityDeviceConfig a = config(new Intent());
		EditText ssid = (EditText) a.findViewById(R.id.wifi_ssid);
		assertEquals("home", ssid.getText().toString());
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(31.25);
		fix.setLongitude(121.5);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
		// the SSID field follows the Wi-Fi state
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		ShadowLooper.idleMainLooper();
		assertEquals("", ssid.getText().toString());
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		ShadowLooper.idleMainLooper();
		assertEquals("home", ssid.getText().toString());

		((EditText) a.findViewById(R.id.wifi_pwd)).setText("wifipass1");
		a.findViewById(R.id.next_btn).performClick();
		// At this point the backend has no joined sensor on "home", so the screen stays at
		// progress_config_2 and schedules another try.
		tick(a); // no sensor on the network yet: asked again in 5 s
		assertEquals(a.getString(R.string.progress_config_2), progress());
		// Passing null makes the backend create a new sensor record on "home"; its device_id is
		// the id that the later checks look up.
		JSONObject sensor = backend.sensorJoins("home", null);
		String id = sensor.getString("device_id");
		// The second tick finds the sensor and binds it. The following idle lets the result dialog
		// show before its message is read.
		tick(a);
		ShadowLooper.idleMainLooper();
		assertEquals(a.getString(R.string.init_dev_state), alert());
		assertEquals(PHONE, backend.devices.get(id).getString("master_user"));
		assertEquals(31.25, backend.devices.get(id).getDouble("latitude"), 0.001);
		assertEquals(id + "\n", exported());

		// the list is downloaded by the service the screen starts
		Intent service = shadowOf(app).getNextStartedService();
		String name = app.getPackageManager().resolveService(service, 0).serviceInfo.name;
		assertEquals(DownloadDevService.class.getName(), name);
		// Calling onHandleIntent directly runs the download synchronously, so the device is in the
		// store by the next line.
		Robolectric.buildService(DownloadDevService.class, service).create().get().onHandleIntent(service);
		assertNotNull(new DeviceStore(app).getDevice(id));

		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());
		// the password was kept for this SSID
		assertEquals("wifipass1", ((EditText) config(new Intent()).findViewById(R.id.wifi_pwd)).getText().toString());
	}

	@Test
	public void detailReconfiguresItsDeviceToTheNewNetwork() throws Exception {
		// The device is bound on the backend and also copied into the local store, because the
		// detail screen loads it by device_id.
		String id = backend.addDevice(PHONE, "前门", "home").getString("device_id");
		new DeviceStore(app).addFromJson(backend.devices.get(id));
		ActivityDeviceDetail detail = Robolectric.buildActivity(ActivityDeviceDetail.class,
				new Intent().putExtra("device_id", id)).setup().get();
		detail.findViewById(R.id.ssid_img).performClick();
		// The network switches after the detail click but before the config screen is built, so
		// the new screen reads "office".
		joinWifi("office");
		ActivityDeviceConfig a = start(shadowOf(detail).getNextStartedActivity(), "officepass");
		tick(a);
		// After the first tick the record still says "home", because no sensor has joined "office"
		// yet.
		assertEquals("home", backend.devices.get(id).getString("ssid"));
		backend.sensorJoins("office", backend.devices.get(id));
		tick(a);
		ShadowLooper.idleMainLooper();
		assertEquals(a.getString(R.string.init_dev_state), alert());
		assertEquals("office", backend.devices.get(id).getString("ssid"));
		assertEquals(id + "\n", exported());
	}

	@Test
	public void failuresShowTheResultDialog() throws Exception {
		// nobody answers: nine ticks, then the timeout
		ActivityDeviceConfig a = start(new Intent(), "");
		// Ticks 1 to 8 each leave the progress dialog open: tick 1 shows progress_config_2 and
		// ticks 2 to 8 show progress_config_3. The ninth tick, below, ends with time_out.
		for (int i = 1; i <= 8; i++) {
			tick(a);
			assertEquals(a.getString(i == 1 ? R.string.progress_config_2 : R.string.progress_config_3), progress());
		}
		tick(a);
		assertEquals(a.getString(R.string.time_out), alert());

		// sensors already bound to other accounts: each account is named, masked
		String id = backend.addDevice("13900000002", "后门", "home").getString("device_id");
		String other = backend.addDevice("13700000003", "窗", "home").getString("device_id");
		backend.sensorJoins("home", backend.devices.get(id));
		backend.sensorJoins("home", backend.devices.get(other));
		a = start(new Intent(), "");
		tick(a);
		tick(a);
		// Each refused sensor gets one line: characters 6 to 9 of its id, then its owner's number
		// masked to the first three and last four digits, e.g. 13900000002 becomes 139*0002.
		assertEquals(id.substring(6, 10) + "已被139*0002绑定\n" + other.substring(6, 10) + "已被137*0003绑定\n", alert());
		// The refusal leaves the owner unchanged.
		assertEquals("13900000002", backend.devices.get(id).getString("master_user"));

		// reconfiguring a device the server does not know as this phone's
		a = start(new Intent().putExtra("reconfig", true).putExtra("id", id), "");
		tick(a);
		tick(a);
		assertEquals(a.getString(R.string.error_dev_not_recognized), alert());
		// The refusal marks nothing, so the export count stays at zero.
		assertEquals(0, new DeviceStore(app).countTests());
	}
}
