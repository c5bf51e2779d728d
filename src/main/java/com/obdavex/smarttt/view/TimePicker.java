/*
 * Builds two NumberPickers in code and adds them in hour-then-minute order inside this
 * LinearLayout. The picker listens to both of them itself. Every value change from either picker
 * is forwarded as a bare onRefresh, with nothing saying which picker changed.
 */
package com.obdavex.smarttt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * An hour (0-23) and a minute (0-59) picker side by side. A change by the user is reported to
 * the RefreshListener.
 */
public class TimePicker extends LinearLayout implements NumberPicker.OnValueChangeListener {
	private final NumberPicker hourPicker;
	private final NumberPicker minutePicker;
	private RefreshListener listener;

	public TimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		hourPicker = new NumberPicker(context);
		hourPicker.setMinValue(0);
		hourPicker.setMaxValue(23);
		hourPicker.setOnValueChangedListener(this);
		addView(hourPicker);
		minutePicker = new NumberPicker(context);
		minutePicker.setMinValue(0);
		minutePicker.setMaxValue(59);
		minutePicker.setOnValueChangedListener(this);
		addView(minutePicker);
	}

	/**
	 * While no listener is set, value changes are silently ignored.
	 */
	public void setOnChangeListener(RefreshListener listener) {
		this.listener = listener;
	}

	public int getCurrentHour() {
		return hourPicker.getValue();
	}

	public int getCurrentMinute() {
		return minutePicker.getValue();
	}

	/**
	 * The text is parsed as a decimal integer, so "07" gives 7. Text that is not a number throws
	 * NumberFormatException. NumberPicker.setValue does not notify value listeners, so setting the
	 * time from code never triggers onRefresh.
	 */
	public void setCurrentHour(String hour) {
		hourPicker.setValue(Integer.parseInt(hour));
	}

	public void setCurrentMinute(String minute) {
		minutePicker.setValue(Integer.parseInt(minute));
	}

	/**
	 * Called for changes made by the user on either picker.
	 */
	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		if (listener != null) {
			listener.onRefresh();
		}
	}
}
