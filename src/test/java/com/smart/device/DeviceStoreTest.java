/*
 * Checks DeviceStore's two layers: a static in-memory cache, DeviceStore.devices, and the database
 * that loadAll() reads back after the cache is cleared. Each test writes devices in the server's
 * JSON shape, then compares the Device and Alert objects read from the cache, the database or
 * both.
 */
package com.smart.device;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** The data layer as the screens use it: the device list's JSON in, Device objects out. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStoreTest {
	private DeviceStore store;

	@Before
	public void setUp() {
		// The cache is static and outlives each test, so it is emptied first.
		DeviceStore.devices.clear();
		store = new DeviceStore(RuntimeEnvironment.getApplication());
	}

	static JSONObject device(String id, JSONArray alerts) throws Exception {
		return new JSONObject().put("device_id", id).put("nick_name", "前门").put("master_user", "13800000001")
				.put("battery", 80).put("ssid", "home").put("type", 1).put("online", 1)
				.put("member_list", new JSONArray().put("13900000002")).put("alert_list", alerts);
	}

	static JSONArray workdays() throws Exception {
		// One alert, keyed as "alert_begin ~ alert_end", that is "08:00:00 ~ 18:00:00", with mode
		// 3, at-home flag 1 and week mask 0111110.
		return new JSONArray().put(new JSONObject().put("alert_begin", "08:00:00").put("alert_end", "18:00:00")
				.put("alert_type", 3).put("not_disturb_at_home", 1).put("weeks", "0111110"));
	}

	@Test
	public void storedDeviceReadsBackFromCacheAndDatabase() throws Exception {
		store.addFromJson(device("dev1", workdays()));
		Device cached = store.getDevice("dev1");
		// The same object twice: a cached read does not rebuild the Device.
		assertSame(cached, store.getDevice("dev1"));

		// Emptying the cache makes loadAll() rebuild from the database, which gives a new object
		// with equal values.
		DeviceStore.devices.clear();
		store.loadAll();
		Device loaded = store.getDevice("dev1");
		assertNotSame(cached, loaded);
		for (Device d : Arrays.asList(cached, loaded)) {
			assertEquals("前门", d.getNickName());
			assertEquals("13800000001", d.getMasterNumber());
			assertEquals("home", d.getSsid());
			assertEquals(80, d.getBattery());
			assertEquals(Arrays.asList("13900000002"), d.getMembers());
			assertEquals(Arrays.asList("08:00:00 ~ 18:00:00"), d.getAlertKeys());
			Alert alert = d.getAlert("08:00:00 ~ 18:00:00");
			assertEquals(3, alert.getMode());
			assertEquals(1, alert.getAtHome());
			assertEquals("0111110", alert.getWeekMask());
		}
	}

	@Test
	public void aMemberOfTwoDevicesIsRenamedAndRemovedForOneOnly() throws Exception {
		store.addFromJson(device("devA", workdays()));
		store.addFromJson(device("devB", workdays()));
		DeviceStore.devices.clear();
		store.loadAll();
		// Both devices list the same member number, so the changes below must touch only one
		// device's row.
		assertEquals(Arrays.asList("13900000002"), store.getDevice("devA").getMembers());
		assertEquals(Arrays.asList("13900000002"), store.getDevice("devB").getMembers());

		store.updateMemberRemark("devA", "13900000002", "妈妈");
		store.removeMember("devB", "13900000002");
		DeviceStore.devices.clear();
		store.loadAll();
		// The member is still listed for devA, with its remark, after being removed from devB
		// only.
		assertEquals(Arrays.asList("13900000002"), store.getDevice("devA").getMembers());
		assertEquals("妈妈", store.lookupMemberName("devA", "13900000002"));
		assertEquals(Arrays.asList(), store.getDevice("devB").getMembers());
	}

	@Test
	public void withoutAlertsADisabledPlaceholderStands() throws Exception {
		// An empty alert list still yields one alert: a range of zeros, mode 0 and an all-zero
		// week mask.
		store.addFromJson(device("dev2", new JSONArray()));
		ArrayList<Alert> alerts = store.getDevice("dev2").getAlerts();
		assertEquals(1, alerts.size());
		assertEquals("00:00:00 ~ 00:00:00", alerts.get(0).formatRange());
		assertEquals(0, alerts.get(0).getMode());
		assertEquals("0000000", alerts.get(0).getWeekMask());
	}

	@Test
	public void removeAlertTakesItFromCacheAndDatabase() throws Exception {
		store.addFromJson(device("dev3", workdays()));
		Alert alert = store.getDevice("dev3").getAlert("08:00:00 ~ 18:00:00");
		store.removeAlert("dev3", alert);
		assertNull(store.getDevice("dev3").getAlert("08:00:00 ~ 18:00:00"));

		DeviceStore.devices.clear();
		store.loadAll();
		// After the removal the database also falls back to the placeholder alert, so the
		// placeholder's key is the only one left.
		assertEquals(Arrays.asList("00:00:00 ~ 00:00:00"), store.getDevice("dev3").getAlertKeys());
	}
}
