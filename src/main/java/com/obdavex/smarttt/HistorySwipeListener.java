/*
 * Turns swipes on history rows into selection changes. For a master user, a left swipe selects the
 * item and a right swipe deselects it. For anyone else the list is only redrawn.
 */
package com.obdavex.smarttt;

import com.smart.kt.view.SwipeDirection;
import com.smart.kt.view.SwipeListener;

class HistorySwipeListener implements SwipeListener {

	final ActivityHistory history;

	HistorySwipeListener(ActivityHistory activity) {
		history = activity;
	}

	@Override
	public void onSwipe(SwipeDirection direction, int position) {
		// Swipe positions are one ahead of adapter indexes, so position 3 maps to item 2. With 5
		// items, position 6 gives index 5 and is ignored.
		int itemPosition = position - 1;
		if (!history.isMaster)
			history.adapter.notifyDataSetChanged();
		else if (itemPosition != history.adapter.getCount()) {
			HistoryItem item = history.adapter
					.getItem(itemPosition);
			if (direction == SwipeDirection.LEFT) {
				item.setSelected(true);
				history.adapter.notifyDataSetChanged();
			} else if (direction == SwipeDirection.RIGHT) {
				item.setSelected(false);
				history.adapter.notifyDataSetChanged();
			}
		}
	}
}
