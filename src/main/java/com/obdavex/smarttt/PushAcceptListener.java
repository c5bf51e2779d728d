/*
 * Click listener for a share-offer dialog. It keeps the master and id given when the dialog was
 * built and passes them to IFlyPushService.sendShareAccept; which button was pressed is ignored.
 */
package com.obdavex.smarttt;

import android.content.DialogInterface;

class PushAcceptListener implements DialogInterface.OnClickListener {

    final IFlyPushService service;
    final String master;
    final String id;

    PushAcceptListener(IFlyPushService serv, String master, String id) {
        service = serv;
        this.master = master;
        this.id = id;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Set on the accept button: accepting the share replies with 1.
        this.service.sendShareAccept(1, master, id);
    }
}
