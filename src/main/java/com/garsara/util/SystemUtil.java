package com.garsara.util;

import android.os.Build;

public class SystemUtil {
	private static SystemUtil instance = null;

	public static SystemUtil getInstance() {
		if (instance == null) {
			instance = new SystemUtil();
		}
		return instance;
	}

	private SystemUtil() {
	}

	/**
	 * True when the device runs the given API level or a newer one.
	 */
	public boolean checkAndroidSDKVersion(int sdkVersion) {
		return Build.VERSION.SDK_INT >= sdkVersion;
	}
}
