/*
 * Click listener for a share-offer dialog. It keeps the master and id given when the dialog was
 * built and passes them to IFlyPushService.sendShareAccept; which button was pressed is ignored.
 */
package com.obdavex.smarttt;

import android.content.DialogInterface;

class PushRejectListener implements DialogInterface.OnClickListener {

    final IFlyPushService service;
    final String master;
    final String id;

    PushRejectListener(IFlyPushService serv, String master, String id) {
        service = serv;
        this.master = master;
        this.id = id;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Set on the reject button: declining the share replies with 0.
        this.service.sendShareAccept(0, master, id);
    }

}
