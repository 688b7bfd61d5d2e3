/*
 * Tracks whether the app has any started activity by counting start and stop callbacks, and tells
 * a subclass when the count first leaves zero or returns to it; every other lifecycle callback is
 * left empty.
 */
package com.garsara.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started activities: onInForeground when the first one starts, onInBackground
 * when the last one stops.
 */
public abstract class ActivityLifeCycleUtil implements Application.ActivityLifecycleCallbacks {
	/**
	 * Started activities not yet stopped.
	 */
	private int mStarted = 0;

	public abstract void onInForeground();

	public abstract void onInBackground();

	@Override
	public void onActivityStarted(Activity activity) {
		if (mStarted++ == 0) {
			onInForeground();
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// The guard keeps a stop without a matching start from driving the count below zero.
		if (mStarted > 0 && --mStarted == 0) {
			onInBackground();
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
