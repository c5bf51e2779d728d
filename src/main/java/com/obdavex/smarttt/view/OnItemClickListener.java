/*
 * position is the tapped child's index, which is also its adapter position.
 */
package com.obdavex.smarttt.view;

import android.view.View;

/**
 * Told by MyHorizontalScrollView which item was tapped.
 */
public interface OnItemClickListener {
	void onItemClick(View view, int position);
}
