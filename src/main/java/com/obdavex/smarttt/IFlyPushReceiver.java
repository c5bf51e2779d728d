/*
 * Handles push client callbacks. On bind it stores the device id under user_center and starts the
 * login service when a phone number and password are saved. Each pushed message is decrypted and
 * passed to IFlyPushService as a "json" extra.
 */
package com.obdavex.smarttt;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.iflytek.pushclient.PushReceiver;
import com.smart.device.TripleDesCipher;

public class IFlyPushReceiver extends PushReceiver{
	private static final String LOG_TAG = "smarttt.IFlyPushReceiver";

	/**
	 * commit writes the id synchronously, so it is on disk before onBind starts the login service.
	 */
	private void saveDid(Context context, String did) {
		SharedPreferences pref = context.getSharedPreferences("user_center", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("did", did);
        editor.commit();
	}
	
	@Override
	protected void onBind(Context context, String did, String appid, int errMsgCode) {
		Log.d(LOG_TAG, "onBind | did = "+did+",appId = "+appid  +", errorCode = " + errMsgCode);
		saveDid(context, did);
		SharedPreferences pref = context.getSharedPreferences("user_center", Context.MODE_PRIVATE);
		String number = pref.getString("phone_number", "");
		String passwd = pref.getString("password", "");
		// Empty strings stand for missing credentials, so a user with nothing saved is not logged
		// in automatically.
		if (!number.equals("") && !passwd.equals("")) {
			Intent serviceIntent = new Intent();
			serviceIntent.setAction("com.obdavex.smarttt.LOGIN_SERVICE");
			context.startService(serviceIntent);
		}
	}

	@Override
	protected void onUnbind(Context context, String did, String appid, int errMsgCode) {
		Log.d(LOG_TAG, "onUnBind | did = "+did+",appId = "+appid  +", errorCode = " + errMsgCode);
	}

	@Override
	protected void onNotificationClicked(Context context, String msgId, String serverId, String title, String content) {
	}
	
	@Override
	protected void onMessage(Context context, String msgId, byte[] content) {
		try {
			// The payload bytes become a String in the platform charset before decryption. If
			// decryption or the service start fails, the error is only printed and the message is
			// dropped.
			String pushMsg = TripleDesCipher.decrypt(new String(content));
			Log.d(LOG_TAG, "onMessage | msgId = "+msgId+", content = "+pushMsg);
			Intent intent = new Intent(context, IFlyPushService.class);
			intent.putExtra("json", pushMsg);
			context.startService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
