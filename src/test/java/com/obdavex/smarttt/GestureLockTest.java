/*
 * Tests the gesture pattern screen through login, restart, logout and a change of pattern from
 * settings. Each test logs in on the real login screen against a Backend user, takes the intent
 * that login starts and builds the gesture screen from it. tap() clicks numbered points by their
 * tag, drag() sends one continuous touch over them, and both then press OK and return the class of
 * the screen opened. The pattern set in one activity instance is checked by later instances in the
 * same test, so the order of set, check and logout steps matters.
 */
package com.obdavex.smarttt;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obdavex.smarttt.pattern.UnlockGesturePasswordActivity;
import com.smart.device.DeviceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The gesture lock after login, on restart and after logout; changing the pattern from settings. */
@RunWith(RobolectricTestRunner.class)
public class GestureLockTest {
	@Before
	public void setUp() throws Exception {
		// DeviceStore's static device map is cleared, so no device from an earlier test reaches
		// these screens.
		DeviceStore.devices.clear();
		TestSupport.backend().addUser("13800000001", "secret1");
	}

	/** Types the account into the login screen, logs in and returns the screen it opens. */
	private Intent login() throws Exception {
		final Activity login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		((EditText) login.findViewById(R.id.phone_number)).setText("13800000001");
		((EditText) login.findViewById(R.id.pwd)).setText("secret1");
		login.findViewById(R.id.login).performClick();
		// Login finishes some time after the click, so the test waits for the screen to finish
		// before it reads the intent that was started.
		TestSupport.await(() -> login.isFinishing());
		return shadowOf(login).getNextStartedActivity();
	}

	private static UnlockGesturePasswordActivity gesture(Intent intent) {
		// Fails unless the intent targets the gesture screen. The screen is then built with that
		// same intent, so it sees exactly what its caller passed.
		assertEquals(UnlockGesturePasswordActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(UnlockGesturePasswordActivity.class, intent).setup().get();
	}

	private static String hint(Activity gesture) {
		return ((TextView) gesture.findViewById(R.id.gesture_hint)).getText().toString();
	}

	/** Taps the points in order, then OK; returns the screen opened, or null. */
	private static String tap(Activity gesture, String points) {
		for (char c : points.toCharArray()) {
			// Points are found by a view tag equal to the digit as a string; for example, "147"
			// clicks the tags "1", "4" and "7".
			gesture.getWindow().getDecorView().findViewWithTag(String.valueOf(c)).performClick();
		}
		return confirm(gesture);
	}

	/** Puts a finger on the first point, moves it across the others, lifts it, then OK. */
	private static String drag(Activity gesture, String points) {
		long t = SystemClock.uptimeMillis();
		// Runs length+1 times. Index 0 is DOWN on the first point, the middle indexes are MOVEs,
		// and the last index repeats the last point through Math.min for the UP. For example,
		// "369" sends DOWN 3, MOVE 6, MOVE 9, UP 9.
		for (int i = 0; i <= points.length(); i++) {
			View point = gesture.getWindow().getDecorView()
					.findViewWithTag(String.valueOf(points.charAt(Math.min(i, points.length() - 1))));
			int[] at = new int[2];
			point.getLocationOnScreen(at);
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length() ? MotionEvent.ACTION_UP
					: MotionEvent.ACTION_MOVE;
			// Each event lands on the centre of its point on screen, and event times step one
			// millisecond from t.
			gesture.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action,
					at[0] + point.getWidth() / 2, at[1] + point.getHeight() / 2, 0));
		}
		return confirm(gesture);
	}

	private static String confirm(Activity gesture) {
		gesture.findViewById(R.id.gesture_ok).performClick();
		Intent next = shadowOf(gesture).getNextStartedActivity();
		// null means pressing OK started no screen.
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void patternSetAfterLoginUnlocksAfterRestartAndLogoutClearsIt() throws Exception {
		UnlockGesturePasswordActivity set = gesture(login());
		assertEquals(set.getString(R.string.gesture_set), hint(set));
		// Seven points set by dragging; after the pattern is set, the screen goes straight to the
		// device list.
		assertEquals(ActivityDeviceList.class.getName(), drag(set, "1235789"));

		// restart: the splash screen opens the gesture screen, which checks the saved pattern
		UnlockGesturePasswordActivity check = gesture(new Intent(set, UnlockGesturePasswordActivity.class));
		assertEquals(check.getString(R.string.gesture_check), hint(check));
		// A five-point prefix of the saved pattern is rejected: no screen opens, an error toast
		// shows and the check screen stays open.
		assertNull(tap(check, "12357"));
		assertEquals(check.getString(R.string.gesture_error), ShadowToast.getTextOfLatestToast());
		assertFalse(check.isFinishing());
		assertEquals(ActivityDeviceList.class.getName(), tap(check, "1235789"));

		final Activity center = Robolectric.buildActivity(ActivityUserCenter.class).setup().get();
		center.findViewById(R.id.logout_btn).performClick();
		TestSupport.await(() -> center.isFinishing());
		assertEquals(ActivityLogin.class.getName(),
				shadowOf(center).getNextStartedActivity().getComponent().getClassName());

		// The set hint shows again after logout and a new pattern "369" is accepted, so logout
		// dropped the old one.
		UnlockGesturePasswordActivity again = gesture(login());
		assertEquals(again.getString(R.string.gesture_set), hint(again));
		assertEquals(ActivityDeviceList.class.getName(), tap(again, "369"));
		assertEquals(ActivityDeviceList.class.getName(),
				tap(gesture(new Intent(again, UnlockGesturePasswordActivity.class)), "369"));
	}

	@Test
	public void changePatternFromSettingsReplacesItAndReturns() throws Exception {
		// Sets "147" as the pattern right after login.
		tap(gesture(login()), "147");
		Activity settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
		settings.findViewById(R.id.change_pattern).performClick();
		UnlockGesturePasswordActivity change = gesture(shadowOf(settings).getNextStartedActivity());
		assertEquals(change.getString(R.string.gesture_set), hint(change));
		// In change mode, setting "159" starts nothing and finishes the screen, handing control
		// back to settings.
		assertNull(tap(change, "159"));
		assertTrue(change.isFinishing());

		UnlockGesturePasswordActivity check = gesture(new Intent(settings, UnlockGesturePasswordActivity.class));
		// The old pattern no longer unlocks; only the new one does.
		assertNull(tap(check, "147"));
		assertEquals(ActivityDeviceList.class.getName(), tap(check, "159"));
	}
}
