package com.obdavex.smarttt;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import standin.Backend;

/** Shared by the tests: the stand-in backend and waiting for a reply to reach the main thread. */
class TestSupport {
	static Backend backend() throws Exception {
		Backend backend = Backend.start();
		backend.reset();
		return backend;
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// Sleeping lets the backend's reply arrive on its own thread, and idling then runs
			// what it posted to the main looper before the condition is checked again.
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	static SharedPreferences userCenter() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("user_center", Context.MODE_PRIVATE);
	}

	/** Saves the account as a login does. */
	static void saveAccount(String phone, String password, String userId) {
		// commit() writes synchronously, so an activity built right after reads this account.
		userCenter().edit().putString("phone_number", phone).putString("password", password)
				.putString("user_id", userId).commit();
	}
}
