/*
 * Feeds device fragments to a ViewPager from a list shared with the caller. The list is held by
 * reference, not copied, so changes to it show after notifyDataSetChanged. Titles come from the
 * device store, found by each fragment's id argument.
 */
package com.obdavex.smarttt;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.smart.device.DeviceStore;

import java.util.ArrayList;

class DevicePagerAdapter extends FragmentStatePagerAdapter {
	
	private Context context = null;
	private ArrayList<Fragment> pages = null;
	
	public DevicePagerAdapter(Context context, FragmentManager fm, ArrayList<Fragment> list) {
		super(fm);
		this.context = context;
		pages = list;
			
		notifyDataSetChanged();
	}	

	@Override
	public Fragment getItem(int pos) {		
		return pages.get(pos);
	}
	
	@Override
	public int getCount() {
		System.out.println("Adapter" + pages.size());
		return pages.size();
	}
	
	@Override
	public int getItemPosition(Object object) {
	    // pages are rebuilt on every data change
	    return POSITION_NONE;
	}

	@Override
	public CharSequence getPageTitle(int pos) {
		// A fresh DeviceStore is built for every title request, and each page must be a
		// DeviceInfoFragment whose arguments carry id.
		DeviceInfoFragment f = (DeviceInfoFragment) pages.get(pos);
		return new DeviceStore(context).getDevice(f.getArguments().getString("id")).getNickName();
	}
}
