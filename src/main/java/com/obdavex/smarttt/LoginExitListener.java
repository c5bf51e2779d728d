/*
 * Dialog listener that clears the login service's loggingIn flag and then ends the whole process
 * with System.exit(0).
 */
package com.obdavex.smarttt;

import android.content.DialogInterface;

class LoginExitListener implements DialogInterface.OnClickListener {

    final LoginService service;

    LoginExitListener(LoginService serv) {
        service = serv;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.service.loggingIn = false;
        System.exit(0);
    }
}
