/*
 * Registers MEMBER and a third phone, and builds a device with DeviceDetailTest.device. It then
 * opens the detail screen as MASTER: the "+" entry leads to ActivityShareDevice, and entering a
 * registered phone sends a request and finishes that screen. Unknown, already shared and short
 * numbers each get their own toast and leave the screen open and idle.
 */
package com.obdavex.smarttt;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The master shares a device with another registered phone. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	Backend backend;
	String id;

	@Before
	public void setUp() throws Exception {
		backend = TestSupport.backend();
		backend.addUser(DeviceDetailTest.MEMBER, "secret");
		backend.addUser("13700005678", "secret");
		id = DeviceDetailTest.device(backend, DeviceDetailTest.MEMBER);
	}

	/**
	 * Fills the phone field and presses ok; the server's answer arrives later, while the length
	 * check answers at once.
	 */
	static void share(ActivityShareDevice a, String phone) {
		((EditText) a.findViewById(R.id.user_name)).setText(phone);
		a.findViewById(R.id.ok).performClick();
	}

	@Test
	public void sharingWithARegisteredPhoneIsAsked() throws Exception {
		ActivityDeviceDetail detail = DeviceDetailTest.detail(DeviceDetailTest.MASTER, id);
		// Child 2 is the "+" entry, after the master and the member.
		DeviceDetailTest.members(detail).getChildAt(2).performClick();
		Intent next = shadowOf(detail).getNextStartedActivity();
		ActivityShareDevice a = Robolectric.buildActivity(ActivityShareDevice.class, next).setup().get();
		share(a, "13700005678");
		TestSupport.await(a::isFinishing);
		assertEquals("分享请求已发送", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unknownSharedOrShortPhonesAreRefused() throws Exception {
		ActivityShareDevice a = DeviceDetailTest.open(ActivityShareDevice.class, DeviceDetailTest.MASTER, id);
		share(a, "13600000000");
		DeviceDetailTest.awaitToast("用户不存在");
		share(a, DeviceDetailTest.MEMBER);
		DeviceDetailTest.awaitToast("该用户已分享过此设备");
		// Ten digits are refused on the phone, so the toast is already there without waiting.
		share(a, "1370000567");
		assertEquals("手机号码应为11位", ShadowToast.getTextOfLatestToast());
		// isIdle is true after three refusals, so no request is left running.
		assertTrue(a.isIdle);
		assertFalse(a.isFinishing());
	}
}
