/*
 * Checks the device helpers against Robolectric shadows. GPSUtil turns NMEA sentences into
 * positions, averages and velocity. BatteryUtil and PowerMonitorUtil read the sticky battery
 * broadcast, and the power monitor writes low-battery lines into the zip handler's log. SensorUtil
 * reports ambient temperature, StorageUtil gives paths, sizes and file ages, and SwipeDetector
 * classifies touch moves. Each input is built through a shadow: broadcasts, sensor events, StatFs
 * figures or MotionEvents.
 */
package com.garsara.util;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;

import com.garsara.util.interfaceUtil.GpsCalculatorInterface;

import net.sf.marineapi.provider.event.PositionEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SensorsTest extends TestBase {

	/**
	 * Frames a sentence as "$body*CS" plus CR LF, where CS is the XOR of every body character
	 * written as two uppercase hex digits.
	 */
	private static String nmea(String body) {
		int sum = 0;
		for (char c : body.toCharArray())
			sum ^= c;
		return String.format("$%s*%02X\r\n", body, sum);
	}

	@Test
	public void gpsPositionsFromNmeaSentences() throws Exception {
		GPSUtil gps = GPSUtil.getInstance();
		assertFalse(gps.isPositionValid());
		final List<PositionEvent> events = new ArrayList<>();
		gps.setGpsCalculatorInterface(new GpsCalculatorInterface() {
			public void onNewPositionEventArrived(PositionEvent positionEvent) {
				events.add(positionEvent);
			}

			public void onNewAndroidPositionArrived(android.location.Location locationAndroid) {
			}
		});
		// GGA brings the fix and the satellite count, and RMC brings speed and course. 5321.6802 N
		// is 53 + 21.6802/60 = 53.361337, and 00630.3372 W is -(6 + 30.3372/60) = -6.50562.
		gps.newSentence(nmea("GPGGA,092750.000,5321.6802,N,00630.3372,W,1,8,1.03,61.7,M,55.2,M,,")
				+ nmea("GPRMC,092750.000,A,5321.6802,N,00630.3372,W,10.0,90.0,011215,,,A"));
		// Events arrive on another thread, so the test idles until the listener has one.
		assertTrue(idleUntil(() -> !events.isEmpty()));
		PositionEvent event = gps.getLastUpdatedPosition();
		assertEquals(53.361337, event.getPosition().getLatitude(), 1e-6);
		assertEquals(-6.50562, event.getPosition().getLongitude(), 1e-6);
		// The asserted course 8090 equals 8 satellites times 1000 plus the 90-degree course, and
		// the later 7000 fits the same pattern with 7 satellites and no course.
		assertEquals(8090.0, event.getCourse(), 0);
		assertEquals(8, gps.getNoSattelite());
		// The satellite count is cleared by reading it, so a second call gives 0.
		assertEquals("read once", 0, gps.getNoSattelite());
		assertTrue(gps.isPositionValid());
		// At course 90 all 10 knots fall in Y and X is 0. At course 180, X turns negative, so X
		// follows north and Y follows east.
		assertEquals(0, gps.getAverageVelX(), 0);
		assertEquals("the RMC speed, back in knots", 10.0, gps.getAverageVelY(), 1e-9);

		gps.newSentence(nmea("GPGLL,5322.0000,N,00631.0000,W,092751.000,A,A")
				+ nmea("GPRMC,092751.000,A,5321.6802,N,00630.3372,W,10.0,90.0,011215,,,A")
				+ nmea("GPGGA,092752.000,5321.6802,N,00630.3372,W,1,8,1.03,61.7,M,55.2,M,,"));
		assertTrue(idleUntil(() -> events.size() > 1));
		// A GLL arriving before the RMC supplies the position: 5322.0000 gives 53 + 22/60 =
		// 53.366667. The averages become the mean of the two fixes.
		assertEquals("GLL before RMC gives the position", 53.366667, events.get(1).getPosition().getLatitude(), 1e-6);
		assertEquals((53.361337 + 53.366667) / 2, gps.getAverageLatitude(), 1e-6);
		assertEquals(-(6.50562 + 6.516667) / 2, gps.getAverageLongtitude(), 1e-6);
		final int seen = events.size();
		gps.newSentence(nmea("GPRMC,092753.000,A,5321.6802,N,00630.3372,W,10.0,180.0,011215,,,A")
				+ nmea("GPGGA,092753.000,5321.6802,N,00630.3372,W,1,8,1.03,61.7,M,55.2,M,,"));
		assertTrue(idleUntil(() -> events.size() > seen));
		assertTrue("heading south", gps.getAverageVelX() < -1);
		final int moving = events.size();
		gps.newSentence(nmea("GPGGA,092754.000,5321.6802,N,00630.3372,W,1,7,1.03,61.7,M,55.2,M,,")
				+ nmea("GPRMC,092754.000,A,5321.6802,N,00630.3372,W,0.0,,011215,,,A"));
		// An RMC with an empty course still yields an event.
		assertTrue("standing still: no course", idleUntil(() -> events.size() > moving));
		assertEquals(7000.0, gps.getLastUpdatedPosition().getCourse(), 0);

		java.lang.reflect.Field updated = GPSUtil.class.getDeclaredField("lastTimePositionUpdated");
		updated.setAccessible(true);
		// lastTimePositionUpdated is private. Backdating it by 3.5 s makes the fix stale, since
		// validity lasts 3 s.
		updated.set(gps, new Date(System.currentTimeMillis() - 3500));
		assertFalse("older than 3 s", gps.isPositionValid());
		// One equatorial degree is 60 nautical miles of 1852 m, which is 111120 m.
		assertEquals("one degree of longitude at the equator", 111120.0, gps.distance(0, 0, 0, 1), 0.5);
	}

	@Test
	public void batteryAndPowerMonitor() throws Exception {
		// Level 45 on scale 50 is 90 percent, and the temperature comes in tenths, so 315 is 31.5
		// degrees.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
				.putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
		assertEquals(90f, BatteryUtil.getInstance().getBattLevel(), 0);
		assertFalse(BatteryUtil.getInstance().isCharging());
		PowerMonitorUtil power = PowerMonitorUtil.getInstance();
		assertEquals(90f, power.getBatteryLevel(), 0);
		assertEquals(31.5f, power.getBatteryTemperature(), 0);

		// With threshold 0 nothing triggers. A level below the threshold triggers only while not
		// charging. -5 is ignored, leaving 150 in force, and a level equal to the threshold (95 of
		// 95) does not trigger.
		assertFalse("no threshold yet", power.isInTurnOffCondtion(0, false));
		power.setBattThreshold(150);
		assertTrue(power.isInTurnOffCondtion(99, false));
		assertFalse(power.isInTurnOffCondtion(99, true));
		power.setBattThreshold(-5);
		assertTrue("ignored", power.isInTurnOffCondtion(99, false));
		power.setBattThreshold(95);
		assertFalse(power.isInTurnOffCondtion(95, false));

		// setWeb lets the zip handler write its log, where the power monitor records POWER lines.
		ExceptionHandlerWithZipUtil.getInstance().setWeb("http://localhost:1/");
		File log = new File(StorageUtil.getInstance().getInternalSDDirectory("exception"),
				DateTimeUtil.getInstance().dateTimeToFileName(new Date()).substring(0, 8) + ".log");
		// Nothing is written by 59 s. By 120 s there are two POWER entries, each reading
		// level/threshold as 90/95.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertFalse(log.exists());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertEquals(2, text.split("POWER\t").length - 1);
		assertTrue(text, text.contains("Power Off : Low battery 90/95"));
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 12)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
		power.setBattThreshold(20);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("Power Off : Low battery 12/20"));

		// A broadcast without a level extra gives a level of 50.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		assertEquals("no level: 50", 50f, power.getBatteryLevel(), 0);
	}

	@Test
	public void ambientTemperature() {
		SensorManager sensors = app.getSystemService(SensorManager.class);
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE);
		shadowOf(sensors).addSensor(sensor);
		// Stays 0 until a sensor event reaches the registered listener.
		assertEquals(0f, SensorUtil.getInstance().getmCurrentTemp(), 0);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { 23.5f }).build());
		assertEquals(23.5f, SensorUtil.getInstance().getmCurrentTemp(), 0);
	}

	@Test
	public void storagePathsAndSizes() throws Exception {
		StorageUtil storage = StorageUtil.getInstance();
		File root = Environment.getExternalStorageDirectory();
		// App folders sit under a fixed path below the external storage root, and download folders
		// sit below the public Downloads directory.
		assertEquals(root + "/Quarono/Cloudtime Manager/logs", storage.getInternalSDDirectory("logs"));
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Quarono/Cloudtime Manager/apk",
				storage.getExternalPublicDownloadDirectory("apk"));
		assertEquals(app.getApplicationInfo().dataDir, storage.getLocalPath());
		// registerStats takes total, free and available block counts, and Robolectric's StatFs
		// uses 4096-byte blocks. 1000000 blocks is 4096000000 bytes, which truncates to 3906 MB,
		// and 500000 blocks gives 1953 MB. 2048 and 256 blocks give 8 MB and 1 MB.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 500000, 500000);
		ShadowStatFs.registerStats(root, 2048, 256, 256);
		assertEquals(1953, storage.getAvailableInternalStorage());
		assertEquals(3906, storage.getTotalInternalStorage());
		assertEquals(1, storage.getAvailableExternalStorage());
		assertEquals(8, storage.getTotalExternalStorage());
		storage.printStorageDetail();
		// printStorageDetail logs available/total in MB for both stores under StorageUtil.TAG.
		assertEquals("Internal : 1953/3906 MB, External : 1/8 MB", ShadowLog.getLogsForTag(StorageUtil.TAG).get(0).msg);

		File dir = new File(root, "old sizes");
		new File(dir, "sub").mkdirs();
		Files.write(new File(dir, "b.txt").toPath(), new byte[3]);
		Files.write(new File(dir, "sub/a.txt").toPath(), new byte[4]);
		Files.write(new File(dir, "c.txt").toPath(), new byte[1]);
		// An old modification time makes b.txt the oldest, while c.txt, written last, is the
		// newest file.
		new File(dir, "b.txt").setLastModified(1000000);
		// The size counts files inside sub too: 3 + 4 + 1 = 8 bytes.
		assertEquals(8, storage.folderSize(dir));
		assertEquals("b.txt", storage.oldestFile(dir.getPath()).getName());
		assertEquals("c.txt", storage.lastFileModified(dir.getPath()).getName());
		// The SU variants return path strings and can name a directory, such as sub here.
		assertEquals(dir + "/b.txt", storage.oldestFileSU(dir.getPath()));
		assertEquals(dir + "/sub", storage.newestFileSU(dir.getPath()));
	}

	private static MotionEvent touch(int action, float x, float y) {
		return MotionEvent.obtain(0, 0, action, x, y, 0);
	}

	@Test
	public void swipes() {
		// The argument is a minimum distance that a move must exceed, so 100 px does not count and
		// 101 px does.
		SwipeDetector swipe = new SwipeDetector(100);
		assertFalse(swipe.onTouch(null, touch(MotionEvent.ACTION_DOWN, 200, 200)));
		// A horizontal move returns true even before it passes the minimum. The action survives
		// ACTION_UP and resets on the next ACTION_DOWN.
		assertTrue(swipe.onTouch(null, touch(MotionEvent.ACTION_MOVE, 300, 200)));
		assertFalse("100 is not past the minimum", swipe.swipeDetected());
		assertTrue(swipe.onTouch(null, touch(MotionEvent.ACTION_MOVE, 301, 200)));
		assertEquals(SwipeDetector.Action.LR, swipe.getAction());
		assertFalse(swipe.onTouch(null, touch(MotionEvent.ACTION_UP, 301, 200)));
		assertEquals(SwipeDetector.Action.LR, swipe.getAction());
		swipe.onTouch(null, touch(MotionEvent.ACTION_DOWN, 200, 200));
		assertEquals(SwipeDetector.Action.None, swipe.getAction());
		// Moving left gives RL, down TB and up BT. Vertical moves set the action but return false,
		// leaving the event unconsumed.
		assertTrue(swipe.onTouch(null, touch(MotionEvent.ACTION_MOVE, 50, 200)));
		assertEquals(SwipeDetector.Action.RL, swipe.getAction());
		swipe.onTouch(null, touch(MotionEvent.ACTION_DOWN, 200, 200));
		assertFalse("vertical swipes are not consumed", swipe.onTouch(null, touch(MotionEvent.ACTION_MOVE, 200, 350)));
		assertEquals(SwipeDetector.Action.TB, swipe.getAction());
		swipe.onTouch(null, touch(MotionEvent.ACTION_DOWN, 200, 200));
		swipe.onTouch(null, touch(MotionEvent.ACTION_MOVE, 200, 50));
		assertEquals(SwipeDetector.Action.BT, swipe.getAction());
	}
}
