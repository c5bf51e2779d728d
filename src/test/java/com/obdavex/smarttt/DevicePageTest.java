/*
 * Robolectric tests open the device list, turn its pager to one device's page and check what the
 * page draws from the Backend's device record and how it follows events pushed through the
 * backend. setUp makes a fresh backend with one device, and every test uses that device's id.
 * page() selects that device's fragment and waits for it, openPanel() slides the alert panel open,
 * and swipe() feeds raw touch events to the alert list. Much of the page work runs later on the
 * main thread, so each check first idles the main looper or polls with TestSupport.await.
 */
package com.obdavex.smarttt;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obdavex.smarttt.pattern.PatternPrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import standin.Backend;

import static com.obdavex.smarttt.DeviceListTest.PHONE;
import static com.obdavex.smarttt.DeviceListTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A device page shows what the stand-in reports, follows device events and deletes alerts. */
@RunWith(RobolectricTestRunner.class)
public class DevicePageTest {
	/**
	 * Made anew before each test by DeviceListTest.standIn(). Tests push device events through it
	 * and read its device records afterwards.
	 */
	private Backend backend;
	private String id;

	@Before
	public void setUp() throws Exception {
		backend = DeviceListTest.standIn();
		// Id of the device added in setUp; each test turns the pager to this device's page.
		id = DeviceListTest.device(backend);
	}

	/** Turns the pager to the device's page and waits until the page is up. */
	static DeviceInfoFragment page(final ActivityDeviceList list, String id) throws Exception {
		// The pager adapter fills only after the list has loaded, so without this wait the loop
		// below could find no pages.
		TestSupport.await(() -> list.pagerAdapter.getCount() > 0);
		for (int i = 0; i < list.pagerAdapter.getCount(); i++) {
			final DeviceInfoFragment page = (DeviceInfoFragment) list.pagerAdapter.getItem(i);
			// Pages are matched by the "id" argument each fragment carries, so the lookup works
			// whatever position the device holds among the devices a test adds.
			if (id.equals(page.getArguments().getString("id"))) {
				// Passing false turns the page without smooth scrolling, so the page is current at
				// once and the await only has to wait for it to resume.
				list.devicePager.setCurrentItem(i, false);
				TestSupport.await(page::isResumed);
				return page;
			}
		}
		// Reached only when no fragment carries the id, which fails the test.
		throw new AssertionError("no page for " + id);
	}

