/*
 * Long-running service that keeps a UDP link to a push server and turns its messages into stored
 * state, broadcasts, notifications and system-level dialogs. onStartCommand builds the heartbeat
 * JSON and queues heartbeat and delayed GPS messages on the handler. startSocket opens the socket
 * and starts the receive thread, whose packets reach handleServerPacket. That method decrypts each
 * packet, drops repeats through a ten-slot history and dispatches on the JSON command code. It
 * writes to DeviceStore and posts handler messages for the dialog work. One dialog field per alert
 * kind holds the live dialog, which is replaced on each new alert.
 */
package com.obdavex.smarttt;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import com.smart.device.AccountUtil;
import com.smart.device.Device;
import com.smart.device.DeviceStore;
import com.smart.device.TripleDesCipher;

public class NotificationService extends Service {
	String TAG = "smarttt.NotificationService";
	NotificationManager notificationManager;
	Notification notification;
	/**
	 * Static, so every instance shares it; set true by startSocket and false by onDestroy.
	 */
	static boolean running = false;
	private ConnectivityManager connectivityManager;
	private PendingIntent pendingIntent;
	String shareResult;
	String phoneNumber;
	DatagramSocket socket;
	DatagramPacket packet;
	/**
	 * Serialized heartbeat command, built by buildHeartBeat; startSocket reads it, so it must
	 * exist before that call.
	 */
	private String heartBeatJson;
	private byte[] sendBuffer;
	private String message;
	private AlertDialog forgetCloseDialog;
	private AlertDialog lowBatteryDialog;
	private AlertDialog doorMagnetDialog;
	private AlertDialog offlineDialog;
	/**
	 * The last ten decrypted messages for isDuplicateMessage; created in onStartCommand, which
	 * must run before any packet is handled.
	 */
	private ArrayList recentMessages;
	private int messageCounter;

	/**
	 * Command codes matched against the integer command field of server JSON; the heartbeat code
	 * is also sent out.
	 */
	private final int cmdLoginElsewhere = 1250;
	private final int cmdHeartBeat = 1246;
	private final int cmdDeviceState = 1244;
	private final int cmdShareResult = 1241;
	private final int cmdServerMessage = 1245;
	private final int cmdDeviceChange = 1263;
	private final int cmdShareDevice = 1269;
	private final int cmdMemberDelete = 1274;
	private final int cmdMasterDelete = 1275;
	private final int cmdForgetClose = 1279;
	private final int cmdAlert = 1276;

	private final int cmdUnknown = 9882;

	/**
	 * what-codes for handler messages: onStartCommand queues msgHeartBeat and msgStartGps, and
	 * handleServerPacket posts the others.
	 */
	static final int msgHeartBeat = 10008;
	static final int msgShareResult = 10009;
	static final int msgStartGps = 20010;
	static final int msgShareDevice = 10011;
	static final int msgLoginElsewhere = 1012;
	static final int msgForgetClose = 1013;
	static final int msgServerMessage = 1014;
	static final int msgLowBattery = 1015;
	static final int msgDeviceOffline = 1016;

	/**
	 * Both in milliseconds: 30 s between heartbeats and a 60 s delay before the GPS start message.
	 */
	static final long heartBeatInterval = 30000;
	private final long gpsStartDelay = 60000;

	/**
	 * Receiver, handler and receive thread are made once per instance here. A Thread can be
	 * started only once, so a second start of receiveThread throws.
	 */
	public NotificationService() {
		super();
		stateReceiver = new NotificationServiceReceiver(this);
		handler = new ServiceMessageHandler(this);
		receiveThread = new Thread(new UdpReceiveTask(this));
	}

	BroadcastReceiver stateReceiver;
	Handler handler;
	/**
	 * 10 × 1024 = 10240 bytes.
	 */
	byte[] receiveBuffer = new byte[1024 * 10];
	Thread receiveThread;

	private final int protocolVersion = 1;
	InetAddress serverAddress = null;

