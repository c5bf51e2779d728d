/*
 * Account hub. Rows open settings, feedback, about and help screens, the shop row opens a browser,
 * and the update and logout rows send server requests whose replies arrive in onResponse. A
 * successful logout clears the saved password and gesture lock, removes every stored device,
 * broadcasts a logout action and goes to the login screen. A successful version check compares the
 * installed version name with the server's and starts the DownloadVersion service when the
 * server's is newer. Back navigation returns to the device list.
 */
package com.obdavex.smarttt;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.smart.device.AccountUtil;
import com.smart.device.DeviceStore;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityUserCenter extends ActivityCommon {
	public final String TAG = "smarttt.ActivityUserCenter";
	public final String versionKey = "version";
	public final String downloadKey = "download";

	private final int logoutRequest = 1266;
	private final int logoutResponse = 1267;
	private final int checkVersionRequest = 1242;
	private final int checkVersionResponse = 1243;
	private final int extraRequest = 1300;

	private View settingLayout;
	private View helpLayout;
	private View deviceShopLayout;
	private View feedbackLayout;
	private View aboutUsLayout;
	private View updateLayout;
	private Button logoutButton;
	private String currentVersion;
	private String downloadUrl;

	/**
	 * Only the "password" entry is removed; the user id and phone number stay in "user_center".
	 */
	private void clearPassword() {
		SharedPreferences prefs = getSharedPreferences(
				"user_center", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("password");
		editor.commit();
	}

	/**
	 * Returns null if the package lookup fails, and a null version makes onResponse skip the
	 * update comparison.
	 */
	private String getVersionName() {
		String version = null;
		try {
			version = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	public void initViews() {
		this.setLeftButtonBackground(R.drawable.fy_return);
		this.setRightButton(0);
		this.setTitle(R.string.user_center);

		this.settingLayout = this.findViewById(R.id.setting_layout);
		this.settingLayout.setOnClickListener(this);

		this.deviceShopLayout = this.findViewById(R.id.device_shop_layout);
		this.deviceShopLayout.setOnClickListener(this);

		this.updateLayout = this.findViewById(R.id.update_layout);
		this.updateLayout.setOnClickListener(this);

		this.feedbackLayout = this.findViewById(R.id.feedback_layout);
		this.feedbackLayout.setOnClickListener(this);

		this.aboutUsLayout = this.findViewById(R.id.about_us_layout);
		this.aboutUsLayout.setOnClickListener(this);

		this.helpLayout = this.findViewById(R.id.help_layout);
		this.helpLayout.setOnClickListener(this);

		this.logoutButton = (Button) this.findViewById(R.id.logout_btn);
		this.logoutButton.setOnClickListener(this);

		this.currentVersion = getVersionName();
		Log.d(TAG, "Current version: " + currentVersion);
		TextView currentVersionText = (TextView) this.findViewById(R.id.version_text);
		currentVersionText.setText(this.currentVersion);
	}

	@Override
	public void onResponse(int id, JSONObject response) {
		// Status is read once for both reply types; optInt gives 0 when it is missing, which the
		// logout branch shows as a time-out.
		int status = response.optInt("status");
		int msg = 0;
		boolean toastResponse = true;

		if (id == logoutResponse) {
			switch (status) {
			case 1:
				msg = R.string.success;
				clearPassword();
				// The password and gesture lock are cleared and the login screen started before
				// local devices are deleted and the logout broadcast is sent; finish() closes this
				// screen last.
				App.getInstance().getGestureLockManager().clear();
				startActivity(new Intent(this, ActivityLogin.class));
				// delete all devices.
				DeviceStore store = new DeviceStore(this);
				ArrayList<String> deviceIds = store.getDeviceIds();
				// Walks the id list fetched once above and removes each id through the same store.
				for (String deviceId : deviceIds) {
					store.removeDevice(deviceId);
				}
				Intent intent = new Intent();
				// Action string of the broadcast sent on a successful logout.
				intent.setAction("com.obdavex.smarttt.logout");
				sendBroadcast(intent);
				finish();
				break;
			case 2:
				msg = R.string.pwd_error;
				break;
			case 3:
				msg = R.string.user_not_exist;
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
		} else if (id == checkVersionResponse) {
			// Any status other than 1, or an unknown installed version, ends here with no toast.
			if (status == 1) {
				if (currentVersion != null) {
					String newVersion = response.optString(versionKey);
					Log.d(TAG, "mVersion:" + currentVersion + ", newVersion:"
							+ newVersion);

					// Versions are compared part by part as numbers. An installed version equal to
					// or above the server's shows the no-update toast.
					if (DownloadVersion.compareVersions(currentVersion, newVersion) >= 0) {
						Toast.makeText(this, R.string.no_new_version,
								Toast.LENGTH_SHORT).show();
					} else {
						// The download URL, message and version from the reply reach the service
						// as intent extras; the URL is also kept in downloadUrl.
						downloadUrl = response.optString(downloadKey);
						String msgStr = response.optString("message");
								
						Log.d(TAG, "msg:"+msgStr);
						
						String versionStr = response.optString("version");
						Intent intent = new Intent(this, DownloadVersion.class);
						intent.putExtra("url", downloadUrl);
						intent.putExtra("msg", msgStr);
						intent.putExtra("version", versionStr);
						startService(intent);
					}
				}
			}
		}
	}

	@Override
	public void onNavBack() {
		Intent intent = new Intent();
		intent.setClass(ActivityUserCenter.this, ActivityDeviceList.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		JSONObject content = null;
		if (view == this.settingLayout) {
			Intent intent = new Intent(ActivityUserCenter.this,
					ActivitySettings.class);
			this.startActivity(intent);
		} else if (view == this.deviceShopLayout) {
			Uri uri = Uri.parse("https://shop.example");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// resolveActivity returns null when no installed app can handle the view intent, so a
			// toast is shown instead of starting the activity.
			if (intent.resolveActivity(this.getPackageManager()) != null) {
				this.startActivity(intent);
			} else {
				Toast.makeText(this, R.string.error_browser_not_found,
						Toast.LENGTH_SHORT).show();
			}
		} else if (view == this.updateLayout) {
			try {
				content = new JSONObject();
				// Both server requests send only the stored phone number from AccountUtil.
				content.put("phone_number", AccountUtil.getPhoneNumber(this));
				sendRequest(checkVersionRequest, content,
						R.string.progress_check_version);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (view == this.feedbackLayout) {
			Intent intent = new Intent(ActivityUserCenter.this,
					ActivityFeedback.class);
			this.startActivity(intent);
		} else if (view == this.aboutUsLayout) {
			Intent intent = new Intent(ActivityUserCenter.this,
					ActivityAbout.class);
			this.startActivity(intent);
		} else if (view == this.logoutButton) {
			try {
				content = new JSONObject();
				content.put("phone_number", AccountUtil.getPhoneNumber(this));
				sendRequest(logoutRequest, content, R.string.progress_logout);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (view == this.helpLayout) {
			Intent intent = new Intent(ActivityUserCenter.this,
					ActivityHelp.class);
			this.startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setLayoutWithNav(R.layout.activity_user_center);
		this.initViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
