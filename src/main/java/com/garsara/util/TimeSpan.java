/*
 * Converts a span of hours, minutes and seconds to milliseconds as a long.
 */
package com.garsara.util;

public class TimeSpan {
	/**
	 * 720 hours gives 2,592,000,000 ms (30 days).
	 */
	public static long toMilliSec(long hours, long minutes, long seconds) {
		return ((hours * 60 + minutes) * 60 + seconds) * 1000L;
	}
}
