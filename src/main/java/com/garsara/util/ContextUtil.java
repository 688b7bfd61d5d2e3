package com.garsara.util;

import android.content.Context;

/**
 * Holds the application context that every other util of this library reads at its first use.
 * The app sets it once, before calling any of them.
 */
public class ContextUtil {
	private static ContextUtil instance = null;
	private Context mContext = null;

	public static ContextUtil getInstance() {
		if (instance == null) {
			instance = new ContextUtil();
		}
		return instance;
	}

	private ContextUtil() {
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}
}
