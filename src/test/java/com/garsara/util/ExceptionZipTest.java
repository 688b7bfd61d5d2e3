/*
 * Covers ExceptionHandlerWithZipUtil, which appends tab-separated type, time and message lines to
 * one log file per day. It zips earlier days' logs into exceptionZip, and cleanFolder uploads
 * those zips as multipart posts. A third test drives uncaughtException and rebootApp on this
 * handler and on ExceptionHandlerUtil, checking that each crash is written to disk and that a
 * restart alarm carries the trace. tearDown stops both singletons' timers so they do not outlive a
 * test.
 */
package com.garsara.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExceptionZipTest extends TestBase {
	private final MockWebServer web = new MockWebServer();

	@After
	public void tearDown() throws Exception {
		ExceptionHandlerWithZipUtil.getInstance().stopTimer();
		ExceptionHandlerUtil.getInstance().stopTimer();
		web.shutdown();
	}

	@Test
	public void logsZipEarlierDaysAndTheCleanUploadsTheZips() throws Exception {
		// One success answer is queued for the single upload made by cleanFolder.
		web.enqueue(new MockResponse().setBody("{\"success\":{\"message\":\"saved\"}}"));
		web.start();
		ExceptionHandlerWithZipUtil handler = ExceptionHandlerWithZipUtil.getInstance();
		handler.init(Activity.class, false, false);
		// This line is logged before setWeb, so it is dropped, as the later check for "before
		// setWeb" shows.
		handler.log(ExceptionHandlerWithZipUtil.TYPE.EVENT, "not written before setWeb");
		handler.setWeb(web.url("/").toString());
		File exception = new File(StorageUtil.getInstance().getInternalSDDirectory("exception"));
		exception.mkdirs();
		// This log is named for an earlier day. The next log call zips it into exceptionZip and
		// deletes the original.
		Files.write(new File(exception, "20200101.log").toPath(), "EVENT\told day\n".getBytes());
		handler.log(ExceptionHandlerWithZipUtil.TYPE.EVENT, "door opened", new Date(0));
		handler.logMeter("meter 12.5");
		handler.logExeption(new IllegalStateException("boom"));
		String log = todaysLog();
		// Each entry is the type, a tab, the formatted time, a tab and the message, ending in a
		// newline.
		assertTrue(log, log.startsWith("EVENT\t1970-01-01 "));
		assertTrue(log, log.contains("\tdoor opened\nMETER\t") && log.contains("\tmeter 12.5\nEXCEPTION\t"));
		assertTrue(log, log.contains("IllegalStateException: boom") && !log.contains("before setWeb"));
		File zip = new File(StorageUtil.getInstance().getInternalSDDirectory("exceptionZip"), "20200101.zip");
		assertTrue(zip.exists());
		assertFalse(new File(exception, "20200101.log").exists());

		handler.cleanFolder();
		// The upload is a multipart form holding the device id, the zip name's day turned into a
		// timestamp, and the zip file itself.
		RecordedRequest upload = web.takeRequest(10, TimeUnit.SECONDS);
		assertEquals("/web/receiver/upload.log", upload.getPath());
		String body = upload.getBody().readUtf8();
		assertTrue(body, body.contains("name=\"imei\"") && body.contains(PhoneDeviceUtil.getInstance().getHWIden()));
		assertTrue(body, body.contains("2020-01-01 00:00:01") && body.contains("filename=\"20200101.zip\"") && body.contains("upload"));
		// A success answer deletes the uploaded zip.
		assertFalse(zip.exists());
	}

	@Test
	public void zipsStayOfflineAndWhenTheUploadFails() throws Exception {
		web.enqueue(new MockResponse().setResponseCode(500));
		web.start();
		ExceptionHandlerWithZipUtil handler = ExceptionHandlerWithZipUtil.getInstance();
		handler.init(Activity.class, false, false);
		handler.setWeb(web.url("/").toString());
		File zip = new File(StorageUtil.getInstance().getInternalSDDirectory("exceptionZip"), "20200102.zip");
		// One byte is enough, because the zip is only uploaded and never opened here.
		Files.write(zip.toPath(), new byte[] { 1 });
		// Offline, cleanFolder makes no request. Once Wi-Fi connects it posts, and the 500 answer
		// keeps the zip.
		shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
		handler.cleanFolder();
		assertTrue(zip.exists());
		assertEquals(0, web.getRequestCount());
		shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(
				org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
						android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
		handler.cleanFolder();
		assertEquals(1, web.getRequestCount());
		assertTrue("not uploaded: kept", zip.exists());
	}

	/**
	 * Returns the Intent saved in the PendingIntent of the next alarm scheduled with AlarmManager,
	 * or null when no alarm is set.
	 */
	private Intent restartIntent() {
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		if (alarm == null)
			return null;
		return shadowOf(alarm.operation).getSavedIntent();
	}

	@Test
	public void crashesAreOnDiskAndRestartOnlyAfterThirtySecondsUp() throws Exception {
		ExceptionHandlerWithZipUtil zip = ExceptionHandlerWithZipUtil.getInstance();
		zip.init(Activity.class, true, false);
		// Port 1 has no listener. setWeb is still needed because without a web channel nothing is
		// written.
		zip.setWeb("http://localhost:1/");
		expectExit(() -> zip.uncaughtException(Thread.currentThread(), new IllegalStateException("early")));
		assertTrue(todaysLog().contains("IllegalStateException: early"));
		// A crash within thirty seconds of init only exits. After the main looper idles 31
		// seconds, a crash schedules a restart of the given activity with the trace in the
		// stacktrace extra.
		assertNull("up for less than 30 s: no restart", restartIntent());

		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
		expectExit(() -> zip.uncaughtException(Thread.currentThread(), new IllegalStateException("late")));
		Intent restart = restartIntent();
		assertEquals(Activity.class.getName(), restart.getComponent().getClassName());
		assertTrue(restart.getStringExtra("stacktrace").contains("IllegalStateException: late"));
		// rebootApp logs its reason and schedules the same restart, with the reason as the
		// stacktrace extra.
		expectExit(() -> zip.rebootApp("watchdog"));
		assertEquals("watchdog", restartIntent().getStringExtra("stacktrace"));
		assertTrue(todaysLog().contains("\twatchdog"));

		// The plain handler puts the trace in the uncaughtException extra and writes into a
		// per-day folder rather than a per-day file.
		ExceptionHandlerUtil plain = ExceptionHandlerUtil.getInstance();
		plain.init(Activity.class, true);
		plain.setWeb("http://localhost:1/");
		expectExit(() -> plain.uncaughtException(Thread.currentThread(), new IllegalStateException("plain")));
		assertTrue(restartIntent().getStringExtra("uncaughtException").contains("IllegalStateException: plain"));
		File[] files = new File(StorageUtil.getInstance().getInternalSDDirectory("exception/"
				+ DateTimeUtil.getInstance().dateTimeToFileName(new Date()).substring(0, 8))).listFiles();
		assertTrue(FileUtil.getInstance().readTextFile(files[0].getPath()).contains("IllegalStateException: plain"));
	}
}
