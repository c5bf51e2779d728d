/*
 * Shares one device with another user, who is identified by an 11-character phone number; the
 * device id arrives in the launching intent's "device_id" extra. The share button checks the
 * number's length, then sends the owner's number, the member's number and the device id.
 * onResponse maps the reply status to a toast and closes the screen on success.
 */
package com.obdavex.smarttt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.smart.device.AccountUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityShareDevice extends ActivityCommon {
	private EditText memberInput;
	private Button shareButton;
	private String deviceId;

	private final int shareRequest = 1240;
	private final int shareResponse = 1241;

	/**
	 * Status 1 shows the submitted toast and finishes, 2 a generic error, 3 no such user, 4
	 * already shared, and 0 a time-out. optInt gives 0 for a missing status, so that also shows
	 * the time-out toast; other values show nothing.
	 */
	@Override
	public void onResponse(int id, JSONObject response) {
		int status;
		int msg = 0;
		boolean toastResponse = true;

		if (id == this.shareResponse) {
			status = response.optInt("status");
			switch (status) {
			case 1:
				msg = R.string.share_dev_submit;
				finish();
				break;
			case 2:
				msg = R.string.error;
				break;
			case 3:
				msg = R.string.user_not_exist;
				break;
			case 4:
				msg = R.string.error_user_already_share;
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
		}
	}

	/**
	 * Only length is checked: exactly 11 characters passes, and anything else toasts the
	 * phone-length error and returns false.
	 */
	public boolean isMemberPhoneValid() {
		if (this.memberInput.getText().toString().length() == 11) {
			return true;
		}
		int msg = R.string.phone_len_error;
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		return false;
	}

	@Override
	public void onClick(View view) {
		// Base-class handling runs first here, before the share button is checked.
		super.onClick(view);

		if (view == this.shareButton) {
			if (isMemberPhoneValid()) {
				try {
					JSONObject content = new JSONObject();
					// The owner's number comes from AccountUtil for this context, not from an
					// input field.
					content.put("master_number", AccountUtil.getPhoneNumber(this));
					content.put("member_number", memberInput.getText()
							.toString());
					content.put("device_id", this.deviceId);

					sendRequest(this.shareRequest, content,
							R.string.progress_share_dev);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setLayoutWithNav(R.layout.activity_share_dev);
		this.setRightButton(0);
		this.setTitle(R.string.device_share);

		memberInput = (EditText) findViewById(R.id.user_name);
		shareButton = (Button) findViewById(R.id.ok);
		shareButton.setOnClickListener(this);

		Intent intent = this.getIntent();
		// getStringExtra returns null when the launching intent has no such extra.
		this.deviceId = intent.getStringExtra("device_id");
	}
}
