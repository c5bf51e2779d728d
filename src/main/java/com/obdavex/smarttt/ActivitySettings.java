/*
 * Shows ring, vibrate and gesture-lock switches backed by booleans in the "user_center"
 * preferences. It also links to the password-change screen and to the gesture screen in change
 * mode. onCreate loads each switch's stored value before attaching the listener, and
 * onCheckedChanged writes each later toggle straight back under that switch's key.
 */
package com.obdavex.smarttt;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.obdavex.smarttt.pattern.UnlockGesturePasswordActivity;

public class ActivitySettings extends ActivityCommon implements
		CompoundButton.OnCheckedChangeListener {
	private final String TAG = "smarttt.ActivitySettings";
	private final String ringKey = "alert_ring";
	private final String vibrateKey = "alert_vibrate";
	private final String patternKey = "pattern_setting";
	private CheckBox ringSwitch;
	private CheckBox vibrateSwitch;
	private View changePwdView;
	private View changePatternView;
	private CheckBox gestureSwitch;

	/**
	 * Writes one boolean and commits synchronously, so the value is on disk before the toggle
	 * callback returns.
	 */
	private void saveBoolean(String key, boolean value) {
		SharedPreferences prefs = getSharedPreferences("user_center",
				Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * A missing key reads as false, so ring and vibrate start unchecked when nothing has been
	 * saved yet.
	 */
	private boolean loadBoolean(String key) {
		SharedPreferences prefs = getSharedPreferences("user_center",
				Context.MODE_PRIVATE);
		return prefs.getBoolean(key, false);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == this.ringSwitch) {
			this.saveBoolean(this.ringKey, isChecked);
		} else if (buttonView == this.vibrateSwitch) {
			this.saveBoolean(this.vibrateKey, isChecked);
		}
		else if (buttonView == this.gestureSwitch){
			this.saveBoolean(this.patternKey, isChecked);
		}
	}

	@Override
	public void onClick(View view) {
		if (view == this.changePwdView) {
			Intent intent = new Intent(ActivitySettings.this,
					ActivityChangePwd.class);
			this.startActivity(intent);
		} else if (view == this.changePatternView) {
			Intent intent = new Intent(ActivitySettings.this,
					UnlockGesturePasswordActivity.class);
			// The "change_pattern" extra set to true goes with this launch; the gesture activity
			// receives no such extra from the other rows.
			intent.putExtra("change_pattern", true);
			this.startActivity(intent);
		}

		super.onClick(view);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setLayoutWithNav(R.layout.settings);
		this.setRightButton(0);
		this.setTitle(R.string.settings);

		this.ringSwitch = (CheckBox) findViewById(R.id.ring_switch);
		// setChecked runs before the listener is attached, so loading the stored value does not
		// cause a write back.
		ringSwitch.setChecked(this.loadBoolean(this.ringKey));
		ringSwitch.setOnCheckedChangeListener(this);

		this.vibrateSwitch = (CheckBox) findViewById(R.id.vibrate_switch);
		vibrateSwitch.setChecked(this.loadBoolean(this.vibrateKey));
		vibrateSwitch.setOnCheckedChangeListener(this);

		this.changePwdView = findViewById(R.id.change_pwd);
		this.changePwdView.setOnClickListener(this);

		this.changePatternView = findViewById(R.id.change_pattern);
		this.changePatternView.setOnClickListener(this);

		this.gestureSwitch = (CheckBox) findViewById(R.id.gesture_switch);
		SharedPreferences prefs = this.getSharedPreferences
				("user_center", MODE_PRIVATE);
		// Unlike ring and vibrate, the gesture switch defaults to true when no value is saved, so
		// it shows checked until the user turns it off.
		this.gestureSwitch.setChecked(prefs.getBoolean(patternKey, true));
		this.gestureSwitch.setOnCheckedChangeListener(this);
	}
}
