/*
 * Logs in to the server using the phone number, password and did saved in the "user_center"
 * preferences. onHandleIntent sets loggingIn, builds a command 1220 request, and gives it to a
 * ServerSendThread prepared with the handler. It then sleeps in two-second steps until loggingIn
 * clears. handleLoginResponse reads the status of a 1221 reply. A password or did error posts
 * msgRelogin to the handler, which leaves the wait running.
 */
package com.obdavex.smarttt;

import android.app.AlertDialog;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginService extends IntentService {
	
	Handler handler ;
	ServerSendThread loginThread;
	
	private AlertDialog loginDialog;
	private final String logTag = "smarttt.LoginService";
	
	private final int commandLogin = 1742;
	private final String recvDataKey = "recv_data";
	
	public final String commandKey = "command";
	public final String dataKey = "data";
	
	private final int statusOk = 1;
	/**
	 * The message code posted to the handler for statuses 2 and 3.
	 */
	static final int msgRelogin = 5;
	
	/**
	 * Cleared by any reply but statuses 2 and 3, and when no reply came. Statuses 2 and 3 leave it
	 * set and post a relogin prompt instead. Volatile, as the main thread clears it while the
	 * worker polls it.
	 */
	volatile boolean loggingIn;
	
	public LoginService() {
		super("LoginService");
		handler = new LoginHandler(this);
		loggingIn = false;
	}
	
	private void sendLoginRequest(){
		SharedPreferences settings = getSharedPreferences("user_center", Context.MODE_PRIVATE);
		// Missing preferences default to empty strings, so a request is still sent; did goes to
		// the server as "user_mac".
		String number = settings.getString("phone_number", "");
		String did = settings.getString("did", "");
		String password = settings.getString("password", "");
		JSONObject loginRequest;
		try {
			loginRequest = new JSONObject();
			JSONObject loginData = new JSONObject();
			loginData.put("phone_number", number);
			loginData.put("password", password);
			loginData.put("user_mac", did);
			loginRequest.put(commandKey, 1220);
			loginRequest.put(dataKey, loginData);
    		loginThread.prepare(handler, loginRequest.toString());
    		Log.d(logTag, "send msg: " + loginRequest.toString());
    		loginThread.start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A reply with another command, no data object or no JSON ends the wait as well.
	 */
	final void handleLoginResponse(String rspString){
		try {
			Log.d(logTag, rspString);
			JSONObject rspJson = new JSONObject(rspString);
			int rspCommand = rspJson.optInt(commandKey);
			JSONObject rspData = rspJson.optJSONObject(dataKey);
			if(rspData==null){
				loggingIn = false;
				return;
			}
			if(rspCommand==1221){//登录
				int status = rspData.optInt("status");
				switch (status) {
				case statusOk:
					//login success
					loggingIn = false;
					break;
				case 2://password error
				case 3://did error
					handler.sendEmptyMessage(msgRelogin);
					break;
				default:
					loggingIn = false;
					break;
				}
			} else {
				loggingIn = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			loggingIn = false;
		}
	}
	
	/**
	 * Any previous dialog is dismissed first so that only one shows. It cannot be cancelled, so
	 * only its button closes it.
	 */
	final void showReloginDialog(){
		if(loginDialog!=null){
			loginDialog.dismiss();
		}
		loginDialog = new AlertDialog.Builder(this)
		.setTitle(R.string.app_name)
		.setMessage(R.string.login_agin)
		.setCancelable(false)
		.setPositiveButton(getString(R.string.i_know), new LoginExitListener(this))
		.create();
		loginDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		loginDialog.show();
	}
	
	final void clearSavedPassword(){
		SharedPreferences settings = getSharedPreferences("user_center", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("password");
		// commit writes synchronously, so the password is gone once this method returns.
		editor.commit();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(logTag, "onHandleIntent");
		loggingIn = true;
		// The thread is created once per service instance and reused for later intents.
		if(loginThread==null){
			loginThread = new ServerSendThread();
		}
		sendLoginRequest();
		while(loggingIn){
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Log.d(logTag, "login thread stop");
	}

}
