/*
 * Measures elapsed wall-clock milliseconds per key. startTimer stores the current time under a
 * suffix, and stopTimer logs and returns the difference, then removes the key. When disabled, no
 * map is created and every call returns at once.
 */
package com.welbera.component.transmission.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class StatisticsTimer {

	private boolean enable;
	private String tagPrefix;
	Map<String, Long> map;
	
	public StatisticsTimer(String tagPrefix, boolean enable) {
		this.enable = enable;
		// Returning early leaves map and tagPrefix null; the enable check at the top of each
		// method keeps them from being used.
		if(!enable) {
			return;
		}
		this.tagPrefix = tagPrefix;
		this.map = new HashMap<String, Long>();
	}
	
	public void startTimer(String tagSuffix) {
		if(!enable) {
			return;
		}
		// Starting the same suffix again overwrites its earlier start time.
		map.put(tagSuffix, System.currentTimeMillis());
	}
	
	public Long stopTimer(String tagSuffix) {
		if(!enable) {
			return null;
		}
		Long millis = map.get(tagSuffix);
		if(null == millis) {
			Log.d(tagPrefix + "-" + tagSuffix, "计时失败, 未开始计时");
			return null;
		} else {
			millis = System.currentTimeMillis() - millis;
			Log.d(tagPrefix + "-" + tagSuffix, String.valueOf(millis));
			// Because the entry is removed, a second stopTimer for the same suffix logs the
			// not-started message and returns null.
			map.remove(tagSuffix);
			return millis;
		}
	}
	
}
