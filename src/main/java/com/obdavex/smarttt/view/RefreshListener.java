/*
 * Carries no values; the listener reads the new hour and minute back from the picker.
 */
package com.obdavex.smarttt.view;

/**
 * Told by TimePicker when the user changes its hour or minute.
 */
public interface RefreshListener {
	void onRefresh();
}
