/*
 * Reports storage space in MB, builds app-specific paths and finds files by age or name. Space
 * comes from StatFs block counts for the data, primary external, removable-card or given paths. A
 * separate root `df` call fills three public fields for one mount. The app's Context is read once,
 * when the shared instance is first made, and the package-info and card-write calls rely on it.
 */
package com.garsara.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;

/**
 * A single shared instance, created lazily by getInstance, serves all callers.
 */
public class StorageUtil {
	public final static String TAG = "StorageUtil";

	private Context mContext;

	/**
	 * Holds the one shared instance; later calls to getInstance return it unchanged.
	 */
	private static StorageUtil instance;
	// / Instance
	public static StorageUtil getInstance() {
		// The first call creates the instance, and from then on the same object and its Context
		// are reused.
		if (instance == null) {
			instance = new StorageUtil();
		}
		return instance;
	}

	// Linux Internal MExt
	public long linuxMextAvaiable = 0;
	/**
	 * These three values are in MB and stay 0 until updateLinuxMextDiskSpace parses a df row; on a
	 * failed update they keep their previous values.
	 */
	public long linuxMextTotal = 0;
	public long linuxMextUsage = 0;

	private StorageUtil() {
		mContext = ContextUtil.getInstance().getContext();
	}

	public void printStorageDetail() {
		Log.d(TAG, "Internal : " + getAvailableInternalStorage() + "/" + getTotalInternalStorage()
				+ " MB, External : " + getAvailableExternalStorage() + "/" + getTotalExternalStorage() + " MB");
	}

	public void updateLinuxMextDiskSpace() {
		// The 2 is passed as a timeout to SuperUserUtil.executeEx; the output is expected as a
		// header row followed by one data row.
		String update = SuperUserUtil.executeEx("df /mnt/m_external_sd", 2);
		// return mount state and usage
		Log.d(TAG, "Update : " + update);
		String[] rows = update
				.split(System.getProperty("line.separator"));
		// Without a data row, such as when the output is empty, the fields are left as they were.
		if (rows.length < 2) {
			Log.d(TAG, "Length < 2");
			return;
		}
		// Splitting on runs of spaces turns a row that pads its columns into separate fields.
		String[] tabs = rows[1].split(" +");
		// example
		// tab = {"/dev/block/vold/179:97", "59.0M", "24.5k", "58.8M", "/mnt/m_external_sd"}
		try {
			Log.d(TAG, "tab : " + tabs[0] + " : " + tabs[1] + " : " + tabs[2]
					+ " : " + tabs[3]);
			// The fields are assigned in order, so an exception in a later column still leaves the
			// earlier ones updated.
			linuxMextTotal = sizeStringToLongMB(tabs[1]);
			linuxMextUsage = sizeStringToLongMB(tabs[2]);
			linuxMextAvaiable = sizeStringToLongMB(tabs[3]);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
		Log.d(TAG, "Size : " + linuxMextUsage + "+" + linuxMextAvaiable + " = "
				+ linuxMextTotal);
	}

	/**
	 * For example, "59.0M" gives 59, "1.5G" gives 1.5×1024 = 1536, any "K" value gives 1, and a
	 * bare "2048" is read as KB and gives 2. Fractions are truncated.
	 */
	private long sizeStringToLongMB(String size) {
		long result = 0;
		if (size.endsWith("G")) {
			result = (long) (Double.parseDouble(size.substring(0,
					size.length() - 1)) * 1024);
		} else if (size.endsWith("M")) {
			result = (long) Double.parseDouble(size.substring(0,
					size.length() - 1));
		} else if (size.endsWith("K")) {
			result = 1;
		} else {
			result = (long) (Double.parseDouble(size) / 1024);
		}
		return result;
	}

	/**
	 * 
	 * @param paths
	 *            Paths should not have File.separator in the end
	 */

	public String getInternalSDDirectory(String paths) {
		// With paths "logs", this gives the external storage directory, then the app group, then
		// the app name, then "logs", joined by the platform separator.
		return Environment.getExternalStorageDirectory() + File.separator
				+ ResourceUtil.getInstance().getAppGroup() + File.separator
				+ ResourceUtil.getInstance().getAppName() + File.separator 
				+ paths;
	}

	/**
	 * Follows the same layout as getInternalSDDirectory, but under the shared public Pictures
	 * directory.
	 */
	public String getExternalPublicPictureDirectory(String paths) {
		return Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
				+ File.separator
				+ ResourceUtil.getInstance().getAppGroup()
				+ File.separator
				+ ResourceUtil.getInstance().getAppName()
				+ File.separator
				+ paths;
	}

	/**
	 * Follows the same layout, but under the public Downloads directory.
	 */
	public String getExternalPublicDownloadDirectory(String paths) {
		return Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
				+ File.separator
				+ ResourceUtil.getInstance().getAppGroup()
				+ File.separator
				+ ResourceUtil.getInstance().getAppName()
				+ File.separator
				+ paths; 
	}

	public String getApplicationDataDirectory() {
		PackageManager packageManager = mContext.getPackageManager();
		String packageName = mContext.getPackageName();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
			// The package name variable is reused to hold the data directory. If the lookup fails,
			// the package name itself is returned.
			packageName = packageInfo.applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("StorageUtil", "Error Package name not found ", e);
			ExceptionHandlerWithZipUtil.getInstance().logExeption(e);
		}
		return packageName;
	}

