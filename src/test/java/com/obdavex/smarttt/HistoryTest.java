/*
 * Tests the history screen of one device, whose rows the Backend serves from the shared rows list,
 * all dated last month. history() and row() build those rows, and open() shows the screen as
 * master or member and waits for data. shown() flattens each adapter row to the text of whichever
 * known views it holds. swipeLeft and delete drive the list by touch. Date headers and record rows
 * sit in one adapter, so positions count headers too, and the ListView adds a loading header in
 * front of them.
 */
package com.obdavex.smarttt;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import standin.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The history of a device under date headers, and deleting it. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	Backend backend;
	String id;
	/**
	 * Moved one month back in setUp; row() changes only the day, so every row falls in last month.
	 */
	Calendar month = Calendar.getInstance();
	List<JSONObject> rows = new ArrayList<JSONObject>();
	/**
	 * Counter that gives each row a fresh history_id, starting at 1.
	 */
	int ids;

	@Before
	public void setUp() throws Exception {
		backend = TestSupport.backend();
		id = DeviceDetailTest.device(backend, DeviceDetailTest.MEMBER);
		// The same list object is registered with the backend, so later row() calls and the
		// backend's deletions show up in both places.
		backend.history.put(id, rows);
		month.add(Calendar.MONTH, -1);
		// Installs the one-contact provider, so the screen can look up names and the test can
		// check every cursor was closed.
		MemberListTest.Contacts.register();
	}

	/** Rows of last month's history on the stand-in, oldest first as the sensor reports them. */
	void history(int extra) throws Exception {
		// Extra rows go on day 13, one minute apart from 10:00; with extra = 20 the list needs a
		// further load to show all of them.
		for (int i = 0; i < extra; i++) {
			row(13, String.format("10:%02d:00", i), 0, "");
		}
		row(14, "09:00:00", 0, "");
		row(15, "10:00:00", 1, "");
		row(15, "18:30:00", 8, DeviceDetailTest.MEMBER);
		row(16, "07:00:00", 0, "");
	}

	void row(int day, String time, int status, String phone) throws Exception {
		// Calendar.set changes the shared month in place, and only the day differs between calls.
		month.set(Calendar.DAY_OF_MONTH, day);
		String date = new SimpleDateFormat("yyyy-MM-dd").format(month.getTime());
		rows.add(new JSONObject().put("history_id", ++ids).put("date_time", date + " " + time).put("status", status)
				.put("phone_number", phone).put("frame_counts", 0));
	}

	ActivityHistory open(String phone) throws Exception {
		final ActivityHistory a = DeviceDetailTest.open(ActivityHistory.class, phone, id);
		TestSupport.await(() -> a.adapter.getCount() > 0);
		return a;
	}

	/** What each row shows, one row a line. */
	static List<String> shown(ActivityHistory a) {
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < a.adapter.getCount(); i++) {
			View row = a.adapter.getView(i, null, null);
			String s = "";
			for (int id : new int[] { R.id.week, R.id.year_month, R.id.device_status, R.id.device_time, R.id.user_name,
					R.id.user_status, R.id.user_time }) {
				// Headers and record rows hold different views, and a missing view adds nothing. A
				// header reads as the day followed by the year/month, and a record reads as name,
				// status and time.
				s += row.findViewById(id) == null ? "" : DeviceDetailTest.text(row, id) + " ";
			}
			shown.add(s.trim());
		}
		return shown;
	}

	/** Drags a finger leftwards over the row at this list position; returns the row as drawn then. */
	static View swipeLeft(ListView list, int position) {
		// Idles first so the list has children. The adapter position is turned into a child index
		// by subtracting the first visible position.
		ShadowLooper.idleMainLooper();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float y = row.getTop() + row.getHeight() / 2f;
		// Only DOWN at x 250 and UP at x 50 a tenth of a second later, with no MOVE in between.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 50, y, 0));
		ShadowLooper.idleMainLooper();
		// The child is read again after idling because the list may have rebound it.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Swipes the row at this adapter position (below the list's loading header) and presses its delete button. */
	static void delete(ActivityHistory a, int position) {
		// Adds 1 to skip the loading header at list position 0.
		swipeLeft((ListView) a.findViewById(R.id.history_list), position + 1).findViewById(R.id.delete_btn).performClick();
	}

	@Test
	public void rowsOfTheChosenDayAndBeforeAppearUnderDateHeaders() throws Exception {
		history(0);
		// A status 8 row with no phone shows without a name. It comes first under day 16 because
		// rows are listed newest first.
		row(16, "08:00:00", 8, "");
		final ActivityHistory a = open(DeviceDetailTest.MASTER);
		// Calendar months start at 0, so 1 is added to match the header, as in " 2015/3".
		String ym = " " + month.get(Calendar.YEAR) + "/" + (month.get(Calendar.MONTH) + 1);
		assertEquals(Arrays.asList("16" + ym, "在家 08:00:00", "关闭 07:00:00", "15" + ym, "1234 在家 18:30:00",
				"打开 10:00:00", "14" + ym, "关闭 09:00:00"), shown(a));
		assertTrue(MemberListTest.Contacts.allClosed());

		// With the chosen spinner values the expected rows stop at day 15, so day 16 drops out and
		// five entries remain.
		a.rightButton.performClick();
		((Spinner) a.findViewById(R.id.month_spinner)).setSelection(1);
		ShadowLooper.idleMainLooper();
		((Spinner) a.findViewById(R.id.date_spinner)).setSelection(14);
		a.findViewById(R.id.search_with_time).performClick();
		TestSupport.await(() -> a.adapter.getCount() == 5);
		assertEquals(Arrays.asList("15" + ym, "1234 在家 18:30:00", "打开 10:00:00", "14" + ym, "关闭 09:00:00"), shown(a));
	}

	@Test
	public void masterDeletesARowAndADayAndLoadsMoreAfter() throws Exception {
		history(20);
		final ActivityHistory a = open(DeviceDetailTest.MASTER);
		// The first page holds 24 entries (4 headers and 20 records). Deleting the only row of day
		// 16 takes its header too, leaving 22 entries and 23 backend rows.
		delete(a, 1);
		TestSupport.await(() -> a.adapter.getCount() == 22);
		assertEquals("1234 在家 18:30:00", shown(a).get(1));
		assertEquals(23, rows.size());

		// Swiping day 15's header deletes the whole day: its two rows go with it, leaving 19
		// entries and 21 backend rows.
		delete(a, 0);
		TestSupport.await(() -> a.adapter.getCount() == 19);
		assertEquals("关闭 09:00:00", shown(a).get(1));
		assertEquals(21, rows.size());

		// drawn up to its end, the list loads more: the same day goes on under its header
		ListView list = a.findViewById(R.id.history_list);
		float x = list.getWidth() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 400, 0));
		for (int i = 1; i <= 30; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, i * 50, MotionEvent.ACTION_MOVE, x, 400 - i * 100, 0));
			ShadowLooper.idleMainLooper();
		}
		// A last MOVE far above the list followed by UP ends the drag. The looper idled after
		// every MOVE above, so scrolling ran between them.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 5000, MotionEvent.ACTION_MOVE, x, -2600, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 5000, MotionEvent.ACTION_UP, x, -2600, 0));
		TestSupport.await(() -> a.adapter.getCount() > 19);
		// Day 13's rows 10:19 down to 10:04 were already shown, so the loaded 10:03 row goes on at
		// position 19 under the same header.
		assertEquals("关闭 10:03:00", shown(a).get(19));
	}

	@Test
	public void aMemberCannotDelete() throws Exception {
		history(0);
		ActivityHistory a = open(DeviceDetailTest.MEMBER);
		// List position 2 is the 07:00 row under day 16; for a member, swiping it leaves the
		// delete button hidden.
		assertEquals(View.GONE, swipeLeft((ListView) a.findViewById(R.id.history_list), 2).findViewById(R.id.delete_btn).getVisibility());
	}
}
