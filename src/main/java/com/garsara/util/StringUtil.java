package com.garsara.util;

public class StringUtil {
	/**
	 * True when the text holds any of the given strings; a null text holds none.
	 */
	public static boolean containStringS(String text, String[] values) {
		if (text == null) {
			return false;
		}
		for (String value : values) {
			if (text.contains(value)) {
				return true;
			}
		}
		return false;
	}
}
