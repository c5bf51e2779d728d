/*
 * Shows one device's state image and text, its battery icon and a sliding panel holding its sorted
 * alerts. The device is read from DeviceStore using the "id" argument in onCreateView and read
 * again in onResume. onResume starts a handler loop that queries the server every
 * msgRequestInterval ms, and onPause stops it. Replies come back through DeviceInfoHandler into
 * handleServerMessage, which updates the device object, the store and the views. Panel bounds need
 * measured heights, so LayoutReadyListener sets them after the first layout; SlideAnimationTask
 * and SlideTouchListener then move the panel between minMargin and maxMargin.
 */
package com.obdavex.smarttt;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavex.smarttt.pattern.PatternPrefs;
import com.smart.device.AccountUtil;
import com.smart.device.Alert;
import com.smart.device.Device;
import com.smart.kt.view.KtListView;
import com.smart.kt.view.SwipeListener;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoFragment extends android.support.v4.app.Fragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Multiple of buttonHeight subtracted from screenHeight to get maxMargin; the constructor sets
	 * it to 3.
	 */
	float slideRatio;
	KtListView alertListView;
	View addAlertLayout;

	/**
	 * Working copy of the "camera" counter kept in PatternPrefs; it is only read and written when
	 * state 1 arrives.
	 */
	private int cameraCount = 0;

	private ImageView batteryIcon;
	private Button detailButton, historyButton, shareButton;

	private RelativeLayout deviceImageLayout;
	private TextView stateText;

	/**
	 * Backs alertAdapter; reloadDevice clears and refills this same object so the adapter keeps
	 * seeing it.
	 */
	ArrayList alertList;
	private com.smart.device.DeviceStore deviceStore;

	/**
	 * Alert whose delete request was sent last; it is removed from the store only when the server
	 * replies with status 1.
	 */
	Alert pendingAlert;
	/**
	 * Margin params of the alert panel, shared with SlideAnimationTask and moveSlideButton; null
	 * until adjustAlertLayout first runs after layout.
	 */
	ViewGroup.MarginLayoutParams layoutParams;
	/**
	 * Limits the low-battery broadcast to one per resume; onResume and onPause reset it.
	 */
	private boolean lowBatteryNotified;
	View alertLayout;
	AlertAdapter alertAdapter;
	ImageButton slideButton;
	/**
	 * Pixel heights measured by LayoutReadyListener; both are 0 before the first layout pass.
	 */
	int buttonHeight, screenHeight;
	/**
	 * Bounds for the panel's top margin, with minMargin the higher position on screen.
	 */
	int maxMargin, minMargin;

	/**
	 * animating is true while a SlideAnimationTask runs, and touches are ignored meanwhile;
	 * alertExpanded is true when the panel sits at, or is heading to, maxMargin.
	 */
	boolean animating, alertExpanded;
	
	private final String recvDataKey = "recv_data";
	/**
	 * Command ids for the "command" field: a query goes out as cmdQueryDevice, and
	 * handleServerMessage acts on replies marked cmdDeviceState or cmdDeleteAlertResult.
	 */
	private final int cmdQueryDevice = 0x4D4;
	private final int cmdDeviceState = 0x4D5;
	static final int cmdDeleteAlert = 0x500;
	private final int cmdDeleteAlertResult = 0x501;
	/**
	 * Message codes handled by DeviceInfoHandler; msgRecvData carries the reply text under
	 * "recv_data".
	 */
	static final int msgSlideUp = 1100;
	static final int msgSlideDown = 1101;
	static final int msgDeleteAlert = 1010;
	static final int msgRecvData = 1;
	static final int msgStopUpload = 2;
	static final int msgRefreshTimer = 1011;
	/**
	 * Delay in milliseconds between repeated device queries.
	 */
	static final int msgRequestInterval = 10000;
	
	private String macAddress;
	public String deviceName;
	public String deviceId;
	
	public Device device;
	float touchDownY, touchUpY;

	SwipeListener removeListener = new AlertRemoveListener(this);
	/**
	 * Delete-alert thread in flight; DeviceInfoHandler interrupts and clears it when a reply or
	 * stop message arrives.
	 */
	ServerSendThread uploadTask;
	/**
	 * Created with no looper argument, so messages run on the thread that constructs the fragment.
	 */
	Handler handler = new DeviceInfoHandler(this);

	/**
	 * Sends {"command": cmdQueryDevice, "data": {phone_number, device_id, phone_mac}} on a fresh
	 * ServerSendThread that reports to handler. If building the JSON throws, the error is only
	 * logged and nothing is sent.
	 */
	final void requestDeviceInfo() {
		JSONObject reqHeader = new JSONObject();
		JSONObject bodyInfo = new JSONObject();
		try {
			bodyInfo.put("phone_number",
					AccountUtil.getPhoneNumber(getActivity()));
			bodyInfo.put("device_id", device.getDeviceId());
			bodyInfo.put("phone_mac", macAddress);
			reqHeader.put("command", cmdQueryDevice);
			reqHeader.put("data", bodyInfo);
			ServerSendThread thread = new ServerSendThread();
			thread.prepare(handler, reqHeader.toString());
			thread.start();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Picks margin bounds from the number of alert keys, then parks the panel at maxMargin.
	 * Example with screenHeight 1000 and buttonHeight 60: maxMargin is always 1000-180=820. With
	 * no keys minMargin is also 820, so the panel cannot move. With one key minMargin is
	 * 1000-342=658, and with two or more it is 1000-480=520.
	 */
	final void adjustAlertLayout() {
		switch (device.getAlertKeys().size()) {
		case 0:
			minMargin = (int) (screenHeight - slideRatio * buttonHeight);
			maxMargin = (int) (screenHeight - slideRatio * buttonHeight);
			break;
		case 1:
			minMargin = (int) (screenHeight - 5.7 * buttonHeight);
			maxMargin = (int) (screenHeight - slideRatio * buttonHeight);
			break;
		default:
			minMargin = screenHeight - buttonHeight * 8;
			maxMargin = (int) (screenHeight - slideRatio * buttonHeight);
			break;
		}
		layoutParams = (ViewGroup.MarginLayoutParams) alertLayout
				.getLayoutParams();
		layoutParams.topMargin = maxMargin;
		alertLayout.setLayoutParams(layoutParams);
		alertExpanded = true;
		slideButton.setBackgroundResource(R.drawable.fy__icon_up);
	}

	/**
	 * Owner only when both numbers are non-null and equal as strings; a null on either side means
	 * not the owner.
	 */
	private boolean isOwner() {
		String deviceHost = device.getMasterNumber();
		String account = AccountUtil.getPhoneNumber(getActivity());
		return deviceHost != null
				&& account != null
				&& deviceHost.compareTo(account) == 0;
	}

	public DeviceInfoFragment() {
		this.slideRatio = 3.0F;
	}

	/**
	 * The id goes under "id", which onCreateView reads, so the fragment must be built here to have
	 * its arguments.
	 */
	public static final android.support.v4.app.Fragment newInstance(String deviceId) {
		DeviceInfoFragment fragment = new DeviceInfoFragment();
		Bundle bundle = new Bundle();
		bundle.putString("id", deviceId);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Thread.sleep takes milliseconds; SlideAnimationTask calls this on its background thread to
	 * pace frames, and an interrupt only ends the sleep early.
	 */
	void sleepFor(long nsec) {
		try {
			Thread.sleep(nsec);
		} catch (InterruptedException err) {
			err.printStackTrace();
		}
	}

	/**
	 * Request code 0; onActivityResult reloads the device only when the result code is 100.
	 */
	private final void openActivity(Class<?> cls) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), cls);
		intent.putExtra("device_id", device.getDeviceId());
		startActivityForResult(intent, 0);
	}

	/**
	 * Needs deviceStore, which is set in onActivityCreated. Besides refreshing the list, it resets
	 * the panel to maxMargin through adjustAlertLayout.
	 */
	public void reloadDevice() {
		device = deviceStore.getDevice(device.getDeviceId());
		alertList.clear();
		alertList.addAll(device.getAlerts());
		Collections.sort(alertList, new com.smart.device.AlertComparator());
		adjustAlertLayout();
		alertAdapter.notifyDataSetChanged();
	}

	public String getDeviceId() {
		return device.getDeviceId();
	}

	public String getDeviceName() {
		return device.getNickName();
	}

	/**
	 * The MAC is read only when Wi-Fi is enabled, otherwise the previous value stays. The result
	 * is never null.
	 */
	public String loadMacAddress() {
		WifiManager mgr = (WifiManager) getActivity()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = mgr.getConnectionInfo();
		if (mgr.isWifiEnabled()) {
			macAddress = info.getMacAddress();
		}
		return macAddress == null ? "" : macAddress;
	}

	/**
	 * The flag is set right away although the task runs asynchronously; +10 px steps move the top
	 * margin toward maxMargin.
	 */
	public void expandAlert() {
		animating = true;
		new SlideAnimationTask(this).execute(10);
		alertExpanded = true;
	}

	/**
	 * -10 px steps move the top margin toward minMargin; the flag flips before the animation ends.
	 */
	public void collapseAlert() {
		animating = true;
		new SlideAnimationTask(this).execute(-10);
		alertExpanded = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.device_info, container, false);
		Bundle args = getArguments();
		String id = args.getString("id");
		// Uses a local DeviceStore because the deviceStore field is not created until
		// onActivityCreated, which runs after this method.
		device = new com.smart.device.DeviceStore(getActivity()).getDevice(id);
		deviceName = device.getNickName();
		deviceId = device.getDeviceId();

		batteryIcon = (ImageView) rootView.findViewById(R.id.battery);
		deviceImageLayout = (RelativeLayout) rootView
				.findViewById(R.id.img_device);
		stateText = (TextView) rootView.findViewById(R.id.dev_state_text);
		detailButton = (Button) rootView.findViewById(R.id.dev_detail_id);
		detailButton.setOnClickListener(this);
		historyButton = (Button) rootView.findViewById(R.id.dev_history_id);
		historyButton.setOnClickListener(this);
		shareButton = (Button) rootView.findViewById(R.id.share_dev);
		shareButton.setOnClickListener(this);

		alertLayout = rootView.findViewById(R.id.alert_layout);
		slideButton = (ImageButton) rootView.findViewById(R.id.slide_btn);
		slideButton.setOnClickListener(this);
		slideButton.setOnTouchListener(new SlideTouchListener(this));

		alertListView = (KtListView) rootView.findViewById(R.id.alert_list);
		alertList = new ArrayList();
		alertList.addAll(device.getAlerts());
		Collections.sort(alertList, new com.smart.device.AlertComparator());
		alertAdapter = new AlertAdapter(getActivity(), alertList);
		alertAdapter.setHandler(handler);
		alertListView.setAdapter(alertAdapter);
		alertListView.setRemoveListener(removeListener);
		alertListView.setOnItemClickListener(this);

		addAlertLayout = rootView.findViewById(R.id.alert_add_layout);
		addAlertLayout.setOnClickListener(this);

		// 视图布局完成后才能获取高度，所以延迟初始化操作
		View infoLayout = rootView.findViewById(R.id.dev_info_layout);
		ViewTreeObserver viewTreeObserver = infoLayout.getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(new LayoutReadyListener(this,
				infoLayout));
		return rootView;
	}

	/**
	 * Returns early when detached, because getResources needs an attached fragment.
	 */
	public void updateDeviceState(int deviceState) {
		int resourceId = R.drawable.device_close;
		if (!isAdded()) {
			return;
		}
		String[] state = getResources().getStringArray(R.array.dev_state_array);
		switch (deviceState) {
		case 0: // 关闭：重置 camera 计数
			// PatternPrefs is released and initialised again before the counter is written back as
			// 0.
			PatternPrefs.getInstance().release();
			PatternPrefs.init(getActivity());
			PatternPrefs.getInstance().putInt("camera", 0);
			break;

		case 1: // 打开：camera 计数加一
			resourceId = R.drawable.device_open;
			// Example: a stored count of 4 becomes 5.
			cameraCount = PatternPrefs.getInstance().getInt("camera");
			cameraCount++;
			PatternPrefs.getInstance().putInt("camera", cameraCount);
			break;

		default:
			break;
		}
		if (deviceImageLayout != null) {
			deviceImageLayout.setBackgroundResource(resourceId);
		}
		// States 0 to 2 take their text from dev_state_array and state 5 has fixed text; any other
		// state leaves the text unchanged, though the image still falls back to device_close.
		if (deviceState < 2) {
			stateText.setText(state[deviceState]);
		} else if (deviceState == 2) {
			stateText.setText(state[deviceState]);
		} else if (deviceState == 5) {
			stateText.setText("当前状态 : 出厂");
		}
		device.setState(deviceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("smarttt.PlaceholderFragment", "onActivityResult: " + resultCode);
		if (resultCode == 100) {
			reloadDevice();
		}
	}

	/**
	 * Only state 2 goes through updateDeviceState; any other value shows the offline image and
	 * text and marks the device offline.
	 */
	public void updateOnlineState(int deviceState) {
		if (deviceState == 2) {
			updateDeviceState(deviceState);
		} else {
			Log.d("smarttt.PlaceholderFragment", "offline()");
			deviceImageLayout.setBackgroundResource(R.drawable.device_close);
			stateText.setText("当前状态 : 离线");
			device.setOnline(0);
		}
	}

	public void setDeviceAlias(String alias) {
		device.setNickName(alias);
	}

	/**
	 * Clamps moveHeight so the new top margin, topMargin+moveHeight-15, stays within the bounds.
	 * Example: topMargin 700, minMargin 520 and moveHeight -300 give a limit of 520+15-700=-165,
	 * so the new top margin is 700-165-15=520.
	 */
	void moveSlideButton(int moveHeight) {
		if (moveHeight < minMargin + 15 - layoutParams.topMargin) {
			moveHeight = minMargin + 15 - layoutParams.topMargin;
		}
		if (moveHeight > maxMargin + 15 - layoutParams.topMargin) {
			moveHeight = maxMargin + 15 - layoutParams.topMargin;
		}
		layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin
				+ moveHeight - 15, layoutParams.rightMargin,
				layoutParams.bottomMargin - moveHeight - 15);
		alertLayout.setLayoutParams(layoutParams);
	}

	/**
	 * Expects {"command": int, "data": {...}}. optInt yields 0 for missing fields, and a reply
	 * without "data" is ignored.
	 */
	public void handleServerMessage(String message) {
		if (!isAdded()) {
			return;
		}
		try {
			JSONObject reqHeader = new JSONObject(message);
			int cmdId = reqHeader.optInt("command");
			JSONObject bodyObj = reqHeader.optJSONObject("data");
			if (bodyObj == null) {
				return;
			}
			if (cmdId == cmdDeleteAlertResult) {
				int resourceId = 0;
				int result = bodyObj.optInt("status");
				switch (result) {
				case 0:
					// 设置时间戳失败
					resourceId = R.string.time_out;
					break;
				case 1:
					// 设置时间戳成功
					resourceId = R.string.success;
					// Without a pending alert the list still reloads from the store.
					if (pendingAlert != null) {
						deviceStore.removeAlert(device.getDeviceId(),
								pendingAlert);
						pendingAlert = null;
					}
					reloadDevice();
					break;
				case 2:
					resourceId = R.string.error_alert_delete;
					break;
				}
				// Any other status has no text to show.
				if (resourceId != 0) {
					Toast.makeText(getActivity(), resourceId, Toast.LENGTH_SHORT).show();
				}

			} else if (cmdId == cmdDeviceState) {
				// 查询设备状态
				int result = bodyObj.optInt("status");
				// Any status other than 1 leaves the device and views untouched.
				if (result != 1) {
					return;
				}
				int deviceState = bodyObj.optInt("device_state");
				int battery = bodyObj.optInt("battery");
				int phoneAlertTimes = bodyObj.optInt("phone_alert_times");
				device.setBattery(battery);
				device.setPhoneAlertTimes(phoneAlertTimes);
				deviceStore.setDeviceBattery(device.getDeviceId(), battery);
				deviceStore.setDevicePhoneAlertTimes(device.getDeviceId(), phoneAlertTimes);

				// Once notified, later low readings still update the state below.
				if (battery < 20 && !lowBatteryNotified) {
					Intent intent = new Intent();
					intent.setAction("com.obdavex.smarttt.lowBT");
					intent.putExtra("name", device.getNickName());
					intent.putExtra("battery", battery);
					getActivity().sendBroadcast(intent);

					lowBatteryNotified = true;
				}

				Log.d("smarttt.PlaceholderFragment", "query dev state: " + deviceState);
				// A missing "online" field reads as 0 and takes the offline path.
				int flag = bodyObj.optInt("online");
				if (flag != 1) {
					updateOnlineState(deviceState);
				} else if (flag == 1) {
					updateDeviceState(deviceState);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A MAC saved under "user_mac" in "user_center" wins; the Wi-Fi lookup only runs when none
		// is saved.
		macAddress = getActivity().getSharedPreferences("user_center",
				Context.MODE_PRIVATE).getString("user_mac", null);
		if (macAddress == null) {
			macAddress = loadMacAddress();
		}
		// Everything that touches deviceStore (server replies, reloadDevice, onResume) depends on
		// this running first.
		deviceStore = new com.smart.device.DeviceStore(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reads the device again so changes made in the opened activities show up.
		device = deviceStore.getDevice(device.getDeviceId());
		Log.d("smarttt.PlaceholderFragment", "online state: " + device.getOnline());
		if (device.getOnline() != 1) {
			updateOnlineState(device.getState());
		} else if (device.getOnline() == 1) {
			updateDeviceState(device.getState());
		}
		int battery = device.getBattery();
		// Example: battery 15 is not below 10 but is below 20, so battery_20 is shown; 20 or more
		// hides the icon.
		if(battery < 10) {
			batteryIcon.setVisibility(View.VISIBLE);
			batteryIcon.setBackgroundResource(R.drawable.battery_10);
		} else if(battery < 20) {
			batteryIcon.setVisibility(View.VISIBLE);
			batteryIcon.setBackgroundResource(R.drawable.battery_20);
		} else {
			batteryIcon.setVisibility(View.GONE);
		}
		// Sends the first query now, and the handler then repeats it every msgRequestInterval ms.
		handler.sendEmptyMessage(msgRefreshTimer);
		lowBatteryNotified = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		lowBatteryNotified = false;
		// Removing the pending timer message ends the refresh loop until the next onResume.
		handler.removeMessages(msgRefreshTimer);
	}

	@Override
	public void onClick(View view) {
		if (view == this.detailButton) {
			openActivity(ActivityDeviceDetail.class);
		} else if (view == this.historyButton) {
			openActivity(ActivityHistory.class);
		} else if (view == this.shareButton) {
			// Sharing needs ownership, and is refused once the device has more than 3 members.
			if (!isOwner()) {
				Toast.makeText(getActivity(), R.string.error_member_share, Toast.LENGTH_SHORT).show();
			} else if (device.getMembers().size() > 3) {
				Toast.makeText(getActivity(), R.string.error_member_max, Toast.LENGTH_SHORT).show();
			} else {
				openActivity(ActivityShareDevice.class);
			}
		} else if (view == slideButton) {
			if (alertExpanded) {
				collapseAlert();
			} else {
				expandAlert();
			}
		} else if (view == addAlertLayout) {
			// Sets the shared "isAddAlert" flag true here; onItemClick sets it false and also
			// passes the chosen alert.
			PatternPrefs.getInstance().putBoolean("isAddAlert",
					true);
			openActivity(com.obdavex.smarttt.ActivityAlertSetting.class);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int itemPosition, long id) {
		if (itemPosition < alertListView.getCount()) {
			PatternPrefs.getInstance().putBoolean("isAddAlert",
					false);
			Alert alert = (Alert) alertListView
					.getItemAtPosition(itemPosition);
			Intent intent = new Intent();
			intent.setClass(getActivity(), ActivityAlertSetting.class);
			intent.putExtra("device_id", device.getDeviceId());
			// The alert is identified to the setting screen by its formatRange text under
			// "alert_key".
			intent.putExtra("alert_key", alert.formatRange());
			startActivityForResult(intent, 0);
		}
	}
}
