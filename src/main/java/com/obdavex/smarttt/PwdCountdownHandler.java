/*
 * Drives the SMS code button countdown. Each MSG_COUNTDOWN tick lowers the activity's counter,
 * shows it in the button label and re-posts itself after countdownInterval. When the counter
 * reaches zero, the button is re-enabled.
 */
package com.obdavex.smarttt;

import android.os.Handler;
import android.os.Message;

class PwdCountdownHandler extends Handler {

	final ActivityGetPwd activity;

	PwdCountdownHandler(ActivityGetPwd pwd) {
		activity = pwd;
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case ActivityGetPwd.MSG_COUNTDOWN:
			// Starting from 2, the ticks show (1) and then (0), and the next tick enables the
			// button with its plain label. A negative count stops the chain with no change.
			if (activity.countdown > 0) {
				activity.countdown--;
				String text = activity.getString(R.string.get_sms_code) + "("
						+ activity.countdown + ")";
				activity.getSmsButton.setText(text);
				activity.countdownHandler.sendEmptyMessageDelayed(ActivityGetPwd.MSG_COUNTDOWN,
						activity.countdownInterval);
			} else if (activity.countdown == 0) {
				activity.getSmsButton.setEnabled(true);
				activity.getSmsButton.setText(R.string.get_sms_code);
			}
			break;
		}
	}

}
