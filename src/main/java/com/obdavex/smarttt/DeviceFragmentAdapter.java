/*
 * Feeds a view pager from a list handed in by the caller, one page per element. The page count is
 * always the list's current size.
 */
package com.obdavex.smarttt;

import android.content.Context;

import java.util.ArrayList;

class DeviceFragmentAdapter extends android.support.v4.app.FragmentStatePagerAdapter {

	private Context context;
	private ArrayList fragments = null;// 每个Fragment对应一个Page

	public DeviceFragmentAdapter(Context context,
			android.support.v4.app.FragmentManager fragmentManager, ArrayList fragments) {
		super(fragmentManager);
		this.context = context;
		this.fragments = fragments;
		notifyDataSetChanged();
	}

	@Override
	public android.support.v4.app.Fragment getItem(int position) {
		// The cast expects every list element to be a support Fragment, so an element of another
		// type fails here at runtime.
		return (android.support.v4.app.Fragment) fragments.get(position);// 显示第几个页面
	}

	// 每个页面都报告为已改变，刷新时重建
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
