/*
 * Replaces Robolectric's Activity dialog handling with calls into the real Activity code, so
 * onCreateDialog(int, Bundle) in the screens runs as it would on a device.
 */
package com.obdavex.smarttt;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The host as Android is: showDialog calls onCreateDialog(int, Bundle), which the screens override;
 * Robolectric's does not. Registered for every test in robolectric.properties.
 */
@Implements(Activity.class)
public class AndroidDialogs extends ShadowActivity {
	/**
	 * Robolectric injects the activity that this shadow belongs to.
	 */
	@RealObject Activity activity;

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(Dialogs.class, activity).showDialog(id, args);
	}

	@Implementation
	protected void showDialog(int id) {
		// The one-argument form goes through the two-argument one with null args, so both paths
		// reach the real code.
		showDialog(id, null);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(Dialogs.class, activity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface Dialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void removeDialog(int id);
	}
}
