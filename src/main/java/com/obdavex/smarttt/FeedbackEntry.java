/*
 * Plain holder for one feedback conversation entry, tied to its ActivityFeedback.
 */
package com.obdavex.smarttt;

class FeedbackEntry {
	int type;
	String conversation;
	String dateTime;
	
	final ActivityFeedback feedback;
	FeedbackEntry(final ActivityFeedback activity) {
		feedback = activity;
	}
}
