package com.obdavex.smarttt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.smart.device.DeviceStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

import standin.Backend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J10: the device list downloads the user's devices and pages through them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
	static final String PHONE = "13800000001";
	private Backend backend;

	/** A fresh stand-in and cache, and a logged-in user. */
	static Backend standIn() throws Exception {
		DeviceStore.devices.clear();
		Backend backend = TestSupport.backend();
		backend.addUser(PHONE, "secret1");
		TestSupport.saveAccount(PHONE, "secret1", "1");
		return backend;
	}

	/** A device of the user with one alert, 08:00 to 12:00 every day, by phone and message. */
	static String device(Backend backend) throws Exception {
		JSONObject d = backend.addDevice(PHONE, "前门", "home");
		d.getJSONArray("alert_list").put(new JSONObject().put("alert_begin", "08:00:00").put("alert_end", "12:00:00")
				.put("alert_type", 3).put("not_disturb_at_home", 0).put("weeks", "1111111"));
		return d.getString("device_id");
	}

	@Before
	public void setUp() throws Exception {
		backend = standIn();
	}

	/** Opens the list and runs the download service it starts, as Android would. */
	static ActivityController<ActivityDeviceList> openList() {
		ActivityController<ActivityDeviceList> c = Robolectric.buildActivity(ActivityDeviceList.class).setup();
		Intent started = shadowOf(c.get()).getNextStartedService();
		assertEquals(DownloadDevService.class.getName(),
				c.get().getPackageManager().resolveService(started, 0).serviceInfo.name);
		Robolectric.buildIntentService(DownloadDevService.class, started).create().startCommand(0, 1);
		return c;
	}

	static String next(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/** The page dots: gone, off or on (lit). */
	static String dots(Activity a, int... ids) {
		StringBuilder s = new StringBuilder();
		for (int id : ids) {
			View dot = a.findViewById(id);
			s.append(dot.getVisibility() != View.VISIBLE ? "gone "
					: shadowOf(dot.getBackground()).getCreatedFromResId() == R.drawable.point_enable ? "on " : "off ");
		}
		return s.toString().trim();
	}

	private static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.nav_title)).getText().toString();
	}

	@Test
	public void downloadedDevicesArePagedAndShownOffline() throws Exception {
		backend.addDevice(PHONE, "前门", "home");
		backend.addDevice(PHONE, "后窗", "home");
		ActivityDeviceList list = openList().get();
		final ViewPager pager = (ViewPager) list.findViewById(R.id.device_pager);
		TestSupport.await(() -> pager.getAdapter().getCount() == 2);
		String first = title(list);
		assertEquals("on off gone", dots(list, R.id.img_1, R.id.img_2, R.id.img_3));
		pager.setCurrentItem(1);
		ShadowLooper.idleMainLooper();
		assertEquals(new HashSet<>(Arrays.asList("前门", "后窗")), new HashSet<>(Arrays.asList(first, title(list))));
		assertEquals("off on", dots(list, R.id.img_1, R.id.img_2));

		DeviceStore.devices.clear();
		shadowOf((ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ActivityDeviceList offline = Robolectric.buildActivity(ActivityDeviceList.class).setup().get();
		assertEquals("网络未连接", ShadowToast.getTextOfLatestToast());
		assertEquals(2, ((ViewPager) offline.findViewById(R.id.device_pager)).getAdapter().getCount());
		assertEquals("on off", dots(offline, R.id.img_1, R.id.img_2));
	}

	@Test
	public void withoutDevicesAddDeviceOpensAndNavButtonsLead() throws Exception {
		final ActivityDeviceList list = openList().get();
		TestSupport.await(() -> shadowOf(list).peekNextStartedActivity() != null);
		assertEquals(ActivityAddDevice.class.getName(), next(list));
		list.findViewById(R.id.nav_left).performClick();
		assertEquals(ActivityUserCenter.class.getName(), next(list));
		list.findViewById(R.id.nav_right).performClick();
		assertEquals(ActivityAddDevice.class.getName(), next(list));
	}
}
