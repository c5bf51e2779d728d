/*
 * Intermediate screen in adding a device. onCreate reads a reconfig flag and a device id from the
 * launching intent and shows a text button in the navigation bar. Tapping it passes both values on
 * to ActivityDeviceConfig and closes this screen, so Back does not return here.
 */
package com.obdavex.smarttt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class ActivityAddDevice extends ActivityCommon
{
	@SuppressWarnings("unused")
	private final String tag = "smarttt.ActivityAddDevice";
	TextView navRightText;
	private boolean reconfig;
	/**
	 * Null when the launching intent carries no "id" extra, and passed on as null.
	 */
	private String deviceId;
	private final int requestCode = 101;
    
	@Override
	public void onClick(View v)
	{
		if(v == navRightText)
		{
			Intent intent = new Intent();  
            intent.setClass(this, ActivityDeviceConfig.class);  
            intent.putExtra("reconfig", reconfig);
            intent.putExtra("id", deviceId);
            startActivity(intent);
            // finish() only marks the activity to close, so super.onClick below still runs for
            // this view.
            finish();
		}
		super.onClick(v);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setLayoutWithNav(R.layout.add_device);
		setTitle(R.string.add_device_title);
		rightButton.setVisibility(View.GONE);
		
		navRightText = (TextView) findViewById(R.id.nav_right_text); 
		navRightText.setVisibility(View.VISIBLE); 
		navRightText.setOnClickListener(this);
		
		Intent intent = getIntent();
		// Defaults to false when the extra is absent.
		reconfig = intent.getBooleanExtra("reconfig", false);
		deviceId = intent.getStringExtra("id");
	}
}
