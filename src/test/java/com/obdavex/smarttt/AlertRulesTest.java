package com.obdavex.smarttt;

import android.view.View;
import android.widget.FrameLayout;

import com.smart.device.AccountUtil;
import com.smart.device.Alert;
import com.smart.device.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static com.obdavex.smarttt.DevicePageTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The alert rules the jobs rest on: conflicts (J12), active alerts (J23/J25) and the panel's texts (J11). */
@RunWith(RobolectricTestRunner.class)
public class AlertRulesTest {
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	private static Alert alert(String start, String end, int mode, String week) {
		Alert alert = new Alert(AccountUtil.parseTime(start), AccountUtil.parseTime(end));
		alert.setMode(mode);
		alert.setWeekMask(week);
		return alert;
	}

	private static boolean conflicts(Device d, String start, String end, String editedKey) {
		return d.noConflict(AccountUtil.parseTime(start), AccountUtil.parseTime(end), editedKey != null, editedKey);
	}

	@Test
	public void overlapsAndWholeDayAlertsConflict() {
		Device d = new Device();
		assertFalse(conflicts(d, "08:00:00", "12:00:00", null));
		d.addAlert(alert("08:00:00", "12:00:00", 0, "1111111"));
		for (String[] free : new String[][] {{"12:00:00", "14:00:00"}, {"06:00:00", "08:00:00"}}) {
			assertFalse(free[0], conflicts(d, free[0], free[1], null));
		}
		for (String[] clash : new String[][] {{"11:00:00", "13:00:00"}, {"07:00:00", "09:00:00"}, {"09:00:00", "11:00:00"},
				{"07:00:00", "13:00:00"}, {"08:00:00", "12:00:00"}, {"00:00:00", "00:00:00"}}) {
			assertTrue(clash[0] + clash[1], conflicts(d, clash[0], clash[1], null));
		}
		// An edit is not checked against the alert it changes.
		assertFalse(conflicts(d, "09:00:00", "13:00:00", "08:00:00 ~ 12:00:00"));

		Device wholeDay = new Device();
		wholeDay.addAlert(alert("00:00:00", "00:00:00", 0, "0000000"));
		assertTrue(conflicts(wholeDay, "13:00:00", "14:00:00", null));
		assertFalse(conflicts(wholeDay, "13:00:00", "14:00:00", "00:00:00 ~ 00:00:00"));
	}

	private static boolean active(String start, String end, int mode, String week) {
		Device d = new Device();
		d.addAlert(alert(start, end, mode, week));
		return d.hasActiveAlert();
	}

	@Test
	public void activeAlertFollowsDayTimeAndMode() {
		// A zone where it is now about noon, so the rule's clock is far from midnight.
		TimeZone.setDefault(new SimpleTimeZone((int) (43200000L - System.currentTimeMillis() % 86400000L), "noon"));
		StringBuilder mask = new StringBuilder("1111111");
		mask.setCharAt(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1, '0');
		String all = "1111111", notToday = mask.toString();

		assertTrue(active("00:00:00", "00:00:00", 0, all));
		assertFalse(active("00:00:00", "00:00:00", 0, notToday));
		assertTrue(active("10:00:00", "14:00:00", 0, all));
		assertTrue(active("10:00:00", "14:00:00", 3, all));
		assertFalse(active("10:00:00", "14:00:00", 2, all));
		assertFalse(active("10:00:00", "14:00:00", 0, notToday));
		assertFalse(active("14:00:00", "18:00:00", 0, all));
	}

	@Test
	public void alertRowsShowAllDayAndMidnightAsTwentyFour() {
		AlertAdapter adapter = new AlertAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList(
				alert("00:00:00", "00:00:00", 2, "1111111"), alert("20:30:00", "00:00:00", 1, "1111111"))));
		View first = adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
		View second = adapter.getView(1, null, new FrameLayout(RuntimeEnvironment.getApplication()));
		assertEquals(Arrays.asList("全天", "不提醒", "20:30:00 ~ 24:00:00", "电话提醒"), Arrays.asList(
				text(first, R.id.time), text(first, R.id.type), text(second, R.id.time), text(second, R.id.type)));
	}
}
