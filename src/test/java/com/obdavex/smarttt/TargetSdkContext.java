/*
 * Lets the app start services with implicit intents under Robolectric, by running ContextImpl's
 * check only when the application's target SDK is 21 or above.
 */
package com.obdavex.smarttt;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host as Android is: an implicit service intent is refused only from target SDK 21 on (the
 * app's is 19). Registered for every test in robolectric.properties.
 */
@Implements(className = "android.app.ContextImpl")
public class TargetSdkContext extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent service) {
		// The target SDK is read on every call, so a test that raises it gets the check again.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
			super.validateServiceIntent(service);
		}
	}
}
