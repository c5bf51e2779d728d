/*
 * Dialog listener that clears the running flag of the linked DownloadVersion, whichever button was
 * pressed.
 */
package com.obdavex.smarttt;

import android.content.DialogInterface;

class DownloadDismissListener implements DialogInterface.OnClickListener {

    final DownloadVersion version;

    DownloadDismissListener(DownloadVersion download) {
        version = download;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        version.running = false;
    }
}
