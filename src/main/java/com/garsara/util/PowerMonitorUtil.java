/*
 * Keeps one shared object that, from construction onward, checks the battery every 60 seconds on a
 * Handler. It writes a POWER log entry through ExceptionHandlerWithZipUtil whenever the device is
 * not charging and its level is below the threshold from setBattThreshold; it only logs and turns
 * nothing off. The periodic check reads level and charging state from BatteryUtil.
 * getBatteryLevel, by contrast, reads the sticky battery broadcast directly and caches the
 * temperature for getBatteryTemperature.
 */
package com.garsara.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.util.Log;

import java.util.Date;

public class PowerMonitorUtil {
  private static final String TAG = "Power Monitor";
  private static PowerMonitorUtil instance;
  private Context mContext;
  private Handler m_monitorTimer = null;
  /**
   * Stays -1 until setBattThreshold is called, so no level of 0 or more is below it and nothing is
   * logged before then.
   */
  private int m_lowBattThreshold = -1;
  private final int MONITOR_PERIOD = 60 * 1000; //1분
  private float m_batt_temp = 0f;

  public static PowerMonitorUtil getInstance() {
    if ( instance == null ) {
      instance = new PowerMonitorUtil();
    }

    return instance;
  }

  private PowerMonitorUtil() {
    mContext = ContextUtil.getInstance().getContext();

    // new Handler() binds to the Looper of the thread that makes the first getInstance call, so
    // that thread needs a Looper, and the checks run on it.
    m_monitorTimer = new Handler();
    m_monitorTimer.postDelayed( new Runnable() {
      @Override
      public void run() {
        int batteryLevel = ( int ) BatteryUtil.getInstance().getBattLevel();
        boolean isCharge = BatteryUtil.getInstance().isCharging();
        Log.d( TAG, "Batt is charge : " + isCharge + " Level : " + batteryLevel );

        if ( isInTurnOffCondtion( batteryLevel, isCharge ) ) {
          ExceptionHandlerWithZipUtil.getInstance().log( ExceptionHandlerWithZipUtil.TYPE.POWER, "Power Off : Low battery " + batteryLevel + "/" + m_lowBattThreshold, new Date() );
        }

        // The task reposts itself after each run, so checks repeat every MONITOR_PERIOD; this
        // class never removes the callback.
        m_monitorTimer.postDelayed( this, MONITOR_PERIOD );
      }
    }, MONITOR_PERIOD );
  }

  /**
   * Returns true only when the device is not charging and battLevel is strictly below the
   * threshold. With a threshold of 20, level 19 unplugged gives true, while level 20 unplugged or
   * level 5 charging gives false.
   */
  public boolean isInTurnOffCondtion( int battLevel, boolean isCharge ) {
    if ( !isCharge ) {
      if ( battLevel < m_lowBattThreshold ) {
        return true;
      }
    }

    return false;
  }

  /**
   * Negative values are ignored and the old threshold is kept; values above 100 are capped, so 150
   * becomes 100.
   */
  public void setBattThreshold( int battLevel ) {
    if ( battLevel < 0 ) {
      return;
    }

    if ( battLevel > 100 ) {
      m_lowBattThreshold = 100;
    } else {
      m_lowBattThreshold = battLevel;
    }
  }

  /**
   * Reads the sticky ACTION_BATTERY_CHANGED intent and returns level divided by scale as a
   * percentage; for example, level 45 of scale 50 gives 90.0. A missing level or scale gives 50.0.
   * The temperature arrives in tenths of a degree, so 315 is cached as 31.5, and a missing extra
   * caches 0.
   */
  public float getBatteryLevel() {
    Intent batteryIntent = mContext.registerReceiver( null, new IntentFilter( Intent.ACTION_BATTERY_CHANGED ) );
    int level = batteryIntent.getIntExtra( BatteryManager.EXTRA_LEVEL, -1 );
    int scale = batteryIntent.getIntExtra( BatteryManager.EXTRA_SCALE, -1 );

    int temperature = batteryIntent.getIntExtra( BatteryManager.EXTRA_TEMPERATURE, 0 );
    m_batt_temp = temperature / 10f;
    Log.d( TAG, "Temp : " + m_batt_temp + " °C" );

    if ( level == -1 || scale == -1 ) {
      return 50.0f;
    }

    return ( ( float ) level / ( float ) scale ) * 100.0f;
  }

  /**
   * Returns the temperature cached by the last getBatteryLevel call, or 0 before the first call.
   */
  public float getBatteryTemperature() {
    return m_batt_temp;
  }
}
