/*
 * Reports which apps are running or in the foreground, choosing the mechanism by Android version:
 * from Lollipop on it reads the process list through the ProcessManager library and usage
 * statistics through UsageStatsManager, and before that it asks ActivityManager. The
 * ActivityManager is kept in a static field set by the constructor and re-fetched from the shared
 * context whenever it is found null. isRunningService supports the pre-Lollipop foreground search
 * by excluding processes that host a running service.
 */
package com.garsara.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.jaredrummler.android.processes.ProcessManager;
import com.jaredrummler.android.processes.models.AndroidAppProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class ActivityUtil {
	public final static String TAG = "Activity Util";
	private static ActivityUtil instance = null;
	private static ActivityManager mActivityManager = null;
	private Context mContext = null;
	
	public static ActivityUtil getInstance() {
		if (instance == null) {
			instance = new ActivityUtil();
		}
		return instance;
	}
	
	private ActivityUtil() {
		mContext = ContextUtil.getInstance().getContext();
		mActivityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
	}
	
	@SuppressWarnings("deprecation")
	public ArrayList<String> getRunningApp() {
		// From Lollipop on the list holds package names; earlier it holds process names, which can
		// differ from the package name for apps with extra processes. Only the pre-Lollipop branch
		// returns null, when ActivityManager gives no list.
		ArrayList<String> data = new ArrayList<String >();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Log.d(TAG,"Get running app Lollipop");
			List<AndroidAppProcess> processes = ProcessManager.getRunningAppProcesses();
			if(processes!=null)
			{
				for (AndroidAppProcess process : processes) {
					data.add(process.getPackageName());
				}
			}
		}
		else
		{
			if (mActivityManager == null)
				mActivityManager = (ActivityManager) mContext
						.getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningAppProcessInfo> runningProcList = mActivityManager.getRunningAppProcesses();
			if(runningProcList==null)
			{
				return null;
			}
			for (RunningAppProcessInfo proc : runningProcList) {
				data.add(proc.processName);
			}
		}
		return data;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@SuppressWarnings("deprecation")
	public String getForegroundApp() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			String currentApp = "";
			UsageStatsManager usm = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
			long time = System.currentTimeMillis();
			// Looks at apps used in the last 10 seconds (1000*10 ms before now); with no usage in
			// that window the result stays an empty string.
			List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,  time - 1000*10, time);
			if (appList != null) {
				SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
				for (UsageStats usageStats : appList) {
					// Keyed by last-used time so lastKey is the most recent app; two apps with the
					// same timestamp keep only the one seen later.
					mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
				}
				if (mySortedMap != null && !mySortedMap.isEmpty()) {
					currentApp = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
				}
			}
			return currentApp;
		}
		else
		{
			if (mActivityManager == null)
				mActivityManager = (ActivityManager) mContext
						.getSystemService(Context.ACTIVITY_SERVICE);
			RunningAppProcessInfo foregroundTaskInfo = null;
			List<RunningAppProcessInfo> runningProcList = mActivityManager.getRunningAppProcesses();
			if(runningProcList==null)
			{
				return "";
			}
			for (RunningAppProcessInfo proc : runningProcList) {
				// The system UI process is skipped, then the first process with foreground
				// importance that hosts no running service is taken as the foreground app.
				if(proc.processName.equalsIgnoreCase("com.android.systemui"))
				{
					continue;
				}
				if(proc.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
				{
					if(!isRunningService(proc.processName))
					{
						foregroundTaskInfo = proc;
						break;
					}
				}
			}
			if(foregroundTaskInfo==null)
			{
				return "";
			}	
			else
			{
				return foregroundTaskInfo.processName;
			}

		}

	}

	private boolean isRunningService(String packageName) {
		if(packageName==null || packageName.isEmpty())
		{
			return false;
		}
		if (mActivityManager == null)
			mActivityManager = (ActivityManager) mContext
					.getSystemService(Context.ACTIVITY_SERVICE);
		// 9999 is the maximum number of services asked for; a match means some service runs in a
		// process with exactly this name.
		List<RunningServiceInfo> runningService = mActivityManager.getRunningServices(9999);
		if(runningService==null)
		{
			return false;
		}
		Iterator<RunningServiceInfo> iter = runningService.iterator();	
		if(iter==null)
		{
			return false;
		}
		while(iter.hasNext())
		{
			RunningServiceInfo service = iter.next();
			if(service.process.equals(packageName))
			{
				return true;
			}
		}
		return false;
	}
	
	public void exitApplication() {
		Process.killProcess(Process.myPid());
		System.exit(0);
	}
}
