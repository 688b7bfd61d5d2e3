/*
 * Gathers file-system helpers on a singleton: deleting, reading and writing text or bytes,
 * copying, moving, age-based cleanup, capped listings and zipping. Most public methods take a root
 * flag. When it is true the work goes through SuperUserUtil shell commands and true is returned
 * without checking the result. Otherwise java.io is used. Many I/O failures are reported through
 * ExceptionHandlerWithZipUtil.logExeption, which writes its lines back through this class's
 * four-argument writeTextToFile.
 */
package com.garsara.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtil {
	private Context mContext;
	public final static String TAG = "FileUtil";
	private static FileUtil instance = null;

	public static FileUtil getInstance() {
		if (instance == null) {
			instance = new FileUtil();
		}
		return instance;
	}

	private FileUtil() {
		mContext = ContextUtil.getInstance().getContext();
	}

	public boolean delete(String path, boolean isRoot) {
		if (isRoot) {
			return deleteSU(path);
		} else {
			return delete(path);
		}
	}

	/**
	 * Returns true whatever the shell command did.
	 */
	private boolean deleteSU(String path) {
		SuperUserUtil.delete(path);
		return true;
	}

	/**
	 * On the root path the whole folder is removed through the shell, whatever isRecurse says.
	 */
	public boolean deleteDir(File path, boolean isRecurse, boolean isRoot) {
		if (isRoot) {
			String filename = path.getAbsolutePath();
			return deleteSU(filename);

		} else {
			return deleteDir(path, isRecurse);
		}
	}

	/**
	 * Subfolders are always emptied and removed, because the recursion passes true, but path
	 * itself is removed only when isRecurse is set. The result reflects only the removal of path,
	 * so failures on children are ignored, and with isRecurse false it is always true.
	 */
	private boolean deleteDir(File path, boolean isRecurse) {
		File[] files = path.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					deleteDir(f, true);
				} else {
					f.delete();
				}
			}
		}
		boolean finalReturn = true;
		if (isRecurse)
			finalReturn = path.delete();
		return finalReturn;
	}

	/**
	 * A null or missing file counts as deleted, so nothing to delete is reported as success.
	 */
	private boolean delete(File file) {
		// if file is null return true
		if (file == null)
			return true;

		// if file is not exist return true
		if (!file.exists())
			return true;

		// if this file is folder, remove all subfolder and subfile
		if (file.isDirectory())
			return deleteDir(file, true);

		// delete the file
		return file.delete();
	}

	private boolean delete(String fn) {
		return delete(new File(fn));
	}

	/**
	 * Each line gets a '\n', so the result ends with a newline even when the file doesn't. On an
	 * IOException the text read so far is returned.
	 */
	public String readTextFile(String filePath) {
		File fl = new File(filePath);
		StringBuilder stringBuilder = new StringBuilder();

		BufferedReader reader = null;
		FileReader fr = null;
		try {
			fr = new FileReader(fl);
			reader = new BufferedReader(fr);
			String line = null;

			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
				stringBuilder.append('\n');
			}

		} catch (IOException e) {
			ExceptionHandlerWithZipUtil.getInstance().logExeption(e);
		} finally {
			try {
				if (null != reader)
					reader.close();
			} catch (IOException e) {
				e.printStackTrace();
				ExceptionHandlerWithZipUtil.getInstance().logExeption(e);
			}
		}

		return stringBuilder.toString();
	}

	/**
	 * Runs on a new thread and returns true at once, so the caller never sees the write's result,
	 * and two calls have no guaranteed order.
	 */
	public boolean writeTextToFile(final String _folderName, final String _fileName, final String _text,
			final boolean _isAppend, final boolean _isRoot) {

		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				if (_isRoot) {
					writeTextToFileSU(_folderName, _fileName, _text, _isAppend);
				} else {
					// With four arguments this resolves to the synchronous overload.
					writeTextToFile(_folderName, _fileName, _text, _isAppend);
				}
			}
		});
		th.start();
		return true;
	}

	private boolean writeTextToFileSU(String _folderName, String _fileName, String _text, boolean _isAppend) {

		checkAndCreateDirectory(_folderName, true);
		SuperUserUtil.writeText(_text, _folderName + "/" + _fileName, _isAppend);
		try {
			Thread.sleep(10);

		} catch (InterruptedException e) {
			e.printStackTrace();
			ExceptionHandlerWithZipUtil.getInstance().logExeption(e);
		}

		return true;
	}

	/**
	 * Adds "\n" after the text. The sync forces the bytes to storage before reporting success.
	 * Synchronous: the crash logs write through this one before the process is killed.
	 */
	public boolean writeTextToFile(String _folderName, String _fileName, String _text, boolean _isAppend) {
		boolean result = false;

		checkAndCreateDirectory(_folderName, false);
		File file = new File(_folderName + "/" + _fileName);

		// The FileOutputStream below would also create the file; a createNewFile failure is only
		// printed.
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try (FileOutputStream fio = new FileOutputStream(_folderName + "/" + _fileName, _isAppend)) {
			fio.write((_text + "\n").getBytes());
			fio.flush();
			fio.getFD().sync();
			fio.close();

			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns whether the folder exists afterwards, so a folder that was already there also gives
	 * true. A null argument gives false.
	 */
	public boolean checkAndCreateDirectory(File folderFile) {
		if (folderFile == null)
			return false;
		if (!folderFile.exists()) {
			Log.d(TAG, "create : " + folderFile.getAbsolutePath());
			folderFile.mkdirs();
		}

		return folderFile.exists();
	}

	public boolean checkAndCreateDirectory(String folder, boolean isRoot) {
		if (isRoot) {
			SuperUserUtil.mkDirs(folder);
			return true;
		} else {
			File folderFile = new File(folder);
			return checkAndCreateDirectory(folderFile);
		}

	}

	public String writeFile(String folder, String fileName, byte[] responseBytes, boolean isRoot) {
		if (isRoot) {
			return writeFileSU(folder, fileName, responseBytes);
		} else {
			return writeFile(folder, fileName, responseBytes);
		}
	}

	/**
	 * Writes to a temp file first, then copies it into place through the root shell's cat.
	 */
	private String writeFileSU(String folder, String fileName, byte[] responseBytes) {
		// writeFile returns "" on failure, which stops the copy into the target folder.
		String temp = writeFile(StorageUtil.getInstance().getInternalSDDirectory("temp"), fileName, responseBytes);
		if (temp.equals(""))
			return "";
		checkAndCreateDirectory(folder, true);
		copySU(temp, folder + "/" + fileName);
		return folder + "/" + fileName;
	}

	/**
	 * Overwrites any existing file. Returns the absolute path, or "" on failure.
	 */
	private String writeFile(String folder, String fileName, byte[] responseBytes) {

		checkAndCreateDirectory(folder, false);
		File folderFile = new File(folder + File.separator + fileName);
		Log.d("Path", folderFile.getAbsolutePath());
		try (FileOutputStream fos = new FileOutputStream(folderFile)) {
			fos.write(responseBytes);
			return folderFile.getAbsolutePath();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			ExceptionHandlerWithZipUtil.getInstance().logExeption(e);
		} catch (IOException e) {
			e.printStackTrace();
			ExceptionHandlerWithZipUtil.getInstance().logExeption(e);
		}
		return "";
	}

	/**
	 * A null or missing file gives "". Lines are joined with '\n', as in readTextFile.
	 */
	public String readTextFromFile(File f) {
		String ret = "";
		if (f == null || !f.exists()) {
			Log.d(TAG, "Read file : null");
			return ret;
		}
		StringBuilder text = new StringBuilder();
		try (BufferedReader br = new BufferedReader(new FileReader(f))) {
			Log.d(TAG, "Start Read");
			String line;

			while ((line = br.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
		} catch (IOException e) {
			Log.d(TAG, e.toString());
			ExceptionHandlerWithZipUtil.getInstance().logExeption(e);
		}

		return text.toString();

	}

	public String readTextFromFile(String filePath, boolean isRoot) {

		String ret = "";

		if (isRoot) {
			String tempDir = StorageUtil.getInstance().getInternalSDDirectory("temp");
			checkAndCreateDirectory(tempDir, isRoot);

			// Every root read goes through the same temp.txt, so each one overwrites the copy left
			// by the previous one.
			String path = tempDir + "/temp.txt";
			copy(filePath, path, isRoot);
			filePath = path;

		}

		try {
			Log.d(TAG, "Read path : " + filePath);
			File file = new File(filePath);
			ret = readTextFromFile(file);
		} catch (Exception ex) {
			Log.d(TAG, ex.toString());
			ExceptionHandlerWithZipUtil.getInstance().logExeption(ex);
		}
		return ret;
	}

	public boolean move(String fromDirectory, String toDirectory, boolean isRoot) {
		if (isRoot) {
			return moveSU(fromDirectory, toDirectory);
		} else {
			return move(fromDirectory, toDirectory);
		}
	}

	private boolean moveSU(String fromDirectory, String toDirectory) {
		SuperUserUtil.move(fromDirectory, toDirectory);
		return true;
	}

	/**
	 * The source is deleted only when copy reports matching lengths.
	 */
	private boolean move(String fromDirectory, String toDirectory) {
		if (copy(fromDirectory, toDirectory)) {
			return delete(fromDirectory);
		}
		return false;
	}

	public boolean copy(String fromDirectory, String toDirectory, boolean isRoot) {
		if (isRoot) {
			return copySU(fromDirectory, toDirectory);
		} else {
			return copy(fromDirectory, toDirectory);
		}
	}

	private boolean copySU(String fromDirectory, String toDirectory) {
		// Both paths are quoted, so spaces and shell characters in them are not interpreted. The
		// result of the shell run is not checked.
		String cmd = "cat " + shellQuote(fromDirectory) + " > " + shellQuote(toDirectory);
		SuperUserUtil.executeEx(cmd, 60);
		return true;
	}

	// Wraps a path in single quotes so the shell takes it literally
	static String shellQuote(String path) {
		return "'" + String.valueOf(path).replace("'", "'\\''") + "'";
	}

	/**
	 * Creates the destination's parent folders, copies in 1 KB blocks and counts the copy as
	 * successful only when both lengths match afterwards. A missing source gives false before
	 * anything is created.
	 */
	private boolean copy(String source, String dest) {
		boolean ret = false;

		File fileSource = new File(source);

		if (!fileSource.exists()) {
			Log.d(TAG, "Try to copy : src not exist " + source);
			return ret;
		}

		File destFile = new File(dest);
		checkAndCreateDirectory(destFile.getParentFile());

		destFile = new File(dest);
		Log.d(TAG, "copy from " + fileSource.getPath() + " to " + destFile.getPath());

		try (InputStream in = new FileInputStream(fileSource); OutputStream out = new FileOutputStream(destFile)) {
			// transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}

			if (destFile.length() == fileSource.length()) {
				ret = true;
			} else {
				ret = false;
			}
		} catch (IOException e) {
			Log.d(TAG, e.toString());
			ExceptionHandlerWithZipUtil.getInstance().logExeption(e);
			ret = false;
		}
		return ret;
	}

	/**
	 * Deletes each file whose last change is more than diffThres milliseconds old, then descends
	 * into folders. For example, a diffThres of 2,592,000,000 (30 days) removes a 31-day-old file.
	 */
	public void deleteOldFileRecursive(File root, long diffThres) {
		if (root == null) {
			return;
		}
		if (root.listFiles() == null)
			return;

		for (File f : root.listFiles()) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
				ExceptionHandlerWithZipUtil.getInstance().logExeption(e);
			}
			if (f.isFile()) {
				long lastModified = f.lastModified();
				long currentTimeInMillis = System.currentTimeMillis();
				long diff = currentTimeInMillis - lastModified;
				if (diff > diffThres) {
					Log.d(TAG, "MUST DIE : " + diff + " : " + diffThres + " : " + new Date(lastModified) + " : "
							+ f.getPath());
					FileUtil.getInstance().delete(f.getPath());
				}
			} else {
				deleteOldFileRecursive(f, diffThres);
			}
		}

		// The check runs after deleting, so a folder emptied in this pass is removed in the same
		// pass, and that includes the starting root.
		if (root.listFiles() != null && root.listFiles().length == 0) {
			deleteDir(root, true);
		}
	}

	public void getFileList(String root, boolean isRecursive, ArrayList<File> listFiles, int maxEntries) {
		getFileList(new File(root), isRecursive, listFiles, maxEntries);
	}

	/**
	 * Adds both files and folders of root only. isRecursive has no effect here.
	 */
	public void getFileAndDirectoryList(File root, boolean isRecursive, ArrayList<File> listFiles, int maxEntries) {
		if (root == null) {
			return;
		}
		File[] list = root.listFiles();

		// list is null when directory is not found
		if (list == null) {
			return;
		}

		// The cap is checked only once, before the loop, so a single call can add every entry of
		// root and go past maxEntries.
		if (maxEntries != 0 && listFiles.size() > maxEntries) {
			return;
		}

		for (File val : list) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
				ExceptionHandlerWithZipUtil.getInstance().logExeption(e);
			}
			if (val != null) {
				listFiles.add(val);
			}
		}
	}

	/**
	 * Collects files only; folders are added to listFolders and descended into after all files of
	 * this level. A maxEntries of 0 means no cap. Otherwise adding stops when the list reaches it:
	 * with a cap of 100 and 150 files, 100 are returned. Each recursive call sees the same list,
	 * so the cap holds across levels.
	 */
	public void getFileList(File root, boolean isRecursive, ArrayList<File> listFiles, int maxEntries) {
		ArrayList<File> listFolders = new ArrayList<File>();
		if (root == null) {
			return;
		}
		File[] list = root.listFiles();

		// list is null when directory is not found
		if (list == null) {
			return;
		}

		if (maxEntries != 0 && listFiles.size() > maxEntries) {
			return;
		}

		for (File val : list) {
			if (maxEntries != 0 && listFiles.size() >= maxEntries) {
				return;
			}
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
				ExceptionHandlerWithZipUtil.getInstance().logExeption(e);
			}
			if (val != null) {
				if (val.isFile()) {
					listFiles.add(val);
				} else {
					listFolders.add(val);
				}
			}
		}

		if (isRecursive) {
			for (File f : listFolders) {
				getFileList(f, isRecursive, listFiles, maxEntries);
			}
		}
	}

	/**
	 * pos > 0 keeps a name that starts with its only dot whole: ".log" stays ".log", and "a.b.log"
	 * becomes "a.b".
	 */
	public String getNameOnly(File f) {
		String fileName = f.getName();
		int pos = fileName.lastIndexOf(".");
		if (pos > 0) {
			fileName = fileName.substring(0, pos);
		}
		return fileName;
	}

	public String getExtensionOnly(File f) {
		String fileName = f.getName();
		// The result includes the dot. A name with no dot gives lastIndexOf -1, and substring(-1)
		// throws StringIndexOutOfBoundsException.
		return fileName.substring(fileName.lastIndexOf("."));
	}

	/**
	 * A single file becomes one entry named after its last path component, and any existing file
	 * at toLocation is overwritten. Any exception gives false.
	 */
	public boolean zipFileAtPath(String sourcePath, String toLocation) {
		final int BUFFER = 2048;

		File sourceFile = new File(sourcePath);
		try {
			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(toLocation);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
			if (sourceFile.isDirectory()) {
				// Entry names are cut at the parent's path length, so they keep the folder's own
				// name: folder /a/logs with file /a/logs/x.txt gives entry "/logs/x.txt".
				zipSubFolder(out, sourceFile, sourceFile.getParent().length());
			} else {
				byte data[] = new byte[BUFFER];
				FileInputStream fi = new FileInputStream(sourcePath);
				origin = new BufferedInputStream(fi, BUFFER);
				ZipEntry entry = new ZipEntry(getLastPathComponent(sourcePath));
				out.putNextEntry(entry);
				int count;
				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
			}
			// Closing the stream writes the zip's central directory; without this step the archive
			// would not be readable.
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Every level uses the same basePathLength, so entry paths stay relative to the top folder's
	 * parent, and empty folders add no entries. A folder that can't be listed makes listFiles
	 * return null, the loop throws, and zipFileAtPath then returns false.
	 */
	private void zipSubFolder(ZipOutputStream out, File folder, int basePathLength) throws IOException {

		final int BUFFER = 2048;

		File[] fileList = folder.listFiles();
		for (File file : fileList) {
			if (file.isDirectory()) {
				zipSubFolder(out, file, basePathLength);
			} else {
				byte data[] = new byte[BUFFER];
				String unmodifiedFilePath = file.getPath();
				String relativePath = unmodifiedFilePath.substring(basePathLength);
				Log.i("ZIP SUBFOLDER", "Relative Path : " + relativePath);
				FileInputStream fi = new FileInputStream(unmodifiedFilePath);
				BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
				ZipEntry entry = new ZipEntry(relativePath);
				out.putNextEntry(entry);
				int count;
				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
			}
		}
	}

	private String getLastPathComponent(String filePath) {
		// Splits on "/" only.
		String[] segments = filePath.split("/");
		String lastPathComponent = segments[segments.length - 1];
		return lastPathComponent;
	}

}
