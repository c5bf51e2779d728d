package com.obdavex.smarttt;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.smart.device.DeviceStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import standin.Backend;

import static org.junit.Assert.assertEquals;

/** J15: the history of a device, by day, and deleting it. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	Backend backend;
	String id;
	Calendar month = Calendar.getInstance();
	List<JSONObject> rows = new ArrayList<JSONObject>();

	@Before
	public void setUp() throws Exception {
		DeviceStore.devices.clear();
		backend = TestSupport.backend();
		JSONObject d = backend.addDevice(DeviceDetailTest.MASTER, "前门", "home");
		d.getJSONArray("member_list").put(DeviceDetailTest.MEMBER);
		id = d.getString("device_id");
		DeviceDetailTest.store().addFromJson(d);
		backend.history.put(id, rows);
		month.add(Calendar.MONTH, -1);
		row(14, "09:00:00", 0, "");
		row(15, "10:00:00", 1, "");
		row(15, "18:30:00", 8, DeviceDetailTest.MEMBER);
		row(16, "07:00:00", 0, "");
	}

	/** A row of last month's history on the stand-in. */
	void row(int day, String time, int status, String phone) throws Exception {
		month.set(Calendar.DAY_OF_MONTH, day);
		String date = new SimpleDateFormat("yyyy-MM-dd").format(month.getTime());
		rows.add(new JSONObject().put("history_id", day * 100 + status)
				.put("date_time", date + " " + time).put("status", status).put("phone_number", phone).put("frame_counts", 0));
	}

	ActivityHistory open(String phone) throws Exception {
		TestSupport.saveAccount(phone, "secret", "1");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityHistory.class).putExtra("device_id", id);
		final ActivityHistory a = Robolectric.buildActivity(ActivityHistory.class, intent).setup().get();
		TestSupport.await(() -> a.adapter.getCount() > 0);
		return a;
	}

	/** What each row shows: its texts, one row a line. */
	static List<String> shown(ActivityHistory a) {
		List<String> rows = new ArrayList<String>();
		ListView list = a.findViewById(R.id.history_list);
		for (int i = 0; i < a.adapter.getCount(); i++) {
			View row = a.adapter.getView(i, null, list);
			StringBuilder b = new StringBuilder();
			for (int id : new int[] { R.id.week, R.id.year_month, R.id.day, R.id.device_status, R.id.device_time,
					R.id.user_name, R.id.user_status, R.id.user_time }) {
				TextView t = row.findViewById(id);
				if (t != null) {
					b.append(t.getText()).append(' ');
				}
			}
			rows.add(b.toString().trim());
		}
		return rows;
	}

	@Test
	public void rowsOfTheChosenDayAndBeforeAppearUnderDateHeaders() throws Exception {
		final ActivityHistory a = open(DeviceDetailTest.MASTER);
		String ym = month.get(Calendar.YEAR) + "/" + (month.get(Calendar.MONTH) + 1);
		assertEquals("16 " + ym, shown(a).get(0).substring(0, ym.length() + 3));
		assertEquals(7, a.adapter.getCount());

		a.rightButton.performClick();
		((Spinner) a.findViewById(R.id.month_spinner)).setSelection(1);
		ShadowLooper.idleMainLooper();
		((Spinner) a.findViewById(R.id.date_spinner)).setSelection(14);
		a.findViewById(R.id.search_with_time).performClick();
		TestSupport.await(() -> a.adapter.getCount() == 5);
		month.set(Calendar.DAY_OF_MONTH, 15);
		String[] week = a.getResources().getStringArray(R.array.day_of_week);
		String day15 = week[month.get(Calendar.DAY_OF_WEEK)];
		month.set(Calendar.DAY_OF_MONTH, 14);
		assertEquals(Arrays.asList("15 " + ym + " " + day15, "1234 在家 18:30:00", "打开 10:00:00",
				"14 " + ym + " " + week[month.get(Calendar.DAY_OF_WEEK)], "关闭 09:00:00"), shown(a));
	}

	@Test
	public void masterDeletesARowAndADay() throws Exception {
		final ActivityHistory a = open(DeviceDetailTest.MASTER);
		delete(a, 1);
		TestSupport.await(() -> a.adapter.getCount() == 5);
		assertEquals("1234 在家 18:30:00", shown(a).get(1));
		assertEquals(3, rows.size());

		delete(a, 0);
		TestSupport.await(() -> a.adapter.getCount() == 2);
		assertEquals("关闭 09:00:00", shown(a).get(1));
		assertEquals(1, rows.size());
	}

	@Test
	public void aMemberCannotDelete() throws Exception {
		ActivityHistory a = open(DeviceDetailTest.MEMBER);
		ListView list = a.findViewById(R.id.history_list);
		swipeLeft(list, 2);
		assertEquals(View.GONE, list.getChildAt(2 - list.getFirstVisiblePosition()).findViewById(R.id.delete_btn).getVisibility());
	}

	/** Drags a finger leftwards over the row at this list position. */
	static void swipeLeft(ListView list, int position) {
		ShadowLooper.idleMainLooper();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float y = row.getTop() + row.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 50, y, 0));
		ShadowLooper.idleMainLooper();
	}

	/** Swipes the row at this adapter position (the list has a header above) and presses its delete button. */
	static void delete(ActivityHistory a, int position) {
		ListView list = a.findViewById(R.id.history_list);
		swipeLeft(list, position + 1);
		View delete = list.getChildAt(position + 1 - list.getFirstVisiblePosition()).findViewById(R.id.delete_btn);
		delete.performClick();
	}
}