	public long getAvailableInternalStorage() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// Both factors are cast to long before multiplying. For example, 1,000,000 blocks × 4096
		// bytes is 4,096,000,000, which is beyond the int range; integer division by 1,048,576
		// then gives 3906 MB.
		long internalAvailableSize = ((long) stat.getFreeBlocks() * (long) stat
				.getBlockSize()) / (1024 * 1024);
		return internalAvailableSize;
	}

	public long getTotalInternalStorage() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// Counts every block, including ones reserved for the system, so this total can exceed
		// free plus used space.
		long internalTotalSize = (long) stat.getBlockCount()
				* (long) stat.getBlockSize() / (1024 * 1024);
		return internalTotalSize;
	}
	

	/**
	 * Reads the primary external storage, whether or not it is mounted.
	 */
	public long getAvailableExternalStorage() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		long internalAvailableSize = ((long) stat.getFreeBlocks() * (long) stat
				.getBlockSize()) / (1024 * 1024);
		return internalAvailableSize;
	}

	public long getTotalExternalStorage() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		long internalTotalSize = (long) stat.getBlockCount()
				* (long) stat.getBlockSize() / (1024 * 1024);
		return internalTotalSize;
	}

	public String getLocalPath() {
		PackageManager packageManager = mContext.getPackageManager();
		String packageName = mContext.getPackageName();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
			// Returns the same data directory as getApplicationDataDirectory, but also catches any
			// other exception and falls back to the package name.
			packageName = packageInfo.applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("StorageUtil", "Error Package name not found ", e);
			ExceptionHandlerWithZipUtil.getInstance().logExeption(e);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			ExceptionHandlerWithZipUtil.getInstance().logExeption(e);
		}
		return packageName;
	}

	/** return dir size in byte */
	public long folderSize(File directory) {
		long length = 0;
		// Returns 0 for a null directory, for a plain file, and for a directory that cannot be
		// listed.
		if (directory == null || directory.listFiles() == null) {
			return 0;
		}
		// Subdirectories are added recursively, so the total covers the whole tree in bytes.
		for (File file : directory.listFiles()) {
			if (file.isFile())
				length += file.length();
			else
				length += folderSize(file);
		}
		return length;
	}

	/**
	 * return last modified file
	 * 
	 * @param directoryFilePath
	 */
	public File lastFileModified(String directoryFilePath) {
		File directory = new File(directoryFilePath);
		// Only the regular files directly inside the directory are compared; subdirectories are
		// skipped.
		File[] files = directory.listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.isFile();
			}
		});
		long lastModifiedTime = Long.MIN_VALUE;
		File chosenFile = null;

		if (files != null) {
			for (File file : files) {
				// A strict comparison keeps the first of any files with equal timestamps, in
				// listing order. The result is null when there are no files.
				if (file.lastModified() > lastModifiedTime) {
					chosenFile = file;
					lastModifiedTime = file.lastModified();
				}
			}
		}

		return chosenFile;
	}

	/**
	 * find least name file should be top
	 * 
	 * @param directoryFilePath
	 */
	public String oldestFileSU(String directoryFilePath) {
		// Picks the first name in ls order, not by timestamp. The name, without ls's newline, is
		// joined to the path with "/".
		String output = SuperUserUtil
				.executeEx("ls " + FileUtil.shellQuote(directoryFilePath) + " | head -n 1 ", 30);
		return directoryFilePath + "/" + output.trim();
	}

	public String newestFileSU(String directoryFilePath) {
		String output = SuperUserUtil
				.executeEx("ls " + FileUtil.shellQuote(directoryFilePath) + " | tail -n 1 ", 30);
		// Takes the last name in ls order. Empty output gives the directory followed by a trailing
		// "/".
		return directoryFilePath + "/" + output.trim();
	}

	public File oldestFile(String directoryFilePath) {
		File directory = new File(directoryFilePath);
		File[] files = directory.listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.isFile();
			}
		});
		long lastModifiedTime = Long.MAX_VALUE;
		File chosenFile = null;

		if (files != null) {
			for (File file : files) {
				// Mirrors lastFileModified, but looks for the smallest modification time.
				if (file.lastModified() < lastModifiedTime) {
					chosenFile = file;
					lastModifiedTime = file.lastModified();
				}
			}
		}
		return chosenFile;
	}

	/** return size in MB **/
	public long getAvailableStorage(String path) {
		// Any failure, such as a path that does not exist, gives 0, so 0 cannot be told apart from
		// a full volume.
		try {
			StatFs stat = new StatFs(path);
			long internalAvailableSize = ((long) stat.getFreeBlocks() * (long) stat
					.getBlockSize()) / (1024 * 1024);
			return internalAvailableSize;
		} catch (Exception e) {
			return 0;
		}
	}

	// External SDCard1
	/** return size in MB **/
	public long getAvailableExternalSDCard1() {
		long internalAvailableSize = 0;
		try {
			// This fixed path is shared with getTotalExternalSDCard1 and checkSDCard1WriteAble.
			StatFs statSDCard1 = new StatFs("/storage/sdcard1");
			internalAvailableSize = ((long) statSDCard1.getFreeBlocks() * (long) statSDCard1
					.getBlockSize()) / (1024 * 1024);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
		return internalAvailableSize;
	}

	public long getTotalExternalSDCard1() {
		long internalTotalSize = 0;
		try {
			// Failures give 0 silently, without logging.
			StatFs statSDCard1 = new StatFs("/storage/sdcard1");
			internalTotalSize = (long) statSDCard1.getBlockCount()
					* (long) statSDCard1.getBlockSize() / (1024 * 1024);
		} catch (Exception e) {
		}
		return internalTotalSize;
	}

	public boolean isExternalMounted() {
		String state = Environment.getExternalStorageState();
		// True only for the fully mounted state; a read-only mount gives false.
		boolean result = state.equals(Environment.MEDIA_MOUNTED);
		return result;
	}

	public boolean isSDCard1Inserted() {
		// Reports the primary external storage state, not the state of the sdcard1 path.
		return isExternalMounted();
	}

	public boolean checkSDCard1WriteAble() {
		String path = "/storage/sdcard1";
		String fileName = "textWriteAble.txt";
		// The result is whatever FileUtil reports for writing a small marker file into the card
		// root.
		return FileUtil.getInstance().writeTextToFile(path, fileName,
				"textWriteAble", false, false);
	}

}
