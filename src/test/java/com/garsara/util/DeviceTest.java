/*
 * Exercises device and package helpers on Robolectric: install intents and build dates from APK
 * files, running and foreground apps, hardware ids with maker-specific launcher and orientation
 * rules, SIM subscriptions and phone state, boot-time clock tracking and SMS sending, with system
 * services set up through shadows before each call.
 */
package com.garsara.util;

import android.app.ActivityManager;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.garsara.util.receiver.BootStartTimeReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceTest extends TestBase {

	@Test
	public void packageFacts() throws Exception {
		APKUtil apk = APKUtil.getInstance();
		// Installing with confirmation starts the package installer activity, whose intent is read
		// back from the shadow.
		assertTrue(apk.installAPKwithConfirm("/sdcard/new.apk"));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("file:///sdcard/new.apk", install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The new-task flag is required because the activity is started from the application
		// context rather than an activity.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, install.getFlags());

		// 1 December 2015, 09:30:06 local time; FirmwareTest.apkBuiltAt makes an APK file for that
		// time, and the build date is formatted like dateTimeToFileName.
		long built = new Date(115, 11, 1, 9, 30, 6).getTime();
		File base = FirmwareTest.apkBuiltAt(new File(app.getCacheDir(), "base.apk"), built);
		assertEquals("20151201_093006", apk.getBuildDateFromFile(base.getPath()));
		assertEquals("no such file", "", apk.getBuildDateFromFile("/none.apk"));
		// The app's own package info is edited so getMyBuildDate reads the file above and
		// getMyInstallDate reads lastUpdateTime.
		PackageInfo mine = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(apk.getMyPackageName());
		mine.applicationInfo.sourceDir = base.getPath();
		mine.lastUpdateTime = built;
		assertEquals("20151201_093006", apk.getMyBuildDate());
		assertEquals("2015-12-01 09:30:06", apk.getMyInstallDate());
		assertEquals("com.quarono.cloudtime.cloudtimemanager", apk.getMyPackageName());
		assertEquals(1, apk.getPackageVersion(apk.getMyPackageName()));
		// An unknown package gives version 0 instead of throwing.
		assertEquals(0, apk.getPackageVersion("no.such.app"));
		assertTrue(apk.isPackageInstalled(apk.getMyPackageName()));
		assertFalse(apk.isPackageInstalled("no.such.app"));
	}

	@Test
	public void runningAndForegroundApps() {
		ActivityUtil activities = ActivityUtil.getInstance();
		assertEquals(Collections.emptyList(), activities.getRunningApp()); // no Android processes on this machine
		ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo("com.a:remote", 1, null);
		shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(proc));
		// getRunningApp reads this process list with SDK_INT at 19; the finally block puts 35 back
		// so later tests see the usual level.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
		try {
			assertEquals(Arrays.asList("com.a:remote"), activities.getRunningApp());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}
		UsageStatsManager usm = app.getSystemService(UsageStatsManager.class);
		long now = System.currentTimeMillis();
		// Two records in the daily interval: com.b was last used 1 s ago and com.a 3 s ago, so the
		// more recent com.b is the foreground app.
		for (String name : new String[] { "com.b", "com.a" })
			shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder().setPackageName(name)
					.setFirstTimeStamp(now - 5000).setLastTimeStamp(now - 1000).setLastTimeUsed(name.equals("com.b") ? now - 1000 : now - 3000).build());
		assertEquals("com.b", activities.getForegroundApp());
		// exitApplication kills the process, so it runs inside expectExit, and the shadow records
		// the kill of this pid.
		expectExit(activities::exitApplication);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void deviceIdsAndModelRules() throws Exception {
		PhoneDeviceUtil device = PhoneDeviceUtil.getInstance();
		String id = device.getHWIden();
		// 36 upper-case hex digits and dashes, the shape of a UUID string; the next call returns
		// the same id.
		assertTrue(id, id.matches("[0-9A-F-]{36}"));
		assertEquals(id, device.getHWIden());
		// The id is stored with a trailing newline in Cloudtime/deviceId.cdt on external storage
		// and under the IMEI preference.
		assertEquals(id + "\n", FileUtil.getInstance().readTextFromFile(new File(android.os.Environment.getExternalStorageDirectory(), "Cloudtime/deviceId.cdt")));
		assertEquals(id, PreferenceManager.getDefaultSharedPreferences(app).getString("IMEI", ""));

		ShadowBuild.setManufacturer("samsung");
		ShadowBuild.setModel("SM-G930F");
		// The upper-cased maker and the model joined by an underscore.
		assertEquals("SAMSUNG_SM-G930F", device.getModelName());
		// Samsung is reversed with the flag off; the Lenovo TB3-710I is reversed only with the
		// flag on.
		assertTrue(device.isReverseOreintation(false));
		// The launcher follows the maker: Samsung com.android.launcher, Lenovo
		// com.android.launcher3, and WIKO whatever package answers the HOME intent registered
		// below.
		assertEquals("com.android.launcher", device.getLauncherPackage());
		ShadowBuild.setManufacturer("Lenovo");
		ShadowBuild.setModel("Lenovo TB3-710I");
		assertFalse(device.isReverseOreintation(false));
		assertTrue(device.isReverseOreintation(true));
		assertEquals("com.android.launcher3", device.getLauncherPackage());
		ShadowBuild.setManufacturer("WIKO");
		ResolveInfo home = new ResolveInfo();
		home.activityInfo = new ActivityInfo();
		home.activityInfo.packageName = "com.wiko.home";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
		assertEquals("com.wiko.home", device.getLauncherPackage());

		ShadowBuild.setManufacturer("unknown");
		ShadowBuild.setModel("mid");
		// An unknown maker and model count as a device without IMEI.
		assertFalse(device.isHasIMEI());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("MAC", "02:00:00:aa:bb:cc").commit();
		assertEquals("a saved MAC wins", "02:00:00:aa:bb:cc", device.getHWIden());
	}

	@Test
	public void simSerialNumberAndState() {
		PhoneDeviceUtil device = PhoneDeviceUtil.getInstance();
		assertEquals(0, device.getInsertedSim());
		SubscriptionInfo one = SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(0).setNumber("").buildSubscriptionInfo();
		SubscriptionInfo two = SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(1).setNumber("0812345678").buildSubscriptionInfo();
		shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(one);
		assertEquals("one SIM: the index is ignored", 3, device.getPreferredSim(5).getSubscriptionId());
		shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(one, two);
		assertEquals(2, device.getInsertedSim());
		// With two SIMs the argument picks the slot: slot 1 holds id 7, and slot 2 holds nothing,
		// so null.
		assertEquals(7, device.getPreferredSim(1).getSubscriptionId());
		assertNull(device.getPreferredSim(2));
		// The only non-empty number among the two subscriptions.
		assertEquals("0812345678", device.getPhoneNumberFromPref());

		shadowOf(app.getSystemService(TelephonyManager.class)).setSimSerialNumber("89660112345678901234");
		// The 20-digit serial is cut to its first 18 digits.
		assertEquals("896601123456789012", device.getICCIDfromPref());
		device.doVibrate(300);
		assertEquals(300, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
		// A non-interactive power manager reads as screen off.
		shadowOf(app.getSystemService(android.os.PowerManager.class)).setIsInteractive(false);
		assertFalse(device.isScreenOn());
	}

	@Test
	public void bootTimeAndClockChanges() {
		BootStartTimeReceiver receiver = BootStartTimeReceiver.getInstance();
		// Before any boot broadcast the change is -1 minus the current difference, which fits a
		// stored last difference of -1 under change = last minus current.
		long none = receiver.getUserChangeInMilli();
		assertEquals(-1 - receiver.getCurrentDifference(), none);
		receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// On boot the receiver stores wall-clock time minus elapsed time since boot, the boot
		// moment by the clock; 50 ms covers the gap between the two reads.
		assertEquals(System.currentTimeMillis() - SystemClock.elapsedRealtime(), receiver.getLastTimeDifference(), 50);
		assertEquals(0, receiver.getUserChangeInMilli(), 50);
		receiver.setLastTimeDifference(receiver.getCurrentDifference() + 5000); // the clock was set back 5 s since
		// Last minus current: (current + 5000) minus current gives 5000.
		assertEquals(5000, receiver.getUserChangeInMilli(), 50);
		// Copying the current difference into the last one brings the change back to zero.
		receiver.setCurrentToLastTimeDiff();
		assertEquals(0, receiver.getUserChangeInMilli(), 50);
	}

	@Test
	public void smsGoesToSmsManager() {
		// The number and text go to the default SmsManager, whose shadow records the last message.
		assertTrue(SMSUtil.sendSMS("0812345678", "Shift starts at 07:30"));
		org.robolectric.shadows.ShadowSmsManager.TextSmsParams sent = shadowOf(android.telephony.SmsManager.getDefault())
				.getLastSentTextMessageParams();
		assertEquals("0812345678", sent.getDestinationAddress());
		assertEquals("Shift starts at 07:30", sent.getText());
		assertFalse("an empty number is refused", SMSUtil.sendSMS("", "text"));
	}
}
