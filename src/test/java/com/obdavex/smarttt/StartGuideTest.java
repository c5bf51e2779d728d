/*
 * Opens StartGuide and checks that its pager has three pages and that the dots follow the current
 * page. The finish control on the last page stores start_guide, starts ActivityLogin and finishes
 * the guide.
 */
package com.obdavex.smarttt;

import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static com.obdavex.smarttt.DeviceListTest.dots;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The first-run guide pages through three pages and ends at login. */
@RunWith(RobolectricTestRunner.class)
public class StartGuideTest {
	@Test
	public void dotsFollowThePagesAndTheLastPageLeadsToLogin() {
		StartGuide guide = Robolectric.buildActivity(StartGuide.class).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.device_pager);
		assertEquals(3, pager.getAdapter().getCount());
		// dots reports each indicator as "on" or "off", in the order of the ids given.
		assertEquals("on off off", dots(guide, R.id.img_1, R.id.img_2, R.id.img_3));
		pager.setCurrentItem(2);
		// Idling lets the page change reach the listener that updates the dots.
		ShadowLooper.idleMainLooper();
		assertEquals("off off on", dots(guide, R.id.img_1, R.id.img_2, R.id.img_3));

		// The finish control lives in the last page's fragment, which must already have its view.
		View finish = ((GuideFragment) guide.pagerAdapter.getItem(2)).getView().findViewById(R.id.finish_guide);
		assertEquals(View.VISIBLE, finish.getVisibility());
		finish.performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(TestSupport.userCenter().getBoolean("start_guide", false));
		assertEquals(ActivityLogin.class.getName(), DeviceListTest.next(guide));
		assertTrue(guide.isFinishing());
	}
}
