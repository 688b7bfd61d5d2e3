/*
 * Keeps a per-day text log of tagged events and crashes, zips every earlier day's log and uploads
 * the zips to a web service. init sets up the folders and starts a one-minute timer, and setWeb
 * must come next, because log drops every line until it has run. Each log call appends to today's
 * file in the "exception" folder and then moves any other file there into "exceptionZip". Each
 * timer run, when the device is online, posts those zips and deletes the ones that were accepted.
 * As the uncaught-exception handler, it writes the stack trace, may schedule a relaunch of the
 * target class and then kills the process.
 */
package com.garsara.util;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.garsara.util.dao.PostFileResponseDao;
import com.garsara.util.webServiceUtil.FileServerService;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import retrofit.RestAdapter;
import retrofit.mime.TypedFile;

@SuppressLint("InlinedApi")
public class ExceptionHandlerWithZipUtil implements Thread.UncaughtExceptionHandler {
	public enum TYPE {
		EXCEPTION, ERROR, STATUS, POWER, SERVICE, REBOOT, CMD, BOOT, SU, FTDI, CORRUPT, CHECKSUM, CAMERA, UPDATE, EVENT, APP, GOOGLE, SYSTEM, ANR, FTP, POLYGON, SPEED, TAXI, SUPREMA, METER
	}

	private Context mContext;
	private Class<?> mTargetClass;
	private boolean mIsAutoRestart;
	private String mDir;
	private String zipDir;
	private Timer cleanTimer = null;
	private FolderWatcher folderWatcher;
	/**
	 * Used as the retention period for zips; dayToLive * 24 gives 720 for the default of 30, the
	 * first argument of TimeSpan.toMilliSec.
	 */
	private int dayToLive = 30;
	private static ExceptionHandlerWithZipUtil instance;
	private FileServerService mService;
	private boolean isUseWebService = false;
	private boolean rebootAfterUnknownCrash = false;
	private String url = "";
	private static final String TAG = "ExceptionHandlerWithZip";

	/**
	 * Created lazily on the first call.
	 */
	public static ExceptionHandlerWithZipUtil getInstance() {
		if (instance == null) {
			instance = new ExceptionHandlerWithZipUtil();
		}
		return instance;
	}

	private ExceptionHandlerWithZipUtil() {
		// The context is read once here, so ContextUtil must already hold one before the first
		// getInstance call.
		mContext = ContextUtil.getInstance().getContext();
	}

	/**
	 * Must run before any crash is handled, since mTargetClass is the component that gets
	 * relaunched.
	 */
	public void init(Class<?> targetClass, boolean isAutoRestart, boolean isRebootAfter) {
		this.mTargetClass = targetClass;
		this.mIsAutoRestart = isAutoRestart;
		this.rebootAfterUnknownCrash = isRebootAfter;
		this.mDir = StorageUtil.getInstance().getInternalSDDirectory("exception");
		zipDir = StorageUtil.getInstance().getInternalSDDirectory("exceptionZip");
		FileUtil.getInstance().checkAndCreateDirectory(zipDir, false);
		Log.d(TAG, "Create ZipDir : " + zipDir);
		startTimer();
		folderWatcher = new FolderWatcher(zipDir, TimeSpan.toMilliSec(dayToLive * 24, 0, 0));
	}

