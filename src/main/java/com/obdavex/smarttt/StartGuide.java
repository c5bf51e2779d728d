/*
 * Start guide screen that shows three full-screen image pages in a ViewPager, above a row of
 * indicator dots. Each page is a GuideFragment given its image and the shared pageHandler, so
 * every page reports through the same StartGuideHandler. Page changes go to GuidePageListener.
 */
package com.obdavex.smarttt;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

public class StartGuide extends android.support.v7.app.AppCompatActivity {
	ViewPager viewPager;
	DeviceFragmentAdapter pagerAdapter;
	ArrayList guidePages;
	static final int msgFinishGuide = 0x14b;
	int[] imageIds = {
		R.id.img_1,
		R.id.img_2,
		R.id.img_3
	};
	
	/**
	 * Created with this activity at construction, before onCreate; all three guide pages post to
	 * this one handler.
	 */
	Handler pageHandler = new StartGuideHandler(this);
	
	ViewPager.OnPageChangeListener pageChangeListener = new GuidePageListener(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadLayout(R.layout.activity_start_guide);
	}

	public void loadLayout(int layout) {
		// setContentView must come first, because initIndicators and the pager lookup find their
		// views in this layout.
		setContentView(layout);
		getSupportActionBar().hide();
		
		initIndicators();
		guidePages = new ArrayList();
		GuideFragment first = new GuideFragment(R.drawable.start_1, pageHandler);

		guidePages.add(first);
		GuideFragment secondPage = new GuideFragment(R.drawable.start_2, pageHandler);
		guidePages.add(secondPage);
		GuideFragment third = new GuideFragment(R.drawable.start_3, pageHandler);
		guidePages.add(third);
		pagerAdapter = new DeviceFragmentAdapter(this, getSupportFragmentManager(), guidePages);
		viewPager = (ViewPager) findViewById(R.id.device_pager);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(pageChangeListener);
	}

	/**
	 * Shows the three dots listed in imageIds and marks the first with point_enable, matching the
	 * pager's initial page 0.
	 */
	private void initIndicators() {
		int[] ids = imageIds;
		int id;
		for (int index = 0; index < ids.length; index++) {
			id = ids[index];
			findViewById(id).setVisibility(View.VISIBLE);
		}

		((ImageView) findViewById(imageIds[0]))
				.setBackgroundResource(R.drawable.point_enable);
	}

}
