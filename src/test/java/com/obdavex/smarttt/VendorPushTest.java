package com.obdavex.smarttt;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LocalServerSocket;

import com.iflytek.pushclient.PushClient;
import com.iflytek.pushclient.dispatch.AppRegistry;
import com.iflytek.pushclient.dispatch.ConnectManager;
import com.iflytek.pushclient.dispatch.PushSdk;
import com.iflytek.pushclient.manager.PushService;
import com.iflytek.pushclient.util.PreferenceStore;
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
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.Backend;
import standin.PushServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The vendor push client (com.iflytek.pushclient) against the stand-in's push side. */
@RunWith(RobolectricTestRunner.class)
public class VendorPushTest {
	private static final String PHONE = "13800000001";
	/**
	 * What PushServer records for a bound did: one entry holding the app id and the package name.
	 */
	private static final List<String> BOUND = Arrays.asList("YOUR_IFLYTEK_APP_ID com.obdavex.smarttt");
	private Backend backend;
	private PushServer push;
	private Application app;
	/**
	 * Created on the first start and reused after that, so later starts reach the same instance,
	 * as Android keeps one running service of each kind.
	 */
	private ServiceController<PushService> pushService;
	private ServiceController<IFlyPushService> pushWorker;
	/**
	 * Every started-service intent that await() has drained, kept so tests can still find actions
	 * such as LOGIN_SERVICE after the queue is empty.
	 */
	private final List<Intent> started = new ArrayList<Intent>();

	@Before
	public void setUp() throws Exception {
		// Also run before the first test, since an earlier test class in the same run may have
		// left the singletons set.
		endPushProcess();
		// The device cache is static, so devices from an earlier test are dropped.
		DeviceStore.devices.clear();
		backend = TestSupport.backend();
		push = backend.pushServer;
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		endPushProcess();
	}

	/**
	 * Gives access to private fields of the push client; static ones are cleared with set(null,
	 * null).
	 */
	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * Robolectric keeps static fields between tests: the push client of the test before ends as its
	 * process would (connection and local server socket closed), and its singletons start afresh.
	 */
	private static void endPushProcess() throws Exception {
		PushSdk sdk = (PushSdk) field(PushSdk.class, "instance").get(null);
		if (sdk != null) {
			((ConnectManager) field(PushSdk.class, "connectManager").get(sdk)).reset();
			LocalServerSocket socket = (LocalServerSocket) field(PushSdk.class, "localServerSocket").get(sdk);
			if (socket != null) {
				socket.close();
			}
		}
		// With the instances cleared, the next getInstance or init builds fresh ones;
		// PushClient.startWork, for example, calls PreferenceStore.init only when getInstance
		// returns null.
		field(PushSdk.class, "instance").set(null, null);
		field(PreferenceStore.class, "instance").set(null, null);
		field(AppRegistry.class, "instance").set(null, null);
	}

