/*
 * About screen built on ActivityCommon's navigation layout. It shows two text views, one for a
 * phone number and one for a web address. Tapping the first places a call and tapping the second
 * opens the address in a browser.
 */
package com.obdavex.smarttt;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class ActivityAbout extends ActivityCommon
{ 	
	@SuppressWarnings("unused")
	private final String tag = "smarttt.ActivityAbout";
	
	private TextView telLink;
	private TextView webLink;
    
	@Override
	public void onClick(View v)
	{
		// The base handling runs first; the views are then matched by identity against the two
		// fields set in onCreate.
		super.onClick(v);
		if(v == telLink)
		{
			// ACTION_CALL places the call without showing the dialer, which needs the CALL_PHONE
			// permission.
			Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:5550100000"));  
			startActivity(intent);
		}
		else if(v == webLink)
		{
			Uri uri = Uri.parse("http://www.vendor.example/");  
			Intent it = new Intent(Intent.ACTION_VIEW,uri);  
			startActivity(it); 
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setLayoutWithNav(R.layout.about_us);
		setRightButton(0);
		setTitle(R.string.about_us);
		
		// These lookups work only after setLayoutWithNav has set the content view.
		telLink = (TextView)findViewById(R.id.tel_id);
		telLink.setOnClickListener(this);
		webLink = (TextView)findViewById(R.id.web_id);
		webLink.setOnClickListener(this);
	}
}
