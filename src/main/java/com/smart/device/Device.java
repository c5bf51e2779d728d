/*
 * Models one device: its status fields, member list and a map of alerts keyed by each alert's
 * formatted start-to-end range. Per-device home states persist in the "user_center" shared
 * preferences under the device id, so setDeviceId must precede those calls. New alerts pass
 * through hasConflict before addAlert stores them, while addTimedAlert replaces an entry without
 * that check. hasActiveAlert checks the stored alerts against the current clock, the weekday and
 * phoneAlertTimes.
 */
package com.smart.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Device {
	private String deviceId;
	private String nickName;
	private int online;
	
	private int battery;
	private int phoneAlertTimes;
	private int type;
	private int state;
	private String ssid;
	private String masterNumber;
	private Double longitude;
	private Double latitude;
	
	private String logTag = "smarttt.Device";
	private ArrayList members;
	
	/**
	 * Raw HashMap from formatRange text to Alert. Two alerts with the same formatted range share
	 * one key, so the later put replaces the earlier one.
	 */
	private HashMap alerts;
	
	/**
	 * Returns 0 when the key has never been written.
	 */
	private int readPreference(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences("user_center", Context.MODE_PRIVATE);
		return settings.getInt(key, 0);
	}
	
	private void writePreference(Context context, String key, int value) {
		SharedPreferences settings = context.getSharedPreferences("user_center", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, value);
		// commit writes synchronously, so the value is on disk when this returns.
		editor.commit();
	}
	
	public int getType() {
		return this.type;
	}
	
	public int getStoredHomeState(Context context) {
		return readPreference(context, deviceId);
	}
	
	/**
	 * Returns newTime minus oldTime in milliseconds, or 0 if either is null. The int cast keeps
	 * only the low 32 bits, so gaps beyond about 24.8 days do not keep their true value.
	 */
	public int timeDifference(Date newTime, Date oldTime) {
		int diff = 0;
		
		if ((newTime != null) && (oldTime != null)) {
			long time1 = newTime.getTime();
			long time2 = oldTime.getTime();
			diff = (int)(time1 - time2);
			Log.d(this.logTag, "time1: " + time1 + "time2: " + time2 + "result: " + diff);
		}
		
		return diff;
	}
	
	public void setBattery(int battery) {
		this.battery = battery;
	}
	
	public Device() {
		members = new ArrayList();
		alerts = new HashMap();
		
	}
	
	public void storeHomeState(Context context, int homeState) {
		writePreference(context, deviceId, homeState);
	}
	
	public void addAlert(Alert alert) {
		// A conflicting alert is not stored, and the caller gets no result telling it so.
		boolean conflict = hasConflict(alert.getStart(), alert.getEnd(), false, null);
		
		if (!conflict) {
			String key = alert.formatRange();
			alerts.put(key, alert);
		}
	}
	
	public void setLocation(Double longitude, Double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}
	
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	/**
	 * Copies the elements into the list this object owns, so later changes to the argument list do
	 * not reach it.
	 */
	public void setMembers(ArrayList members) {
		if (this.members.size() > 0) {
			this.members.clear();
		}
		this.members.addAll(members);
	}
	
	/**
	 * Returns false only when the old start or end is null. Otherwise it removes any alert under
	 * the old range key and stores a new one under the new range, with no conflict check.
	 */
	public boolean addTimedAlert(Date startTime, Date endTime, Date newStartTime, Date newEndTime, int alertType, int atHome, String selectedDays) {
		boolean valid = false;
		
		if ((startTime != null) && (endTime != null)) {
			String key = AccountUtil.formatTime(startTime) + " ~ " + AccountUtil.formatTime(endTime);
			Alert oldAlert = (Alert) alerts.get(key);
			
			if (oldAlert != null) {
				alerts.remove(key);
			}
			
			key = AccountUtil.formatTime(newStartTime) + " ~ " + AccountUtil.formatTime(newEndTime);
			Alert alert = new Alert(newStartTime, newEndTime);
			alert.setMode(alertType);
			alert.setAtHome(atHome);
			alert.setWeekMask(selectedDays);
			alerts.put(key, alert);
			valid = true;
		}
		
		return valid;
	}
	
	// Returns false when no alerts are stored; otherwise true if the range overlaps
	// a stored alert or a whole-day range stops the scan.
	public boolean hasConflict(Date startTime, Date endTime, boolean editing, String oldKey) {
		// Starts true so that a break out of the scan, taken for whole-day ranges, reports a
		// conflict.
		boolean result = true;
		
		if (this.alerts.size() == 0) {
			result = false;
		} else {
			Set set = this.alerts.entrySet();
			Iterator iterator = set.iterator();
			boolean conflict = false;
			
			while (true) {
				if (!iterator.hasNext()) {
					result = conflict;
					break;
				}
				Map.Entry entry = (Map.Entry) iterator.next();
				Alert alert = (Alert) entry.getValue();

				if (editing) {
					Log.d(this.logTag, "alert.getKey(): " + alert.formatRange() + "oldKey: " + oldKey);
					// While editing, the alert under oldKey is skipped so an edited range never
					// collides with its own earlier version.
					if (alert.formatRange().equals(oldKey)) {
						continue;
					} else {
						if ("00:00:00".equals(AccountUtil.formatTime(startTime))
								&& "00:00:00".equals(AccountUtil.formatTime(endTime))) {
							break;
						}
					}
				} else {
					if ("00:00:00 ~ 00:00:00".equals(alert.formatRange())
							|| ("00:00:00".equals(AccountUtil.formatTime(startTime)) && "00:00:00"
									.equals(AccountUtil.formatTime(endTime)))) {
						break;
					}
				}

				Date currentStart = alert.getStart();
				Date currentEnd = alert.getEnd();
				// Overlap uses full Date milliseconds: new start inside a stored range, new end
				// inside it, stored end inside the new range, or identical bounds. Touching ranges
				// pass; for example, stored 08:00-10:00 and new 10:00-12:00 give only zero or
				// negative differences. The scan continues after a hit.
				if ((timeDifference(startTime, currentStart) > 0 && timeDifference(currentEnd, startTime) > 0)
						|| (timeDifference(endTime, currentStart) > 0 && timeDifference(currentEnd, endTime) > 0)
						|| (timeDifference(currentEnd, startTime) > 0 && timeDifference(endTime, currentEnd) > 0)
						|| (timeDifference(currentStart, startTime) == 0 && timeDifference(currentEnd, endTime) == 0)) {
					conflict = true;
				}
			}
		}
		
		Log.d(this.logTag, "no conflict result: " + result);
		return result;
	}
	
	public int getLastHomeState(Context context) {
		return readPreference(context, deviceId + "last");
	}
	
	public String getSsid() {
		return this.ssid;
	}
	
	public void setPhoneAlertTimes(int times) {
		this.phoneAlertTimes = times;
	}
	
	public void storeLastHomeState(Context context, int homeState) {
		writePreference(context, deviceId + "last", homeState);
	}
	
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	
	public int getOnline() {
		return this.online;
	}
	
	public void setMasterNumber(String masterNumber) {
		this.masterNumber = masterNumber;
	}
	
	public void setState(int state) {
		this.state = state;
	}
	
	public String getDeviceId() {
		return this.deviceId;
	}
	
	public void addMember(String member) {
		members.add(member);
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public String getNickName() {
		return this.nickName;
	}
	
	public void removeMember(String member) {
		members.remove(member);
	}
	
	public void setOnline(int online) {
		this.online = online;
	}
	
	public int getBattery() {
		return this.battery;
	}
	
	public void setSsid(String ssid) {
		this.ssid = ssid;
	}
	
	public int getState() {
		return this.state;
	}
	
	public void removeAlert(String alertPeriod) {
		alerts.remove(alertPeriod);
	}
	
	public int getPhoneAlertTimes() {
		return this.phoneAlertTimes;
	}
	
	public Alert getAlert(String alertPeriod) {
		return (Alert) alerts.get(alertPeriod);
	}
	
	public Double getLongitude() {
		return this.longitude;
	}
	
	public Double getLatitude() {
		return this.latitude;
	}
	
	public ArrayList getMembers() {
		return this.members;
	}
	
	public String getMasterNumber() {
		return this.masterNumber;
	}
	
	/**
	 * HashMap iteration order is unspecified, so sort the keys, or use AlertComparator on the
	 * alerts, when a stable order matters.
	 */
	public ArrayList getAlertKeys() {
		ArrayList keys = new ArrayList();
		Set set = this.alerts.entrySet();
		
		for (Iterator iterator = set.iterator(); iterator.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator.next();
			keys.add((String) entry.getKey());
			Log.d(this.logTag, "get alert: " + entry.getKey());
		}
		
		return keys;
	}
	
	/**
	 * Returns a new list holding the same Alert objects, so changes to an Alert affect the stored
	 * one.
	 */
	public ArrayList getAlerts() {
		ArrayList alerts = new ArrayList();
		Set set = this.alerts.entrySet();
		
		for (Iterator iterator = set.iterator(); iterator.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator.next();
			alerts.add((Alert) entry.getValue());
		}
		
		return alerts;
	}
	
	public boolean hasActiveAlert() {
		boolean active = false;
		ArrayList alerts = getAlerts();
		
		// recognize current time
		Date currentTime = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(currentTime);
		
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so weekDay - 1 indexes the mask from
		// 0. For example, Monday gives index 1.
		int weekDay = cal.get(Calendar.DAY_OF_WEEK);
		String currentTimeString = AccountUtil.formatTime(currentTime);
		
		Iterator iterator = alerts.iterator();
		
		while (iterator.hasNext()) {
			Alert alert = (Alert) iterator.next();
			String start = AccountUtil.formatTime(alert.getStart());
			String end = AccountUtil.formatTime(alert.getEnd());
			
			// A whole-day alert is active on any day whose mask digit is 1, whatever its mode.
			if ("00:00:00".equals(start) && "00:00:00".equals(end)) {
				if (alert.getDayFlag(weekDay - 1) == 1) {											
					active = true;
				}
			} else if ((currentTimeString.compareTo(start) > 0)
					&& (currentTimeString.compareTo(end) < 0)) {
				
				// Reaching here needs the current time text to sort strictly between the start and
				// end text, so a range whose start sorts after its end never matches. On a flagged
				// day, mode 0 or 3 then fires, mode 1 fires only when phoneAlertTimes is 0, and
				// any other mode never fires.
				if (alert.getDayFlag(weekDay - 1) == 1) {
					if ((alert.getMode() == 0) || (alert.getMode() == 3)) {
						active = true;
					} else if (alert.getMode() == 1 && phoneAlertTimes == 0) {
						active = true;
					}
				}
			}
		}
		
		return active;
	}
	
}
