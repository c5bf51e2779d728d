/*
 * Dialog button listener that calls saveAlert on its ActivityAlertSetting for whichever button
 * index it receives.
 */
package com.obdavex.smarttt;

import android.content.DialogInterface;

class AlertSettingClickListener implements DialogInterface.OnClickListener {

    final ActivityAlertSetting activity;

    AlertSettingClickListener(ActivityAlertSetting act) {
        activity = act;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.saveAlert();
    }
}
