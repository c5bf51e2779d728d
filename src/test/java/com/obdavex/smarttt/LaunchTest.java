/*
 * Tests where the splash screen, ActivityGuide, leads. launch() builds it, checks that nothing has
 * started at 1.9 s, runs 0.2 s more and returns the intent started. The preferences saved between
 * calls (start_guide, pattern_setting and the saved account) decide between the guide, login,
 * gesture screen and device list.
 */
package com.obdavex.smarttt;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.obdavex.smarttt.pattern.UnlockGesturePasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The splash screen waits two seconds and routes by the saved account. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	private Intent launch() {
		ActivityGuide guide = Robolectric.buildActivity(ActivityGuide.class).setup().get();
		// 1900 ms and then 200 ms more bracket the delay: nothing has started by 1.9 s, and a
		// screen has started by 2.1 s.
		ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(guide).getNextStartedActivity());
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		return shadowOf(guide).getNextStartedActivity();
	}

	@Test
	public void withoutAccountShowsTheGuideOnceThenLoginWithItsInputs() {
		assertEquals(StartGuide.class.getName(), launch().getComponent().getClassName());
		// Once start_guide is true the guide is skipped and login comes next.
		TestSupport.userCenter().edit().putBoolean("start_guide", true).commit();
		Intent next = launch();
		assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
		// The login screen built from the routing intent must hold both inputs and both buttons.
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, next).setup().get();
		assertNotNull((EditText) login.findViewById(R.id.phone_number));
		assertNotNull((EditText) login.findViewById(R.id.pwd));
		assertNotNull((Button) login.findViewById(R.id.login));
		assertNotNull((Button) login.findViewById(R.id.register));
	}

	@Test
	public void savedPasswordGoesToGestureOrDeviceList() {
		// With a saved account, the route goes to the gesture screen unless pattern_setting is
		// turned off.
		TestSupport.saveAccount("13800000001", "secret1", "7");
		assertEquals(UnlockGesturePasswordActivity.class.getName(), launch().getComponent().getClassName());
		TestSupport.userCenter().edit().putBoolean("pattern_setting", false).commit();
		assertEquals(ActivityDeviceList.class.getName(), launch().getComponent().getClassName());
	}
}
