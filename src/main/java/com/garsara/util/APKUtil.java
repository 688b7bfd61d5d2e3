/*
 * Wraps package management for the app: actions are shell commands (am start, am force-stop, pm
 * install, clear, disable, enable, uninstall) with each argument single-quoted by shellQuote and
 * run through SuperUserUtil.executeEx, while queries use the PackageManager of one shared context.
 * Build dates come from the timestamp of the classes.dex entry inside an APK, so the package-name
 * variants resolve the APK path and call getBuildDateFromFile. Query failures are logged through
 * ExceptionHandlerWithZipUtil and turn into an empty string, 0 or false.
 */
package com.garsara.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class APKUtil {
	public final static String TAG = "APK Util";
	/**
	 * Created lazily by getInstance; the context is read from ContextUtil once, in the
	 * constructor, and every later call uses that same context.
	 */
	private static APKUtil instance = null;
	private Context mContext = null;

	public static APKUtil getInstance() {
		if (instance == null) {
			instance = new APKUtil();
		}
		return instance;
	}

	private APKUtil() {
		mContext = ContextUtil.getInstance().getContext();
	}

	/**
	 * Start an activity by package/activity
	 */
	public boolean startAPK(String activity) {
		Log.d(TAG,"Start : "+activity);
		// The result of the shell command is only logged; the method reports true whatever it
		// contains.
		String ret = SuperUserUtil.executeEx("am start -n " + shellQuote(activity), 60);
		Log.d(TAG,"Ret : "+ret);
        return true;
    }

	public void killApp(String packageName) {
		// The package name is quoted so characters such as spaces or semicolons stay inside one
		// shell argument.
		SuperUserUtil.executeEx("am force-stop " + shellQuote(packageName),4);
	}

	/**
	 * Quote a single argument for the shell
	 */
	private static String shellQuote(String value) {
		// Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
		// quote, reopen), e.g. a'b becomes 'a'\''b'; a null value becomes the text 'null' via
		// String.valueOf.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	/**
	 * Install APK by path
	 */
	public boolean installAPKbySU(String activity) {
		Log.d(TAG,"Install : "+activity);
		SuperUserUtil.executeEx("pm install -r " + shellQuote(activity), 60);
        return true;
    }

	/**
	 * Clear package data
	 */
	public boolean clearCache(String packageName)
	{
		Log.d(TAG,"Clear : "+packageName);
		SuperUserUtil.executeEx("pm clear "+shellQuote(packageName), 60);
		// Besides the debug log, clear, disable, enable and uninstall each pass the action to
		// ExceptionHandlerWithZipUtil.log under TYPE.APP.
		ExceptionHandlerWithZipUtil.getInstance().log(ExceptionHandlerWithZipUtil.TYPE.APP,"Clear : "+packageName);
		return true;
	}

	/**
	 * Disable package
	 */
	public boolean disablePackage(String packageName)
	{
		Log.d(TAG,"Disable : "+packageName);
		SuperUserUtil.executeEx("pm disable "+shellQuote(packageName), 60);
		ExceptionHandlerWithZipUtil.getInstance().log(ExceptionHandlerWithZipUtil.TYPE.APP,"Disable : "+packageName);
		return true;
	}

	/**
	 * Enable package
	 */
	public boolean enablePackage(String packageName)
	{
		Log.d(TAG,"Enable : "+packageName);
		SuperUserUtil.executeEx("pm enable "+shellQuote(packageName), 60);
		ExceptionHandlerWithZipUtil.getInstance().log(ExceptionHandlerWithZipUtil.TYPE.APP,"Enable : "+packageName);
		return true;
	}
	
	/**
	 * Uninstall package
	 */
	public boolean uninstallPackage(String packageName)
	{
		Log.d(TAG,"Uninstall : "+packageName);
		SuperUserUtil.executeEx("pm uninstall "+shellQuote(packageName), 60);
		ExceptionHandlerWithZipUtil.getInstance().log(ExceptionHandlerWithZipUtil.TYPE.APP,"Uninstall : "+packageName);
		return true;
	}

	/**
	 * Install APK by path
	 * through the system installer, which asks for confirmation
	 */
	public boolean installAPKwithConfirm(String fileName) {
		Log.d(TAG,"Install : "+fileName);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(
        	    Uri.fromFile(new File(fileName)),
        	    "application/vnd.android.package-archive");
		// NEW_TASK is needed because startActivity is called on a stored context rather than from
		// an Activity, and Android requires this flag when starting an activity from a
		// non-Activity context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
        return true;
    }
   
	/**
	 * Get build date from the time of the APK's classes.dex entry
	 */
	public String getBuildDateFromFile(String filePath)
	{
		String ret = "";
		try (ZipFile zf = new ZipFile(filePath))
		{
			String classesDex = "classes.dex";
			// getEntry returns null when the archive has no classes.dex; the following getTime
			// then throws, and the catch below turns that into an empty result.
			ZipEntry ze = zf.getEntry(classesDex);
			long time = ze.getTime();
			
			ret = DateTimeUtil.getInstance().dateTimeToFileName(new Date(time));
			Log.d(TAG,"Build : "+ret);
		}
		catch(Exception e)
		{
			ExceptionHandlerWithZipUtil.getInstance().logExeption(e);
		}
		return ret;
	}

	/**
	 * Get Version Code
	 */
	public int getPackageVersion(String packageName) {
		int ret = 0;
		try
		{
			ret = mContext.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		}
		catch(Exception e)
		{
			ExceptionHandlerWithZipUtil.getInstance().logExeption(e);
		}
		return ret;
	}

	/**
	 * Get my Package Name
	 */
	public String getMyPackageName() {
		return mContext.getPackageName();
	}

	/**
	 * Check My APK Build Date
	 */
	public String getMyBuildDate() {
		return getBuildDateFromPackageName(getMyPackageName());
    }

	/**
	 * Check My APK Install Date
	 */
	public String getMyInstallDate() {
		return getInstallDate(getMyPackageName());
	}

	/**
	 * Get build date of an installed package
	 */
	public String getBuildDateFromPackageName(String packageName) {
		String ret = "";
		try
		{
			ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(packageName,0);
			Log.d(TAG,"Build paht : "+ai.sourceDir);

			ret = getBuildDateFromFile(ai.sourceDir);
		}
		catch(Exception e)
		{
			ExceptionHandlerWithZipUtil.getInstance().logExeption(e);
		}
		return ret;
	}

	/**
	 * Get install date
	 */
	public String getInstallDate(String packageName)
	{
		try {
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);
			// lastUpdateTime is the most recent install or update time, so for an updated app this
			// is the update date rather than the first install; false is passed through to
			// toStringDateTime.
			return DateTimeUtil.getInstance().toStringDateTime(new Date(packageInfo.lastUpdateTime), false);
		}  catch (PackageManager.NameNotFoundException e) {
			ExceptionHandlerWithZipUtil.getInstance().logExeption(e);
		} catch (Exception e) {
			ExceptionHandlerWithZipUtil.getInstance().logExeption(e);
		}
		return "";
	}

	/**
	 * Check is package Installed
	 */
	public boolean isPackageInstalled(String packagename) {
		PackageManager pm = mContext.getPackageManager();
		try {
			// Only NameNotFoundException is caught, so only a missing package yields false; the
			// fetched info is discarded.
			pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			ExceptionHandlerWithZipUtil.getInstance().logExeption(e);
			return false;
		}
		return true;
	}
	

}
