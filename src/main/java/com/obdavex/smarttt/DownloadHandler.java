/*
 * Drives the update flow of one DownloadVersion: a start message shows the update dialog. A done
 * message, handled only while no download is in progress, waits for the download and then clears
 * running.
 */
package com.obdavex.smarttt;

import android.os.Handler;
import android.os.Message;

class DownloadHandler extends Handler {

    final DownloadVersion version;

    DownloadHandler(DownloadVersion download) {
        version = download;
    }

    @Override
    public void handleMessage(Message msg) {

        switch (msg.what) {
            case DownloadVersion.startDownloadWhat:
                this.version.showUpdateDialog();
                break;

            case DownloadVersion.startDownloadWhatDone:
                // While downloading is true the done message is dropped and running stays set.
                if (!this.version.downloading) {
                    this.version.waitForDownload();
                    this.version.running = false;
                }
                break;

            default:
                break;
        }
    }
}
