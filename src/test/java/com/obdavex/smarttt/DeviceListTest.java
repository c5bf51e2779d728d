/*
 * Opens ActivityDeviceList, runs the DownloadDevService it starts, and checks the pager, page dots
 * and title against the devices on the backend or in the database. The static helpers set up a
 * fresh backend, a logged-in user and a device with one alert, and AlertTest reuses them. Other
 * tests push unbinds and state changes through the notification service, unbind from the detail
 * screen after a swipe, or leave the download unanswered. Because the download and pushes reply
 * off the main thread, every check on pages waits first.
 */
package com.obdavex.smarttt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.smart.device.DeviceStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import standin.Backend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The device list downloads the user's devices and pages through them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
	static final String PHONE = "13800000001";
	private Backend backend;

	/** A fresh stand-in and cache, and a logged-in user. */
	static Backend standIn() throws Exception {
		// The cache is cleared here so that nothing stored by an earlier test appears on the
		// pages.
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
		// The started service is resolved to confirm that it is DownloadDevService and is then run
		// as an IntentService with startCommand, which is what fills the list.
		ActivityController<ActivityDeviceList> c = Robolectric.buildActivity(ActivityDeviceList.class).setup();
		Intent started = shadowOf(c.get()).getNextStartedService();
		assertEquals(DownloadDevService.class.getName(),
				c.get().getPackageManager().resolveService(started, 0).serviceInfo.name);
		Robolectric.buildIntentService(DownloadDevService.class, started).create().startCommand(0, 1);
		return c;
	}

	/**
	 * Pops the next started activity, so repeated calls each see a new start.
	 */
	static String next(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/** The page dots: gone, off or on (lit). */
	static String dots(Activity a, int... ids) {
		StringBuilder s = new StringBuilder();
		for (int id : ids) {
			View dot = a.findViewById(id);
			// A dot reads "gone" when not visible, "on" when its background came from point_enable
			// and "off" otherwise.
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
		// The page order is not fixed, so the two titles are compared as a set.
		assertEquals(new HashSet<>(Arrays.asList("前门", "后窗")), new HashSet<>(Arrays.asList(first, title(list))));
		assertEquals("off on", dots(list, R.id.img_1, R.id.img_2));

		// With the cache cleared and no active network, a new list must read its two pages from
		// the database and show the no-network toast.
		DeviceStore.devices.clear();
		shadowOf((ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ActivityDeviceList offline = Robolectric.buildActivity(ActivityDeviceList.class).setup().get();
		assertEquals("网络未连接", ShadowToast.getTextOfLatestToast());
		assertEquals(2, ((ViewPager) offline.findViewById(R.id.device_pager)).getAdapter().getCount());
		assertEquals("on off", dots(offline, R.id.img_1, R.id.img_2));
	}

	/** Pushes that remove a device rebuild the pages, and a state push then reaches the new first page. */
	@Test
	public void removedDevicesLeaveThePagesAndTheNextPushReachesTheNewPage() throws Exception {
		backend.addUser(PushTest.OTHER, "secret2");
		for (String name : new String[] { "一", "二", "三" }) {
			// Each device belongs to OTHER with this phone as a member, so the pushes below remove
			// pages that this phone does not own.
			backend.addDevice(PushTest.OTHER, name, "home").getJSONArray("member_list").put(PHONE);
		}
		final ActivityDeviceList list = openList().get();
		TestSupport.await(() -> list.pagerAdapter.getCount() == 3);
		// The service is destroyed in finally so it does not outlive a failing test.
		ServiceController<NotificationService> service = PushTest.boot(backend);
		try {
			// The same object serves both requests: the later put replaces device_id and adds
			// client_number.
			JSONObject unbind = new JSONObject().put("phone_number", PushTest.OTHER);
			backend.handle(1257, unbind.put("device_id", pageId(list, 0)));
			TestSupport.await(() -> list.pagerAdapter.getCount() == 2);
			ShadowLooper.idleMainLooper();
			// After a page is removed, the title must follow the new first page.
			String first = pageId(list, 0);
			assertEquals(new DeviceStore(list).getDevice(first).getNickName(), title(list));
			// The wait passes once the new first page's state text reads 打开.
			backend.deviceEvent(first, 1, 80);
			TestSupport.await(() -> list.pagerAdapter.getItem(0).getView() != null
					&& "打开".equals(DevicePageTest.text(list.pagerAdapter.getItem(0).getView(), R.id.dev_state_text)));

			backend.handle(1259, unbind.put("device_id", pageId(list, 1)).put("client_number", PHONE));
			TestSupport.await(() -> list.pagerAdapter.getCount() == 1);
		} finally {
			service.destroy();
		}
	}

	private static String pageId(ActivityDeviceList list, int page) {
		// Each page's fragment carries its device id in its arguments.
		return list.pagerAdapter.getItem(page).getArguments().getString("id");
	}

	/** Unbinding the device on the last of two pages, reached by a swipe, leaves the other page and its title. */
	@Test
	public void unbindingTheLastPageLeavesTheOther() throws Exception {
		backend.addDevice(PHONE, "前门", "home");
		backend.addDevice(PHONE, "后窗", "home");
		final ActivityDeviceList list = openList().get();
		TestSupport.await(() -> list.pagerAdapter.getCount() == 2);
		String kept = new DeviceStore(list).getDevice(pageId(list, 0)).getNickName();
		// Four events 10 ms apart move from x = 400 to x = 50 at y = 300. This leftward swipe
		// takes the pager to page 1.
		long t = SystemClock.uptimeMillis();
		int[][] moves = { { MotionEvent.ACTION_DOWN, 400 }, { MotionEvent.ACTION_MOVE, 300 }, { MotionEvent.ACTION_MOVE, 200 },
				{ MotionEvent.ACTION_UP, 50 } };
		for (int i = 0; i < moves.length; i++) {
			list.devicePager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, moves[i][0], moves[i][1], 300, 0));
		}
		ShadowLooper.idleMainLooper();
		assertEquals(1, list.currentIndex);

		list.pagerAdapter.getItem(1).getView().findViewById(R.id.dev_detail_id).performClick();
		ActivityDeviceDetail detail = Robolectric.buildActivity(ActivityDeviceDetail.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		detail.findViewById(R.id.btn_unbind).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The detail screen finishes once the unbind reply has been handled; the idle then lets
		// the list rebuild its pages.
		TestSupport.await(detail::isFinishing);
		ShadowLooper.idleMainLooper();
		assertEquals(1, list.pagerAdapter.getCount());
		assertEquals(kept, title(list));
	}

	/** With no answer to the download, the check 20 s on shows the stored pages, a pause and return between. */
	@Test
	public void unansweredDownloadShowsTheStoredPagesAfterAPause() throws Exception {
		// The device exists only in the database and in no running download, so the new list
		// starts with no pages.
		new DeviceStore(RuntimeEnvironment.getApplication()).addFromJson(backend.addDevice(PHONE, "前门", "home"));
		DeviceStore.devices.clear();
		ActivityController<ActivityDeviceList> c = Robolectric.buildActivity(ActivityDeviceList.class).setup();
		assertEquals(0, c.get().pagerAdapter.getCount());
		// The pause and resume fall between start and the 20 s check, and the check still shows
		// the stored page.
		c.pause().resume();
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		assertEquals(1, c.get().pagerAdapter.getCount());
	}

	@Test
	public void withoutDevicesAddDeviceOpensAndNavButtonsLead() throws Exception {
		final ActivityDeviceList list = openList().get();
		// With no devices the list opens the add-device screen on its own, once the download has
		// replied.
		TestSupport.await(() -> shadowOf(list).peekNextStartedActivity() != null);
		assertEquals(ActivityAddDevice.class.getName(), next(list));
		list.findViewById(R.id.nav_left).performClick();
		assertEquals(ActivityUserCenter.class.getName(), next(list));
		list.findViewById(R.id.nav_right).performClick();
		assertEquals(ActivityAddDevice.class.getName(), next(list));
	}
}
