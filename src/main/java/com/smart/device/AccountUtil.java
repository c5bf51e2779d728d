/*
 * Static helpers that convert between 24-hour "HH:mm:ss" text and Date, and read the stored phone
 * number from the user_center preferences.
 */
package com.smart.device;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AccountUtil {
	public static String formatTime(Date time) {
		return new SimpleDateFormat("HH:mm:ss").format(time);
	}
	
	public static Date parseTime(String time) {
		Date date = null;
		try {
			// A new formatter is made on each call, so no formatter state is shared between calls
			// or threads. The parsed Date falls on 1 January 1970 in the default time zone.
			date = new SimpleDateFormat("HH:mm:ss").parse(time);
		} catch (ParseException e) {
			// Unparseable text prints a stack trace and leaves the result null.
			e.printStackTrace();
		}
		return date;
	}
	
	public static String getPhoneNumber(Context context) {
		// Returns null when no phone number has been stored.
		return context.getSharedPreferences("user_center", Context.MODE_PRIVATE).getString("phone_number", null);
	}
}