	/** Slides the alert panel open and returns its list. */
	static ListView openPanel(final DeviceInfoFragment page) throws Exception {
		// The click starts an animation. The animating flag is polled until it clears, then queued
		// main-thread work runs so the list has laid out its rows before it is returned.
		page.getView().findViewById(R.id.slide_btn).performClick();
		TestSupport.await(() -> !page.animating);
		ShadowLooper.idleMainLooper();
		return (ListView) page.getView().findViewById(R.id.alert_list);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Gives the resource id the view's background drawable was created from, so a test can compare
	 * it with an R.drawable constant.
	 */
	private static int background(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void pageShowsStateBatteryAndAlertsAndFollowsDeviceEvents() throws Exception {
		final ActivityController<ActivityDeviceList> c = DeviceListTest.openList();
		DeviceInfoFragment page = page(c.get(), id);
		final View view = page.getView();
		TestSupport.await(() -> text(view, R.id.dev_state_text).equals("关闭"));
		assertEquals(R.drawable.device_close, background(view.findViewById(R.id.img_device)));
		assertEquals(View.GONE, view.findViewById(R.id.battery).getVisibility());
		// Row text joins the time range and the type, as in "08:00:00 ~ 12:00:00 电话和短信提醒" for the
		// first alert.
		View row = openPanel(page).getChildAt(0);
		assertEquals("08:00:00 ~ 12:00:00 电话和短信提醒", text(row, R.id.time) + " " + text(row, R.id.type));

		backend.deviceEvent(id, 1, 15);
		// Moves the main looper clock ten seconds ahead, so posts delayed by the event handling
		// get to run.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		TestSupport.await(() -> text(view, R.id.dev_state_text).equals("打开"));
		assertEquals(R.drawable.device_open, background(view.findViewById(R.id.img_device)));
		// The low-battery broadcast reaches the list, which shows dialog 301.
		TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("15%"));
		// still low after the notice: the next report shows the new state all the same
		backend.deviceEvent(id, 0, 15);
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		TestSupport.await(() -> text(view, R.id.dev_state_text).equals("关闭"));

		// Back on the page the battery icon shows; the next report finds the dialog shown already.
		c.pause().resume();
		// After pause and resume the battery view is visible, and a reported level of 15 selects
		// battery_20.
		assertEquals(R.drawable.battery_20, background(view.findViewById(R.id.battery)));
		assertEquals(View.VISIBLE, view.findViewById(R.id.battery).getVisibility());
		TestSupport.await(() -> PatternPrefs.getInstance().getInt("low") == 2);
	}

	/** A finger on the first row, moved sideways from x to toX and lifted. */
	private static void swipe(ListView alerts, int x, int toX) {
		// Only the first row is swiped. All three events share the row's vertical middle as y and
		// the same timestamp.
		View row = alerts.getChildAt(0);
		long t = SystemClock.uptimeMillis();
		float y = row.getTop() + row.getHeight() / 2f;
		// The single MOVE sits halfway between the two x values; for example, 250 to 20 moves
		// through (250+20)/2 = 135.
		int[][] moves = {{MotionEvent.ACTION_DOWN, x}, {MotionEvent.ACTION_MOVE, (x + toX) / 2}, {MotionEvent.ACTION_UP, toX}};
		for (int[] m : moves) {
			alerts.dispatchTouchEvent(MotionEvent.obtain(t, t, m[0], m[1], y, 0));
		}
		// Lets the list's posted changes run before the caller reads the delete button's
		// visibility.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void alertSwipedOpenIsDeletedOnTheStandInAndThePage() throws Exception {
		ListView alerts = openPanel(page(DeviceListTest.openList().get(), id));
		assertEquals(View.GONE, alerts.getChildAt(0).findViewById(R.id.delete_btn).getVisibility());
		// A left swipe (250 to 20) shows the delete button, a right swipe hides it, and a third
		// left swipe shows it again for the clicks below.
		swipe(alerts, 250, 20);
		assertEquals(View.VISIBLE, alerts.getChildAt(0).findViewById(R.id.delete_btn).getVisibility());
		swipe(alerts, 20, 250);
		assertEquals(View.GONE, alerts.getChildAt(0).findViewById(R.id.delete_btn).getVisibility());
		swipe(alerts, 250, 20);
		// pressed twice before the reply: the second request finds the alert gone
		alerts.getChildAt(0).findViewById(R.id.delete_btn).performClick();
		alerts.getChildAt(0).findViewById(R.id.delete_btn).performClick();
		// Both clicks end in a toast, two in all, and the success text is among them.
		TestSupport.await(() -> ShadowToast.showedToast("操作成功") && ShadowToast.shownToastCount() == 2);
		// The backend's alert_list for the device is empty afterwards, so the one alert went away
		// only once.
		assertEquals(0, backend.devices.get(id).getJSONArray("alert_list").length());
		assertEquals(0, alerts.getCount());
	}

	@Test
	public void buttonsOpenTheirScreensAndShareIsForTheMasterOfFewerThanFour() throws Exception {
		// One device of PHONE that already has four members, and one owned by another number with
		// PHONE only as a member, set up the two refusals at the end.
		JSONObject full = backend.addDevice(PHONE, "后窗", "home");
		full.put("member_list", new JSONArray("['13900000001','13900000002','13900000003','13900000004']"));
		JSONObject shared = backend.addDevice("13900000009", "阳台", "home");
		shared.getJSONArray("member_list").put(PHONE);
		ActivityDeviceList list = DeviceListTest.openList().get();

		View view = page(list, id).getView();
		// buttons[i] must open screens[i] with the id as the "device_id" extra. peek leaves the
		// intent queued, and next(list) then checks its class name.
		int[] buttons = {R.id.dev_detail_id, R.id.dev_history_id, R.id.share_dev, R.id.alert_add_layout};
		Class<?>[] screens = {ActivityDeviceDetail.class, ActivityHistory.class, ActivityShareDevice.class,
				ActivityAlertSetting.class};
		for (int i = 0; i < buttons.length; i++) {
			view.findViewById(buttons[i]).performClick();
			assertEquals(id, shadowOf(list).peekNextStartedActivity().getStringExtra("device_id"));
			assertEquals(screens[i].getName(), next(list));
		}
		// Opening the alert setting screen from this page sets the isAddAlert flag.
		assertTrue(PatternPrefs.getInstance().getFlag("isAddAlert"));

		page(list, full.getString("device_id")).getView().findViewById(R.id.share_dev).performClick();
		assertEquals("分享成员已达上限", ShadowToast.getTextOfLatestToast());
		page(list, shared.getString("device_id")).getView().findViewById(R.id.share_dev).performClick();
		assertEquals("成员不能分享设备", ShadowToast.getTextOfLatestToast());
		// Neither refused share started any activity.
		assertNull(shadowOf(list).getNextStartedActivity());
	}
}
