/*
 * Orders alerts by comparing their formatRange strings lexically, so the start text decides first
 * and the end text breaks ties.
 */
package com.smart.device;

import java.util.Comparator;

public class AlertComparator implements Comparator {

	@Override
	public int compare(Object arg0, Object arg1) {
		int flag = 0;
		
		// A null first argument sorts first.
		if (arg0 == null) {
			flag = -1;
		} else if (arg1 == null) {
			flag = 1;
		} else {
			Alert alert0 = (Alert)arg0;
			Alert alert1 = (Alert)arg1;
			String range0 = alert0.formatRange();
			String range1 = alert1.formatRange();
			flag = range0.compareTo(range1);
		}
		
		return flag;
	}

}
