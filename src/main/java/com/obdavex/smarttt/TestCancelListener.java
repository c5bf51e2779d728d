/*
 * Dialog listener that starts the export on ActivityTest without deleting the existing export
 * file.
 */
package com.obdavex.smarttt;

import android.content.DialogInterface;

class TestCancelListener implements DialogInterface.OnClickListener {

    final ActivityTest activity;

    TestCancelListener(ActivityTest act) {
        activity = act;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.startExport();
    }
}
