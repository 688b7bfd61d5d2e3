/*
 * Stores the offset between wall-clock time and time since boot in the default shared preferences
 * under "BOOT_TIME". It saves this offset when a broadcast arrives or when asked directly. It
 * later compares the saved offset with the current one to measure how far the wall clock has been
 * moved.
 */
package com.garsara.util.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.garsara.util.ContextUtil;

public class BootStartTimeReceiver extends BroadcastReceiver {

    /**
     * Set from ContextUtil when the object is built, then replaced by the context of each received
     * broadcast.
     */
    private Context mContext = ContextUtil.getInstance().getContext();

    private static BootStartTimeReceiver instance = null;

    public static BootStartTimeReceiver getInstance() {
        if (instance == null)
            instance = new BootStartTimeReceiver();
        return instance;
    }
    private BootStartTimeReceiver(){

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        doSetLastTimeDiff();
    }

    public void doSetLastTimeDiff(){
        long timeDifference = getCurrentDifference();
        setLastTimeDifference(timeDifference);
    }

    public void setLastTimeDifference(long timeDifference) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("BOOT_TIME", timeDifference);
        // commit writes synchronously, so the value is on disk before this returns.
        editor.commit();
    }
    public long getLastTimeDifference() {
        SharedPreferences pref;
        try {
            pref = PreferenceManager.getDefaultSharedPreferences(mContext);
            // Returns -1 when nothing has been saved yet or the preferences cannot be read.
            return pref.getLong("BOOT_TIME",-1);
        }catch (Exception e){
            return -1;
        }
    }

    public long getCurrentDifference() {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        long timeSystem = System.currentTimeMillis();
        // For example, a wall clock of 1,000,000 ms with 400,000 ms since boot gives 600,000.
        long timeDifference = timeSystem - elapsedRealtime;

        return timeDifference;
    }

    public void setCurrentToLastTimeDiff(){
        long timeDifference = getCurrentDifference();
        setLastTimeDifference(timeDifference);
    }

    public long getUserChangeInMilli(){
        long last = getLastTimeDifference();
        long current = getCurrentDifference();

        // If the clock was set forward by 5000 ms, the current offset grows by 5000, so this
        // returns -5000.
        return last-current;
    }
}
