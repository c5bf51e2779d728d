/*
 * Handles server pushes delivered as a JSON string in each intent's "json" extra. It reads the
 * command code and data object, then updates the DeviceStore, broadcasts changes, or shows a toast
 * or a status-bar notification. One Notification object is created in onCreate and refilled for
 * every post. A share request is passed to the handler as message 1, and onHandleIntent then waits
 * while sharePending is true. Because the worker handles intents one at a time, later pushes are
 * not processed until the request is answered or dismissed.
 */
package com.obdavex.smarttt;

import android.app.AlertDialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.smart.device.Device;
import com.smart.device.DeviceStore;

import org.json.JSONObject;

public class IFlyPushService extends IntentService{
	
	/**
	 * Set only when a share request arrives and cleared in sendShareAccept or when the dialog is
	 * dismissed unanswered. While it is true, onHandleIntent blocks, so later pushes wait in the
	 * queue. Volatile, as the main thread clears it while the worker polls it.
	 */
	private volatile boolean sharePending;
	
	/**
	 * Command codes are matched against the "command" field of a push; optInt returns 0 when that
	 * field is absent, which matches none of them.
	 */
	private final int commandShareResult = 1241;
	private final int commandDeviceState = 1244;
	private final int commandMessage = 1245;
	private final int commandDeviceChange = 1263;
	private final int commandShareDevice = 1269;
	private final int commandMemberDelete = 1274;
	private final int commandLowBattery = 1276;
	private final int commandForgetClose = 1279;
	/**
	 * Compared with device_state in a forget-close push; only this value produces a notification.
	 */
	private final int stateOpen = 1;
	
	/**
	 * Each post uses this same id, so a new notification replaces the one before it instead of
	 * stacking.
	 */
	private final int notificationId = 13;
	
	private PendingIntent pendingIntent;
	NotificationManager notificationManager;
	Notification notification;
	
	/**
	 * Receives message what=1 with "master" and "id" in its bundle for share requests; toasts are
	 * also posted through it.
	 */
	Handler handler;
	
	public IFlyPushService() {
		super("IFlyPushService");
		sharePending = false;
		handler = new PushHandler(this);
	}

	private void setupNotificationDefaults(){
		notification.icon=R.drawable.ic_launcher;
		// Auto-cancel removes the notification once the user taps it.
		notification.flags|=Notification.FLAG_AUTO_CANCEL;
		SharedPreferences settings=getSharedPreferences("user_center", Context.MODE_PRIVATE);
		boolean useRing=settings.getBoolean("alert_ring", false);
		boolean useVibrate=settings.getBoolean("alert_vibrate", false);
		// The first branch assigns defaults with "=" so values left over from an earlier push on
		// the reused object are replaced. For example, ring on and vibrate off gives sound only,
		// and neither setting gives lights only.
		if(useRing&&useVibrate){
			notification.defaults=Notification.DEFAULT_SOUND;
			notification.defaults|=Notification.DEFAULT_VIBRATE;
		}else if(useRing){
			notification.defaults=Notification.DEFAULT_SOUND;
		}else if (useVibrate) {
			notification.defaults=Notification.DEFAULT_VIBRATE;
		}else{
			notification.defaults=Notification.DEFAULT_LIGHTS;
		}
	}
	
	final void sendShareAccept(int shareAccept, String master, String device_id){
		// The intent names only an action, so whichever service declares that action receives the
		// accept result together with the master and device id.
		Intent service = new Intent();
		service.setAction("com.obdavex.smarttt.DOWNLOAD_DEV_SERVICE");
		service.putExtra("share_accept", true);
		service.putExtra("accept_result", shareAccept);
		service.putExtra("master", master);
		service.putExtra("device_id", device_id);
		startService(service);
		// Cleared after the service is started, so onHandleIntent's wait loop ends on its next
		// one-second check.
		sharePending = false;
	}
	
