package com.garsara.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * An app's code using the library, with Robolectric as the Android host: it sets ContextUtil,
 * calls a few utilities and prints what they give, then asks the fleet server for new firmware.
 * See the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FirmwareTest.ToastAtTarget29.class)
public class LibraryExample {
	@Test
	public void run() throws Exception {
		ContextUtil.getInstance().setContext(RuntimeEnvironment.getApplication());
		APKUtil apk = APKUtil.getInstance();
		System.out.println("Package     : " + apk.getMyPackageName() + " version " + apk.getPackageVersion(apk.getMyPackageName()));
		System.out.println("Today       : " + DateTimeUtil.getInstance().getDateString(new Date(), false));
		System.out.println("Device id   : " + PhoneDeviceUtil.getInstance().getHWIden() + " on " + PhoneDeviceUtil.getInstance().getModelName());
		System.out.println("Log folder  : " + StorageUtil.getInstance().getInternalSDDirectory("exception"));
		System.out.println("1 degree    : " + GPSUtil.getInstance().distance(0, 0, 0, 1) + " m");
		System.out.println("Superuser   : " + SuperUserUtil.executeEx("id -un", 5).trim());

		FirmwareUtil fw = FirmwareUtil.getInstance();
		System.out.println("Firmware    : asking " + FirmwareUtil.getServer());
		fw.doCheckUpdateFolder();
		for (int i = 0; i < 200 && !fw.isNewFWReady(); i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(50);
		}
		if (fw.isNewFWReady()) {
			System.out.println("New build   : " + fw.getNewFW() + " kept in " + fw.getAPKFolder());
			System.out.println("Installing  : " + fw.runInstallAPK() + " -> "
					+ shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		} else {
			System.out.println("New build   : none");
		}
	}
}
