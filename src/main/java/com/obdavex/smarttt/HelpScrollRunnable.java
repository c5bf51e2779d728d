/*
 * Scrolls the help activity's scroll view to its bottom edge when run.
 */
package com.obdavex.smarttt;

import android.view.View;

class HelpScrollRunnable implements Runnable {
	final ActivityHelp activity;

	HelpScrollRunnable(ActivityHelp help) {
		activity = help;
	}

	@Override
	public void run() {
		activity.scrollView.fullScroll(View.FOCUS_DOWN);
	}
}
