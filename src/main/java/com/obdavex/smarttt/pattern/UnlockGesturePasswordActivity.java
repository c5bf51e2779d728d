package com.obdavex.smarttt.pattern;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavex.smarttt.ActivityDeviceList;
import com.obdavex.smarttt.App;
import com.obdavex.smarttt.R;
import com.obdavex.smarttt.pattern.view.GestureLockManager;

import java.util.ArrayList;

/**
 * The gesture lock: the user touches the nine points in order and confirms. With no saved
 * pattern, or started with "change_pattern", the touched order is saved; otherwise it must match
 * the saved one. Then the device list opens (or, when changing, the screen just closes).
 */
public class UnlockGesturePasswordActivity extends Activity {
	private GestureLockManager lockManager;
	private boolean changePattern;
	private boolean setting;
	private final StringBuilder input = new StringBuilder();
	private final ArrayList<ImageView> touched = new ArrayList<ImageView>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gesture_lock);
		lockManager = App.getInstance().getGestureLockManager();
		changePattern = getIntent().getBooleanExtra("change_pattern", false);
		String saved = lockManager.getPattern();
		setting = changePattern || saved == null || saved.length() == 0;
		((TextView) findViewById(R.id.gesture_hint))
				.setText(setting ? R.string.gesture_set : R.string.gesture_check);
	}

	// android:onClick of each of the nine points; its tag is its number 1-9
	public void onPointClick(View view) {
		String point = (String) view.getTag();
		if (input.indexOf(point) < 0) {
			input.append(point);
			touched.add((ImageView) view);
			((ImageView) view).setImageResource(R.drawable.point_enable);
		}
	}

	// android:onClick of the confirm button
	public void onConfirm(View view) {
		String drawn = input.toString();
		if (setting) {
			lockManager.savePattern(drawn);
			Toast.makeText(this, R.string.success, Toast.LENGTH_SHORT).show();
			if (!changePattern) {
				startActivity(new Intent(this, ActivityDeviceList.class));
			}
			finish();
		} else if (drawn.equals(lockManager.getPattern())) {
			startActivity(new Intent(this, ActivityDeviceList.class));
			finish();
		} else {
			Toast.makeText(this, R.string.gesture_error, Toast.LENGTH_SHORT).show();
			for (ImageView point : touched) {
				point.setImageResource(R.drawable.point);
			}
			touched.clear();
			input.setLength(0);
		}
	}
}
