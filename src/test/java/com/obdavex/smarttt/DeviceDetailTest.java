/*
 * Opens ActivityDeviceDetail for the device's master and for a member and drives its rename,
 * member naming, type radio and unbind actions. Every action is checked against the backend
 * record, the screen and the DeviceStore database. The static cache is cleared before database
 * reads, so getDevice returns stored values and not cached ones. setUp binds one member and adds
 * an alert to the backend record after the local copy has been made.
 */
package com.obdavex.smarttt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.smart.device.Alert;
import com.smart.device.DeviceStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import standin.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device detail screen of a master and of a member. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetailTest {
	/**
	 * The member row shows the last four digits of each number, which is why "0001" and "1234"
	 * appear in the expected rows.
	 */
	static final String MASTER = "13800000001";
	static final String MEMBER = "13900001234";
	Backend backend;
	String id;

	/** The master's device with one member, on the stand-in and in the database as the device list stores it. */
	static String device(Backend backend, String... members) throws Exception {
		DeviceStore.devices.clear();
		JSONObject d = backend.addDevice(MASTER, "前门", "home").put("battery", 80).put("type", 1);
		for (String member : members) {
			d.getJSONArray("member_list").put(member);
		}
		store().addFromJson(d);
		return d.getString("device_id");
	}

	static DeviceStore store() {
		return new DeviceStore(RuntimeEnvironment.getApplication());
	}

	static <T extends Activity> T open(Class<T> screen, String phone, String id) {
		// The saved account decides which phone the screen acts for, so it is written before the
		// activity is built.
		TestSupport.saveAccount(phone, "secret", "1");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("device_id", id);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void awaitToast(final String text) throws Exception {
		TestSupport.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Before
	public void setUp() throws Exception {
		backend = TestSupport.backend();
		backend.addUser(MEMBER, "secret");
		id = device(backend, MEMBER);
		MemberListTest.Contacts.register();
		backend.devices.get(id).getJSONArray("alert_list").put(new JSONObject().put("alert_begin", "08:00:00")
				.put("alert_end", "18:00:00").put("alert_type", 3).put("weeks", "0111110"));
	}

	/** Opens the screen and waits for its row of members. */
	static ActivityDeviceDetail detail(String phone, String id) throws Exception {
		final ActivityDeviceDetail a = open(ActivityDeviceDetail.class, phone, id);
		// The member row fills in only after a reply, so the wait makes later reads of the row see
		// its children.
		TestSupport.await(() -> members(a).getChildCount() > 0);
		return a;
	}

	static ViewGroup members(Activity a) {
		// The row is the first child of the horizontal scroll view.
		return (ViewGroup) ((ViewGroup) a.findViewById(R.id.id_horizontalScrollView)).getChildAt(0);
	}

	static String shown(ViewGroup row) {
		// Joins the text of each child with single spaces; the add button contributes "+".
		String s = "";
		for (int i = 0; i < row.getChildCount(); i++) {
			s += ((TextView) row.getChildAt(i)).getText() + " ";
		}
		return s.trim();
	}

	/** Types into the dialog that shows and presses OK. */
	static void answer(String input) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText edit = dialog.findViewById(R.id.name_id);
		(edit != null ? edit : (EditText) shadowOf(dialog).getView()).setText(input);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	int storedType() {
		// Clearing the static cache forces getDevice to read the database.
		DeviceStore.devices.clear();
		return store().getDevice(id).getType();
	}

	@Test
	public void masterSeesTheDeviceAndRenamesIt() throws Exception {
		TestSupport.saveAccount(MASTER, "secret", "1");
		final ActivityDeviceList list = Robolectric.buildActivity(ActivityDeviceList.class).setup().get();
		// Running the download lets the list show the device, so its title can be checked again
		// after the rename.
		Robolectric.buildService(DownloadDevService.class, shadowOf(list).getNextStartedService()).create().startCommand(0, 1);
		TestSupport.await(() -> "前门".equals(list.titleView.getText().toString()));

		ActivityDeviceDetail a = detail(MASTER, id);
		assertEquals("前门", text(a, R.id.nick_name_text));
		assertEquals("剩余电量80%", text(a, R.id.battery_title));
		assertEquals("home", text(a, R.id.ssid_text));
		assertEquals(R.id.radio_window, ((RadioGroup) a.findViewById(R.id.position_group)).getCheckedRadioButtonId());
		assertEquals("剩余电话提醒10次", text(a, R.id.cell));
		ListView alerts = a.findViewById(R.id.alert_time_list);
		assertEquals("08:00:00 ~ 18:00:00", ((Alert) alerts.getItemAtPosition(0)).formatRange());
		// "0001 1234 +" is the master, the member and the add button.
		assertEquals("0001 1234 +", shown(members(a)));
		assertTrue(MemberListTest.Contacts.allClosed());

		a.findViewById(R.id.edit_name_img).performClick();
		answer("后门");
		awaitToast("操作成功");
		assertEquals("后门", backend.devices.get(id).getString("nick_name"));
		assertEquals("后门", text(a, R.id.nick_name_text));
		assertEquals("后门", list.titleView.getText().toString());
		DeviceStore.devices.clear();
		assertEquals("后门", store().getDevice(id).getNickName());

		// Child 1 is the member. Naming it replaces the digits in the row and is kept in the
		// store.
		members(a).getChildAt(1).performClick();
		answer("妈妈");
		assertEquals("0001 妈妈 +", shown(members(a)));
		assertEquals("妈妈", store().lookupMemberName(id, MEMBER));

		a.findViewById(R.id.member_title_layout).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityMemberList.class.getName(), next.getComponent().getClassName());
		assertEquals(id, next.getStringExtra("device_id"));
		// The SSID icon opens the add-device screen with reconfig true and the device id, the same
		// extras that AddDeviceTest's reconfig case uses.
		a.findViewById(R.id.ssid_img).performClick();
		next = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityAddDevice.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("reconfig", false));
		assertEquals(id, next.getStringExtra("id"));
	}

	@Test
	public void aNameWithAForbiddenWordOrSignIsNotSent() throws Exception {
		ActivityDeviceDetail a = detail(MASTER, id);
		// A word, a '#' and a space are each refused on the screen. isIdle shows that no request
		// was sent.
		for (String name : new String[] { "dropbox", "前门#1", "前 门" }) {
			a.findViewById(R.id.edit_name_img).performClick();
			answer(name);
			assertEquals("您输入的名字含有非法字符，请重新输入", ShadowToast.getTextOfLatestToast());
			assertTrue(a.isIdle);
		}
		assertEquals("前门", text(a, R.id.nick_name_text));
	}

	@Test
	public void typeIsStoredAndARefusalPutsTheRadioBack() throws Exception {
		final ActivityDeviceDetail a = detail(MASTER, id);
		a.findViewById(R.id.radio_drawer).performClick();
		awaitToast("操作成功");
		assertEquals(2, backend.devices.get(id).getInt("type"));
		assertEquals(2, storedType());

		// Removing the record on the backend makes the next type change fail there.
		backend.devices.remove(id);
		a.findViewById(R.id.radio_other).performClick();
		awaitToast("修改设备类型失败");
		// After the refusal the radio group goes back to the last type that was stored.
		assertEquals(R.id.radio_drawer, ((RadioGroup) a.findViewById(R.id.position_group)).getCheckedRadioButtonId());
		// Waiting for idle means any late write would already be in the store before it is read.
		TestSupport.await(() -> a.isIdle);
		assertEquals(2, storedType());
	}

	@Test
	public void masterUnbindsTheDeviceEverywhere() throws Exception {
		ActivityDeviceDetail a = detail(MASTER, id);
		a.findViewById(R.id.btn_unbind).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.await(a::isFinishing);
		assertFalse(backend.devices.containsKey(id));
		assertEquals(Collections.emptyList(), store().getDeviceIds());
	}

	@Test
	public void memberMayNotRenameOrReconfigureAndDeletesInstead() throws Exception {
		ActivityDeviceDetail a = detail(MEMBER, id);
		assertEquals(View.GONE, a.findViewById(R.id.edit_name_img).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.ssid_img).getVisibility());
		assertFalse(a.findViewById(R.id.radio_door).isClickable());
		assertEquals("0001 1234", shown(members(a)));
		assertEquals("删除", text(a, R.id.btn_unbind));
		a.findViewById(R.id.btn_unbind).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.await(a::isFinishing);
		// A member's delete removes only this phone from member_list. The device stays bound to
		// the master on the backend and leaves this phone's local store.
		assertEquals(0, backend.devices.get(id).getJSONArray("member_list").length());
		assertEquals(MASTER, backend.devices.get(id).getString("master_user"));
		assertEquals(Collections.emptyList(), store().getDeviceIds());
	}
}
