package com.obdavex.smarttt;

import android.content.Context;
import android.support.v4.a.ab;
import android.support.v4.a.h;
import android.support.v4.a.s;

import java.util.ArrayList;

class DevicePagerAdapter extends ab {
	
	private Context context = null;
	private ArrayList<h> pages = null;
	
	public DevicePagerAdapter(Context context, s fm, ArrayList<h> list) {
		super(fm);
		this.context = context;
		pages = list;
			
		c();
	}	

	@Override
	public h a(int pos) {		
		return pages.get(pos);
	}
	
	@Override
	public int b() {
		System.out.println("Adapter" + pages.size());
		return pages.size();
	}
	
	@Override
	public int a(Object object) {
	    // position none: pages are rebuilt on every data change
	    return -2;
	}

	@Override
	public CharSequence b(int pos) {
		DeviceInfoFragment f = (DeviceInfoFragment) pages.get(pos);
		return f.getDeviceAlias();
	}
}
