/*
 * Gives battery level, status and charging state; each getter first calls update, which copies the
 * latest battery broadcast into the two fields before the field is returned.
 */
package com.garsara.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryUtil {
	private static BatteryUtil instance = null;
	private Context mContext = null;
	private float m_battLevel = 0.0f;
	private int m_batteryStatus = 0;
	
	public static BatteryUtil getInstance() {
		if (instance == null) {
			instance = new BatteryUtil();
		}
		return instance;
	}
	
	private BatteryUtil() {
		mContext = ContextUtil.getInstance().getContext();
	}

	/**
	 * Reads the sticky battery broadcast, so level and status follow the battery at each call.
	 */
	private void update() {
		// With a null receiver nothing is registered; the call only returns the last sticky
		// intent, and if that is null the fields keep their previous values (0 before any
		// reading).
		Intent batteryIntent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	    if (batteryIntent == null) {
	        return;
	    }
	    
	    // Check that level and scale are present
	    int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	    int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		if (level == -1 || scale == -1) {
			// Default to 50% if level or scale is unavailable
			m_battLevel = 50.0f;
		}
		else {
	    	// Scales level to a percentage, e.g. level 45 of scale 50 gives 90.0.
	    	m_battLevel = level / (float)scale * 100.0f;
		}

		m_batteryStatus = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
	}
	
	public float getBattLevel() {
		update();
		return m_battLevel;
	}
	
	public int getBattStatus() {
		update();
		return m_batteryStatus;
	}
	
	public boolean isCharging() {
		update();
		// A full battery counts as charging too.
		return (m_batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING || m_batteryStatus == BatteryManager.BATTERY_STATUS_FULL);
	}
}
