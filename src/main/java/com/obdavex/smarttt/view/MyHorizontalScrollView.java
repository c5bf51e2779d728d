/*
 * Puts all item views in one LinearLayout child, because a HorizontalScrollView holds a single
 * child; that layout's default orientation is horizontal. Each view is built once from the adapter
 * with no recycling. A tap is reported with the view's index in that container.
 */
package com.obdavex.smarttt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Shows the items of a HorizontalItemAdapter side by side and reports taps on them.
 */
public class MyHorizontalScrollView extends HorizontalScrollView implements View.OnClickListener {
	private final LinearLayout container;
	private HorizontalItemAdapter adapter;
	private OnItemClickListener listener;

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		container = new LinearLayout(context);
		addView(container);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Must run before setItem, which uses the adapter set here. Calling setItems again discards
	 * all old views and rebuilds them.
	 */
	public void setItems(HorizontalItemAdapter adapter) {
		this.adapter = adapter;
		container.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			View view = adapter.getView(i, null, container);
			view.setOnClickListener(this);
			container.addView(view);
		}
	}

	public void setItem(int position, MemberItem item) {
		adapter.items.set(position, item);
		// Passes the existing child as convertView, so the adapter rewrites that view's text in
		// place. The position must already exist in both the list and the container.
		adapter.getView(position, container.getChildAt(position), container);
	}

	@Override
	public void onClick(View view) {
		if (listener != null) {
			// Children are added in adapter order, so the child's index equals the item's position
			// in the list.
			listener.onItemClick(view, container.indexOfChild(view));
		}
	}
}
