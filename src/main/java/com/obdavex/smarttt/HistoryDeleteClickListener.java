/*
 * Turns a click on a history row's delete button into an ActivityHistory.msgDeleteRow message with
 * the row position in arg1, sent to the adapter's handler; with no handler set the click does
 * nothing.
 */
package com.obdavex.smarttt;

import android.os.Message;
import android.view.View;

class HistoryDeleteClickListener implements View.OnClickListener {

    final HistoryAdapter adapter;
    /**
     * Captured when the row was bound, so it is the position at that time.
     */
    final int position;

    HistoryDeleteClickListener(HistoryAdapter adapter, int pos) {
        this.adapter = adapter;
        this.position = pos;
    }

    @Override
    public void onClick(View v) {
        Message msg = null;

        if (this.adapter.handler != null) {
            msg = new Message();
            msg.what = ActivityHistory.msgDeleteRow;
            msg.arg1 = this.position;
            this.adapter.handler.sendMessage(msg);
        }
    }
}