	private void handleServerMessage(String response){
		int messageRes = 0;
		Log.d("smarttt.IFlyPushService", "handleMessageFromServer: " + response);
		// Any exception is caught and printed, so a malformed push is dropped and the worker moves
		// on to the next intent.
		try {
			JSONObject responseObj = new JSONObject(response);
			int rspCommand = responseObj.optInt("command");
			JSONObject rspData = responseObj.optJSONObject("data");
			if(rspData==null){
				return;
			}
			switch (rspCommand) {
			// The store is updated before the broadcast, so receivers that reread the DeviceStore
			// already see the new state and online flag.
			case commandDeviceState://设备状态变化
				String dev_id = rspData.optString("device_id");
				int dev_state = rspData.optInt("device_state");
				String time = rspData.optString("date_time");
				int online = rspData.optInt("online");
				DeviceStore ds = new DeviceStore(this);
				ds.setDeviceState(dev_id, dev_state);
				ds.setDeviceOnline(dev_id, online);
				Intent intent = new Intent();
				intent.setAction("com.obdavex.smarttt.device_state_change");
				intent.putExtra("dev_id", dev_id);
				intent.putExtra("dev_state", dev_state);
				intent.putExtra("time", time);
				intent.putExtra("online", online);
				sendBroadcast(intent);
				
				// Only states 1 and 2 can raise a notification; any other state value is stored
				// and broadcast silently.
				if(dev_state==1){
					//打开设备
					handleDeviceState(dev_id, 1);
				}else if (dev_state==2) {
					//关闭设备
					handleDeviceState(dev_id, 2);
				}
				break;
			case commandShareResult://分享通知
				// A status of 1 also records the member and broadcasts member_change. Statuses 2,
				// 5 and 0 show only text.
				switch (rspData.optInt("status")) {
				case 1:
					messageRes = R.string.share_success;
					DeviceStore store = new DeviceStore(this);
					store.addMember(rspData.optString("device_id"), rspData.optString("member_number"));
					Intent mIntent = new Intent();
					mIntent.setAction("com.obdavex.smarttt.member_change");
					sendBroadcast(mIntent);
					break;
				case 2:
					messageRes = R.string.error;
					break;
				case 5:
					messageRes = R.string.share_reject;
					break;
				case 0:
					messageRes = R.string.time_out;
					break;
				default:
					break;
				}
				// An unknown status has no text. The worker's looper ends with the service, so the
				// toast is shown from the handler's thread.
				if (messageRes != 0) {
					final String result = getString(messageRes);
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(IFlyPushService.this, result, Toast.LENGTH_SHORT).show();
						}
					});
				}
				break;
			case commandMessage://来自服务器的消息
				showNotification(rspData.optString("message"));
				break;
			case commandDeviceChange://解绑
				String unbindDevId = rspData.optString("device_id");
				if(unbindDevId != null){
					// Removes the device locally and then broadcasts DEVICE_CHANGE so listeners
					// can refresh.
					DeviceStore uns = new DeviceStore(this);
					uns.removeDevice(unbindDevId);
					Intent sIntent = new Intent();
					sIntent.setAction("com.kt.smarttt.DEVICE_CHANGE");
					sendBroadcast(sIntent);
				}				
				break;
			case commandShareDevice://来自其它客户端分享通知
				// Set before the message is sent, so the wait in onHandleIntent, which runs after
				// this method returns, is already armed.
				sharePending = true;
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("master", rspData.optString("master_number"));
				bundle.putString("id", rspData.optString("device_id"));
				msg.setData(bundle);
				msg.what = 1;
				handler.sendMessage(msg);
				break;
			case commandMemberDelete:
				String memberNumber = rspData.optString("member_number");
				String memberDeviceId = rspData.optString("device_id");
				Log.d("smarttt.IFlyPushService", "member delete the device: " + memberDeviceId);
				DeviceStore eds = new DeviceStore(this);
				// Only the local member record changes; no broadcast is sent.
				eds.removeMember(memberDeviceId, memberNumber);
				break;
			case commandLowBattery:
				String lowBatteryDev = rspData.optString("device_id");
				int battery = rspData.optInt("battery");
				// The posted text is fixed; the device id and battery level are not included in
				// it.
				showNotification("\u60a8\u6709\u8bbe\u5907\u7535\u91cf\u8fc7\u4f4e\uff0c\u8bf7\u53ca\u65f6\u5145\u7535\uff01");
				break;
			case commandForgetClose:
				int state = rspData.optInt("device_state");
				if (state == stateOpen) {
					showNotification(getString(R.string.forget_close_dev));
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void handleDeviceState(String deviceId, int state){
		DeviceStore store = new DeviceStore(this);
		Device device = store.getDevice(deviceId);
		// For state 1, a notification appears only if the device is in the store and has an active
		// alert. State 2 always posts its fixed text.
		if(state==1 && device!=null && device.hasActiveAlert()){
			showNotification(getString(R.string.alert_dev_open));
			return;
		}
		if(state==2){
			showNotification("\u60a8\u7684\u8bbe\u5907\u5df2\u5173\u673a\uff0c\u8bf7\u60a8\u67e5\u770b\uff01");
		}
	}
	
	void showShareDialog(String master, String id){
		Log.d("smarttt.IFlyPushService", "MSG_SHARE_DEV master: " + master + "id: " + id);
		String message = getString(R.string.share_dev_request, master);
		// Each button listener gets this service plus the master and device id, so the answer can
		// be sent for that exact request.
		AlertDialog shareDialog = new AlertDialog.Builder(this)
		.setTitle(R.string.app_name)
		.setMessage(message)
		.setPositiveButton(getString(R.string.accept), new PushAcceptListener(this, master, id))
		.setNegativeButton(getString(R.string.reject), new PushRejectListener(this, master, id))
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Dismissed unanswered: the request gets no answer and the worker goes on.
				sharePending = false;
			}
		})
		.create();
		// A service has no activity window, so the dialog is shown as a system alert window.
		shareDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		shareDialog.show();
	}
	
	private void showNotification(String tickerText){
		setupNotificationDefaults();
		notification.tickerText = tickerText;
		Intent intent=new Intent(this, ActivityDeviceList.class);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent each time; a tap opens
		// ActivityDeviceList.
		pendingIntent=PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, tickerText, "点击查看", pendingIntent);
		notificationManager.notify(notificationId, notification);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Both objects must exist before showNotification or setupNotificationDefaults run.
		notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notification=new Notification();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		String msg_json = intent.getStringExtra("json");
		handleServerMessage(msg_json);
		// keep the service alive until the share request has been answered or dismissed
		while(sharePending){
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Log.d("smarttt.IFlyPushService", "stop service");
	}

}
