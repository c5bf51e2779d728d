/*
 * Called at most once per touch, at ACTION_UP, on the UI thread.
 */
package com.smart.kt.view;

/**
 * Told by KtListView when a row is swiped; position is the list position of the row.
 */
public interface SwipeListener {
	void onSwipe(SwipeDirection direction, int position);
}
