package com.garsara.util;

import android.app.Application;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Each test gets a new Application: the library's singletons are dropped so that they take it up,
 * as they would in a freshly started app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {
	private static final String[] SINGLETONS = { "ActivityUtil", "APKUtil", "ArrayUtil", "BatteryUtil",
			"BufferUtil", "ConnectivityUtil", "ContextUtil", "DateTimeUtil", "ExceptionHandlerUtil",
			"ExceptionHandlerWithZipUtil", "FileUtil", "FirmwareUtil", "GPSUtil", "LocaleUtil", "PhoneDeviceUtil",
			"PowerMonitorUtil", "ResourceUtil", "SensorUtil", "StorageUtil", "SystemExecuteUtil", "SystemUtil",
			"UnitUtil", "receiver.BootStartTimeReceiver" };

	protected Application app;

	@Before
	public void resetSingletons() throws Exception {
		for (String name : SINGLETONS) {
			Field field = Class.forName("com.garsara.util." + name).getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, null);
		}
		app = RuntimeEnvironment.getApplication();
		ContextUtil.getInstance().setContext(app);
	}

	/** Today's event log of ExceptionHandlerWithZipUtil. */
	protected static String todaysLog() throws Exception {
		return new String(java.nio.file.Files.readAllBytes(new java.io.File(StorageUtil.getInstance().getInternalSDDirectory("exception"),
				DateTimeUtil.getInstance().dateTimeToFileName(new java.util.Date()).substring(0, 8) + ".log").toPath()), "UTF-8");
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	protected static boolean idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(getMainLooper()).idle();
			if (condition.call())
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	/** Runs code that ends the process: the exit is caught here instead. */
	protected static void expectExit(Runnable crash) {
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			crash.run();
			org.junit.Assert.fail("the process should end");
		} catch (SecurityException expected) {
			org.junit.Assert.assertEquals("exit 0", expected.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
	}
}
