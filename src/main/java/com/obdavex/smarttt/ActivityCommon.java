/*
 * Base activity for the app's screens. It sets up the navigation bar, checks connectivity and runs
 * one server request at a time. sendRequest wraps a command and a data object together, hands them
 * to a ServerSendThread with the shared handler and schedules a timeout message. handleResponse
 * unpacks a reply and calls onResponse, which subclasses override along with onNavBack and
 * onNavRightClick. onCreate must run before isNetworkConnected, and setLayoutWithNav before
 * setTitle or setRightButton.
 */
package com.obdavex.smarttt;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCommon extends Activity implements View.OnClickListener {
	private final String tag = "smarttt.ActivityCommon";
	private final String sendDataKey = "send_data";
	private final String recvDataKey = "recv_data";
	public final String commandKey = "command";
	public final String dataKey = "data";

	private final int handlerIdle = 0;
	static final int handlerRecv = 1;
	static final int handlerTimeout = 2;
	/**
	 * Delay of 15 seconds, in milliseconds, before the handlerTimeout message is posted to
	 * handler.
	 */
	private final int requestTimeoutMs = 15000;

	static final int progressDialogId = 10;

	ServerSendThread requestThread;
	/**
	 * Cleared by sendRequest; while it is false, any further sendRequest call is dropped without
	 * notice.
	 */
	boolean isIdle = true;

	private String progressMessage;

	private ConnectivityManager connectivityManager;
	private WifiManager wifiManager;
	private WifiInfo wifiInfo;

	Handler handler = new CommonHandler(this);
	
	public Button leftButton;
	public Button rightButton;
	public TextView titleView;

	public ActivityCommon() {

	}

	public void setLayoutWithNav(int layoutId) {
		// The feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutId);
		
		leftButton = (Button) findViewById(R.id.nav_left);
		leftButton.setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.nav_title);
		rightButton = (Button) findViewById(R.id.nav_right);
		rightButton.setOnClickListener(this);
	}

	public void onResponse(int command, JSONObject data) {

	}

	public void sendRequest(int command, JSONObject data, int progressMsgId) {
		// With no network only a toast appears; the request is not queued.
		if (!isNetworkConnected()) {
			Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
		} else {
			// ensure there's only one operation going on
			if (isIdle) {
				isIdle = false;

				// A progressMsgId of 0 sends the request without showing the spinner.
				if (progressMsgId != 0) {
					progressMessage = getResources().getString(progressMsgId);
					showDialog(progressDialogId);
				}

				// The thread is created on first use and kept in the field for later requests.
				if (requestThread == null) {
					requestThread = new ServerSendThread();
				}

				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put(commandKey, command);
					jsonObject.put(dataKey, data);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// For example, command 1222 with data {"a":1} gives an object whose command is
				// 1222 and whose data is {"a":1}.
				String jsonRequest = jsonObject.toString();
				requestThread.prepare(handler, jsonRequest);
				requestThread.start();

				// set timeout
				handler.sendEmptyMessageDelayed(handlerTimeout,
						requestTimeoutMs);
			}
		}

	}

	public void handleResponse(String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);

			// A missing command reads as 0. A missing or non-object data skips onResponse, and
			// unparsable text only prints the stack trace.
			int command = jsonObject.optInt(commandKey);
			JSONObject data = jsonObject.optJSONObject(dataKey);

			if (data != null) {
				onResponse(command, data);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setLeftButtonBackground(int drawableId) {
		leftButton.setBackgroundResource(drawableId);
	}
	
	public void onNavBack() {
		finish();
	}

	/**
	 * Writes to the nav title view instead of the window title, so setLayoutWithNav must have run
	 * first.
	 */
	@Override
	public void setTitle(int titleId) {
		titleView.setText(titleId);
	}
	
	/**
	 * 0 hides the button with INVISIBLE, so it keeps its space in the layout.
	 */
	public void setRightButton(int drawableId) {
		if(drawableId == 0) {
			rightButton.setVisibility(View.INVISIBLE);
		} else {
			rightButton.setBackgroundResource(drawableId);
		}	
	}
	
	public void onNavRightClick() {
		
	}
	
	public boolean isNetworkConnected() {
		// No active network, or any state other than CONNECTED, counts as offline.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null
				&& networkInfo.getState() == NetworkInfo.State.CONNECTED;
	}

	@Override
	public void onClick(View v) {
		// Subclasses that override onClick call this so the nav buttons keep working.
		if(v == this.leftButton) {
			onNavBack();
		} else if( v == this.rightButton) {
			onNavRightClick();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiInfo = wifiManager.getConnectionInfo();

		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case progressDialogId:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// The message comes from progressMessage, which sendRequest fills just before calling
			// showDialog.
			progressDialog.setMessage(progressMessage);
			progressDialog.setIndeterminate(false);
			// Not cancelable, so the user cannot dismiss the spinner while a request runs.
			progressDialog.setCancelable(false);

			dialog = progressDialog;

			break;
			
		}

		return dialog;
	}

	
	
}
