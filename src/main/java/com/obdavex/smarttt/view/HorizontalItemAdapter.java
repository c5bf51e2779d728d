/*
 * Keeps the list it is given by reference, so MyHorizontalScrollView.setItem can replace entries
 * in it directly. An item's id is simply its position.
 */
package com.obdavex.smarttt.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Makes one view per MemberItem for MyHorizontalScrollView: the member's name, or "+" for the
 * add entry.
 */
public class HorizontalItemAdapter extends BaseAdapter {
	private final Context context;
	final List<MemberItem> items;

	public HorizontalItemAdapter(Context context, List<MemberItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A convertView must be a TextView made here. A reused view keeps its padding, and only
		// its text is rewritten.
		TextView view = (TextView) convertView;
		if (view == null) {
			view = new TextView(context);
			view.setPadding(20, 20, 20, 20);
		}
		MemberItem item = items.get(position);
		// Type 1 shows "+". Every other type shows displayName, and isMaster and number are not
		// shown at all.
		view.setText(item.type == 1 ? "+" : item.displayName);
		return view;
	}
}
