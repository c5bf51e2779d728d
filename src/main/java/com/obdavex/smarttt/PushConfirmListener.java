package com.obdavex.smarttt;

import android.content.DialogInterface;

class PushConfirmListener implements DialogInterface.OnClickListener {

    final IFlyPushService service;
    final String master;
    final String id;

    PushConfirmListener(IFlyPushService serv, String master2, String id2) {
        service = serv;
        master = master2;
        id = id2;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Set on the reject button: declining the share replies with 0.
        this.service.sendShareAccept(0, master, id);
    }

}
