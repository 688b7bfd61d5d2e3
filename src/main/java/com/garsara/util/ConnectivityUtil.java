/*
 * Answers whether the device is online, through a lazily made single instance that takes its
 * context from ContextUtil when first built.
 */
package com.garsara.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityUtil {
	private static ConnectivityUtil instance = null;
	private Context mContext = null;

	public static ConnectivityUtil getInstance() {
		if (instance == null) {
			instance = new ConnectivityUtil();
		}
		return instance;
	}

	/**
	 * The context is read once here, so ContextUtil must already hold one before the first
	 * getInstance call.
	 */
	private ConnectivityUtil() {
		mContext = ContextUtil.getInstance().getContext();
	}

	/**
	 * True when there is an active network and it is connected.
	 */
	@SuppressWarnings("deprecation")
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