	/**
	 * Returns null, so the service cannot be bound and is driven only through start intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// buildHeartBeat later fills this from AccountUtil; sendHeartBeat sends nothing while it
		// is null.
		phoneNumber = null;

		// Listens for the start_heart_beat and forgot_close actions until onDestroy unregisters
		// the receiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obdavex.smarttt.start_heart_beat");
		filter.addAction("com.obdavex.smarttt.forgot_close");
		registerReceiver(stateReceiver, filter);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		unregisterReceiver(stateReceiver);
		running = false;
		// Interrupting does not wake a thread blocked in DatagramSocket.receive. Closing the
		// socket below makes that call throw, which ends a blocked receive.
		if (receiveThread != null) {
			receiveThread.interrupt();
			receiveThread = null;
		}
		if (socket != null)
			socket.close();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand()");
		// Pending msgStartGps and msgHeartBeat are removed first, so repeated start commands do
		// not stack duplicate timers. The first heartbeat goes out at once and GPS starts after 60
		// s.
		buildHeartBeat();
		handler.removeMessages(msgStartGps);
		handler.removeMessages(msgHeartBeat);
		handler.sendEmptyMessageDelayed(msgStartGps, gpsStartDelay);
		handler.sendEmptyMessage(msgHeartBeat);
		// Repeat detection starts over with each start command.
		messageCounter = 0;
		recentMessages = new ArrayList();
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	/**
	 * Hands the accept or reject answer, with the master number and device id, to the service
	 * handling DOWNLOAD_DEV_SERVICE via startService.
	 */
	final void sendShareAcceptResult(int result, String master, String deviceId) {
		Intent intent = new Intent();
		intent.setAction("com.obdavex.smarttt.DOWNLOAD_DEV_SERVICE");
		intent.putExtra("share_accept", true);
		intent.putExtra("accept_result", result);
		intent.putExtra("master", master);
		intent.putExtra("device_id", deviceId);
		startService(intent);
	}

