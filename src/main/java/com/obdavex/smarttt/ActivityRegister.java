/*
 * Registers a new account by phone number, password and SMS code. Tapping the SMS button first
 * asks the server whether the number is taken. A check reply with status 0 then triggers the SMS
 * request and a 60-step countdown, driven by handler messages that onPause removes and onResume
 * re-posts while the SMS button stays disabled. The OK button is enabled only while the agreement
 * box is checked; it validates the fields and sends the register request with the Wi-Fi MAC
 * address. A successful reply stores the user id and phone number in the "user_center" preferences
 * and closes the screen.
 */
package com.obdavex.smarttt;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRegister extends ActivityCommon implements
		CompoundButton.OnCheckedChangeListener {
	private final String TAG = "smarttt.ActivityRegister";
	/**
	 * The settings and user-center screens open preferences under the same "user_center" name, so
	 * they read and write this same store.
	 */
	private final String prefsName = "user_center";
	public final String commandKey = "command";
	public final String identifyCodeKey = "identify_code";
	private final String userIdKey = "user_id";
	private final String userMacKey = "user_mac";
	private final int registerRequest = 1218;
	private final int registerResponse = 1219;
	public final int smsRequest = 1247;
	private final int smsResponse = 1268;
	private final int checkUserResponse = 1262;
	TextView smsButton;
	private Button okButton;
	private EditText phoneInput;
	private EditText pwdInput;
	private EditText smsCodeInput;
	private CheckBox agreeServiceBox;
	private TextView serviceLink;
	private WifiManager wifiManager;
	private WifiInfo wifiInfo; 

	static final int countdownMessage = 1019;
	/**
	 * Seconds left on the SMS button countdown; it is set to 60 each time an SMS code is
	 * requested.
	 */
	public int countdown;
	public final int smsTooMuchResponse = 1020;
	public final int countdownInterval = 1000;

	private void requestSmsCode() {
		String phoneNumber = phoneInput.getText().toString();

		// Only an 11-character entry passes; spaces are removed after this check, so they count
		// toward the 11.
		if (phoneNumber != null && phoneNumber.length() != 11) {
			Toast.makeText(this, R.string.phone_len_error, Toast.LENGTH_SHORT)
					.show();
		} else {
			// The disabled state set here is what onResume takes as a running countdown, and the
			// first tick is posted one second later.
			smsButton.setEnabled(false);
			this.countdown = 60;
			handler.sendEmptyMessageDelayed(countdownMessage, countdownInterval);
			phoneNumber = phoneNumber.replace(" ", "");
			try {
				JSONObject content = new JSONObject();
				content.put("phone_number", phoneNumber);
				content.put("type", 1); // type 1: register sms
				sendRequest(smsRequest, content, 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void checkUserExists() {
		String phoneNumber = phoneInput.getText().toString();

		if (phoneNumber != null && phoneNumber.length() != 11) {
			Toast.makeText(this, R.string.phone_len_error, Toast.LENGTH_SHORT)
					.show();
		} else {
			phoneNumber = phoneNumber.replace(" ", "");

			try {
				JSONObject content = new JSONObject();
				content.put("phone_number", phoneNumber);
				// Request 1261 asks whether the number is registered; the reply comes back in
				// onResponse under checkUserResponse, and only status 0 leads on to
				// requestSmsCode.
				sendRequest(1261, content, R.string.progress_verify_user);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onResponse(int id, JSONObject response) {
		if (id == registerResponse) {// register
			// optInt yields 0 when "status" is missing, so such a reply falls into case 0 and
			// shows the time-out toast; any status outside 0 to 3 shows nothing.
			int status = response.optInt("status");
			int msg = 0;
			boolean toastResponse = true;
			switch (status) {
			case 1:
				msg = R.string.success;
				// Saved before finish(), and commit writes synchronously, so the id and the typed
				// phone number are on disk before the screen closes.
				saveUserId(response.optString("user_id"));
				finish();
				break;
			case 2:
				msg = R.string.sms_error;
				break;
			case 3:
				msg = R.string.user_already_register;
				break;
			case 0:
				msg = R.string.time_out;
				break;
			default:
				toastResponse = false;
				break;
			}
			if (toastResponse) {
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			}
		} else if (id == smsResponse) {// request sms code
			int status = response.optInt("status");
			// Only status 2 gives feedback; the countdown started in requestSmsCode keeps running
			// either way.
			if (2 == status) {
				Toast.makeText(this, R.string.error_sms_too_much,
						Toast.LENGTH_SHORT).show();
			}
		} else if (id == checkUserResponse) {
			int status = response.optInt("status");
			// Status 0 means the number is free, so the SMS request follows at once; status 1
			// stops with a toast, and no countdown starts.
			if (status == 0) {
				requestSmsCode();
			} else if (status == 1) {
				Toast.makeText(this, R.string.user_already_register, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Checks run in order and stop at the first failure with its own toast: phone exactly 11
	 * characters, then password and SMS code each at least 6. For example, a 5-character password
	 * returns false with the password-length message even if the SMS code is also short.
	 */
	public boolean validateInput() {
		int msg;

		if (phoneInput.getText().toString().length() != 11) {
			msg = R.string.phone_len_error;
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			return false;
		}

		if (pwdInput.getText().toString().length() <= 5) {
			msg = R.string.pwd_len_error;
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			return false;
		}

		if (smsCodeInput.getText().toString().length() <= 5) {
			msg = R.string.error_sms_len;
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	/**
	 * Reads the WifiInfo captured once in onCreate, and returns an empty string when Wi-Fi is off
	 * or no address is given, so the register JSON always gets a string.
	 */
	public String getMacAddress() {
		String macAddress = null;
		if (wifiManager.isWifiEnabled()) {
			wifiInfo.getSSID();
			wifiInfo.getBSSID();
			macAddress = wifiInfo.getMacAddress();
		}
		return macAddress == null ? "" : macAddress;
	}

	public void saveUserId(String userId) {
		SharedPreferences prefs = this.getSharedPreferences(ActivityRegister.this
				.prefsName, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putString(this.userIdKey, userId);
		// The phone number is stored as typed, spaces included, next to the user id.
		editor.putString("phone_number", phoneInput.getText()
				.toString());
		editor.commit();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == this.agreeServiceBox) {
			this.okButton.setEnabled(isChecked);
		}
	}

	@Override
	public void onClick(View view) {
		if (view == this.okButton) {
			if (this.validateInput()) {
				try {
					JSONObject content = new JSONObject();
					content.put("phone_number", phoneInput.getText().toString());
					content.put("password", pwdInput.getText().toString());
					content.put(this.identifyCodeKey, smsCodeInput.getText()
							.toString());
					// Phone number and password go out exactly as typed; the MAC value may be an
					// empty string.
					content.put(this.userMacKey, this.getMacAddress());
					sendRequest(this.registerRequest, content,
							R.string.progress_register);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (view == this.smsButton) {
			this.checkUserExists();
		} else if (view == this.serviceLink) {
			Intent intent = new Intent(ActivityRegister.this,
					ActivityUserService.class);
			this.startActivity(intent);
		}
		// The base class's click handling runs after this screen's own handling, for every view.
		super.onClick(view);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setLayoutWithNav(R.layout.register);
		this.setRightButton(0);
		this.setTitle(R.string.register);

		phoneInput = (EditText) findViewById(R.id.user_name);
		pwdInput = (EditText) findViewById(R.id.pwd);
		smsCodeInput = (EditText) findViewById(R.id.sms_code);
		smsButton = (TextView) findViewById(R.id.sms_btn);
		smsButton.setOnClickListener(this);
		okButton = (Button) findViewById(R.id.ok);
		okButton.setOnClickListener(this);
		agreeServiceBox = (CheckBox) findViewById(R.id.agree_service_box);
		// The listener is attached before setChecked(true), so the callback fires and enables the
		// OK button from the start.
		agreeServiceBox.setOnCheckedChangeListener(this);
		agreeServiceBox.setChecked(true);
		serviceLink = (TextView) findViewById(R.id.service);
		serviceLink.setOnClickListener(this);
		// This is the only place wifiInfo is taken; getMacAddress later reads this same object.
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);  
        wifiInfo = wifiManager.getConnectionInfo(); 
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pending countdown ticks are dropped when the screen leaves the foreground, and go on
		// from where they stood when it comes back.
		handler.removeMessages(countdownMessage);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A disabled SMS button means a countdown was running when the screen paused, so ticking
		// resumes one interval after the screen returns.
		if (!smsButton.isEnabled()) {
			handler.sendEmptyMessageDelayed(countdownMessage, countdownInterval);
		}
	}

	/**
	 * The countdown messages posted by sendEmptyMessageDelayed above are delivered to this
	 * handler, which is built with this activity.
	 */
	Handler handler = new RegisterHandler(this);
}
