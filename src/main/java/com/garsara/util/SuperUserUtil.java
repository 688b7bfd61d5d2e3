package com.garsara.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

/**
 * Runs commands in a superuser shell: "su" gets the command and "exit" on its standard input.
 */
public class SuperUserUtil {
	public final static String TAG = "SuperUserUtil";

	/**
	 * Returns what the command printed on stdout; stderr is read and dropped. The shell is
	 * destroyed once timeoutSeconds have passed; zero or less waits for it to end.
	 */
	public static String executeEx(String command, final int timeoutSeconds) {
		final StringBuffer sb = new StringBuffer();
		try {
			Log.d(TAG, "SU : " + command);
			final Process p = Runtime.getRuntime().exec("su");
			Thread reader = read(p.getInputStream(), sb);
			read(p.getErrorStream(), new StringBuffer());
			Thread watchdog = new Thread() {
				public void run() {
					try {
						Thread.sleep(timeoutSeconds * 1000L);
						Log.d(TAG, "Timeout : " + timeoutSeconds + " s");
						p.destroy();
					} catch (InterruptedException e) {
						// the command ended in time
					}
				}
			};
			if (timeoutSeconds > 0)
				watchdog.start();
			OutputStream os = p.getOutputStream();
			os.write((command + "\nexit\n").getBytes());
			os.close();
			p.waitFor();
			watchdog.interrupt();
			// A child left running after a timeout may hold stdout open: stop waiting for it.
			reader.join(1000);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
		return sb.toString();
	}

	private static Thread read(final InputStream is, final StringBuffer sb) {
		Thread thread = new Thread() {
			public void run() {
				try {
					Reader reader = new InputStreamReader(is);
					int c;
					while ((c = reader.read()) != -1) {
						sb.append((char) c);
					}
				} catch (IOException e) {
					Log.d(TAG, e.toString());
				}
			}
		};
		thread.start();
		return thread;
	}

	public static void delete(String path) {
		executeEx("rm -rf " + FileUtil.shellQuote(path), 60);
	}

	/**
	 * Writes the text and a newline, as FileUtil's plain write does.
	 */
	public static void writeText(String text, String path, boolean isAppend) {
		executeEx("printf '%s\\n' " + FileUtil.shellQuote(text) + (isAppend ? " >> " : " > ") + FileUtil.shellQuote(path), 60);
	}

	public static void mkDirs(String folder) {
		executeEx("mkdir -p " + FileUtil.shellQuote(folder), 60);
	}

	public static void move(String from, String to) {
		executeEx("mv " + FileUtil.shellQuote(from) + " " + FileUtil.shellQuote(to), 60);
	}
}
