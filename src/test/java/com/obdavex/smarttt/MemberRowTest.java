/*
 * Checks the member row of ActivityDeviceDetail. A device owned by the saved account, with one
 * member appended, is loaded into DeviceStore, and the detail screen is opened on its id. The test
 * waits until the row holds three entries: master, member and "+". Tapping the member sets
 * selectedNumber and opens a rename dialog; its positive button updates both the row text and the
 * stored member name. Tapping "+" starts ActivityShareDevice with the same device id.
 */
package com.obdavex.smarttt;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.smart.device.DeviceStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.Backend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The device detail's member row shows master, members and "+"; a tap on one is handled. */
@RunWith(RobolectricTestRunner.class)
public class MemberRowTest {
	@Before
	public void setUp() {
		// DeviceStore.devices is static, so devices left by an earlier test in the same JVM would
		// otherwise appear in this one.
		DeviceStore.devices.clear();
	}

	@Test
	public void tapOnMemberRenamesItAndTapOnPlusOpensSharing() throws Exception {
		Backend backend = TestSupport.backend();
		TestSupport.saveAccount("13800000001", "secret1", backend.addUser("13800000001", "secret1"));
		JSONObject device = backend.addDevice("13800000001", "前门", "home");
		// The member is appended before addFromJson, so the device the store reads already lists
		// it.
		device.getJSONArray("member_list").put("13900001234");
		new DeviceStore(RuntimeEnvironment.getApplication()).addFromJson(device);
		String id = device.getString("device_id");

		final ActivityDeviceDetail detail = Robolectric.buildActivity(ActivityDeviceDetail.class,
				new Intent().putExtra("device_id", id)).setup().get();
		final ViewGroup row = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.id_horizontalScrollView)).getChildAt(0);
		// The row fills asynchronously, hence the wait: child 0 is the master, child 1 the member
		// and child 2 the "+" entry.
		TestSupport.await(() -> row.getChildCount() == 3);
		// An unnamed member shows by its last four digits, so "13900001234" is shown as "1234".
		assertEquals("1234", ((TextView) row.getChildAt(1)).getText().toString());
		assertEquals("+", ((TextView) row.getChildAt(2)).getText().toString());

		row.getChildAt(1).performClick();
		assertEquals("13900001234", detail.selectedNumber);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.name_id)).setText("妈妈");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the positive button before the row text
		// is read.
		ShadowLooper.idleMainLooper();
		assertEquals("妈妈", ((TextView) row.getChildAt(1)).getText().toString());
		// A fresh DeviceStore reads the name back, which proves the rename reached the store and
		// not only the view.
		assertEquals("妈妈", new DeviceStore(detail).lookupMemberName(id, "13900001234"));

		row.getChildAt(2).performClick();
		Intent share = shadowOf(detail).getNextStartedActivity();
		assertEquals(ActivityShareDevice.class.getName(), share.getComponent().getClassName());
		assertEquals(id, share.getStringExtra("device_id"));
	}
}
