/*
 * Turns a click on a member row's delete button into a message with what 151 and the row position
 * in arg1, sent to the adapter's handler; with no handler set the click does nothing.
 */
package com.obdavex.smarttt;

import android.os.Message;
import android.view.View;

class MemberDeleteClickListener implements View.OnClickListener {

    final MemberAdapter adapter;
    final int position;

    MemberDeleteClickListener(MemberAdapter adapter, int pos) {
        this.adapter = adapter;
        this.position = pos;
    }

    @Override
    public void onClick(View v) {
        Message msg = null;

        if (this.adapter.handler != null) {
            msg = new Message();
            // 151 is the what value MemberHandler treats as a member delete.
            msg.what = 151;
            msg.arg1 = this.position;
            this.adapter.handler.sendMessage(msg);
        }
    }
}
