/*
 * Lets the user add a timed alert for a device, or edit or delete an existing one. onCreate loads
 * the device and, when alert_key matches, the alert; a null alert means add mode everywhere below.
 * initViews wires the check boxes first. initTimePickers then fills the pickers and type boxes and
 * records the initial times, and the week boxes are set from the mask. Save runs validateTime and
 * sends the form through the inherited sendRequest. onResponse then updates the local database and
 * the Device model and finishes with result 100. Back and nav-back ask to save only when an edited
 * alert differs.
 */
package com.obdavex.smarttt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obdavex.smarttt.pattern.PatternPrefs;
import com.obdavex.smarttt.view.RefreshListener;
import com.obdavex.smarttt.view.TimePicker;
import com.smart.device.AccountUtil;
import com.smart.device.Alert;
import com.smart.device.Device;
import com.smart.device.DeviceDatabaseHelper;
import com.smart.device.DeviceStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAlertSetting extends ActivityCommon implements
		CompoundButton.OnCheckedChangeListener {

	private final String tag = "smarttt.ActivityAlertSetting";
	private final String phoneNumberKey = "phone_number";
	private final String deviceIdKey = "device_id";
	private final String alertBeginKey = "alert_begin";
	private final String alertEndKey = "alert_end";
	private final String alertBeginNewKey = "alert_begin_new";
	private final String alertEndNewKey = "alert_end_new";
	private final String alertTypeKey = "alert_type";
	private final String notDisturbAtHomeKey = "not_disturb_at_home";
	private final String weeksKey = "weeks";

	/**
	 * Command sent to delete the alert; its reply is recognised by deleteResultCommand.
	 */
	private final int deleteCommand = 1280;
	private final int deleteResultCommand = 1281;
	
	private DeviceStore deviceStore;
	/**
	 * saveAlert sends saveNewCommand or saveEditCommand depending on whether an alert is being
	 * edited; onResponse only handles replies carrying saveResultCommand.
	 */
	public final int saveNewCommand = 1233;
	public final int saveEditCommand = 1234;
	public final int saveResultCommand = 1235;
	private Device device;
	private Alert alert;

	private Button saveButton;
	private TimePicker startPicker;
	private TimePicker endPicker;
	
	/**
	 * Picker times captured at the end of initTimePickers, before any user change. An edit sends
	 * them as the original range and uses them to find the stored record to replace.
	 */
	private Date initialBeginTime;
	private Date initialEndTime;
	
	private CheckBox phoneAlert;
	private CheckBox msgAlert;
	private CheckBox notAlert;
	private CheckBox atHomeSwitch;
	
	private CheckBox weekBox1;
	private CheckBox weekBox2;
	private CheckBox weekBox3;
	private CheckBox weekBox4;
	private CheckBox weekBox5;
	private CheckBox weekBox6;
	private CheckBox weekBox7;

	TextView alertTimeView;
	private TextView deleteView;
	
	private final int unsavedDialogId = 1312;

	// when TimePicker value changes, set the alert time
	RefreshListener changeListener = new AlertSettingListener(this);

	// get time represented in a TimePicker widget
	private Date getPickerTime(TimePicker timePicker) {
		// The hour and minute are joined as text, for example 7 and 5 giving "7:5:00". The parsed
		// Date carries only a time of day on the formatter's base date, so two picker times
		// compare by clock time. A parse failure returns null.
		String pickerTimeStr = timePicker.getCurrentHour() + ":"
				+ timePicker.getCurrentMinute() + ":00";
		Date result = null;
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
		try {
			result = timeFormat.parse(pickerTimeStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return result;
	}

	// same as above, but get a formatted string
	private String getPickerTimeText(TimePicker timePicker) {
		Date time = getPickerTime(timePicker);
		return AccountUtil.formatTime(time);
	}

	// initial the week CheckBoxs
	private void initWeekCheckBoxes() {
		weekBox1 = (CheckBox) findViewById(R.id.checkbox_1);
		weekBox1.setOnCheckedChangeListener(this);

		weekBox2 = (CheckBox) findViewById(R.id.checkbox_2);
		weekBox2.setOnCheckedChangeListener(this);

		weekBox3 = (CheckBox) findViewById(R.id.checkbox_3);
		weekBox3.setOnCheckedChangeListener(this);

		weekBox4 = (CheckBox) findViewById(R.id.checkbox_4);
		weekBox4.setOnCheckedChangeListener(this);

		weekBox5 = (CheckBox) findViewById(R.id.checkbox_5);
		weekBox5.setOnCheckedChangeListener(this);

		weekBox6 = (CheckBox) findViewById(R.id.checkbox_6);
		weekBox6.setOnCheckedChangeListener(this);

		weekBox7 = (CheckBox) findViewById(R.id.checkbox_7);
		weekBox7.setOnCheckedChangeListener(this);

		// A new alert starts with every day selected.
		String weekMask = "1111111";
		
		if (alert != null) {
			weekMask = alert.getWeekMask();
		} 
		
        // The mask holds seven digits. Index 0 belongs to weekBox7 and indexes 1 to 6 to weekBox1
        // to weekBox6, the same order buildWeekString writes back; for example "0111110" checks
        // boxes 1 to 5 only. A shorter or non-digit mask throws here.
        int week1 = Integer.valueOf(weekMask.substring(1, 2));
        int week2 = Integer.valueOf(weekMask.substring(2, 3));
        int week3 = Integer.valueOf(weekMask.substring(3, 4));
        int week4 = Integer.valueOf(weekMask.substring(4, 5));
        int week5 = Integer.valueOf(weekMask.substring(5, 6));
        int week6 = Integer.valueOf(weekMask.substring(6, 7));
        int week7 = Integer.valueOf(weekMask.substring(0, 1));
        weekBox1.setChecked(week1 == 1);
        weekBox2.setChecked(week2 == 1);
        weekBox3.setChecked(week3 == 1);
        weekBox4.setChecked(week4 == 1);
        weekBox5.setChecked(week5 == 1);
        weekBox6.setChecked(week6 == 1);
        weekBox7.setChecked(week7 == 1);
	}

	// if saved, send request to server
	final void saveAlert() {
		// When validateTime fails nothing is sent; validateTime has already shown a toast
		// explaining why.
		if (validateTime()) {
			try {
				int command = saveNewCommand;
				JSONObject data = new JSONObject();

				// Editing sends the new times under the _new keys and the original times under the
				// plain keys, so the request names both the alert being replaced and its new
				// range. A new alert sends only the plain keys.
				if (alert != null) {
					command = saveEditCommand;
					data.put(alertBeginNewKey,
							AccountUtil.formatTime(getPickerTime(startPicker)));
					data.put(alertEndNewKey,
							AccountUtil.formatTime(getPickerTime(endPicker)));
					data.put(alertBeginKey,
							AccountUtil.formatTime(initialBeginTime));
					data.put(alertEndKey,
							AccountUtil.formatTime(initialEndTime));
				} else {
					data.put(alertBeginKey,
							AccountUtil.formatTime(getPickerTime(startPicker)));
					data.put(alertEndKey,
							AccountUtil.formatTime(getPickerTime(endPicker)));
				}

				data.put(phoneNumberKey, AccountUtil.getPhoneNumber(this));
				data.put(deviceIdKey, device.getDeviceId());
				data.put(alertTypeKey, getAlertType());
				data.put(notDisturbAtHomeKey, getAtHomeFlag());
				data.put(weeksKey, buildWeekString());

				// A JSONException skips the request and only prints the stack trace.
				sendRequest(command, data, R.string.progress_change_alert);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// check if the current settings have been any changed
	private boolean isModified() {
		boolean modifiedFlag = false;

		// A new alert never counts as modified, so back leaves the screen without the save prompt.
		if (alert != null) {// modify a timed alarm
			Date start = getPickerTime(startPicker);
			Date end = getPickerTime(endPicker);
			// Calling getAlertType here can tick the message box when none of the type boxes is
			// checked.
			if (alert.getMode() != getAlertType()
					|| !alert.getStart().equals(start)
					|| !alert.getEnd().equals(end)
					|| alert.getWeekMask().compareTo(buildWeekString()) != 0
					|| alert.getAtHome() != getAtHomeFlag()) {
				modifiedFlag = true;
			}
		} 

		return modifiedFlag;
	}
	
	/**
	 * Builds the seven-digit mask in the order initWeekCheckBoxes reads it: weekBox7 first, then
	 * weekBox1 to weekBox6. For example, boxes 1 to 5 checked gives "0111110".
	 */
	private String buildWeekString(){
		String weeks = weekBox7.isChecked()?"1":"0";
		weeks = weeks+(weekBox1.isChecked()?1:0);
		weeks = weeks+(weekBox2.isChecked()?1:0);
		weeks = weeks+(weekBox3.isChecked()?1:0);
		weeks = weeks+(weekBox4.isChecked()?1:0);
		weeks = weeks+(weekBox5.isChecked()?1:0);
		weeks = weeks+(weekBox6.isChecked()?1:0);
		return weeks;
	}

	// check if the time range is valid
	// 1. start time cant be after or equal to end time, unless the end time is 00:00:00
	// 2. cant be conflict with other alerts of the device.
	private boolean validateTime() {
		boolean result = false;

		// An end of 00:00:00 skips both order checks and stands for the end of the day, which
		// getTimeRangeText shows as 24:00:00. Otherwise Device.timeDifference is called with start
		// then end; a positive result shows the ordering error and zero shows the equal-times
		// error.
		if (device.timeDifference(getPickerTime(startPicker), getPickerTime(endPicker)) > 0
				&& !"00:00:00".equals(getPickerTimeText(endPicker))) {
			Toast.makeText(this, R.string.error_alert_smaller, Toast.LENGTH_SHORT).show();					
		} else if (device.timeDifference(getPickerTime(startPicker), getPickerTime(endPicker)) == 0
				&& !"00:00:00".equals(getPickerTimeText(endPicker))) {
			Toast.makeText(this, R.string.error_alert_equals, Toast.LENGTH_SHORT).show();			
		} else{
			// Only a range that passes both checks is tested for overlap. When editing, the
			// alert's own formatted range is passed along with the editing flag.
			boolean editing = alert != null;
			String range = alert == null ? null : alert.formatRange();
			boolean conflict = device.hasConflict(getPickerTime(startPicker),
					getPickerTime(endPicker), editing, range);

			if (conflict) {
				Toast.makeText(this, R.string.time_conflict, Toast.LENGTH_SHORT)
						.show();
			} else {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Maps the three type boxes to the codes initTimePickers reads back: 2 for no alert, 3 for
	 * phone and message, 0 for message only, 1 for phone only. With nothing checked it returns 0
	 * and ticks the message box so the screen matches the code.
	 */
	private int getAlertType() {
		int type = 1;
		if (notAlert.isChecked()) {// do not alert
			type = 2;
		} else if (phoneAlert.isChecked() && msgAlert.isChecked()) {
			type = 3;
		} else if (!phoneAlert.isChecked()) {
			if (msgAlert.isChecked()) {
				type = 0;
			} else {
				type = 0;
				msgAlert.setChecked(true);
			}
		}

		return type;
	}

	private int getAtHomeFlag() {
		if (atHomeSwitch.isChecked()) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Takes the first eight characters of each formatted time. Both at midnight gives the all-day
	 * string. An end at midnight alone is shown as 24:00:00, so 08:00 to 00:00 reads "08:00:00 ~
	 * 24:00:00".
	 */
	final String getTimeRangeText() {
		String start = getPickerTimeText(startPicker);
		String end = getPickerTimeText(endPicker);
		String result = start.substring(0, 8);
		result += " ~ ";
		result += end.substring(0,8);

		if ("00:00:00 ~ 00:00:00".equals(result)) {
			result = getString(R.string.all_day);
		} else if ("00:00:00".equals(end.substring(0, 8))) {
			result = start.substring(0, 8) + " ~ " + "24:00:00";
		}

		return result;
	}

	/**
	 * The check boxes must be found before initTimePickers, which sets them. The week boxes must
	 * exist before anything calls buildWeekString.
	 */
	public void initViews() {
		setTitle(R.string.alert_type_setting);

		setRightButton(0);
		// When the isAddAlert flag is set, deleteView stays null, so the delete branch in onClick
		// never matches.
		if(!PatternPrefs.getInstance().getFlag("isAddAlert")){
			deleteView = (TextView) findViewById(R.id.nav_right_text);
			deleteView.setVisibility(View.VISIBLE);
			deleteView.setText("删除");
			deleteView.setTextColor(getResources().getColor(R.color.fy_yellow));
			deleteView.setOnClickListener(this);
		}
		
		saveButton = (Button) findViewById(R.id.save_alert_type);
		saveButton.setOnClickListener(this);

		atHomeSwitch = (CheckBox) findViewById(R.id.at_home_switch);
		atHomeSwitch.setOnCheckedChangeListener(this);

		phoneAlert = (CheckBox) findViewById(R.id.phone_alert);
		phoneAlert.setOnCheckedChangeListener(this);

		msgAlert = (CheckBox) findViewById(R.id.msg_alert);
		msgAlert.setOnCheckedChangeListener(this);

		notAlert = (CheckBox) findViewById(R.id.not_alert);
		notAlert.setOnCheckedChangeListener(this);

		alertTimeView = (TextView) findViewById(R.id.alert_time);

		// initial the time pickers and the alert type CheckBoxs
		initTimePickers();

		// initial week CheckBoxs
		initWeekCheckBoxes();

		// set the summary time text to the summary TextView
		alertTimeView.setText(getTimeRangeText());
	}

	@Override
	public void onResponse(int command, JSONObject data) {
		if (command == saveResultCommand) {
			// A missing status reads as 0 and keeps the timeout text. Unlisted statuses set the
			// message id to 0 and show nothing.
			int status = data.optInt("status");
			int flag = R.string.time_out;

			switch (status) {
			case 1:
				flag = R.string.success;

				// save the data to the device status database
				String week = buildWeekString();
				DeviceDatabaseHelper helper = new DeviceDatabaseHelper(this);
				ContentValues values = new ContentValues();

				values.put("device_id", device.getDeviceId());
				values.put("start_time", getPickerTimeText(startPicker));
				values.put("end_time", getPickerTimeText(endPicker));
				values.put("type", getAlertType());
				values.put("at_home", getAtHomeFlag());
				values.put("week", week);
				

				// A new alert is inserted into device_alert and appended to the Device model. An
				// edit finds the stored record by the initial begin and end times and hands both
				// the old and new times to the model.
				if (alert == null) {// add a new alert
					helper.insertRecord("device_alert", values);

					Alert newAlert = new Alert(getPickerTime(startPicker),
							getPickerTime(endPicker));
					newAlert.setMode(getAlertType());
					newAlert.setAtHome(getAtHomeFlag());
					newAlert.setWeekMask(week);

					device.addAlert(newAlert);
				} else {// update a timed alert
					deviceStore.updateAlert(device,
							AccountUtil.formatTime(initialBeginTime),
							AccountUtil.formatTime(initialEndTime), values);

					device.addTimedAlert(initialBeginTime, initialEndTime,
							getPickerTime(startPicker),
							getPickerTime(endPicker), getAlertType(),
							getAtHomeFlag(),week);
				}

				helper.close();

				// Result code 100 goes back to the caller after both a successful save and a
				// successful delete.
				setResult(100);
				finish();

				break;
			case 2:
				flag = R.string.error_add_alert;
				break;
			case 0:
				break;
			case 3:
				flag = R.string.user_not_exist;
				break;
			default:
				flag = 0;
				break;
			}

			if (flag != 0) {
				Toast.makeText(this, flag, Toast.LENGTH_SHORT).show();
			}
		} else if (command == deleteResultCommand) {
			// Delete replies follow the same pattern: a missing status keeps the timeout text, 2
			// shows the delete error, and other unlisted values show nothing.
			int status = data.optInt("status");
			int messageId = R.string.time_out;
			
			switch (status) {
			case 1:
				messageId = R.string.success;
				
				// On success the alert is removed from the store and the field is cleared before
				// the screen closes.
				if (alert != null) {
					deviceStore.removeAlert(device.getDeviceId(),alert);
					alert = null;
				}
				
				setResult(100);
				finish();
				
				break;
			case 2:
				messageId = R.string.error_alert_delete;
				break;
			case 0:
				break;
			default:
				messageId = 0;
				break;
			}

			if (messageId != 0) {
				Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void initTimePickers() {
		startPicker = (TimePicker) findViewById(R.id.time_picker_start);
		startPicker.setOnChangeListener(changeListener);
		endPicker = (TimePicker) findViewById(R.id.time_picker_end);
		endPicker.setOnChangeListener(changeListener);

		// Add mode starts at 00:00 to 00:00, which getTimeRangeText shows as the all-day text,
		// with only the message box ticked.
		if (alert == null) {// create a new alert
			endPicker.setCurrentHour(String.valueOf(0));
			endPicker.setCurrentMinute(String.valueOf(0));
			startPicker.setCurrentHour(String.valueOf(0));
			startPicker.setCurrentMinute(String.valueOf(0));
			
			atHomeSwitch.setChecked(false);
			phoneAlert.setChecked(false);
			msgAlert.setChecked(true);
			notAlert.setChecked(false);
		} else {// edit an existed alarm
			startPicker.setCurrentHour(String.valueOf(alert.getStart()
					.getHours()));
			startPicker.setCurrentMinute(String.valueOf(alert.getStart()
					.getMinutes()));
			endPicker.setCurrentHour(String
					.valueOf(alert.getEnd().getHours()));
			endPicker.setCurrentMinute(String.valueOf(alert.getEnd()
					.getMinutes()));

			// The type boxes follow the mode code: phone for 1 or 3, message for 0 or 3, no alert
			// for 2.
			atHomeSwitch.setChecked(alert.getAtHome() == 1);
			int aType = alert.getMode();
			Log.d(tag, "alarm type:" + aType);
			phoneAlert.setChecked(aType == 1 || aType == 3);
			msgAlert.setChecked(aType == 0 || aType == 3);
			notAlert.setChecked(aType == 2);
		}

		// Read back from the pickers after they are set, so seconds become 00. They hold the
		// stored alert's times in edit mode and midnight in add mode, and saveAlert and onResponse
		// use them as the original range.
		initialBeginTime = getPickerTime(startPicker);
		initialEndTime = getPickerTime(endPicker);
	}

	@Override
	public void onNavBack() {
		// Same prompt as the hardware back key in onKeyDown.
		if (isModified()) {
			showDialog(unsavedDialogId);
		} else {
			finish();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int color;
		if (isChecked) {
			color = R.color.fy_yellow;
		} else {
			color = R.color.black;
		}
		
		// Checking phone or message unticks no alert, and checking no alert unticks both of the
		// others. Unticking does nothing, so these nested setChecked calls do not loop. Week boxes
		// only recolour their label, yellow when checked and black when not.
		if (buttonView == atHomeSwitch) {
			// the at-home switch needs no extra update
		} else if (buttonView == phoneAlert) {
			if (isChecked) {
				notAlert.setChecked(false);
			}
		} else if (buttonView == msgAlert) {
			if (isChecked) {
				notAlert.setChecked(false);
			}
		} else if (buttonView == notAlert) {
			if (isChecked) {
				phoneAlert.setChecked(false);
				msgAlert.setChecked(false);
			}
		}else if (buttonView==weekBox1) {
			TextView textView = (TextView) findViewById(R.id.text_1);
			textView.setTextColor(getResources().getColor(color));
		}else if (buttonView==weekBox2) {
			TextView textView = (TextView) findViewById(R.id.text_2);
			textView.setTextColor(getResources().getColor(color));
		}else if (buttonView==weekBox3) {
			TextView textView = (TextView) findViewById(R.id.text_3);
			textView.setTextColor(getResources().getColor(color));
		}else if (buttonView==weekBox4) {
			TextView textView = (TextView) findViewById(R.id.text_4);
			textView.setTextColor(getResources().getColor(color));
		}else if (buttonView==weekBox5) {
			TextView textView = (TextView) findViewById(R.id.text_5);
			textView.setTextColor(getResources().getColor(color));
		}else if (buttonView==weekBox6) {
			TextView textView = (TextView) findViewById(R.id.text_6);
			textView.setTextColor(getResources().getColor(color));
		}else if (buttonView==weekBox7) {
			TextView textView = (TextView) findViewById(R.id.text_7);
			textView.setTextColor(getResources().getColor(color));
		}
	}

	@Override
	public void onClick(View v) {

		if (v == saveButton) {
			saveAlert();
		} else if(v==deleteView){
			try {
				JSONObject data = new JSONObject();
				data.put(phoneNumberKey, AccountUtil.getPhoneNumber(this));
				data.put(deviceIdKey, device.getDeviceId());
				data.put(alertBeginKey, AccountUtil.formatTime(alert.getStart()));
				data.put(alertEndKey, AccountUtil.formatTime(alert.getEnd()));

				sendRequest(deleteCommand, data, R.string.deleting);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The base class still handles the nav buttons for every click.
		super.onClick(v);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setLayoutWithNav(R.layout.alert_setting);

		Intent intent = getIntent();
		// A missing device_id leaves both device and alert null.
		String deviceId = intent.getStringExtra("device_id");
		String alertKey = intent
				.getStringExtra("alert_key");
		
		deviceStore = new DeviceStore(this);
		if (deviceId != null) {
			device = deviceStore.getDevice(deviceId);

			// A null alert here puts the whole screen in add mode.
			alert = device.getAlert(alertKey);
		}

		initViews();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {

		// Both buttons delegate to listener classes that receive this activity. Other ids, such as
		// the progress dialog, go to ActivityCommon.
		case unsavedDialogId:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("您已修改提醒设置，是否保存设置？");
			builder.setPositiveButton(R.string.ok, new AlertSettingClickListener(this));
			builder.setNegativeButton(R.string.cancel,
					new AlertSettingCloseListener(this));
			dialog = builder.create();

			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back behaves like onNavBack; the method returns false for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isModified()) {
				showDialog(unsavedDialogId);
			} else {
				finish();
			}
		}

		return false;
	}

}
