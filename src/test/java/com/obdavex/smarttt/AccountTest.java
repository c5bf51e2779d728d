/*
 * Robolectric tests that drive the account screens and LoginService against the backend object
 * from TestSupport. A test types into EditTexts and clicks buttons. It then waits with
 * TestSupport.await for the toast a reply brings, or for the activity to finish. Finally it checks
 * the stored user_center values and the backend's users map. Replies arrive from outside the test
 * thread, so the tests poll instead of asserting right after a click. The helpers type, click,
 * awaitToast, next and login keep each step to one line.
 */
package com.obdavex.smarttt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Message;
import android.widget.EditText;
import android.widget.TextView;

import com.obdavex.smarttt.pattern.UnlockGesturePasswordActivity;
import com.smart.device.DeviceStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import standin.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login, registration, password reset and change, relogin and logout against the stand-in, and the request rules of ActivityCommon they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Eleven digits. The login test uses a ten-digit number to trigger the length error.
	 */
	static final String PHONE = "13800000001";
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		// DeviceStore.devices is static and would otherwise carry devices from one test into the
		// next.
		DeviceStore.devices.clear();
		backend = TestSupport.backend();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Waits for the toast the reply brings, then clears toasts for the next step. */
	static void awaitToast(int resId) throws Exception {
		// The expected text is resolved from the same resources the app uses, so the comparison is
		// exact.
		final String text = RuntimeEnvironment.getApplication().getString(resId);
		TestSupport.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	/**
	 * Returns the class name of the next started activity, or null when none is left. The returned
	 * intent is removed, so each start is seen only once.
	 */
	static String next(Activity a) {
		Intent next = shadowOf(a).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	/**
	 * Returns right after the click, so the login request may still be in flight.
	 */
	static ActivityLogin login(String phone, String password) {
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		type(login, R.id.phone_number, phone);
		type(login, R.id.pwd, password);
		click(login, R.id.login);
		return login;
	}

	@Test
	public void loginChecksInputAndAccount() throws Exception {
		String userId = backend.addUser(PHONE, "secret1");
		// A ten-digit number is rejected before any request is made, so the toast is already there
		// and the screen stays idle.
		ActivityLogin login = login("1380000000", "secret1");
		assertEquals(login.getString(R.string.phone_len_error), ShadowToast.getTextOfLatestToast());
		assertTrue(login.isIdle);

		// An unknown number gives user_not_exist, and the right number with a wrong password gives
		// pwd_error. Neither starts another screen.
		type(login, R.id.phone_number, "13800000009");
		click(login, R.id.login);
		awaitToast(R.string.user_not_exist);
		type(login, R.id.phone_number, PHONE);
		type(login, R.id.pwd, "wrong1");
		click(login, R.id.login);
		awaitToast(R.string.pwd_error);
		assertNull(next(login));

		type(login, R.id.pwd, "secret1");
		click(login, R.id.login);
		// A good login finishes the screen, opens the gesture lock and stores the phone number,
		// password and the backend's user id.
		TestSupport.await(() -> login.isFinishing());
		assertEquals(UnlockGesturePasswordActivity.class.getName(), next(login));
		assertEquals(PHONE, TestSupport.userCenter().getString("phone_number", null));
		assertEquals("secret1", TestSupport.userCenter().getString("password", null));
		assertEquals(userId, TestSupport.userCenter().getString("user_id", null));
	}

	@Test
	public void registerWithSmsCodeAndCountdown() throws Exception {
		// The controller is kept so the screen can be paused and resumed in the middle of the
		// countdown.
		ActivityController<ActivityRegister> screen = Robolectric.buildActivity(ActivityRegister.class).setup();
		ActivityRegister reg = screen.get();
		TextView sms = (TextView) reg.findViewById(R.id.sms_btn);
		type(reg, R.id.user_name, PHONE);
		click(reg, R.id.sms_btn);
		// Waits both for the backend to hold a code for the phone and for the screen to be idle
		// again.
		TestSupport.await(() -> backend.smsCodes.containsKey(PHONE) && reg.isIdle);
		assertFalse(sms.isEnabled());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The countdown shows the remaining seconds in brackets. After 1 second the label reads
		// (59), after 59 seconds the button is still disabled, and by 64 seconds it is enabled
		// again.
		assertEquals(reg.getString(R.string.get_sms_code) + "(59)", sms.getText().toString());
		// away to read the SMS and back: the countdown goes on
		screen.pause().resume();
		ShadowLooper.idleMainLooper(58, TimeUnit.SECONDS);
		assertFalse(sms.isEnabled());
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertTrue(sms.isEnabled());
		assertEquals(reg.getString(R.string.get_sms_code), sms.getText().toString());

		String code = backend.smsCodes.get(PHONE);
		type(reg, R.id.pwd, "secret1");
		// Builds a code that always differs in its first character: "1234" becomes "2234", and
		// "5678" becomes "1678".
		type(reg, R.id.sms_code, code.charAt(0) == '1' ? "2" + code.substring(1) : "1" + code.substring(1));
		click(reg, R.id.ok);
		awaitToast(R.string.sms_error);
		type(reg, R.id.sms_code, code);
		click(reg, R.id.ok);
		awaitToast(R.string.success);
		assertTrue(reg.isFinishing());
		// The user id stored on the phone must be the one the backend created, and the backend
		// must hold the chosen password.
		assertEquals(backend.users.get(PHONE).optString("user_id"), TestSupport.userCenter().getString("user_id", null));
		assertEquals("secret1", backend.users.get(PHONE).optString("password"));

		// A second registration with the same number is refused at the SMS step, and the SMS
		// button stays usable.
		ActivityRegister again = Robolectric.buildActivity(ActivityRegister.class).setup().get();
		type(again, R.id.user_name, PHONE);
		click(again, R.id.sms_btn);
		awaitToast(R.string.user_already_register);
		assertTrue(again.findViewById(R.id.sms_btn).isEnabled());
	}

	@Test
	public void forgottenPasswordIsResetWithSmsCode() throws Exception {
		backend.addUser(PHONE, "secret1");
		ActivityController<ActivityGetPwd> screen = Robolectric.buildActivity(ActivityGetPwd.class).setup();
		ActivityGetPwd getPwd = screen.get();
		type(getPwd, R.id.user_name, PHONE);
		click(getPwd, R.id.get_sms_btn);
		TestSupport.await(() -> backend.smsCodes.containsKey(PHONE) && getPwd.isIdle);
		screen.pause().resume();
		// 62 seconds is past the countdown, so the button is enabled again even after the pause
		// and resume.
		ShadowLooper.idleMainLooper(62, TimeUnit.SECONDS);
		assertTrue(getPwd.findViewById(R.id.get_sms_btn).isEnabled());
		// a reply of another status has no text to show
		ShadowToast.reset();
		// onResponse is called directly with status 9, which is not a status this reply handles.
		getPwd.onResponse(getPwd.RESPONSE_CHANGE_PWD, new JSONObject().put("status", 9));
		assertEquals(0, ShadowToast.shownToastCount());
		type(getPwd, R.id.pwd, "newpwd1");
		type(getPwd, R.id.sms_code, backend.smsCodes.get(PHONE));
		click(getPwd, R.id.ok);
		awaitToast(R.string.success);
		assertTrue(getPwd.isFinishing());

		// Only the new password is tried, and the login succeeds.
		ActivityLogin login = login(PHONE, "newpwd1");
		TestSupport.await(() -> login.isFinishing());
		assertEquals(UnlockGesturePasswordActivity.class.getName(), next(login));
	}

	@Test
	public void changePasswordNeedsTheOldOne() throws Exception {
		// Stores the account locally as well as in the backend, so the change screen can prefill
		// the number.
		TestSupport.saveAccount(PHONE, "secret1", backend.addUser(PHONE, "secret1"));
		ActivityChangePwd change = Robolectric.buildActivity(ActivityChangePwd.class).setup().get();
		assertEquals(PHONE, ((EditText) change.findViewById(R.id.user_name)).getText().toString());
		type(change, R.id.old_pwd, "wrong1");
		// A five-character new password is rejected with pwd_len_error. The wrong old password
		// then gives error_change_pwd and leaves the stored password unchanged.
		type(change, R.id.new_pwd, "abcde");
		type(change, R.id.new_pwd_again, "abcde");
		click(change, R.id.ok);
		awaitToast(R.string.pwd_len_error);
		type(change, R.id.new_pwd, "newpwd1");
		type(change, R.id.new_pwd_again, "newpwd1");
		click(change, R.id.ok);
		awaitToast(R.string.error_change_pwd);
		assertEquals("secret1", TestSupport.userCenter().getString("password", null));

		// With the right old password, the new one is saved both on the phone and in the backend.
		type(change, R.id.old_pwd, "secret1");
		click(change, R.id.ok);
		awaitToast(R.string.success);
		assertTrue(change.isFinishing());
		assertEquals("newpwd1", TestSupport.userCenter().getString("password", null));
		assertEquals("newpwd1", backend.users.get(PHONE).optString("password"));
	}

	/** The push client's bind broadcast starts LoginService by its action; it runs as Android runs it. */
	private ServiceController<LoginService> bindStartsLoginService() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The same broadcast action, method and extras as the push client's bind message.
		app.sendBroadcast(new Intent("com.iflytek.pushclient.action.RECEIVE").putExtra("method", "method_bind")
				.putExtra("did", "did-1").putExtra("appId", "app"));
		ShadowLooper.idleMainLooper();
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Skips services started for other reasons until it finds the one with the LoginService
		// action.
		while (start != null && !"com.obdavex.smarttt.LOGIN_SERVICE".equals(start.getAction())) {
			start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		}
		// Resolving through the package manager proves the manifest maps that action to
		// LoginService. The service is then built from the same intent and run through onCreate
		// and onStartCommand with flags 0 and startId 1.
		ResolveInfo info = app.getPackageManager().resolveService(start, 0);
		assertEquals(LoginService.class.getName(), info.serviceInfo.name);
		return Robolectric.buildService(LoginService.class, start).create().startCommand(0, 1);
	}

	@Test
	public void loginServiceLogsInAgainOrAsksForRelogin() throws Exception {
		TestSupport.saveAccount(PHONE, "secret1", backend.addUser(PHONE, "secret1"));
		ServiceController<LoginService> ok = bindStartsLoginService();
		// The relogin sends the bound device id, which the backend stores on the user. Once
		// loggingIn clears, no relogin dialog may be showing.
		TestSupport.await(() -> "did-1".equals(backend.users.get(PHONE).optString("did")));
		TestSupport.await(() -> !ok.get().loggingIn);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		ok.destroy();

		// no reply, as when the server cannot be reached: the wait ends as well
		LoginService unreachable = Robolectric.buildService(LoginService.class).create().get();
		unreachable.loggingIn = true;
		unreachable.handler.sendEmptyMessage(1);
		ShadowLooper.idleMainLooper();
		assertFalse(unreachable.loggingIn);

		// Changing the password in the backend makes the saved password wrong. The service then
		// shows the relogin dialog and removes the stored password.
		backend.users.get(PHONE).put("password", "changed1");
		ServiceController<LoginService> refused = bindStartsLoginService();
		TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(refused.get().getString(R.string.login_agin), shadowOf(dialog).getMessage().toString());
		assertNull(TestSupport.userCenter().getString("password", null));
		refused.get().loggingIn = false; // its button ends the process; let the worker finish instead
		refused.destroy();
	}

	@Test
	public void logoutClearsAccountGestureAndDevices() throws Exception {
		TestSupport.saveAccount(PHONE, "secret1", backend.addUser(PHONE, "secret1"));
		// Saves a gesture pattern and one device first, so the logout has something of each kind
		// to clear.
		App.getInstance().getGestureLockManager().savePattern("1478");
		DeviceStore store = new DeviceStore(RuntimeEnvironment.getApplication());
		store.addFromJson(backend.addDevice(PHONE, "前门", "home"));
		ActivityUserCenter center = Robolectric.buildActivity(ActivityUserCenter.class).setup().get();
		click(center, R.id.logout_btn);
		TestSupport.await(() -> center.isFinishing());
		assertEquals(ActivityLogin.class.getName(), next(center));
		assertNull(TestSupport.userCenter().getString("password", null));
		assertNull(App.getInstance().getGestureLockManager().getPattern());
		// The static list is emptied so that loadAll reads only what is still in storage. A count
		// of 0 proves the stored devices were removed.
		DeviceStore.devices.clear();
		store.loadAll();
		assertEquals(0, store.deviceCount());
		// The logout broadcast must be the first one the application sent during the test.
		assertEquals("com.obdavex.smarttt.logout",
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void oneRequestAtATimeAndNoneWithoutNetwork() throws Exception {
		backend.addUser(PHONE, "secret1");
		// The first click sends a request for an unknown number.
		ActivityLogin login = login("13800000009", "secret1");
		type(login, R.id.phone_number, PHONE);
		// The second click comes while the first reply is still pending, so it is ignored.
		click(login, R.id.login); // still waiting for the first reply: ignored
		awaitToast(R.string.user_not_exist);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(next(login));
		// awaitToast cleared the toast, so a null here means the ignored click never produced a
		// later reply. The extra second of looper time confirms no screen was started either.
		assertNull(ShadowToast.getTextOfLatestToast());

		ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the click shows no_network at once, the screen stays idle and no
		// request thread is made.
		shadowOf(cm).setActiveNetworkInfo(null);
		click(login, R.id.login);
		assertEquals(login.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
		assertTrue(login.isIdle);
		assertNull(login.requestThread);
	}

	@Test
	public void replyWithoutDataObjectNeverReachesOnResponse() throws Exception {
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		// Three replies are sent: one without data, one where data is a string, and one where data
		// is an empty object.
		for (String reply : new String[] { "{\"command\":1221}", "{\"command\":1221,\"data\":\"x\"}",
				"{\"command\":1221,\"data\":{}}" }) {
			// Skips the network by posting each raw reply to the activity's handler with what 1,
			// with the reply text under recv_data.
			Message msg = login.handler.obtainMessage(1);
			Bundle b = new Bundle();
			b.putString("recv_data", reply);
			msg.setData(b);
			msg.sendToTarget();
			// Idling after each message makes every reply fully handled before the next one is
			// sent.
			ShadowLooper.idleMainLooper();
		}
		// only the last reply, with a data object (no status: 0), reaches onResponse
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(login.getString(R.string.time_out), ShadowToast.getTextOfLatestToast());
	}
}
