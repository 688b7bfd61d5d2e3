/*
 * Exercises ExceptionHandlerUtil's log files and their delivery by SMTP, by an HTTP form post and
 * by a Parse object, using a GreenMail server and a MockWebServer that both run inside the test.
 * Logs land in a per-day folder under the exception directory, and cleanFolder sends each file on
 * every configured channel. The file is deleted once the channels answer. The handler is a
 * singleton, so tearDown stops its timer, shuts down both servers and clears the SMTP properties
 * that useMail sets, keeping one test's state out of the next.
 */
package com.garsara.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExceptionHandlerTest extends TestBase {
	private final MockWebServer web = new MockWebServer();
	private final GreenMail mail = new GreenMail(ServerSetup.SMTP.dynamicPort());

	@After
	public void tearDown() throws Exception {
		ExceptionHandlerUtil.getInstance().stopTimer();
		web.shutdown();
		mail.stop();
		System.clearProperty("mail.smtp.host");
		System.clearProperty("mail.smtp.port");
	}

	/**
	 * Lists the current day's folder, named by the first eight characters of the date-time file
	 * name. listFiles gives null when that folder was never created, which the no-channel check
	 * relies on.
	 */
	private File[] todaysLogs() {
		return new File(StorageUtil.getInstance().getInternalSDDirectory("exception/"
				+ DateTimeUtil.getInstance().dateTimeToFileName(new Date()).substring(0, 8))).listFiles();
	}

	/**
	 * Points the mail client at the local SMTP server through system properties, then sets the
	 * sender, password and two comma-separated recipients. GreenMail stores one message per
	 * recipient, which is why the first test expects two messages.
	 */
	private void useMail(int port) {
		System.setProperty("mail.smtp.host", "localhost");
		System.setProperty("mail.smtp.port", String.valueOf(port));
		ExceptionHandlerUtil.getInstance().setEmail("ops@example.com", "secret", "team@example.com, lead@example.com");
	}

	@Test
	public void cleanSendsEachFileByMailWebAndParseThenDeletesIt() throws Exception {
		// The GreenMail user must match the sender and password given in useMail, or the login
		// fails.
		mail.setUser("ops@example.com", "ops@example.com", "secret");
		mail.start();
		// MockWebServer answers in queue order: first the receiver's success JSON, then the Parse
		// create answer, matching the order in which cleanFolder posts.
		web.enqueue(new MockResponse().setBody("{\"success\":{\"message\":\"ok\"}}"));
		web.enqueue(new MockResponse().setResponseCode(201).setBody("{\"objectId\":\"a1\",\"createdAt\":\"2026-12-16T10:00:00.000Z\"}"));
		web.start();
		// Parse reads its server URL from the app's manifest metadata, so the shadow package info
		// is edited before setParse initialises it.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.putString("com.parse.SERVER_URL", web.url("/parse/").toString());
		ExceptionHandlerUtil handler = ExceptionHandlerUtil.getInstance();
		handler.init(Activity.class, false);
		useMail(mail.getSmtp().getPort());
		handler.setWeb(web.url("/web/receiver/").toString());
		handler.setParse(app, "app-id", "client-key");
		// Date(0) pins the occurrence time to the epoch, so the Parse body can be checked for an
		// occur_at starting 1970-01-01.
		handler.log(ExceptionHandlerUtil.TYPE.EVENT, "door opened", new Date(0));
		assertEquals(1, todaysLogs().length);

		handler.cleanFolder();
		String id = PhoneDeviceUtil.getInstance().getHWIden();
		MimeMessage[] sent = mail.getReceivedMessages();
		assertEquals(2, sent.length);
		assertEquals("EVENT from \"" + id + "\"", sent[0].getSubject());
		assertTrue(((String) sent[0].getContent()).contains("door opened"));
		// With a timeout, takeRequest returns null after ten seconds instead of blocking forever
		// when no post was made.
		RecordedRequest post = web.takeRequest(10, TimeUnit.SECONDS);
		assertEquals("/web/receiver/add.log", post.getPath());
		String form = post.getBody().readUtf8();
		// The body is URL-encoded: the message field begins with the type and an encoded newline
		// (%0A), the file's first line.
		assertTrue(form, form.startsWith("imei=" + id + "&package=com.quarono.cloudtime.cloudtimemanager&type=EVENT&message=EVENT%0A"));
		RecordedRequest parse = web.takeRequest(10, TimeUnit.SECONDS);
		assertEquals("/parse/classes/ErrorLog", parse.getPath());
		String json = parse.getBody().readUtf8();
		assertTrue(json, json.contains("\"imei\":\"" + id + "\"") && json.contains("\"type\":\"EVENT\"")
				&& json.contains("door opened") && json.contains("\"occur_at\":\"1970-01-01"));
		assertEquals(0, todaysLogs().length);
	}

	@Test
	public void fileStaysUntilEverySendSucceeds() throws Exception {
		ExceptionHandlerUtil handler = ExceptionHandlerUtil.getInstance();
		// With no mail, web or Parse channel set, log writes nothing, so the day folder is absent
		// and listFiles returns null.
		handler.log(ExceptionHandlerUtil.TYPE.EVENT, "no channel");
		assertNull("no channel set: nothing written", todaysLogs());

		// Nothing listens on port 1, so the SMTP send fails and cleanFolder keeps the file.
		useMail(1); // nothing listens there
		handler.log(ExceptionHandlerUtil.TYPE.ERROR, "kept");
		handler.cleanFolder();
		assertEquals(1, todaysLogs().length);

		// With no active network, cleanFolder skips sending entirely: GreenMail now runs yet
		// receives nothing.
		shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		mail.start();
		useMail(mail.getSmtp().getPort());
		handler.cleanFolder();
		assertEquals("offline: nothing sent", 0, mail.getReceivedMessages().length);
		assertEquals(1, todaysLogs().length);
	}

	@Test
	public void serverAnswersDecideDelivery() throws Exception {
		// The first cleanFolder gets the 500 and keeps the file. The second gets an error JSON,
		// which still counts as delivered.
		web.enqueue(new MockResponse().setResponseCode(500).setBody("down"));
		web.enqueue(new MockResponse().setBody("{\"error\":{\"message\":\"bad imei\"}}"));
		web.start();
		ExceptionHandlerUtil handler = ExceptionHandlerUtil.getInstance();
		handler.setWeb(web.url("/").toString());
		handler.logExeption(new IllegalStateException("boom"));
		handler.cleanFolder();
		assertEquals("a failed post keeps the file", 1, todaysLogs().length);
		handler.cleanFolder();
		assertEquals("an error answer counts as delivered", 0, todaysLogs().length);
		// takeRequest yields the first recorded post, where the colon and space of the exception
		// text are encoded as %3A and %20.
		assertTrue(web.takeRequest().getBody().readUtf8().contains("IllegalStateException%3A%20boom"));

		// A log in an earlier day's folder is also swept up by cleanFolder, not only today's.
		File yesterday = new File(StorageUtil.getInstance().getInternalSDDirectory("exception/20241231"), "20241231_235959.log");
		FileUtil.getInstance().writeTextToFile(yesterday.getParent(), yesterday.getName(), "EVENT\nbefore midnight\nunsent", false);
		web.enqueue(new MockResponse().setBody("{\"success\":{}}"));
		handler.cleanFolder();
		assertFalse("an earlier day's file is sent too", yesterday.exists());
	}

	@Test
	public void cleanTimerFollowsTheActivities() throws Exception {
		ExceptionHandlerUtil handler = ExceptionHandlerUtil.getInstance();
		handler.registerAutoStartStop(app);
		// cleanTimer is private, so reflection reads it to tell whether the periodic clean is
		// scheduled.
		java.lang.reflect.Field timer = ExceptionHandlerUtil.class.getDeclaredField("cleanTimer");
		timer.setAccessible(true);
		assertNotNull(timer.get(handler));
		ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create().start();
		ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create().start();
		// The timer survives while one activity is still started. It is nulled when the started
		// count falls to zero and recreated when it rises from zero.
		first.stop();
		assertNotNull(timer.get(handler));
		second.stop();
		assertNull("last activity stopped", timer.get(handler));
		Robolectric.buildActivity(Activity.class).create().start();
		assertNotNull("first activity started", timer.get(handler));
	}
}
