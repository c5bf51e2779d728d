/*
 * Collects touched points into input as a string of their tags, in first-touch order, with each
 * point counted once. It also keeps the touched ImageViews so that a failed check can reset their
 * images. The setting flag is decided once in onCreate. onConfirm then either saves input through
 * the app-wide GestureLockManager or compares input with the stored pattern.
 */
package com.obdavex.smarttt.pattern;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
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
 * The gesture lock: the user touches the nine points in order (taps, or one finger moved across
 * them) and confirms. With no saved pattern, or started with "change_pattern", the touched order
 * is saved; otherwise it must match the saved one. Then the device list opens (or, when
 * changing, the screen just closes).
 */
public class UnlockGesturePasswordActivity extends Activity {
	private GestureLockManager lockManager;
	private boolean changePattern;
	/**
	 * True while this screen records a new pattern instead of checking one; fixed for the life of
	 * the screen.
	 */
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
		// A stored empty string counts the same as no pattern, so the user is asked to set one.
		setting = changePattern || saved == null || saved.length() == 0;
		((TextView) findViewById(R.id.gesture_hint))
				.setText(setting ? R.string.gesture_set : R.string.gesture_check);
	}

	// android:onClick of each of the nine points; its tag is its number 1-9
	public void onPointClick(View view) {
		String point = (String) view.getTag();
		// Tags are single digits "1" to "9", so a substring search works as a membership test. For
		// example, with input "147", touching point 4 again is ignored.
		if (input.indexOf(point) < 0) {
			input.append(point);
			touched.add((ImageView) view);
			((ImageView) view).setImageResource(R.drawable.point_enable);
		}
	}

	// a finger put down on or moved across a point touches it, as a tap does
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Hit-tests every DOWN and MOVE event against each point's rectangle on screen. Raw
		// coordinates are used because getLocationOnScreen is also in screen space. A finger
		// resting on a point fires many MOVE events, and the check in onPointClick makes the
		// repeats harmless.
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
			int[] at = new int[2];
			for (int i = 1; i <= 9; i++) {
				View point = getWindow().getDecorView().findViewWithTag(String.valueOf(i));
				point.getLocationOnScreen(at);
				// The left and top edges are inclusive and the right and bottom edges exclusive.
				// For example, a point at x 100 with width 50 covers x from 100 up to but not
				// including 150.
				if (event.getRawX() >= at[0] && event.getRawX() < at[0] + point.getWidth()
						&& event.getRawY() >= at[1] && event.getRawY() < at[1] + point.getHeight()) {
					onPointClick(point);
				}
			}
		}
		// The event is passed on, so a tap still reaches the point's onClick as well. That second
		// onPointClick call is then ignored as a repeat.
		return super.dispatchTouchEvent(event);
	}

	// android:onClick of the confirm button
	public void onConfirm(View view) {
		String drawn = input.toString();
		// Confirming with nothing touched neither saves nor checks anything.
		if (drawn.length() == 0) {
			return;
		}
		if (setting) {
			lockManager.savePattern(drawn);
			Toast.makeText(this, R.string.success, Toast.LENGTH_SHORT).show();
			// When changing an existing pattern, the screen just closes and returns to whatever
			// opened it.
			if (!changePattern) {
				startActivity(new Intent(this, ActivityDeviceList.class));
			}
			finish();
		} else if (drawn.equals(lockManager.getPattern())) {
			startActivity(new Intent(this, ActivityDeviceList.class));
			finish();
		} else {
			// On a mismatch, the images and the collected input are reset so the user can try
			// again. There is no limit on the number of attempts.
			Toast.makeText(this, R.string.gesture_error, Toast.LENGTH_SHORT).show();
			for (ImageView point : touched) {
				point.setImageResource(R.drawable.point);
			}
			touched.clear();
			input.setLength(0);
		}
	}
}