	/** Runs the services the app started, as Android would (one PushService, one IFlyPushService), until the condition holds. */
	private void await(final Callable<Boolean> condition) throws Exception {
		TestSupport.await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Intent i;
				// The loop takes every queued start, including starts made by the services it runs
				// in the same pass, before it checks the condition.
				while ((i = shadowOf(app).getNextStartedService()) != null) {
					started.add(i);
					// An intent without a component is named by its action, which is how
					// LOGIN_SERVICE is recognised.
					String name = i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
					if (name.equals(PushService.class.getName())) {
						if (pushService == null) {
							pushService = Robolectric.buildService(PushService.class).create();
						}
						// withIntent followed by startCommand delivers this intent to the one
						// existing instance.
						pushService.withIntent(i).startCommand(0, 0);
					} else if (name.equals(IFlyPushService.class.getName())) {
						if (pushWorker == null) {
							pushWorker = Robolectric.buildService(IFlyPushService.class).create();
						}
						pushWorker.withIntent(i).startCommand(0, 0);
					} else if (name.equals("com.obdavex.smarttt.LOGIN_SERVICE")) {
						// Unlike the push services, a new LoginService is built for every start.
						Robolectric.buildService(LoginService.class, i).create().startCommand(0, 0);
					}
				}
				return condition.call();
			}
		});
	}

	private static String did() {
		// Gives an empty string when no did is saved, so callers test isEmpty() instead of null.
		return TestSupport.userCenter().getString("did", "");
	}

	private String loggedInDid() {
		// Read under the backend's monitor; the result is null for an unknown user, and otherwise
		// it is the user's did, which optString gives as empty when the field is absent.
		synchronized (backend) {
			JSONObject user = backend.users.get(PHONE);
			return user == null ? null : user.optString("did");
		}
	}

	/** The splash screen starts the push client with an account saved: bound, then logged in with the did. */
	private String launchAndLogIn() throws Exception {
		// addUser returns the user id that is saved with the account, so the login can match this
		// backend user.
		TestSupport.saveAccount(PHONE, "secret1", backend.addUser(PHONE, "secret1"));
		Robolectric.buildActivity(ActivityGuide.class).setup();
		// Done only when the app holds a did and the backend's record for PHONE carries that same
		// did, which shows the login reached the server.
		await(() -> !did().isEmpty() && did().equals(loggedInDid()));
		return did();
	}

	private static Intent find(List<Intent> intents, String action) {
		// A copy is iterated, so the scan isn't disturbed if the list grows meanwhile; it returns
		// the first intent with the action, or null.
		for (Intent i : new ArrayList<Intent>(intents)) {
			if (action.equals(i.getAction())) {
				return i;
			}
		}
		return null;
	}

	@Test
	public void splashBindsTheAppAndTheReceiverKeepsTheDid() throws Exception {
		Robolectric.buildActivity(ActivityGuide.class).setup();
		await(() -> !did().isEmpty());
		String did = did();
		// Without a saved account the first start only binds: the server holds the binding for the
		// did, and no login service is started.
		assertEquals(BOUND, push.bindings.get(did));
		assertNull(find(started, "com.obdavex.smarttt.LOGIN_SERVICE"));

		// with an account saved, the next start finds the app bound and logs in with the same did
		TestSupport.saveAccount(PHONE, "secret1", backend.addUser(PHONE, "secret1"));
		Robolectric.buildActivity(ActivityGuide.class).setup();
		await(() -> did.equals(loggedInDid()));
		// Still one did on the server: the second start reused the bound did instead of getting a
		// new one.
		assertEquals(1, push.dids.size());
	}

	@Test
	public void pushedDeviceEventReachesIFlyPushService() throws Exception {
		launchAndLogIn();
		// The device is registered on the backend and also stored locally, so the pushed event
		// finds it in DeviceStore.
		JSONObject device = backend.addDevice(PHONE, "前门", "home");
		String id = device.optString("device_id");
		DeviceStore store = new DeviceStore(app);
		store.addFromJson(device);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		backend.deviceEvent(id, 1, 10);
		String action = "com.obdavex.smarttt.device_state_change";
		// Waits for both outcomes together: the state-change broadcast and notification 13.
		await(() -> find(shadowOf(app).getBroadcastIntents(), action) != null && shadowOf(nm).getNotification(13) != null);
		Intent change = find(shadowOf(app).getBroadcastIntents(), action);
		assertEquals(id, change.getStringExtra("dev_id"));
		assertEquals(1, change.getIntExtra("dev_state", 0));
		// The state is written to the stored Device, not only broadcast.
		assertEquals(1, store.getDevice(id).getState());
		// opened without an alert set: no alarm; the low battery [1276] notifies
		assertEquals("您有设备电量过低，请及时充电！", shadowOf(nm).getNotification(13).tickerText);
	}

	@Test
	public void shareRequestShowsItsDialogAndTheAnswerGoesToDownloadDevService() throws Exception {
		launchAndLogIn();
		backend.addUser("13900000002", "secret2");
		String id = backend.addDevice("13900000002", "后门", "home").optString("device_id");
		// Code 1240 from the other account asks PHONE to share its device, and the app shows a
		// dialog naming the master's number.
		backend.handle(1240, new JSONObject().put("phone_number", "13900000002")
				.put("master_number", "13900000002").put("member_number", PHONE).put("device_id", id));
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.share_dev_request, "13900000002"), shadowOf(dialog).getMessage());
		// Accepting sends the answer to DOWNLOAD_DEV_SERVICE; await() does not run that service,
		// so only the recorded intent and its extras are checked.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> find(started, "com.obdavex.smarttt.DOWNLOAD_DEV_SERVICE") != null);
		Intent answer = find(started, "com.obdavex.smarttt.DOWNLOAD_DEV_SERVICE");
		assertTrue(answer.getBooleanExtra("share_accept", false));
		assertEquals(1, answer.getIntExtra("accept_result", -1));
		assertEquals("13900000002", answer.getStringExtra("master"));
		assertEquals(id, answer.getStringExtra("device_id"));

		// a request dismissed unanswered lets the next push through: a share result, toasted
		ShadowAlertDialog.reset();
		backend.handle(1240, new JSONObject().put("master_number", "13900000002").put("member_number", PHONE).put("device_id", id));
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// cancel() dismisses the dialog without an answer, so the next push must still be handled.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		String own = backend.addDevice(PHONE, "前门", "home").optString("device_id");
		// Code 1270 reports a share of PHONE's own device to the other number with status 1, which
		// the app shows as the share_success toast.
		backend.handle(1270, new JSONObject().put("master_number", PHONE).put("member_number", "13900000002")
				.put("device_id", own).put("status", 1));
		await(() -> app.getString(R.string.share_success).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The push client's log records of a message: "receive", or "action" and what was done. */
	private List<String> records(String msgId) throws Exception {
		List<String> list = new ArrayList<String>();
		// Each line of pushclient_log is one JSON object; lines with this msgId become "type
		// action", with the space trimmed when action is empty, so a receipt reads "receive" and a
		// deletion reads "action Clear".
		for (String line : Files.readAllLines(app.getFileStreamPath("pushclient_log").toPath())) {
			JSONObject o = new JSONObject(line);
			if (msgId.equals(o.optString("msgId"))) {
				list.add((o.optString("type") + " " + o.optString("action")).trim());
			}
		}
		return list;
	}

	@Test
	public void notificationIsShownOnceItsClickOpensTheAppAndItsDeleteIsRecorded() throws Exception {
		launchAndLogIn();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		String first = push.notification(did(), "门磁", "欢迎使用");
		// A resent message must not be shown twice: three sends give two notifications and a
		// single receive record for the first message.
		push.resend(first);
		push.notification(did(), "门磁", "第二条");
		await(() -> shadowOf(nm).size() == 2);
		assertEquals(Arrays.asList("receive"), records(first));
		Notification shown = shadowOf(nm).getAllNotifications().stream()
				.filter(n -> "欢迎使用".equals(String.valueOf(shadowOf(n).getContentText()))).findFirst().get();
		assertEquals("门磁", shadowOf(shown).getContentTitle());

		// The click's content intent must open ActivityGuide, which the log records as StartApp.
		shown.contentIntent.send();
		Intent[] opened = new Intent[1];
		await(() -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(ActivityGuide.class.getName(), opened[0].getComponent().getClassName());
		// The delete intent is logged as Clear, after the StartApp record from the click.
		shown.deleteIntent.send();
		await(() -> records(first).contains("action Clear"));
		assertEquals(Arrays.asList("receive", "action StartApp", "action Clear"), records(first));
	}

	/** A bind lost to a network error, with the did known, runs again when the network comes back. */
	@Test
	public void bindLostToTheNetworkRunsAgainWhenItComesBack() throws Exception {
		String did = launchAndLogIn();
		AppRegistry registry = AppRegistry.getInstance(app);
		// The registry and the server's bindings are cleared so that a fresh bind is needed, and a
		// bind server on port 1 instead of PushServer.PORT makes that bind fail.
		registry.clear();
		push.bindings.clear();
		registry.setBindServer("push.example:1");
		PushClient.startWork(app, "YOUR_IFLYTEK_APP_ID");
		// The push SDK's private list of pending work; the test waits until the failed bind is
		// queued there.
		List<?> pending = (List<?>) field(PushSdk.class, "pendingTasks").get(PushSdk.getInstance(app));
		await(() -> !pending.isEmpty());
		registry.setBindServer("push.example:" + PushServer.PORT);
		// With the real port restored, a connectivity broadcast must run the queued bind again for
		// the known did.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await(() -> BOUND.equals(push.bindings.get(did)));
	}

	@Test
	public void reLoginCommandClearsTheDidAndBindsAgain() throws Exception {
		String old = launchAndLogIn();
		// The server's re-login command must make the app drop its did, bind again and log in with
		// the new did.
		push.relogin(old);
		await(() -> !did().equals(old) && did().equals(loggedInDid()));
		assertEquals(BOUND, push.bindings.get(did()));
	}
}
