/*
 * Drives NotificationService against the Backend test server. boot() sends the boot broadcast,
 * finds the service intent that the manifest's receiver started, runs that service, and waits
 * until the server has recorded a UDP address for the account. Each test then makes the server
 * send a command, such as a device event, a share request or result, an unbind, a message or a
 * login. It then waits through TestSupport.await for the effect to show in DeviceStore,
 * notifications, dialogs, toasts or broadcasts. download() runs DownloadDevService on the test
 * thread, so the store holds the server's devices before pushes arrive.
 */
package com.obdavex.smarttt;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.smart.device.DeviceStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** NotificationService, started at boot, keeps a heartbeat with the stand-in and handles its UDP pushes. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * PHONE is the account saved on the device; OTHER is a second registered user who acts as
	 * master or member in the share and unbind cases.
	 */
	static final String PHONE = "13800000001", OTHER = "13900000002";
	/**
	 * Action of the intent that starts DownloadDevService; tests that need the store filled before
	 * booting pass it to download().
	 */
	static final String DOWNLOAD = "com.obdavex.smarttt.DOWNLOAD_DEV_SERVICE";
	private Backend backend;
	private Application app;
	/**
	 * Set only by tests that boot; tearDown destroys it when set.
	 */
	private ServiceController<NotificationService> service;

	@Before
	public void setUp() throws Exception {
		DeviceStore.devices.clear();
		// Dialogs are found with getLatestAlertDialog, so one left by an earlier test must not be
		// taken for this test's dialog.
		ShadowAlertDialog.reset();
		backend = TestSupport.backend();
		app = RuntimeEnvironment.getApplication();
		TestSupport.saveAccount(PHONE, "secret1", backend.addUser(PHONE, "secret1"));
		backend.addUser(OTHER, "secret2");
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
	}

	/** Boot: the manifest's receiver starts NotificationService, whose heartbeat reaches the stand-in. */
	static ServiceController<NotificationService> boot(Backend backend) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast is delivered on the main looper, so it must be idled before the started
		// services are read.
		ShadowLooper.idleMainLooper();
		Intent started = null;
		// If several started intents name NotificationService, the last one wins; other services
		// are ignored.
		for (Intent intent : shadowOf(app).getAllStartedServices()) {
			if (new ComponentName(app, NotificationService.class).equals(intent.getComponent())) {
				started = intent;
			}
		}
		// After clearing, getNextStartedService returns only services started after boot, which
		// the share test relies on.
		shadowOf(app).clearStartedServices();
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class, started)
				.create().startCommand(0, 0);
		// The server learns the client's UDP address from the heartbeat; a push sent before this
		// point would have no address to go to.
		TestSupport.await(() -> backend.udpAddresses.containsKey(PHONE));
		return service;
	}

	/** Runs DownloadDevService as Android would for the intent. */
	static void download(Intent intent) {
		// onHandleIntent is called directly on the test thread, so the download has finished when
		// this returns.
		Robolectric.buildIntentService(DownloadDevService.class, intent).create().get().onHandleIntent(intent);
	}

	private String device(String master, String name) throws Exception {
		return backend.addDevice(master, name, "home").getString("device_id");
	}

	static Notification notification(int id) {
		Application app = RuntimeEnvironment.getApplication();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private static String ticker() {
		// NotificationService posts under id 1; this returns null while nothing has been posted
		// there.
		return notification(1) == null ? null : String.valueOf(notification(1).tickerText);
	}

	private static String dialogText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	@Test
	public void deviceEventUpdatesStoreAndOpenPageAndNotifiesUnderActiveAlert() throws Exception {
		String id = device(PHONE, "前门"), quiet = device(PHONE, "后门");
		// Only id gets an alert rule, with every day set in weeks; quiet has none, so an event for
		// quiet must update the store without notifying.
		backend.devices.get(id).put("device_state", 1).getJSONArray("alert_list").put(new JSONObject()
				.put("alert_begin", "00:00:00").put("alert_end", "00:00:00").put("alert_type", 0).put("weeks", "1111111"));
		ActivityDeviceList list = Robolectric.buildActivity(ActivityDeviceList.class).setup().get();
		// Opening the list started the download service; running it here fills the store with both
		// devices.
		download(shadowOf(app).getNextStartedService());
		ShadowLooper.idleMainLooper();
		// Pages to the fragment of id, so the page checked below is the one its push must update.
		for (int i = 0; i < list.devices.size(); i++) {
			if (id.equals(((DeviceInfoFragment) list.devices.get(i)).getDeviceId())) {
				list.devicePager.setCurrentItem(i);
			}
		}
		ShadowLooper.idleMainLooper();
		TextView page = list.pagerAdapter.getItem(list.currentIndex).getView().findViewById(R.id.dev_state_text);
		assertEquals("打开", page.getText().toString());
		service = boot(backend);
		DeviceStore store = new DeviceStore(app);

		// The await below covers only id's change; quiet's new state 1 is checked once that await
		// has passed.
		backend.deviceEvent(quiet, 1, 80);
		backend.deviceEvent(id, 0, 80);
		TestSupport.await(() -> store.getDevice(id).getState() == 0 && "关闭".equals(page.getText().toString()));
		assertEquals(1, store.getDevice(quiet).getState());
		// Closing the device posts no notification; only the later open event posts one under the
		// rule.
		assertNull(notification(1));

		backend.deviceEvent(id, 1, 80);
		TestSupport.await(() -> notification(1) != null && "打开".equals(page.getText().toString()));
		assertEquals(app.getString(R.string.alert_dev_open), ticker());
		assertEquals(1, store.getDevice(id).getState());
	}

	@Test
	public void shareRequestDialogRejectsOrAcceptsAndListsTheDevice() throws Exception {
		String id = device(OTHER, "前门");
		service = boot(backend);
		JSONObject share = new JSONObject().put("master_number", OTHER).put("member_number", PHONE).put("device_id", id);
		String question = app.getString(R.string.share_dev_request, OTHER);

		// The dialog's question names OTHER as the one asking to share.
		backend.handle(1240, share);
		TestSupport.await(() -> question.equals(dialogText()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Reset so the second await cannot match the dialog that was already answered.
		ShadowAlertDialog.reset();
		ShadowLooper.idleMainLooper();
		// A download service is started even after refusing; running it shows the store is still
		// empty.
		download(shadowOf(app).getNextStartedService());
		assertTrue(new DeviceStore(app).getDeviceIds().isEmpty());

		backend.handle(1240, share);
		TestSupport.await(() -> question.equals(dialogText()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		download(shadowOf(app).getNextStartedService());
		assertEquals("前门", new DeviceStore(app).getDevice(id).getNickName());
		// Accepting made PHONE the first member of the device on the server.
		assertEquals(PHONE, backend.devices.get(id).getJSONArray("member_list").getString(0));
	}

	@Test
	public void shareResultToastsAndAddsTheMemberWhenAccepted() throws Exception {
		String id = device(PHONE, "前门");
		// The store is filled first so that an accepted result has a device to add the member to.
		download(new Intent(DOWNLOAD));
		service = boot(backend);
		JSONObject answer = new JSONObject().put("master_number", PHONE).put("member_number", OTHER).put("device_id", id);

		// a status with no text shows nothing, and the next result still comes through
		backend.push(PHONE, 1241, new JSONObject().put("status", 3));
		// answer is changed in place by put, so the later call sends the same object with status
		// 1. Status 0 toasts share_reject and adds no member.
		backend.handle(1270, answer.put("status", 0));
		TestSupport.await(() -> app.getString(R.string.share_reject).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(new DeviceStore(app).getDevice(id).getMembers().contains(OTHER));

		backend.handle(1270, answer.put("status", 1));
		TestSupport.await(() -> app.getString(R.string.share_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList(OTHER), new DeviceStore(app).getDevice(id).getMembers());
	}

	@Test
	public void unbindAndRemovalsReachTheStore() throws Exception {
		String unbound = device(OTHER, "前门"), removedFrom = device(OTHER, "后门"), own = device(PHONE, "窗");
		backend.devices.get(unbound).getJSONArray("member_list").put(PHONE);
		backend.devices.get(removedFrom).getJSONArray("member_list").put(PHONE);
		backend.devices.get(own).getJSONArray("member_list").put(OTHER);
		download(new Intent(DOWNLOAD));
		service = boot(backend);
		DeviceStore store = new DeviceStore(app);
		assertEquals(3, store.getDeviceIds().size());

		// 1257 unbinds a device PHONE was a member of, 1259 removes PHONE from removedFrom, and
		// 1264 removes OTHER from own.
		backend.handle(1257, new JSONObject().put("phone_number", OTHER).put("device_id", unbound));
		backend.handle(1259, new JSONObject().put("phone_number", OTHER).put("device_id", removedFrom).put("client_number", PHONE));
		backend.handle(1264, new JSONObject().put("phone_number", OTHER).put("device_id", own).put("member_number", OTHER));
		// The wait is on the last command's effect; the next line then expects the other two
		// devices gone, leaving only own.
		TestSupport.await(() -> store.getDevice(own).getMembers().isEmpty());
		assertEquals(Arrays.asList(own), store.getDeviceIds());
	}

	/** Also the rule of the notification defaults: ring, vibrate, both, else lights. */
	@Test
	public void offlineAndLeftOpenShowTheirOwnDialogsAndNotifications() throws Exception {
		String id = device(PHONE, "前门");
		download(new Intent(DOWNLOAD));
		service = boot(backend);

		// State 2 brings a dialog that names the device and a ticker that does not.
		backend.deviceEvent(id, 2, 80);
		TestSupport.await(() -> "您的设备\"前门\"已关机，请您查看！".equals(dialogText()) && "您的设备已关机，请您查看！".equals(ticker()));

		backend.deviceEvent(id, 1, 80);
		// Each row is ring, vibrate and the expected defaults; with neither switch on, lights are
		// used.
		int[][] cases = { { 1, 0, Notification.DEFAULT_SOUND }, { 0, 1, Notification.DEFAULT_VIBRATE },
				{ 1, 1, Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE }, { 0, 0, Notification.DEFAULT_LIGHTS } };
		for (int[] c : cases) {
			// commit writes synchronously, so the next push sees the new switches.
			TestSupport.userCenter().edit().putBoolean("alert_ring", c[0] == 1).putBoolean("alert_vibrate", c[1] == 1).commit();
			backend.leftOpen(id);
			// The dialog and ticker are the same every round, so the defaults value is what tells
			// one round from the next.
			TestSupport.await(() -> app.getString(R.string.forget_close, "前门").equals(dialogText())
					&& app.getString(R.string.forget_close_dev).equals(ticker()) && notification(1).defaults == c[2]);
		}
	}

	@Test
	public void serverMessageShowsItsDialog() throws Exception {
		service = boot(backend);
		backend.push(PHONE, 1245, new JSONObject().put("message", "系统维护通知"));
		TestSupport.await(() -> "系统维护通知".equals(dialogText()));
	}

	@Test
	public void loginElsewhereLogsOut() throws Exception {
		ActivityDeviceList list = Robolectric.buildActivity(ActivityDeviceList.class).setup().get();
		service = boot(backend);
		JSONObject login = new JSONObject().put("phone_number", PHONE).put("password", "secret1");
		backend.pushServer.dids.put("here", "YOUR_IFLYTEK_APP_ID");
		// Two logins for the same account from different macs; after the second, the client logs
		// out: the list finishes, a toast shows and the saved password is removed.
		backend.handle(1220, login.put("user_mac", "here"));
		backend.handle(1220, login.put("user_mac", "elsewhere"));
		TestSupport.await(() -> list.isFinishing());
		assertEquals(app.getString(R.string.error_accout_in_other_dev), ShadowToast.getTextOfLatestToast());
		assertNull(TestSupport.userCenter().getString("password", null));
	}

	/** The same datagram twice is handled once; the filter remembers the last ten. */
	@Test
	public void repeatedPacketIsDroppedWithinTheLastTen() throws Exception {
		String id = device(PHONE, "前门");
		download(new Intent(DOWNLOAD));
		service = boot(backend);
		List<DatagramPacket> sent = new ArrayList<DatagramPacket>();
		// Eleven events with the same state, keeping each datagram so that it can be sent again
		// byte for byte.
		for (int i = 0; i < 11; i++) {
			backend.deviceEvent(id, 0, 80);
			sent.add(backend.lastPush);
		}
		// Datagrams 10 and 1 are among the last ten received, so they are dropped. Datagram 0 has
		// left the window, so it is handled again. That gives 11 + 1 = 12 zeros, then the final 1:
		// thirteen entries.
		backend.resend(sent.get(10));
		backend.resend(sent.get(1));
		backend.resend(sent.get(0));
		backend.deviceEvent(id, 1, 80);
		List<Integer> handled = new ArrayList<Integer>();
		TestSupport.await(() -> {
			// Cleared on each poll, so the list reflects one full read of the broadcasts.
			handled.clear();
			// Copied before iterating, as the service may send broadcasts while the list is being
			// read.
			for (Intent intent : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents())) {
				if ("com.obdavex.smarttt.device_state_change".equals(intent.getAction())) {
					handled.add(intent.getIntExtra("dev_state", -1));
				}
			}
			return handled.contains(1);
		});
		assertEquals(Arrays.asList(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1), handled);
	}
}
