package com.obdavex.smarttt;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.obdavex.smarttt.pattern.PatternPrefs;
import com.smart.device.DeviceStore;
import com.smart.kt.view.KtListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.Backend;

import static org.junit.Assert.assertEquals;

/** J11: a sideways swipe over an alert row of the device page shows or hides its delete button. */
@RunWith(RobolectricTestRunner.class)
public class AlertSwipeTest {
	@Before
	public void setUp() {
		DeviceStore.devices.clear();
	}

	/** A finger put on the row's middle, moved sideways by dx in steps, and lifted. */
	private static void swipe(Activity activity, View row, int dx) {
		int[] at = new int[2];
		row.getLocationOnScreen(at);
		float x = at[0] + row.getWidth() / 2, y = at[1] + row.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 4; i++) {
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 4, y, 0));
		}
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, y, 0));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void swipeLeftShowsDeleteAndRightHidesIt() throws Exception {
		Backend backend = TestSupport.backend();
		TestSupport.saveAccount("13800000001", "secret1", backend.addUser("13800000001", "secret1"));
		JSONObject device = backend.addDevice("13800000001", "前门", "home");
		device.getJSONArray("alert_list").put(new JSONObject().put("alert_begin", "08:00:00")
				.put("alert_end", "18:00:00").put("alert_type", 0).put("not_disturb_at_home", 0).put("weeks", "1111111"));
		new DeviceStore(RuntimeEnvironment.getApplication()).addFromJson(device);

		// the device page as the device list's pager shows it, with the prefs the list sets up
		final FragmentActivity list = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		PatternPrefs.init(list);
		final DeviceInfoFragment page = (DeviceInfoFragment) DeviceInfoFragment.newInstance(device.getString("device_id"));
		list.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
		ShadowLooper.idleMainLooper();
		final KtListView alerts = (KtListView) list.findViewById(R.id.alert_list);
		// the user slides the alert panel up to see its rows
		list.findViewById(R.id.slide_btn).performClick();
		TestSupport.await(() -> !page.animating && page.alertLayout.getTop() == page.layoutParams.topMargin
				&& alerts.getChildCount() > 0);

		swipe(list, alerts.getChildAt(0), -150);
		assertEquals(View.VISIBLE, alerts.getChildAt(0).findViewById(R.id.delete_btn).getVisibility());
		swipe(list, alerts.getChildAt(0), 150);
		assertEquals(View.GONE, alerts.getChildAt(0).findViewById(R.id.delete_btn).getVisibility());
	}
}
