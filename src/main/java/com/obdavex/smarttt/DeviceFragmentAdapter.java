package com.obdavex.smarttt;

import android.content.Context;

import java.util.ArrayList;

class DeviceFragmentAdapter extends android.support.v4.a.ab {

	private Context context;
	private ArrayList fragments = null;// 每个Fragment对应一个Page

	public DeviceFragmentAdapter(Context context,
			android.support.v4.a.s fragmentManager, ArrayList fragments) {
		super(fragmentManager);
		this.context = context;
		this.fragments = fragments;
		c();
	}

	@Override
	public android.support.v4.a.h a(int position) {
		return (android.support.v4.a.h) fragments.get(position);// 显示第几个页面
	}

	// 每个页面都报告为已改变，刷新时重建
	@Override
	public int a(Object object) {
		return -2;
	}

	@Override
	public int b() {
		return fragments.size();
	}
}
