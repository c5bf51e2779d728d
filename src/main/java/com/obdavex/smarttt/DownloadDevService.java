/*
 * Talks to the device server using one socket per message. onHandleIntent copies the intent extras
 * into fields, and sendDeviceMessage builds a JSON request from them. sendToServer then encrypts
 * the request, writes it after a marker byte, reads one encrypted reply line and passes it to
 * handleServerResult. Depending on the reply, that method fills DeviceStore and broadcasts
 * completion, sends a follow-up device list query after an accepted share, or starts
 * DownloadVersion when a newer version is offered.
 */
package com.obdavex.smarttt;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.smart.device.AccountUtil;
import com.smart.device.DeviceStore;
import com.smart.device.TripleDesCipher;

public class DownloadDevService extends IntentService {
	private final String logTag = "smarttt.DownloadDevService";
	/**
	 * Picks the request type in sendDeviceMessage: true sends the share status message and false
	 * sends the device list query. handleServerResult clears it before sending again, so the
	 * second request is always a list query.
	 */
	private boolean isShareAccept;
	/**
	 * Holds the share answer from the intent, or -1 when that extra is absent. Only the value 1
	 * leads to a device list refresh after the server confirms.
	 */
	private int acceptResult;
	private String masterNumber;
	private String deviceId;
	private final int deviceListQueryCommand = 0x04E0;
	private final int deviceListCommand = 0x04E1;
	private final int shareStatusCommand = 0x04F6;
	private final int acceptResultCommand = 0x04F7;
	
	private final int versionQueryCommand = 0x04DA;
	private final int versionCheckCommand = 0x04DB;
	private final String versionKey = "version";
	private final String downloadKey = "download";
	
	public DownloadDevService() {
		super("DownloadDevService");
	}
	
	/**
	 * Sends nothing when no phone number is stored under user_center. The share branch still takes
	 * the member number from AccountUtil rather than from that preference.
	 */
	private void sendDeviceMessage() {
		String phone = getSharedPreferences("user_center", MODE_PRIVATE).getString("phone_number", null);
		try {	
			if (phone != null) {
				JSONObject data = new JSONObject();
				JSONObject rootObject = new JSONObject();
				if (isShareAccept) {
					data.put("member_number", AccountUtil.getPhoneNumber(this));
					data.put("status", acceptResult);
					data.put("master_number", masterNumber);
					data.put("device_id", deviceId);
					rootObject.put("command", shareStatusCommand);
				} else {
					data.put("phone_number", phone);
					rootObject.put("command", deviceListQueryCommand);
				}
				rootObject.put("data", data);
				sendToServer(rootObject.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the installed versionName, or null if the package lookup fails. A null makes
	 * handleServerResult skip the version check.
	 */
	private String getAppVersion() {
		String appVersion = null;
		try {
	        appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
	    } catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
	    }
	    return appVersion;
	}

	/**
	 * Opens a new socket on every call and blocks until the server sends one line or closes the
	 * connection. If the server closes without replying, readLine gives null and handling is
	 * skipped.
	 */
	private void sendToServer(String message) {
		Socket socket = null;
		try {

			Log.d(logTag, "send msg: "+message);
			try {
				message = TripleDesCipher.encrypt(message);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			InetAddress serverAddr = InetAddress.getByName("server.vendor.example");
			socket = new Socket(serverAddr, 9885);
			OutputStream outputStream = socket.getOutputStream();
			byte[] originBuffer = message.getBytes();
			
			// one marker byte followed by the message bytes
			byte[] sendBuffer = new byte[originBuffer.length+1];
			sendBuffer[0] = (byte)0xaa;
			System.arraycopy(originBuffer, 0, sendBuffer, 1, originBuffer.length);
			outputStream.write(sendBuffer);
			outputStream.flush();
			
			// The reply must end with a line break, because readLine returns only complete lines.
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			String result = in.readLine();
			if (result != null) {
				try {
					result = TripleDesCipher.decrypt(result);
					// Runs on this same thread while the socket is still open. Any follow-up
					// request from handleServerResult therefore opens a second socket before this
					// one is closed.
					handleServerResult(result);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			in.close();
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
			// A failed write or read closes the socket here, which also closes its reader.
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException closeError) {
					closeError.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Replies are URL-decoded before parsing; if decoding fails, the raw string is parsed
	 * unchanged.
	 */
	public void handleServerResult(String result) {
		if (result == null) {
			Log.d(logTag, "handleResultOfServer result is null! return");
			return;
		}
		try {
			result = URLDecoder.decode(result, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.d(logTag, "handleResultOfServer: " + result);
		try {
			JSONObject jsonObject = new JSONObject(result);
			int command = jsonObject.optInt("command");
			JSONObject jsonData = jsonObject.optJSONObject("data");
			// A JSONException from addFromJson stops the loop and suppresses the broadcast, but
			// devices added before it stay stored.
			if (command == deviceListCommand && jsonData != null) {
				JSONArray jsonArray = jsonData.optJSONArray("device_info");
				if (jsonArray != null) {
					DeviceStore deviceStore = new DeviceStore(DownloadDevService.this);
					try {
						for (int i = 0; i < jsonArray.length(); ++i) {
							deviceStore.addFromJson((JSONObject)jsonArray.get(i));
						}
						Intent intent = new Intent();
						intent.setAction("com.obdavex.smarttt.download_dev_complete");
						sendBroadcast(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else if (command == acceptResultCommand) {
				int status = jsonData.optInt("status");
				Log.d(logTag, "status: " + status);
				if (status == 1) {
					// Both the server status and the user's own answer must be 1. isShareAccept is
					// cleared first so that the nested sendDeviceMessage builds the device list
					// query instead of repeating the share message.
					if (acceptResult == 1) {
						isShareAccept = false;
						sendDeviceMessage();					
					}
				}
			} else if (command == versionCheckCommand) {
				int status = jsonData.optInt("status");
				String mVersion = getAppVersion();
				if (status == 1 && mVersion != null) {
					String newVersion = jsonData.optString(versionKey);
					Log.d(logTag, "mVersion:"+mVersion+", newVersion:"+newVersion);
					// Only a strictly newer offered version starts the download. For example,
					// installed 1.2 against offered 1.2.0 compares equal, so nothing happens.
					if (DownloadVersion.compareVersions(mVersion, newVersion) < 0) {
						String downloadAddr = jsonData.optString(downloadKey);
						String message = jsonData.optString("message");
						String version = jsonData.optString(versionKey);
						Intent intent = new Intent(this, DownloadVersion.class);
						intent.putExtra("url",downloadAddr);
						intent.putExtra("msg", message);
						intent.putExtra("version",version);
						startService(intent);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Runs on the service's worker thread, one intent at a time, so the fields set here stay fixed
	 * for the whole exchange that sendDeviceMessage starts.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		isShareAccept = intent.getBooleanExtra("share_accept", false);
		acceptResult = intent.getIntExtra("accept_result", -1);
		// A missing master or device_id extra is null, and JSONObject.put with a null value leaves
		// that key out of the request.
		masterNumber = intent.getStringExtra("master");
		deviceId = intent.getStringExtra("device_id");
		sendDeviceMessage();
		
	}
}
