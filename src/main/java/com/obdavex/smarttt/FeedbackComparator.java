/*
 * Orders feedback entries by their dateTime values, as a raw Comparator for sorting untyped lists
 * of entries.
 */
package com.obdavex.smarttt;

import android.util.Log;

import java.util.Comparator;

public class FeedbackComparator implements Comparator {
	final ActivityFeedback activity;

	public FeedbackComparator(ActivityFeedback feedback) {
		activity = feedback;
	}

	public int compareItems(FeedbackEntry lhs, FeedbackEntry rhs) {

		if (lhs != null && lhs.dateTime == null) {

		}

		if (rhs != null && rhs.dateTime == null) {

		}

		// A negative result puts lhs before rhs in an ascending sort. Every comparison result is
		// also written to the debug log.
		int result = lhs.dateTime.compareTo(rhs.dateTime);
		Log.d("smarttt.ActivityFeedback", "result: " + result);
		return result;
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareItems((FeedbackEntry) lhs, (FeedbackEntry) rhs);
	}
}