	public void startTimer() {
		// A second call leaves the running timer alone; stopTimer clears the field so the timer
		// can be started again.
		if (cleanTimer != null)
			return;
		cleanTimer = new Timer();
		// delay 30 s, interval 1 min
		cleanTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				Log.d(TAG, "Start Clean");
				cleanFolder();
			}
		}, 30000, 60000);
	}

	public void stopTimer() {
		if (cleanTimer != null) {
			cleanTimer.cancel();
			cleanTimer = null;
			Log.d(TAG, "Stop Clean exception");
		}
	}

	public void setWeb(String url) {
		this.url = url;
		this.isUseWebService = true;
		// init posting
		RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(this.url).build();
		mService = restAdapter.create(FileServerService.class);
	}

	protected void cleanFolder() {

		// An offline run skips the zipping too, so finished days stay as plain logs until a run
		// happens while online.
		if (!ConnectivityUtil.getInstance().isOnline()) {
			return;
		}
		// Zipping first lets the loop below pick up days that ended since the last run. A log call
		// on another thread zips under the same lock, so no zip is listed half written.
		ArrayList<File> listFiles = new ArrayList<File>();
		synchronized (this) {
			zipNotTodayFile();
			// Recursive, capped at 100 files per run.
			FileUtil.getInstance().getFileList(new File(zipDir), true, listFiles, 100);
		}
		for (File f : listFiles) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				ExceptionHandlerWithZipUtil.getInstance().logExeption(e);
			}

			// start post
			if (isUseWebService) {
				// Without setWeb the listed zips are neither posted nor deleted, so they stay in
				// zipDir.
				if (sendWebservice(f)) {
					Log.d(TAG, "Send web exception complete");
					// delete after post; a zip that was not posted stays for the next run
					Log.d(TAG, "Delete : " + f.getPath());
					FileUtil.getInstance().delete(f.getPath(), false);
				} else {
					Log.d(TAG, "Send web exception fail");
				}
			}
		}
	}

	/**
	 * @return true when the file was posted.
	 */
	protected boolean sendWebservice(File f) {
		if (mService == null)
			return false;

		// Falls back to the current date-time. A name such as "abcdefgh.zip" gives "abcd-ef-gh
		// 00:00:01", and a name shorter than 8 characters throws inside the try, so the fallback
		// is kept.
		String ds = DateTimeUtil.getInstance().getCurrentDateTime();
		try {
			ds = f.getName().substring(0, 4) + "-" + f.getName().substring(4, 6) + "-" + f.getName().substring(6, 8) + " 00:00:01";
		} catch (Exception ex) {

		}
		TypedFile tf = new TypedFile("application/octet-stream", f);
		PostFileResponseDao result = null;
		try {
			// Any exception leaves result null, so false is returned and the zip stays for the
			// next run.
			result = mService.postLogFile(PhoneDeviceUtil.getInstance().getHWIden(), APKUtil.getInstance().getMyPackageName(), ds, tf, "upload");
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
		if (result != null) {
			Log.d(TAG, "Post success : " + f.getName() + " : " + result.toString());
			return true;
		}
		return false;
	}

	/**
	 * Does the same as uncaughtException, but takes text that is already formatted instead of a
	 * Throwable.
	 */
	public void rebootApp(String ex) {
		Log.d(TAG, "Got Exception");
		Intent intent = new Intent(mContext, mTargetClass);
		log(TYPE.EXCEPTION, ex, new Date());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("uncaughtException", "Exception is: " + ex);
		intent.putExtra("stacktrace", ex);

		// try to restart
		if (mIsAutoRestart && SystemClock.elapsedRealtime() > 30 * 1000) {
			PendingIntent pendingIntent = PendingIntent
					.getActivity(mContext, 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
		}
		// The log call above writes synchronously and syncs the file, so the trace reaches storage
		// before the process ends.
		Process.killProcess(Process.myPid());
		System.exit(0);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		Log.d(TAG, "Got Exception");
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		// Renders the full stack trace as text, so it can go to stderr, to the log file and into
		// the intent extras.
		e.printStackTrace(printWriter);
		System.err.println(result);

		Intent intent = new Intent(mContext, mTargetClass);
		String ex = result.toString();
		log(TYPE.EXCEPTION, ex, new Date());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("uncaughtException", "Exception is: " + result.toString());
		intent.putExtra("stacktrace", ex);

		// try to restart
		if (mIsAutoRestart && SystemClock.elapsedRealtime() > 30 * 1000) {
			PendingIntent pendingIntent = PendingIntent
					.getActivity(mContext, 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
		}
		Process.killProcess(Process.myPid());
		System.exit(0);
	}

	public void log(TYPE tag, String message) {
		log(tag, message, new Date());
	}

	public void log(TYPE tag, String message, Date date) {

		// Returns until setWeb has been called.
		if (!isUseWebService)
			return;
		try {
			mDir = StorageUtil.getInstance().getInternalSDDirectory("exception");

			Log.d(TAG, "Log : " + tag.toString() + " : " + message);

			// The entry's timestamp comes from the date argument, but the file name comes from the
			// current time, so a back-dated entry still lands in today's file.
			String st = DateTimeUtil.getInstance().toStringDateTime(date, false);
			String fileName;

			Date d = new Date();

			fileName = DateTimeUtil.getInstance().dateTimeToFileName(d).substring(0, 8)
					+ ".log";
			// Each line is tag, TAB, date-time, TAB, message, and writeTextToFile adds the
			// newline. This four-argument overload writes on the calling thread.
			FileUtil.getInstance().writeTextToFile(mDir, fileName,
					tag.toString() + "\t" + st + "\t" + message, true);
			// zipNotTodayFile takes the same lock as the block in cleanFolder, so logging and
			// uploading never zip at the same moment.
			zipNotTodayFile();

		} catch (Exception ex) {

		}
	}

	public void logExeption(Exception ex) {
		try {
			final Writer result = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(result);
			ex.printStackTrace(printWriter);
			System.err.println(result);
			String s = result.toString();
			log(TYPE.EXCEPTION, s, new Date());
		} catch (Exception ex1) {
			Log.e(TAG, "Error when log exception : " + ex1.toString());
			// If building the trace fails, the secondary exception's text is logged instead.
			log(TYPE.EXCEPTION, ex1.toString(), new Date());
		}
	}

	/**
	 * Zips every file in mDir except today's log, non-recursively, into zipDir under the same base
	 * name. An existing zip of that name is overwritten. The source is deleted once it is zipped.
	 */
	private synchronized void zipNotTodayFile() {
		ArrayList<File> listFiles = new ArrayList<File>();
		// A maxEntries of 0 means no cap.
		FileUtil.getInstance().getFileList(mDir, false, listFiles, 0);
		String fileName;
		Date d = new Date();
		fileName = DateTimeUtil.getInstance().dateTimeToFileName(d).substring(0, 8) + ".log";
		FileUtil.getInstance().checkAndCreateDirectory(zipDir, false);
		for (File f : listFiles) {
			// The match ignores case, and every other file is zipped, whatever its extension.
			if (!(f.getName().equalsIgnoreCase(fileName))) {
				// getNameOnly drops the last extension, so "X.log" becomes zipDir/X.zip.
				String zipName = zipDir + "/" + FileUtil.getInstance().getNameOnly(f) + ".zip";
				Log.d(TAG, "Zip : " + f.getName() + " to " + zipName);
				// The source is removed only when zipping reported success, so a failed zip is
				// retried on the next call.
				if (FileUtil.getInstance().zipFileAtPath(f.getPath(), zipName))
					FileUtil.getInstance().delete(f.getPath(), false);
			}
		}
	}

	public void logMeter(String text) {
		log(TYPE.METER, text);
	}
}
