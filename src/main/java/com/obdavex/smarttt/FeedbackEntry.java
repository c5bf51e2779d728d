package com.obdavex.smarttt;

class FeedbackEntry {
	int type;
	String title;
	String content;
	
	final ActivityFeedback feedback;
	FeedbackEntry(final ActivityFeedback activity) {
		feedback = activity;
	}
}