	/**
	 * Builds the share prompt from the master_number and device_id in the message bundle. Both
	 * buttons give that same pair to their click listeners.
	 */
	void showShareDialog(Message message) {
		Bundle data = message.getData();
		String master = data.getString("master_number");
		String deviceId = data.getString("device_id");
		Log.d(TAG, "MSG_SHARE_DEV master: " + master + "id: " + deviceId);
		String request = getString(R.string.share_dev_request, master);
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(request)
				.setPositiveButton(getString(R.string.accept),
						new PositiveClickListener(this, master, deviceId))
				.setNegativeButton(getString(R.string.reject),
						new NegativeClickListener(this, master, deviceId)).create();
		// A Service has no activity window, so the dialog is raised as a system alert window,
		// which needs the system alert window permission.
		dialog.getWindow().setType(
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
	}

	/**
	 * Sends only when a password is stored and a phone number is found. Each beat runs on its own
	 * new UdpSendThread, keeping the network call off this thread.
	 */
	final void sendHeartBeat() {
		SharedPreferences preferences = getSharedPreferences(
				"user_center", MODE_PRIVATE);
		String pwd = preferences.getString("password", null);

		if (pwd != null) {
			buildHeartBeat();
			if (phoneNumber != null) {
				Log.d(TAG, "send heart messge:" + heartBeatJson);
				new UdpSendThread(this, heartBeatJson).start();
			}
		}

	}

	private void buildHeartBeat() {
		JSONObject command = new JSONObject();
		JSONObject payload = new JSONObject();
		// Result looks like {"command":1246,"data":{"phone_number":"..."}}. A null phone number
		// leaves the key out, since JSONObject.put with null removes it.
		phoneNumber = AccountUtil.getPhoneNumber(this);
		try {
			command.put("command", cmdHeartBeat);
			payload.put("phone_number", phoneNumber);
			command.put("data", payload);
		} catch (JSONException ex) {
			Log.e(TAG, "Could not serialize settings");
		}
		heartBeatJson = command.toString();

	}

	final void showNotification(String message) {

		// Always uses notification id 1, so a new notice replaces the previous one instead of
		// stacking. Tapping it opens the device list.
		notificationManager.cancel(1);
		// setupNotificationDefaults assigns a fresh Notification to this field. The ticker and the
		// title are both the message text.
		notification = null;
		setupNotificationDefaults();
		notification.tickerText = message;
		pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				ActivityDeviceList.class), PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, message, "点击查看", pendingIntent);
		notificationManager.notify(1, notification);
	}

	final void showForgetCloseDialog(String deviceName) {
		// The dialog is not cancelable, so only its button closes it. Any earlier forget-close
		// dialog is dismissed first, so at most one is visible.
		String msg = getString(R.string.forget_close, deviceName);
		if (forgetCloseDialog != null)
			forgetCloseDialog.dismiss();

		forgetCloseDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.i_know), null).create();
		forgetCloseDialog.getWindow().setType(
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		forgetCloseDialog.show();

	}

	/**
	 * Needs heartBeatJson built first, as onStartCommand does, or getBytes below throws. Because
	 * receiveThread is single-use, call this at most once per instance.
	 */
	public void startSocket() {

		// Packet layout is one marker byte followed by the JSON bytes, so a 40-character ASCII
		// JSON gives a 41-byte buffer.
		byte[] buf = heartBeatJson.getBytes();
		sendBuffer = new byte[heartBeatJson.length() + 1];
		// marker byte in front of the payload
		sendBuffer[0] = -86;
		System.arraycopy(buf, 0, sendBuffer, 1, buf.length);
		String address = "push.example";
		try {
			socket = new DatagramSocket();
			// A timeout of 0 means receive blocks with no limit.
			socket.setSoTimeout(0);
			serverAddress = InetAddress.getByName(address);
			Log.d(TAG, "address:" + serverAddress);
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
			// A failed lookup leaves serverAddress null; isNetworkAvailable tries the lookup again
			// later.
			serverAddress = null;
		}
		running = true;
		receiveThread.start();
	}

	public void handleServerPacket(DatagramPacket packet) {
		JSONObject jsonObject;

		try {

			// Only the received length is decoded, not the whole buffer. Repeats are checked on
			// the decrypted text, then the first 9 characters are dropped and the rest is parsed
			// as JSON.
			message = new String(packet.getData(), 0, packet.getLength(),
					"UTF-8");
			message = TripleDesCipher.decrypt(message);
			if (isDuplicateMessage(message)) {
				Log.d(TAG, "find msg");
				return;
			}
			Log.d(TAG, "receive server message 1: " + message);
			message = message.substring(9);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "receive error: " + e);
		}

		Log.w(TAG, "receive server message: " + message);

		try {
			jsonObject = new JSONObject(message);
			// optInt yields 0 for a missing command, and a missing data object skips all handling,
			// so such messages are ignored.
			int cmd = jsonObject.optInt("command");

			JSONObject data = jsonObject.optJSONObject("data");
			if (data != null) {

				switch (cmd) {
				case cmdLoginElsewhere:
					data.optString("phone_number");
					handler.sendEmptyMessage(msgLoginElsewhere);
					break;
				case cmdDeviceState:
					// State and online flag are stored before the broadcast, so receivers reading
					// DeviceStore see the new values. State 1 raises the open notice. State 2
					// raises the shutdown notice, plus an offline dialog when the device is
					// stored.
					String devId = data.optString("device_id");
					int state = data.optInt("device_state");
					String time = data.optString("date_time");
					int online = data.optInt("online");
					DeviceStore store = new DeviceStore(this);
					store.setDeviceState(devId, state);
					store.setDeviceOnline(devId, online);

					Intent deviceIntent = new Intent();
					deviceIntent.setAction("com.obdavex.smarttt.device_state_change");
					deviceIntent.putExtra("dev_id", devId);
					deviceIntent.putExtra("dev_state", state);
					deviceIntent.putExtra("time", time);
					deviceIntent.putExtra("online", online);
					this.sendBroadcast(deviceIntent);

					if (state == 1) {
						showDeviceNotice(devId, 1);
					} else if (state == 2) {
						showDeviceNotice(devId, 2);

						Device offlineDev = new DeviceStore(this).getDevice(devId);
						if (offlineDev != null) {
							Message msg = new Message();
							Bundle bundle = new Bundle();
							bundle.putString("name", offlineDev.getNickName());
							msg.setData(bundle);
							msg.what = msgDeviceOffline;
							handler.sendMessage(msg);
						}
					}

					break;

				case cmdShareResult:
					int resultMsgId;
					// Status maps to a text: 0 timeout, 1 success, 2 error, 5 rejected. Only
					// success changes stored data, by adding the member and broadcasting
					// member_change.
					int shareStatus = data.optInt("status");
					switch (shareStatus) {
					case 0:
						resultMsgId = R.string.time_out;
						break;
					case 1:
						resultMsgId = R.string.share_success;
						String deviceId = data.optString("device_id");
						String member = data.optString("member_number");
						DeviceStore store1 = new DeviceStore(this);
						store1.addMember(deviceId, member);
						Intent intent = new Intent();
						intent.setAction("com.obdavex.smarttt.member_change");
						this.sendBroadcast(intent);
						break;
					case 2:
						resultMsgId = R.string.error;
						break;
					case 5:
						resultMsgId = R.string.share_reject;
						break;
					default:
						resultMsgId = 0;
					}
					// An unknown status has no text to show.
					if (resultMsgId != 0) {
						// The text travels in the shareResult field, not in the message, so the
						// handler reads whatever value is current when it runs.
						shareResult = getString(resultMsgId);
						handler.sendEmptyMessage(msgShareResult);
					}

					break;
				case cmdServerMessage:
					// The server text reaches the handler in the message bundle under "message".
					String msg = data.optString("message");

					Bundle bundle = new Bundle();
					bundle.putString("message", msg);
					Message servermsg = new Message();
					servermsg.what = msgServerMessage;
					servermsg.setData(bundle);
					handler.sendMessage(servermsg);

					break;
				case cmdDeviceChange:
					// Removes the device locally and broadcasts DEVICE_CHANGE; cmdMasterDelete
					// below does the same.
					String deviceId = data.optString("device_id");
					if (deviceId != null) {
						DeviceStore store2 = new DeviceStore(this);
						store2.removeDevice(deviceId);
						Intent intent = new Intent();
						intent.setAction("com.kt.smarttt.DEVICE_CHANGE");
						this.sendBroadcast(intent);
					}
					break;
				case cmdShareDevice:
					Message shareMsg = new Message();
					Bundle shareBundle = new Bundle();
					shareBundle.putString("master_number",
							data.optString("master_number"));
					shareBundle.putString("device_id", data.optString("device_id"));
					shareMsg.setData(shareBundle);
					shareMsg.what = msgShareDevice;
					handler.sendMessage(shareMsg);
					break;
				// Member removal updates DeviceStore only; no broadcast is sent.
				case cmdMemberDelete:
					String phone = data.optString("member_number");
					String deviceId1 = data.optString("device_id");
					Log.d(TAG, "member delete the device: " + deviceId1);
					DeviceStore store3 = new DeviceStore(this);
					store3.removeMember(deviceId1, phone);

					break;

				case cmdMasterDelete:
					String device = data.optString("device_id");
					Log.d(TAG, "master delete the device: " + device);
					if (device != null) {
						DeviceStore store4 = new DeviceStore(this);
						store4.removeDevice(device);
						Intent intent = new Intent();
						intent.setAction("com.kt.smarttt.DEVICE_CHANGE");
						this.sendBroadcast(intent);
					}
					break;
				case cmdForgetClose:
					// Only a reported open state (1) warns: the device's nickname goes to the
					// handler for a dialog, and a notification is shown as well.
					int openState = 1;

					int deviceState = data.optInt("device_state");
					if (deviceState == openState) {
						String deviceId2 = data.optString("device_id");
						DeviceStore forgetDeviceStore = new DeviceStore(this);
						Device forgetDev = forgetDeviceStore.getDevice(deviceId2);
						String name = forgetDev.getNickName();

						Message warningMsg = new Message();
						Bundle warningBundle = new Bundle();
						warningBundle.putString("name", name);
						warningMsg.what = msgForgetClose;
						warningMsg.setData(warningBundle);
						handler.sendMessage(warningMsg);

						showNotification(getString(R.string.forget_close_dev));
					}

					break;

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private boolean isDuplicateMessage(String jsonStr) {

		boolean duplicateMsg = false;
		// Null and empty strings never match, so they are never reported as repeats.
		for (Iterator iterator = recentMessages.iterator(); iterator.hasNext();) {
			String message = (String) iterator.next();
			if (jsonStr != null && jsonStr.length() != 0
					&& jsonStr.equals(message)) {
				Log.w(TAG, "find message");
				duplicateMsg = true;
				break;
			}
		}

		if (!duplicateMsg) {
			// The history is a ring of ten slots: below ten entries new messages are appended,
			// then slot messageCounter % 10 is overwritten. With all slots full and the counter at
			// 23, slot 3 is replaced. The counter also grows on repeats, so the overwritten slot
			// is not always the oldest.
			int index = messageCounter % 10;
			if (recentMessages.size() < 10)
				recentMessages.add(jsonStr);
			else
				recentMessages.set(index, jsonStr);
		}
		++messageCounter;
		return duplicateMsg;
	}

	final void showDoorMagnetDialog(String msg) {

		if (doorMagnetDialog != null)
			doorMagnetDialog.dismiss();

		doorMagnetDialog = new AlertDialog.Builder(this)
				.setTitle("示例门磁")
				.setMessage(msg)
				.setPositiveButton(getString(R.string.i_know), null).create();
		doorMagnetDialog.getWindow().setType(
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		doorMagnetDialog.show();
	}

	final void showLowBatteryDialog(String deviceId, int batteryLevel) {
		if (lowBatteryDialog != null)
			lowBatteryDialog.dismiss();
		DeviceStore deviceStore = new DeviceStore(this);
		Device device = deviceStore.getDevice(deviceId);
		// A dialog appears only for a stored device with a nickname. Otherwise the earlier dialog
		// is still dismissed and nothing replaces it. A level of 15 is shown as 15%.
		String deviceName = device != null ? device.getNickName() : null;
		if (deviceName != null) {
			String warning = "示例门磁提醒您，您的设备\"" + deviceName + "\"当前电量为"
					+ batteryLevel + "%，请您及时为设备充电。谢谢！";
			lowBatteryDialog = new AlertDialog.Builder(this)
					.setTitle("低电量提醒")
					.setMessage(warning)
					.setPositiveButton(getString(R.string.i_know), null)
					.create();
			lowBatteryDialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			lowBatteryDialog.show();
		}

	}

	final void showOfflineDialog(String deviceName) {

		// Each show*Dialog method keeps one dialog of its kind by dismissing the previous one
		// first.
		if (offlineDialog != null)
			offlineDialog.dismiss();

		offlineDialog = new AlertDialog.Builder(this)
				.setTitle("示例门磁")
				.setMessage("您的设备\"" + deviceName + "\"已关机，请您查看！")
				.setPositiveButton(getString(R.string.i_know), null).create();
		offlineDialog.getWindow().setType(
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		offlineDialog.show();
	}

	private void showDeviceNotice(String deviceId, int deviceNoticeType) {
		DeviceStore store = new DeviceStore(this);
		Device device = store.getDevice(deviceId);
		// Type 1 notifies only for a stored device whose alert is active, type 2 always notifies,
		// and other types do nothing.
		if (deviceNoticeType == 1 && device != null
				&& device.hasActiveAlert()) {
			String msg = getString(R.string.alert_dev_open);
			showNotification(msg);
		} else if (deviceNoticeType == 2) {
			String msg = "您的设备已关机，请您查看！";
			showNotification(msg);
		}
	}

	public boolean isNetworkAvailable() {
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		boolean network = false;
		if (activeNetworkInfo != null
				&& activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
			// Besides checking connectivity, this retries resolving the push host when an earlier
			// lookup failed. A failed lookup still returns true.
			if (serverAddress == null) {
				String address = "push.example";
				try {
					serverAddress = InetAddress.getByName(address);
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
			}

			network = true;
		}
		return network;
	}

	private void setupNotificationDefaults() {
		notification = new Notification();
		notification.icon = R.drawable.ic_launcher;
		// Auto-cancel removes the notification when it is tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		int alertDefault;
		SharedPreferences notificationPrefs = getSharedPreferences(
				"user_center", Context.MODE_PRIVATE);

		// Both preferences default to false. Ring on with vibrate off gives DEFAULT_SOUND, and
		// both off fall back to DEFAULT_LIGHTS.
		boolean alertRing = notificationPrefs.getBoolean("alert_ring", false);
		boolean alertVibrate = notificationPrefs.getBoolean("alert_vibrate",
				false);
		if (alertRing && alertVibrate) {
			alertDefault = Notification.DEFAULT_SOUND;
			alertDefault |= Notification.DEFAULT_VIBRATE;
			notification.defaults = alertDefault;
		} else if (alertRing) {
			alertDefault = Notification.DEFAULT_SOUND;
			notification.defaults = alertDefault;
		} else if (alertVibrate) {
			alertDefault = Notification.DEFAULT_VIBRATE;
			notification.defaults = alertDefault;
		} else {
			alertDefault = Notification.DEFAULT_LIGHTS;
			notification.defaults = alertDefault;
		}
	}

}
