/*
 * Reacts to the splash timer message by choosing and starting the next screen. With a saved
 * password it goes to gesture unlock or to the device list. Without one it goes to login if the
 * start guide was already shown, and otherwise to the guide.
 */
package com.obdavex.smarttt;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.obdavex.smarttt.pattern.UnlockGesturePasswordActivity;

class GuideHandler extends Handler {

	final ActivityGuide activity;

	GuideHandler(ActivityGuide guide) {
		activity = guide;
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case msgTimerExpired:
			if (activity.hasSavedPassword()) {
				activity.onDelayElapsed();
				SharedPreferences pw = activity.getSharedPreferences(
						"user_center", Context.MODE_PRIVATE);
				// pattern_setting defaults to true, so a missing preference leads to the gesture
				// unlock screen. start_guide defaults to false, so a first run shows the guide.
				boolean pwdSetting = pw.getBoolean("pattern_setting", true);
				if (pwdSetting) {
					activity
							.startNextActivity(UnlockGesturePasswordActivity.class);
				} else {
					activity.startNextActivity(ActivityDeviceList.class);
				}
			} else {
				boolean guideShown = activity.getSharedPreferences(
						"user_center", Context.MODE_PRIVATE).getBoolean("start_guide", false);
				activity.startNextActivity(guideShown ? ActivityLogin.class : StartGuide.class);

			}
			break;
		}
	}

	private final int msgTimerExpired = 0x65;
}
