/*
 * Opens the device page of a one-device list, whose device has an 08:00 to 12:00 daily alert, then
 * adds, edits and deletes alerts through ActivityAlertSetting. After each action the test compares
 * three places: the backend's alert_list, the device_alert rows in the database and the page's
 * alert rows. closed() waits for the setting screen to finish and hands its result to the list, as
 * Android would, before those comparisons.
 */
package com.obdavex.smarttt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.obdavex.smarttt.view.TimePicker;
import com.smart.device.DeviceDatabaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Backend;

import static com.obdavex.smarttt.DevicePageTest.openPanel;
import static com.obdavex.smarttt.DevicePageTest.page;
import static com.obdavex.smarttt.DevicePageTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Alerts are added, edited and deleted from a device page, on the stand-in and in the database. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {
	private Backend backend;
	private String id;
	private ActivityDeviceList list;
	private DeviceInfoFragment page;

	@Before
	public void setUp() throws Exception {
		// standIn clears the cache and logs the user in, device adds the 08:00 to 12:00 alert, and
		// page opens that device's page in the list.
		backend = DeviceListTest.standIn();
		id = DeviceListTest.device(backend);
		list = DeviceListTest.openList().get();
		page = page(list, id);
	}

	/** Opens the setting screen that a click on the page started. */
	private ActivityAlertSetting open() {
		// peek leaves the intent queued, so closed() can later pop it with getNextStartedActivity
		// when it delivers the result.
		return Robolectric.buildActivity(ActivityAlertSetting.class, shadowOf(list).peekNextStartedActivity()).setup().get();
	}

	private ActivityAlertSetting openFirstAlert() throws Exception {
		ListView alerts = openPanel(page);
		alerts.performItemClick(alerts.getChildAt(0), 0, 0);
		return open();
	}

	/**
	 * TimePicker takes the hour as a string; both pickers are set on every call.
	 */
	private static void times(ActivityAlertSetting s, int startHour, int endHour) {
		for (int[] p : new int[][] {{R.id.time_picker_start, startHour}, {R.id.time_picker_end, endHour}}) {
			((TimePicker) s.findViewById(p[0])).setCurrentHour(String.valueOf(p[1]));
		}
	}

	/** Once the reply has closed the screen, hands its result to the page as Android would. */
	private void closed(final ActivityAlertSetting s) throws Exception {
		// The screen finishes once the server's reply arrives. Its result code is then delivered
		// to the list, and the page refreshes from that result.
		TestSupport.await(s::isFinishing);
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), shadowOf(s).getResultCode(), null);
	}

	private List<String> standInAlerts() throws Exception {
		List<String> ranges = new ArrayList<>();
		JSONArray alerts = backend.devices.get(id).getJSONArray("alert_list");
		for (int i = 0; i < alerts.length(); i++) {
			JSONObject a = alerts.getJSONObject(i);
			// Each alert becomes "begin-end type weeks", e.g. "13:00:00-18:00:00 0 0111111".
			ranges.add(a.get("alert_begin") + "-" + a.get("alert_end") + " " + a.get("alert_type") + " " + a.get("weeks"));
		}
		return ranges;
	}

	/** The device's alert rows in the database, and the page's alert rows. */
	private List<String> storedAndShown() {
		List<String> ranges = new ArrayList<>();
		// Columns 2 and 3 hold the begin and end times. The database rows come first in the list,
		// then the page rows.
		Cursor c = new DeviceDatabaseHelper(list).queryByDeviceId("device_alert", id);
		while (c.moveToNext()) {
			ranges.add(c.getString(2) + "-" + c.getString(3));
		}
		c.close();
		for (int i = 0; i < page.alertAdapter.getCount(); i++) {
			ranges.add(text(page.alertAdapter.getView(i, null, new FrameLayout(list)), R.id.time));
		}
		return ranges;
	}

	@Test
	public void badTimesAreRefusedAndAnAddedAlertReachesStandInDatabaseAndPage() throws Exception {
		page.getView().findViewById(R.id.alert_add_layout).performClick();
		ActivityAlertSetting s = open();
		// Each entry is split on spaces into start hour, end hour and expected toast. 11-13 is
		// refused because it overlaps the existing 8-12.
		for (String refused : new String[] {"10 9 结束时间不能早于开始时间", "10 10 开始时间和结束时间不能相同", "11 13 提醒时间与已有提醒冲突"}) {
			String[] c = refused.split(" ");
			times(s, Integer.parseInt(c[0]), Integer.parseInt(c[1]));
			s.findViewById(R.id.save_alert_type).performClick();
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		// None of the refused saves reached the backend.
		assertEquals(1, standInAlerts().size());

		times(s, 13, 18);
		// As the expected "0111111" shows, this click clears the mask's first character.
		s.findViewById(R.id.checkbox_7).performClick();
		s.findViewById(R.id.save_alert_type).performClick();
		closed(s);
		assertTrue(standInAlerts().contains("13:00:00-18:00:00 0 0111111"));
		assertEquals(Arrays.asList("08:00:00-12:00:00", "13:00:00-18:00:00", "08:00:00 ~ 12:00:00", "13:00:00 ~ 18:00:00"),
				storedAndShown());
	}

	@Test
	public void leavingAnEditAsksToSaveItAndDeleteRemovesIt() throws Exception {
		ActivityAlertSetting s = openFirstAlert();
		times(s, 9, 14);
		// Leaving after changing the times raises a save prompt instead of closing the screen.
		s.findViewById(R.id.nav_left).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您已修改提醒设置，是否保存设置？", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		closed(s);
		// Only the times changed; the alert keeps type 3 and its every-day mask.
		assertEquals(Arrays.asList("09:00:00-14:00:00 3 1111111"), standInAlerts());
		assertEquals(Arrays.asList("09:00:00-14:00:00", "09:00:00 ~ 14:00:00"), storedAndShown());

		s = openFirstAlert();
		// On an existing alert the right-hand nav text deletes it.
		s.findViewById(R.id.nav_right_text).performClick();
		closed(s);
		assertEquals(0, standInAlerts().size());
		assertEquals(0, storedAndShown().size());
	}
}
