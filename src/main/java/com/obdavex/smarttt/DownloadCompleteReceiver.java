/*
 * Broadcast receiver bound to one DownloadVersion: it logs the action and download id of each
 * broadcast it gets. Only for DownloadManager's download-complete action does it ask the version
 * object to check the download status.
 */
package com.obdavex.smarttt;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class DownloadCompleteReceiver extends BroadcastReceiver {

    final DownloadVersion version;

    DownloadCompleteReceiver(DownloadVersion download) {
        version = download;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String tag = "smarttt.DownloadVersion";
        Log.d(tag,
            "receive receiver action: " + action);
        // Defaults to -1 when the extra is absent and is only logged; the status check is not
        // filtered by this id.
        long downId = intent.getLongExtra
            (DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        Log.d(tag, "receive receiver downId: " + downId);

        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            this.version.checkDownloadStatus();
        }
    }
}
