/*
 * Collects a Wi-Fi SSID and password for setting up a device, prefilling the SSID from the current
 * connection and the password from a per-SSID store. Pressing the next button saves the password,
 * starts an EsptouchTask with both values, shows a progress dialog and schedules a timeout message
 * on uiHandler. onResponse turns bind and reconfig replies into resultMessage and dialogStep,
 * which the result dialog and progress text later read. Between onResume and onPause a broadcast
 * receiver is registered and location updates run, keeping the first error-free fix's coordinates.
 */
package com.obdavex.smarttt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;

import org.json.JSONObject;

import com.location.sdk.api.LocationCallback;
import com.location.sdk.api.LocationClient;
import com.location.sdk.api.LocationFix;
import com.device.sdk.ConfigClient;
import com.device.sdk.SdkClient;

public class ActivityDeviceConfig extends ActivityCommon implements
		CompoundButton.OnCheckedChangeListener, LocationCallback {

	private final String TAG = "smarttt.ActivityDeviceConfig";
	static final int cmdBind = 0x04C9;
	private final int cmdBindReply = 0x04CA;
	static final int cmdReconfig = 0x04FD;
	private final int cmdReconfigReply = 0x04FE;
	/**
	 * Message codes and delays shared with the handler and callback helpers created in the
	 * constructor.
	 */
	static final int msgTimeout = 10200;
	static final int msgRetry = 101;
	static final int msgDone = 122;
	static final int dialogProgress = 105;
	static final int dialogInitState = 106;
	static final int dialogResult = 107;
	static final int timeoutDelay = 5000;
	private final int locationTimeout = 4000;
	/**
	 * Step value written into dialogStep when a reply reports a failure; updateProgressText treats
	 * it like any step of 2 or more.
	 */
	private final int stateError = 8;
	EditText ssidInput;
	private EditText pwdInput;
	private CheckBox showPwdCheck;
	private WifiManager wifiManager;
	BroadcastReceiver wifiStateReceiver;
	private LocationClient locator;
	/**
	 * Both stay 0 until onLocationFix receives a fix whose error code is 0.
	 */
	double longitude = 0, latitude = 0;
	Button nextButton;
	SdkClient sdkClient;
	Dialog progressDialog;
	TextView progressText;
	Handler uiHandler;
	/**
	 * Progress step read by updateProgressText; onClick resets it to 0 and onResponse sets
	 * stateError on failure.
	 */
	int dialogStep;
	private String resultMessage;
	/**
	 * Read from the "reconfig" intent extra; when true, a successful reply keeps the deviceId
	 * passed in the "id" extra instead of taking the one in the reply.
	 */
	boolean isReconfig;
	String deviceId;

	/**
	 * The helpers are given this activity, so they can reach its package-visible fields and
	 * methods.
	 */
	public ActivityDeviceConfig() {
		wifiStateReceiver = new WifiStateReceiver(this);
		uiHandler = new DeviceConfigHandler(this);
		configClient = new DeviceConfigCallback(this);
	}

	private void requestLocation() {
		Log.d(TAG, "start request location()");
		// onCreate fetches the client, but stopLocation nulls it in onPause, so a resumed activity
		// needs a fresh instance here.
		if (locator == null) {
			locator = LocationClient.getInstance(this);
		}
		locator.setGpsEnable(true);
		locator.requestLocationUpdates("lbs", -1L, 15F, this);
	}

	/**
	 * Uses the SSID itself as the key, so each network keeps one password and a new one replaces
	 * the old; commit writes synchronously.
	 */
	private void saveConfig(String ssid, String pwd) {
		SharedPreferences sp = getSharedPreferences("devconfig",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(ssid, pwd);
		editor.commit();
	}

	private void stopLocation() {
		Log.d(TAG, "stop location");
		if (locator != null) {
			locator.removeUpdates(this);
			locator.destroy();
		}
		locator = null;
	}

	private String getSavedPassword(String ssid) {
		SharedPreferences sp = getSharedPreferences("devconfig",
				Context.MODE_PRIVATE);
		// Returns "" when nothing has been saved for this SSID.
		return sp.getString(ssid, "");
	}

	/**
	 * Only acts after onCreateDialog has built the progress dialog, since progressText is assigned
	 * there. Step 1 and steps of 2 or more pick different strings, step 0 a third, and a negative
	 * step leaves the text unchanged.
	 */
	final void updateProgressText(int step) {
		if (progressDialog != null) {
			if (step == 1) {
				progressText.setText(R.string.progress_config_2);
			} else if (step >= 2) {
				progressText.setText(R.string.progress_config_3);
			} else if (step == 0) {
				progressText.setText(R.string.progress_config_4);
			}
		}
	}

	@Override
	public void onResponse(int retcode, JSONObject data) {
		if (retcode == cmdBindReply || retcode == cmdReconfigReply) {
			int status = data.optInt("status");
			// Starts from the timeout text, so status 0 and any unlisted status leave that message
			// in place.
			resultMessage = getResources().getString(R.string.time_out);
			switch (status) {
			case 0:
				// 超时
				resultMessage = getResources().getString(R.string.time_out);
				break;
			case 1:
				if (!isReconfig) {
					deviceId = data.optString("device_id");
				}
				uiHandler.sendEmptyMessage(msgDone);
				resultMessage = getResources().getString(R.string.success);
				break;
			case 2:
				JSONObject reMap = data.optJSONObject("reMap");
				Iterator<String> it = reMap.keys();
				StringBuilder sb;
				resultMessage = "";
				while (it.hasNext()) {
					String acode = it.next();
					sb = new StringBuilder(acode);
					// For each key, characters 6 to 9 are taken: with a key "ABCDEF1234XY" this
					// gives "1234".
					resultMessage += sb.subSequence(6, 10).toString() + "已被";
					// mask the middle digits of the bound account
					sb = new StringBuilder(String.valueOf(reMap.optLong(acode)));
					// Replaces characters 3 to 6 with a single star, so 13812345678 becomes
					// "138*5678".
					sb.replace(3, 7, "*");
					resultMessage += sb.toString() + "绑定";
					// With more than one entry, a newline follows every entry, the last one
					// included.
					if (reMap.length() > 1) {
						resultMessage += "\n";
					}
				}
				dialogStep = stateError;
				break;

			case 3:
				resultMessage = getResources().getString(
						R.string.error_dev_not_recognized);
				dialogStep = stateError;
				break;
			default:
				break;
			}// switch
		}// if
	}

	@Override
	public void onLocationFix(LocationFix locationFix) {
		if (locationFix != null) {
			int status = locationFix.getLocationError().getErrorCode();
			if (status == 0) {
				longitude = locationFix.getLongitude();
				latitude = locationFix.getLatitude();
				Log.d(TAG, "mLongitude: " + longitude + ", mLatitude: "
						+ latitude);
				// Stopping after the first good fix means the coordinates are never overwritten;
				// fixes with a nonzero error code keep updates running.
				stopLocation();
			}
		}
	}

	ConfigClient configClient;

	String stripQuotes(String text) {
		int len = text.length();
		// Strips one pair of surrounding double quotes, so "\"HomeNet\"" becomes HomeNet; a lone
		// quote character is left as is.
		if (len > 1 && text.charAt(0) == '"' && text.charAt(len - 1) == '"') {
			text = text.substring(1, len - 1);
		}
		return text;
	}

	@Override
	public void onNavBack() {
		Intent intent = new Intent();
		intent.setClass(this, ActivityAddDevice.class);
		// Finishes this screen before opening the add-device screen, so going back from there does
		// not return here.
		finish();
		startActivity(intent);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == showPwdCheck) {
			// The caret position is read before the input type changes and set again afterwards;
			// position 0 needs no restore.
			int pos = pwdInput.getSelectionEnd();
			// Checking the box shows the password in clear text.
			int flag = (isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
					: InputType.TYPE_TEXT_VARIATION_PASSWORD) | InputType.TYPE_CLASS_TEXT;
			pwdInput.setInputType(flag);
			if (pos > 0) {
				pwdInput.setSelection(pos);
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == nextButton) {
			String ssid = this.ssidInput.getText().toString();
			if (ssid != null) {
				// save config
				String pwd = pwdInput.getText().toString();
				// The password is stored before the task starts, so it is prefilled the next time
				// this SSID is shown.
				saveConfig(ssid, pwd);
				EsptouchTask t = new EsptouchTask(this);
				t.execute(ssid, pwd);
				dialogStep = 0;
				showDialog(dialogProgress);
				// Clearing any pending timeout first leaves exactly one timeout, firing
				// timeoutDelay (5000 ms) after the latest press.
				uiHandler.removeMessages(msgTimeout);
				uiHandler.sendEmptyMessageDelayed(msgTimeout, timeoutDelay);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setLayoutWithNav(R.layout.device_config);
		setTitle(R.string.add_device_title);
		setRightButton(0);
		ssidInput = (EditText) findViewById(R.id.wifi_ssid);
		pwdInput = (EditText) findViewById(R.id.wifi_pwd);
		nextButton = (Button) findViewById(R.id.next_btn);
		nextButton.setOnClickListener(this);
		showPwdCheck = (CheckBox) findViewById(R.id.show_pwd);
		showPwdCheck.setOnCheckedChangeListener(this);
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// With Wi-Fi off the SSID and password fields stay empty and only a toast is shown.
		if (wifiManager.isWifiEnabled()) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			String ssid = stripQuotes(wifiInfo.getSSID());
			ssidInput.setText(ssid);
			String pwd = getSavedPassword(ssid);
			pwdInput.setText(pwd);
			int pos = pwdInput.getSelectionEnd();
			pwdInput.setSelection(pos);
		} else {
			// wifi disabled
			Toast.makeText(this, R.string.network_not_available, Toast.LENGTH_SHORT).show();
		}
		sdkClient = SdkClient.getInstance();
		Intent intent = getIntent();
		isReconfig = intent.getBooleanExtra("reconfig", false);
		deviceId = intent.getStringExtra("id");
		locator = LocationClient.getInstance(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
		case dialogProgress:
			// The progress dialog cannot be cancelled, so it stays until the code dismisses it.
			View view = LayoutInflater.from(this).inflate(R.layout.progress_view, null);
			progressText = (TextView)view.findViewById(R.id.progress_text);
			progressDialog = new Dialog(this, R.style.progress_dialog);
			progressDialog.setContentView(view);
			progressDialog.setCancelable(false);
			dlg = progressDialog;
			break;
		case dialogInitState:
			dlg = new AlertDialog.Builder(this).setTitle(R.string.app_name)
					.setMessage(R.string.init_dev_state)
					.setPositiveButton(getString(R.string.i_know),
							new DeviceConfigCloseListener(this)).create();
			break;
		case dialogResult:
			// resultMessage is read when the dialog is built; Android caches dialogs made through
			// onCreateDialog, so later calls to showDialog reuse this text.
			dlg = new AlertDialog.Builder(this).setTitle(R.string.app_name)
					.setMessage(resultMessage)
					.setPositiveButton(getString(R.string.i_know),
							new DeviceConfigExitListener(this)).create();
			break;
		default:
			break;
		}
		return dlg;
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onPause() {
		super.onPause();
		// Must match the registerReceiver call in onResume; unregistering a receiver that is not
		// registered throws.
		unregisterReceiver(wifiStateReceiver);
		// Removing these pending messages keeps the handler from acting on this screen while it is
		// paused.
		uiHandler.removeMessages(msgTimeout);
		uiHandler.removeMessages(msgRetry);
		uiHandler.removeMessages(msgDone);
		stopLocation();
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		// Besides Wi-Fi state changes, the receiver also gets this app-specific device-state
		// broadcast.
		intentFilter.addAction("com.obdavex.smarttt.device.state");
		registerReceiver(wifiStateReceiver, intentFilter);
		requestLocation();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
