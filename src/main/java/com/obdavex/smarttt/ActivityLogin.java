/*
 * Signs a user in by phone number and password and keeps the result in the "user_center"
 * preferences. onCreate reads the push id ("did"), and starts the push client when none is stored.
 * onClick validates the fields and sends them with the current "did" as user_mac. A status 1
 * response saves the credentials and user id, opens the gesture unlock screen and finishes this
 * activity; statuses 0, 2 and 3 only show a message. onResume refills the phone field from the
 * saved preferences.
 */
package com.obdavex.smarttt;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavex.smarttt.pattern.UnlockGesturePasswordActivity;
import com.iflytek.pushclient.PushClient;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLogin extends ActivityCommon {
	private final String logTag = "smarttt.ActivityLogin";
	/**
	 * The response code is one above the request code; onResponse ignores every other command.
	 */
	private final int loginRequest = 0x4C4;
	private final int loginResponse = 0x4C5;
	private final String userIdKey = "user_id";
	private final String newPasswordKey = "new_password";
	private final String userMacKey = "user_mac";
	/**
	 * Set by initDeviceId in onCreate and read on every login click, so initDeviceId must have run
	 * before the button is used.
	 */
	SharedPreferences userPrefs;
	
	private EditText phoneInput;
	private EditText passwordInput;

	private Button loginButton;
	private Button registerButton;
	private TextView forgotPasswordView;
	private String did;
	private String userId;

	private WifiManager wifiManager;
	private WifiInfo wifiInfo;
		
	private void openActivity(Class clazz) {
		Intent intent = new Intent(this, clazz);
		startActivity(intent);
	}
		
	@Override	
	public void onResponse(int cmd, JSONObject jbo) {
		if (cmd == loginResponse) {
			int resId = 0;
			int status = jbo.optInt("status");				
			switch (status) {
			case 0:
				resId = R.string.time_out;
				break;
			case 1:
				resId = R.string.success;
				// Stored before saveUserInfo, which writes it under the user_id key.
				userId = jbo.optString(userIdKey);
				
				saveUserInfo();
				openActivity(UnlockGesturePasswordActivity.class);
				finish();
				break;
				
			case 2:
				resId = R.string.pwd_error;
				break;
			case 3:
				resId = R.string.user_not_exist;
				break;
			default:
				break;
			}
			
			// Any other status has no text to show.
			if (resId != 0) {
				Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
			}
		}		
	}

	/**
	 * Checks both fields and shows a toast for each one that fails: the phone must be exactly 11
	 * characters and the password at least 6, so "12345" is rejected and "123456" passes.
	 */
	public boolean validateInput() {
		boolean isValid = true;
		if(phoneInput.getText().toString().length() != 11) {
			Toast.makeText(this, R.string.phone_len_error, Toast.LENGTH_SHORT).show();
			isValid = false;
		}
		
		if(passwordInput.getText().toString().length() <= 5)  {
			Toast.makeText(this, R.string.pwd_len_error, Toast.LENGTH_SHORT).show();
			isValid = false;
		}
		
		return isValid;
	}
	
	
	
	/**
	 * Uses commit, so the values are written before the unlock screen opens; alert_ring is reset
	 * to true on every successful login.
	 */
	public void saveUserInfo() {
		SharedPreferences.Editor editor = getSharedPreferences("user_center",
				MODE_PRIVATE).edit();
		editor.putString("phone_number", phoneInput.getText().toString());
		editor.putString("password", passwordInput.getText().toString());
		editor.putString(ActivityLogin.this.userIdKey, userId);
		editor.putBoolean("alert_ring", true);
		editor.commit();
		
	}
	
	/**
	 * An empty "did" means no push id is saved yet, so the push client is started.
	 */
	public void initDeviceId() {
		 userPrefs = getSharedPreferences("user_center", MODE_PRIVATE);
		did = userPrefs.getString("did", "");
		if(did.equals("")) {
			PushClient.startWork(this, "YOUR_IFLYTEK_APP_ID");
		}
		
	}
	@Override
	public void onClick(View view) {
		if(view == loginButton) {
			if(!validateInput()) return ;
			try {
				JSONObject jbo = new JSONObject();
				jbo.put("phone_number", phoneInput.getText().toString());
				jbo.put("password", passwordInput.getText().toString());
				// "did" is read again here rather than taken from the did field, so the value
				// stored at click time is the one sent.
				jbo.put(userMacKey, userPrefs.getString("did", ""));
	
				sendRequest(loginRequest, jbo, R.string.progress_login);
			} catch (JSONException e) {
				e.printStackTrace();
			}
				
		} else if(view == registerButton) {					
			openActivity(ActivityRegister.class);			
		} else if(view == forgotPasswordView) {
			openActivity(ActivityGetPwd.class);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayoutWithNav(R.layout.login);
		setLeftButtonBackground(0);
		setRightButton(0);
		setTitle(R.string.login);
		loginButton = (Button) findViewById(R.id.login);
		loginButton.setOnClickListener(this);
		
		registerButton = (Button) findViewById(R.id.register);
		registerButton.setOnClickListener(this);
		
		phoneInput = (EditText) findViewById(R.id.phone_number);
		passwordInput = (EditText) findViewById(R.id.pwd);
		
		forgotPasswordView = (TextView) findViewById(R.id.get_pwd);
		forgotPasswordView.setOnClickListener(this);
		
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiInfo = wifiManager.getConnectionInfo();
		
		initDeviceId();
	}
	

	@Override
	public void onResume() {
		super.onResume();

		SharedPreferences prefs = getSharedPreferences("user_center",MODE_PRIVATE);

		// Fills the phone field from the last successful login and puts the cursor at its end.
		String phone = prefs.getString("phone_number", null);
		if (phone != null) {
			phoneInput.setText(phone);	
			phoneInput.setSelection(phone.length());
		}
		
	}
}
