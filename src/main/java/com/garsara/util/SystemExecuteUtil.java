package com.garsara.util;

import android.content.Context;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Date;

public class SystemExecuteUtil {
	public final static String TAG = "SystemExecuteUtil";

	private static SystemExecuteUtil instance;
	private Context mContext;

	// / Instance
	public static SystemExecuteUtil getInstance() {
		if (instance == null) {
			instance = new SystemExecuteUtil();
		}
		return instance;
	}

	private SystemExecuteUtil() {
		mContext = ContextUtil.getInstance().getContext();
	}

	public static String COMMAND_INSTALL_APK = "com.terminusfleet.command.COMMAND_INSTALL_APK";
	public static String COMMAND_REBOOT = "com.terminusfleet.command.COMMAND_REBOOT";

	public String executeEx(String command) {
		return executeEx(command, -1);
	}

	/**
	 * Returns captured stdout. Stderr is read and discarded. A timeout of zero or less starts no
	 * watchdog.
	 */
	public String executeEx(String command, final int timeoutSeconds) {
		// For example, 30 seconds becomes 30000 ms.
		final int msTimeout = timeoutSeconds * 1000;

		// Synchronized: after a timeout the reader may still append while the result is taken
		final StringBuffer sb = new StringBuffer();
		try {
			// Log
			ExceptionHandlerWithZipUtil.getInstance().log(ExceptionHandlerWithZipUtil.TYPE.SYSTEM,
					command.replace('\n', '_').replace('\r', '_'), new Date());

			final Process p = Runtime.getRuntime().exec(command + "\r\n");

			// Thread timeout
			Thread thread = new Thread() {
				public void run() {
					try {
						// Destroy the process once the timeout has elapsed
						Thread.sleep(msTimeout);
						p.destroy();
					} catch (InterruptedException e) {
						e.printStackTrace();
						ExceptionHandlerWithZipUtil.getInstance()
								.logExeption(e);
					}
				}
			};
			if (timeoutSeconds > 0)
				thread.start();

			final DataOutputStream os = new DataOutputStream(
					p.getOutputStream());

			/* Streams of the running process */
			final InputStream raw_stdout_is = p.getInputStream();
			final InputStream raw_stderr_is = p.getErrorStream();
			final BufferedInputStream stdout_is = new BufferedInputStream(
					raw_stdout_is);
			final BufferedInputStream stderr_is = new BufferedInputStream(
					raw_stderr_is);
			/*
			 * Setup our thread to Read the stdout of the process. If the STDOUT
			 * buffer fills up, the process will block.
			 */
			Thread reader = new Thread() {
				public void run() {
					try {
						int i;
						while ((i = stdout_is.read()) != -1) {
							sb.append((char) i);
						}
					} catch (Exception e) {
						Log.d(TAG, p.hashCode() + "-reader : "
								+ e.toString());
						ExceptionHandlerWithZipUtil.getInstance()
								.logExeption(e);
					}finally{
						Log.d(TAG, p.hashCode() + "-broke from reader while loop");
						try {
							stdout_is.close();
							raw_stdout_is.close();
						} catch (Exception e) {
							ExceptionHandlerWithZipUtil.getInstance()
							.logExeption(e);
						}
						// Neither stdin nor the process is closed here: the process closes stdin
						// when it ends, and a destroy would close stderr under its drain
					}
				}
			};
			reader.start();
			// Stderr is drained so the process cannot block on a full error pipe.
			new Thread() {
				public void run() {
					try {
						while(stderr_is.read()!=-1);
					} catch (Exception e) {
						Log.d(TAG, p.hashCode() + "-stderr_reader : "
								+ e.toString());
						ExceptionHandlerWithZipUtil.getInstance()
								.logExeption(e);
					} finally {
						Log.d(TAG, p.hashCode() + "-stderr_reader broke from reader while loop");
						try {
							stderr_is.close();
							raw_stderr_is.close();
						} catch (Exception e) {
							ExceptionHandlerWithZipUtil.getInstance()
									.logExeption(e);
						}
					}
				}
			}.start();
			// "exit" is sent on stdin, which ends the command when it is a shell reading stdin.
			try {
				os.writeBytes("exit\n");
				os.flush();
			} catch (IOException e) {
				// The command has already ended and closed its stdin; its output is still read
			}
			p.waitFor();
			// The output is complete only once the reader has reached its end; after a timeout a
			// child of the command may hold stdout open, so the wait is bounded then
			reader.join(timeoutSeconds > 0 ? 1000 : 0);
			int val = p.exitValue();
			Log.d(TAG, p.hashCode() + "-ex val = "+val);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
			ExceptionHandlerWithZipUtil.getInstance().logExeption(e);
		}
		return sb.toString();
	}

	/**
	 * Blocks until the process exits. Its output is read and dropped, since a full pipe would
	 * keep it from exiting.
	 */
	public void ExecuteNoWait(String[] cmds) {
		try {
			Process process = new ProcessBuilder(cmds).redirectErrorStream(true).start();
			byte[] dropped = new byte[1024];
			while (process.getInputStream().read(dropped) != -1);
			process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlerWithZipUtil.getInstance().logExeption(e);
		}
	}

	public void PowerManagerReboot(String reason) {
		ExceptionHandlerWithZipUtil.getInstance().log(ExceptionHandlerWithZipUtil.TYPE.REBOOT, reason);
		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		// PowerManager.reboot needs the REBOOT permission and throws SecurityException without it.
		pm.reboot(reason);
	}

	public void PackageManagerInstallAPK(Uri uri) {
		try {
			ExceptionHandlerWithZipUtil.getInstance().log(ExceptionHandlerWithZipUtil.TYPE.APP,
					"Install : " +uri.getPath());
			PackageManager pm = mContext.getPackageManager();
			// installPackage is a hidden API, so it is looked up by reflection
			Method method = PackageManager.class.getMethod("installPackage", Uri.class,
					IPackageInstallObserver.class, int.class, String.class);
			// execute
			method.invoke(pm, uri, observer, 2, null);

		} catch (Exception e) {
			// Reflection and install failures are logged here and never rethrown.
			ExceptionHandlerWithZipUtil.getInstance().logExeption(e);
		}
	}
	
	private PackageInstallObserver observer = new PackageInstallObserver();
	class PackageInstallObserver extends IPackageInstallObserver.Stub {
		@Override
		public void packageInstalled(String pname, int status)
				throws RemoteException {
			
		}
	};
}
