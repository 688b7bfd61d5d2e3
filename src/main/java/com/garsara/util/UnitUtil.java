/*
 * Converts kilometre-per-hour speeds to knots.
 */
package com.garsara.util;

public class UnitUtil {
	private static UnitUtil instance = null;

	public static UnitUtil getInstance() {
		if (instance == null) {
			instance = new UnitUtil();
		}
		return instance;
	}

	private UnitUtil() {
	}

	/**
	 * One knot is 1.852 km/h.
	 */
	public double kmHrToKnot(double kmHr) {
		// For example 100 km/h gives about 53.996 knots.
		return kmHr / 1.852;
	}
}
