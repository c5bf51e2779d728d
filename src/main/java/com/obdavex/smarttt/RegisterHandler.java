/*
 * Runs the SMS code countdown of ActivityRegister. Each countdownMessage lowers countdown by one,
 * shows the new value on smsButton, and reposts itself after countdownInterval. When countdown
 * reaches 0 the button is re-enabled and shows its plain text.
 */
package com.obdavex.smarttt;

import android.os.Handler;
import android.os.Message;

class RegisterHandler extends Handler {

    final ActivityRegister activity;

    RegisterHandler(ActivityRegister activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {

        switch (msg.what) {
            // one tick of the SMS code countdown
            case ActivityRegister.countdownMessage:
                // For example, starting at 3 the button shows "(2)", "(1)" and "(0)" on successive
                // ticks, and the next tick at 0 restores it. A negative count matches neither
                // branch and ends the loop.
                if (this.activity.countdown > 0) {
                    this.activity.countdown--;
                    StringBuilder text = new StringBuilder();
                    text.append(this.activity.getString(R.string.get_sms_code));
                    text.append("(").append(this.activity.countdown).append(")");
                    this.activity.smsButton.setText(text.toString());
                    // The next tick is posted on the activity's handler field, not on this
                    // instance.
                    this.activity.handler.sendEmptyMessageDelayed(ActivityRegister.countdownMessage,
                        this.activity.countdownInterval);
                } else if (this.activity.countdown == 0) {
                    this.activity.smsButton.setEnabled(true);
                    this.activity.smsButton.setText(R.string.get_sms_code);
                }
                break;

            default:
                break;
        }
    }
}
