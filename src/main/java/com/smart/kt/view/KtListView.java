/*
 * Watches touches in onTouchEvent. ACTION_DOWN records the touch point and the row under it.
 * ACTION_UP measures the drag; if it qualifies as a swipe, it calls onSwipe and turns the event
 * into a cancel. Every event, changed or not, is still handed to ListView.
 */
package com.smart.kt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView that reports a horizontal swipe over a row to its SwipeListener. A drag counts as a
 * swipe when it goes further sideways than the offset (touch slop until setOffset) and further
 * sideways than up or down.
 */
public class KtListView extends ListView {
	private SwipeListener removeListener;
	private int offset;
	private float downX;
	private float downY;
	private int downPosition;

	public KtListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The default threshold is the platform touch slop for this display density.
		offset = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setRemoveListener(SwipeListener listener) {
		removeListener = listener;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The action is not masked, so multi-pointer events do not match either case and only
		// reach ListView.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			// A touch that lands between rows or below the last row gets INVALID_POSITION, and
			// that touch can never become a swipe.
			downPosition = pointToPosition((int) downX, (int) downY);
			// keep a parent (e.g. a ViewPager) from taking the sideways drag over a row
			if (downPosition != INVALID_POSITION) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_UP:
			float dx = ev.getX() - downX;
			// For example, with a slop of 16, a drag from x 200 to x 120 that moves 10 vertically
			// gives |dx| 80. That is more than 16 and more than 10, so the row is reported as
			// swiped LEFT.
			if (removeListener != null && downPosition != INVALID_POSITION
					&& Math.abs(dx) > offset && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
				removeListener.onSwipe(dx < 0 ? SwipeDirection.LEFT : SwipeDirection.RIGHT, downPosition);
				// a swipe is not a tap on the row
				ev.setAction(MotionEvent.ACTION_CANCEL);
			}
			break;
		}
		// ListView still gets the UP event, or the CANCEL it was turned into, so its own touch
		// state is reset.
		return super.onTouchEvent(ev);
	}
}
