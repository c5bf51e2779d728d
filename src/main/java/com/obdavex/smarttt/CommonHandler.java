/*
 * Finishes a server request for ActivityCommon on the handler's looper. Both a received reply and
 * a timeout interrupt and clear any recorded request thread, mark the activity idle and remove the
 * progress dialog. Only a reply carries data on to handleResponse.
 */
package com.obdavex.smarttt;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

class CommonHandler extends Handler {
	final ActivityCommon activity;
	
	CommonHandler(final ActivityCommon activity) {
		this.activity = activity;
	}
	
	@Override
	public void handleMessage(Message msg) {
		Bundle bundle = msg.getData();
		switch (msg.what) {
		case ActivityCommon.handlerRecv: // data received from server
			// isIdle is reset only when a request thread is recorded, so it stays as it was if
			// none is.
			if (activity.requestThread != null) {
				activity.requestThread.interrupt();
				activity.requestThread = null;
				activity.isIdle = true;
			}
			activity.removeDialog(ActivityCommon.progressDialogId);
			
			String recvData = bundle.getString("recv_data");
			Log.d("smarttt.ActivityCommon", "receive msg from server:" + recvData);

			// A missing or null recv_data skips handleResponse, but the thread and dialog cleanup
			// above has still run.
			if (recvData != null) {
				activity.handleResponse(recvData);
			}
			
			break;
		case ActivityCommon.handlerTimeout: // request timed out
			if (activity.requestThread != null) {
				activity.requestThread.interrupt();
				activity.requestThread = null;
				activity.isIdle = true;
			}
			
			activity.removeDialog(ActivityCommon.progressDialogId);
			
			break;
		default:
			break;
		}
	}
}
