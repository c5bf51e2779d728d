/*
 * Handler bound to a StartGuide. On msgFinishGuide it opens ActivityLogin and finishes the guide,
 * so Back does not return to it. Any other message is dropped.
 */
package com.obdavex.smarttt;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

class StartGuideHandler extends Handler {
	final StartGuide guide;

	StartGuideHandler(final StartGuide activity) {
		guide = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case StartGuide.msgFinishGuide:
			Intent intent = new Intent(guide, ActivityLogin.class);
			guide.startActivity(intent);
			guide.finish();
			break;
		default:
			break;
		}
	}
}
