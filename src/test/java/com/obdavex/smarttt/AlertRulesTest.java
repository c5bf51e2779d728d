/*
 * Checks the alert rules on Device and the texts that AlertAdapter shows, using alerts built from
 * whole hours. conflicts() turns a list of hour ranges into the subset that hasConflict reports.
 * The one test that moves the default time zone has it restored after every test.
 */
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

/** The alert rules the jobs rest on: conflicts, active alerts and the panel's texts. */
@RunWith(RobolectricTestRunner.class)
public class AlertRulesTest {
	/**
	 * Captured when each test instance is created, before any test changes the default zone.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/**
	 * Hours become "H:00:00" strings. The mode and the seven-character week mask are passed
	 * through as they are.
	 */
	private static Alert alert(int start, int end, int mode, String week) {
		Alert alert = new Alert(AccountUtil.parseTime(start + ":00:00"), AccountUtil.parseTime(end + ":00:00"));
		alert.setMode(mode);
		alert.setWeekMask(week);
		return alert;
	}

	/** "start-end" ranges (hours) that hasConflict reports as a conflict; an edit skips its own alert. */
	private static String conflicts(Device d, String oldKey, String... ranges) {
		StringBuilder s = new StringBuilder();
		for (String r : ranges) {
			String[] h = r.split("-");
			if (d.hasConflict(AccountUtil.parseTime(h[0] + ":00:00"), AccountUtil.parseTime(h[1] + ":00:00"), oldKey != null, oldKey)) {
				s.append(r).append(' ');
			}
		}
		return s.toString().trim();
	}

	@Test
	public void overlapsAndWholeDayAlertsConflict() {
		Device d = new Device();
		assertEquals("", conflicts(d, null, "8-12", "0-0"));
		d.addAlert(alert(8, 12, 0, "1111111"));
		// With 8-12 stored, 12-14 and 6-8 only touch its ends and pass. Partial overlaps,
		// containment, an equal range and the whole-day 0-0 all conflict.
		assertEquals("11-13 7-9 9-11 7-13 8-12 0-0", conflicts(d, null, "12-14", "6-8", "11-13", "7-9", "9-11", "7-13", "8-12", "0-0"));
		// Editing the 08:00 to 12:00 alert leaves it out of the check, so 9-13 has nothing left to
		// hit.
		assertEquals("", conflicts(d, "08:00:00 ~ 12:00:00", "9-13"));

		Device wholeDay = new Device();
		// A 0-0 alert counts as the whole day even with an all-zero week mask, so 13-14 conflicts
		// until that alert is the one being edited.
		wholeDay.addAlert(alert(0, 0, 0, "0000000"));
		assertEquals("13-14", conflicts(wholeDay, null, "13-14"));
		assertEquals("", conflicts(wholeDay, "00:00:00 ~ 00:00:00", "13-14"));
	}

	@Test
	public void activeAlertFollowsDayTimeAndMode() {
		// A zone where it is about noon now, so the rule's clock is far from midnight.
		TimeZone.setDefault(new SimpleTimeZone((int) (43200000L - System.currentTimeMillis() % 86400000L), "noon"));
		StringBuilder notToday = new StringBuilder("1111111");
		// Mask index = DAY_OF_WEEK - 1, so index 0 is Sunday. Clearing today's character gives a
		// mask that is active on every day but today.
		notToday.setCharAt(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1, '0');
		Alert[] alerts = {alert(0, 0, 0, "1111111"), alert(0, 0, 0, notToday.toString()), alert(10, 14, 0, "1111111"),
				alert(10, 14, 3, "1111111"), alert(10, 14, 2, "1111111"), alert(10, 14, 0, notToday.toString()),
				alert(14, 18, 0, "1111111")};
		StringBuilder active = new StringBuilder();
		for (Alert alert : alerts) {
			Device d = new Device();
			d.addAlert(alert);
			active.append(d.hasActiveAlert() ? 1 : 0);
		}
		// At about noon, the whole day today and 10-14 with modes 0 and 3 are active. The whole
		// day on another day, mode 2, 10-14 on another day and 14-18 are not.
		assertEquals("1011000", active.toString());
	}

	@Test
	public void alertRowsShowAllDayAndMidnightAsTwentyFour() {
		AlertAdapter adapter = new AlertAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList(
				alert(0, 0, 2, "1111111"), alert(20, 0, 1, "1111111"))));
		View first = adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
		View second = adapter.getView(1, null, new FrameLayout(RuntimeEnvironment.getApplication()));
		// The 0-0 row reads as 全天, and the midnight end of 20-0 is written as 24:00:00.
		assertEquals(Arrays.asList("全天", "不提醒", "20:00:00 ~ 24:00:00", "电话提醒"), Arrays.asList(
				text(first, R.id.time), text(first, R.id.type), text(second, R.id.time), text(second, R.id.type)));
	}
}
