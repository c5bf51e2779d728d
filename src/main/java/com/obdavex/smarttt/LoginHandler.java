package com.obdavex.smarttt;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

class LoginHandler extends Handler {

    final LoginService service;

    LoginHandler(LoginService serv) {
        service = serv;
    }

    @Override
    public void handleMessage(Message msg) {

        Bundle data = msg.getData();

        switch (msg.what) {
            // reply received from the server
            case 1:
                // The login thread is interrupted and cleared before the reply is handled. A null
                // reply (the server could not be reached) is not parsed and ends the wait.
                if (this.service.loginThread != null) {
                    this.service.loginThread.interrupt();
                    this.service.loginThread = null;
                }
                String serverMsg = null;
                serverMsg = data.getString("recv_data");
                Log.d("smarttt.LoginService",
                    "receive msg from server:" + serverMsg);
                if (serverMsg != null) {
                    this.service.handleLoginResponse(serverMsg);
                } else {
                    this.service.loggingIn = false;
                }
                break;

            case LoginService.msgRelogin:
                // The saved password is cleared before the relogin dialog is shown.
                this.service.clearSavedPassword();
                this.service.showReloginDialog();
                break;

            default:
                break;
        }
    }
}
