/*
 * Shows the service agreement text, loaded from the user_service.txt asset and decoded as UTF-8.
 */
package com.obdavex.smarttt;

import android.os.Bundle;
import android.widget.TextView;

import java.io.InputStream;

import org.apache.http.util.EncodingUtils;

public class ActivityUserService extends ActivityCommon {
	private final String TAG = "smarttt.ActivityUserService";
	TextView contentView;

	/**
	 * Sizes the buffer from available(), fills it with a single read, and decodes it; if opening
	 * or reading throws, the view is set to the empty string.
	 */
	private void loadServiceText() {
		String res = "";
		try {
			InputStream in = getResources().getAssets().open(
					"user_service.txt");

			int length = in.available();
			byte[] buffer = new byte[length];
			in.read(buffer);

			res = EncodingUtils.getString(buffer, "utf-8");
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.contentView.setText(res);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setLayoutWithNav(R.layout.user_service);
		this.setRightButton(0);
		this.setTitle(R.string.service_title);
		this.contentView = (TextView) this.findViewById(R.id.text_id);
		this.loadServiceText();
	}
}
