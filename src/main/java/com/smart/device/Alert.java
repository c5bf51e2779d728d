/*
 * Holds one timed alert: start and end Dates, a mode, an at-home value and a per-day digit mask;
 * its formatted start-to-end text is what other classes use as its identity.
 */
package com.smart.device;

import java.util.Date;

public class Alert {
	private int mode;
	private int atHome;
	private String weekMask;
	private Date start;
	private Date end;
	public boolean enabled;
	
	public int position;
	
	public Alert(Date start, Date end) {
		this.start = start;
		this.end = end;
		this.position = 0;
	}
	
	public int getMode() {
		return this.mode;
	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	public void setWeekMask(String mask) {
		this.weekMask = mask;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public String getWeekMask() {
		return this.weekMask;
	}
	
	public void setAtHome(int atHome) {
		this.atHome = atHome;
	}
	
	public int getAtHome() {
		return this.atHome;
	}
	
	/**
	 * Parses the single mask character at the index. For example, mask "0111110" with index 1
	 * gives 1. An empty mask gives 0.
	 */
	public int getDayFlag(int dayOfWeek) {
		int flag = 0;
		if (this.weekMask.length() > 0) {
			flag = Integer.parseInt(this.weekMask.substring(dayOfWeek, dayOfWeek + 1));
		}
		return flag;
	}
	
	public Date getStart() {
		return this.start;
	}
	
	public Date getEnd() {
		return this.end;
	}
	
	public String formatRange() {
		return AccountUtil.formatTime(start) + " ~ " + AccountUtil.formatTime(end);
	}
}
