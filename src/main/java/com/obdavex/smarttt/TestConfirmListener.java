/*
 * Dialog listener that deletes the existing export file and only then starts a new export on
 * ActivityTest.
 */
package com.obdavex.smarttt;

import android.content.DialogInterface;

class TestConfirmListener implements DialogInterface.OnClickListener {

    final ActivityTest activity;

    TestConfirmListener(ActivityTest act) {
        activity = act;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.deleteExportFile();
        this.activity.startExport();
    }
}
