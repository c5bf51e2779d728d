/*
 * Turns a click on an alert row's delete button into a DeviceInfoFragment.msgDeleteAlert message
 * carrying the row position in arg1, sent to the adapter's handler; with no handler set the click
 * does nothing.
 */
package com.obdavex.smarttt;

import android.os.Message;
import android.view.View;

class AlertDeleteClickListener implements View.OnClickListener {

    final AlertAdapter adapter;
    /**
     * Captured when getView bound the row, not read again at click time.
     */
    final int position;

    AlertDeleteClickListener(AlertAdapter adapter, int pos) {
        this.adapter = adapter;
        this.position = pos;
    }

    @Override
    public void onClick(View v) {
        Message msg = null;

        if (this.adapter.handler != null) {
            msg = new Message();
            msg.what = DeviceInfoFragment.msgDeleteAlert;
            msg.arg1 = this.position;
            this.adapter.handler.sendMessage(msg);
        }
    }
}
