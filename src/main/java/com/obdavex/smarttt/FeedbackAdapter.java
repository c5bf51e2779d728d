/*
 * List adapter for feedback entries that picks a row layout per entry: type 0 uses the server row
 * layout, type 1 the client row layout, and either shows the entry's conversation text in its
 * content view.
 */
package com.obdavex.smarttt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class FeedbackAdapter extends ArrayAdapter {

	private Context context;
	final ActivityFeedback activity;
	LayoutInflater inflater;

	public FeedbackAdapter(ActivityFeedback feedback, Context context,
			ArrayList entries) {
		super(context, 0, entries);
		activity = feedback;
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		FeedbackEntry entry = (FeedbackEntry) getItem(position);
		// convertView is never reused, and a fresh row is inflated on every call. An entry of any
		// other type gets the passed convertView back unchanged, which can be null.
		if (entry.type == 0) {
			convertView = inflater.inflate(R.layout.feedback_server_item,
					parent, false);
			TextView text = (TextView) convertView.findViewById(R.id.content);
			text.setText(entry.conversation);
		} else if (entry.type == 1) {
			convertView = inflater.inflate(R.layout.feedback_client_item,
					parent, false);
			TextView text = (TextView) convertView.findViewById(R.id.content);
			text.setText(entry.conversation);
		}

		return convertView;

	}
}
