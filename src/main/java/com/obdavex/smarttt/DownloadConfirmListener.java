/*
 * Dialog listener that only sets needDownload on the linked DownloadVersion; it starts nothing
 * itself.
 */
package com.obdavex.smarttt;

import android.content.DialogInterface;

class DownloadConfirmListener implements DialogInterface.OnClickListener {

    final DownloadVersion version;

    DownloadConfirmListener(DownloadVersion download) {
        version = download;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        version.needDownload = true;
    }
}
