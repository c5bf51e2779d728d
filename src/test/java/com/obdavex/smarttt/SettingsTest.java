/*
 * Checks ActivitySettings against the "user_center" preferences. The ring, vibrate and gesture
 * switches start off, off and on. Each click writes alert_ring, alert_vibrate or pattern_setting,
 * and a newly built activity reads the values back. The change rows start ActivityChangePwd and
 * UnlockGesturePasswordActivity, the latter with change_pattern true. The second test sets the
 * switches through the screen, then checks that both notifying services post with defaults derived
 * from them.
 */
package com.obdavex.smarttt;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import com.obdavex.smarttt.pattern.UnlockGesturePasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings switches in "user_center", the services' notification defaults, and the two change screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private ActivitySettings open() {
		return Robolectric.buildActivity(ActivitySettings.class).setup().get();
	}

	private static boolean checked(ActivitySettings settings, int id) {
		return ((CheckBox) settings.findViewById(id)).isChecked();
	}

	@Test
	public void switchesAreStoredAndReadBackAndChangeRowsOpenTheirScreens() {
		ActivitySettings settings = open();
		assertFalse(checked(settings, R.id.ring_switch));
		assertFalse(checked(settings, R.id.vibrate_switch));
		assertTrue(checked(settings, R.id.gesture_switch));
		settings.findViewById(R.id.ring_switch).performClick();
		settings.findViewById(R.id.vibrate_switch).performClick();
		settings.findViewById(R.id.gesture_switch).performClick();
		assertTrue(TestSupport.userCenter().getBoolean("alert_ring", false));
		assertTrue(TestSupport.userCenter().getBoolean("alert_vibrate", false));
		// pattern_setting is read with default true, so false proves the click stored it.
		assertFalse(TestSupport.userCenter().getBoolean("pattern_setting", true));

		// A newly built activity must take its switches from the stored values.
		settings = open();
		assertTrue(checked(settings, R.id.ring_switch));
		assertTrue(checked(settings, R.id.vibrate_switch));
		assertFalse(checked(settings, R.id.gesture_switch));

		settings.findViewById(R.id.change_pwd).performClick();
		assertEquals(ActivityChangePwd.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		settings.findViewById(R.id.change_pattern).performClick();
		Intent pattern = shadowOf(settings).getNextStartedActivity();
		assertEquals(UnlockGesturePasswordActivity.class.getName(), pattern.getComponent().getClassName());
		assertTrue(pattern.getBooleanExtra("change_pattern", false));
	}

	@Test
	public void notificationDefaultsFollowRingAndVibrate() {
		// Indexed by i, with bit 0 for ring and bit 1 for vibrate: i = 0 gives lights, 1 sound, 2
		// vibrate, and 3 gives sound | vibrate.
		int[] expected = {Notification.DEFAULT_LIGHTS, Notification.DEFAULT_SOUND, Notification.DEFAULT_VIBRATE,
				Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE};
		for (int i = 0; i < 4; i++) {
			ActivitySettings settings = open();
			// A switch is clicked only when it differs, since the preferences persist from the
			// previous round of the loop.
			if (checked(settings, R.id.ring_switch) != ((i & 1) != 0)) {
				settings.findViewById(R.id.ring_switch).performClick();
			}
			if (checked(settings, R.id.vibrate_switch) != ((i & 2) != 0)) {
				settings.findViewById(R.id.vibrate_switch).performClick();
			}

			NotificationManager manager = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
			IFlyPushService push = Robolectric.buildService(IFlyPushService.class).create().get();
			// Command 1245 carries a message, which this service posts under notification id 13.
			push.onHandleIntent(new Intent().putExtra("json", "{\"command\":1245,\"data\":{\"message\":\"hi\"}}"));
			assertEquals(expected[i], shadowOf(manager).getNotification(13).defaults);

			NotificationService udp = Robolectric.buildService(NotificationService.class).create().get();
			// NotificationService posts under id 1, so both services are checked against the same
			// expectation.
			udp.showNotification("hi");
			assertEquals(expected[i], shadowOf(manager).getNotification(1).defaults);
		}
	}
}
