package com.obdavex.smarttt;

import android.content.DialogInterface;

class PushCancelListener implements DialogInterface.OnClickListener {

    final IFlyPushService service;
    final String master;
    final String id;

    PushCancelListener(IFlyPushService serv, String master2, String id2) {
        service = serv;
        master = master2;
        id = id2;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Set on the accept button: accepting the share replies with 1.
        this.service.sendShareAccept(1, master, id);
    }
}
