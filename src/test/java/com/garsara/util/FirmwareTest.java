/*
 * Tests FirmwareUtil's update check and the two download helpers against a MockWebServer whose
 * dispatcher answers by path. The check endpoint returns the build name held in build, cut.apk
 * sends a chunked body and then drops the connection, and every other path returns the 5000 bytes
 * of apk. The installed app's build time is the timestamp of a classes.dex entry in a zip set as
 * the package's sourceDir, and served build names are compared against it. Progress reaches the
 * test through handler, which records each message's what and arg1 in messages and its obj in
 * paths.
 */
package com.garsara.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = FirmwareTest.ToastAtTarget29.class)
public class FirmwareTest extends TestBase {
	/** Robolectric's toasts have no view; Android gives one to apps that target 29, as this app does. */
	@Implements(Toast.class)
	public static class ToastAtTarget29 extends ShadowToast {
		@Implementation
		protected static Toast makeText(Context context, CharSequence text, int duration) {
			// Builds the toast the usual shadow way, then attaches a TextView so code reading the
			// toast's view finds one.
			Toast toast = ShadowToast.makeText(context, text, duration);
			toast.setView(new TextView(context));
			return toast;
		}
	}

	private final MockWebServer web = new MockWebServer();
	/**
	 * All zeros when constructed; serve fills it with 7s before each test so downloads can be
	 * compared byte for byte.
	 */
	private final byte[] apk = new byte[5000];
	private String build;
	/**
	 * Each entry is {what, arg1}. The tests treat what 0 as progress with arg1 as a percentage,
	 * what -1 as the async task's success and what 1 as its failure.
	 */
	private final List<int[]> messages = new ArrayList<>();
	private final List<Object> paths = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			messages.add(new int[] { msg.what, msg.arg1 });
			paths.add(msg.obj);
		}
	};

	/** An APK's stand-in: a zip whose classes.dex entry carries the build time. */
	static File apkBuiltAt(File file, long time) throws Exception {
		// Closing the stream writes the zip's central directory; without it the file would not
		// read back as a zip.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			ZipEntry dex = new ZipEntry("classes.dex");
			// The entry's modification time is the value read back as the app's build time.
			dex.setTime(time);
			zip.putNextEntry(dex);
			zip.write(1);
		}
		return file;
	}

	@Before
	public void serve() throws Exception {
		Arrays.fill(apk, (byte) 7);
		web.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				// Chunked with no Content-Length and cut off mid-body, so the client learns
				// neither the size nor the end.
				if (request.getPath().equals("/web/fw/cut.apk")) // no length, and the connection breaks
					return new MockResponse().setChunkedBody(new Buffer().write(apk), 1024)
							.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
				if (request.getPath().equals("/web/receiver/check.g4s.fw"))
					return new MockResponse().setBody("{\"result\":[{\"build_no\":\"" + build + "\",\"fw_path\":\"web/fw/new.apk\"}]}");
				return new MockResponse().setBody(new Buffer().write(apk));
			}
		});
		web.start();
		// The firmware server address is read from this property, pointed at the mock server's
		// port.
		System.setProperty("fwserver.url", "http://localhost:" + web.getPort());
		// The deprecated Date constructor counts years from 1900 and months from zero, so this is
		// a 2021 time, between the old and new build names the tests serve.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.sourceDir =
				apkBuiltAt(new File(app.getCacheDir(), "base.apk"), new java.util.Date(121, 5, 1).getTime()).getPath();
	}

	@After
	public void tearDown() throws Exception {
		System.clearProperty("fwserver.url");
		web.shutdown();
	}

	private void checkAndWait() throws Exception {
		// The check runs on a background thread kept in the private m_loadUpdateThread. Reflection
		// fetches that thread so the test can wait for it to end, then idles the main looper to
		// deliver what the thread posted.
		FirmwareUtil.getInstance().doCheckUpdateFolder();
		java.lang.reflect.Field field = FirmwareUtil.class.getDeclaredField("m_loadUpdateThread");
		field.setAccessible(true);
		Thread thread = (Thread) field.get(FirmwareUtil.getInstance());
		assertTrue(idleUntil(() -> !thread.isAlive()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newerBuildIsDownloadedWithProgressThenInstalled() throws Exception {
		build = "20991231_235959";
		checkAndWait();
		FirmwareUtil fw = FirmwareUtil.getInstance();
		assertTrue(fw.isNewFWReady());
		assertEquals(build, fw.getNewFW());
		File kept = new File(fw.getAPKFolder() + build + ".apk");
		assertArrayEquals(apk, Files.readAllBytes(kept.toPath()));
		// The first request is the check and the second the download.
		web.takeRequest();
		assertEquals("/web/fw/new.apk", web.takeRequest().getPath());
		assertEquals("Download New FW : 100%", ShadowToast.getTextOfLatestToast());

		// runInstallAPK returns the build, starts an ACTION_VIEW intent with the APK file and the
		// package-archive MIME type, and clears the ready flag.
		assertEquals(build, fw.runInstallAPK());
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(kept.getPath(), install.getData().getPath());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertFalse(fw.isNewFWReady());
	}

	@Test
	public void oldEscapingOrKeptBuildsAreNotDownloaded() throws Exception {
		build = "20200101_000000"; // older than this app's 2021 build
		checkAndWait();
		assertFalse(FirmwareUtil.getInstance().isNewFWReady());
		// This name is newer by comparison, but the resolved path would leave the APK folder, so
		// nothing is downloaded. The two requests counted are the two checks.
		build = "9/../../../escape"; // newer by name, but outside the apk folder
		checkAndWait();
		assertEquals("Check FW Update", ShadowToast.getTextOfLatestToast());
		assertFalse(FirmwareUtil.getInstance().isNewFWReady());
		assertEquals(2, web.getRequestCount());

		// With the file already present, the check marks it ready without fetching. Three requests
		// means three checks and no downloads.
		build = "20991231_235959";
		File kept = new File(FirmwareUtil.getInstance().getAPKFolder() + build + ".apk");
		kept.getParentFile().mkdirs();
		kept.createNewFile();
		checkAndWait();
		assertEquals(build, FirmwareUtil.getInstance().getNewFW());
		assertEquals("already there: no download", 3, web.getRequestCount());
	}

	@Test
	public void downloadAndWaitReportsProgressAndTheWholeLength() throws Exception {
		File out = new File(app.getCacheDir(), "out.apk");
		// downloadAndWait blocks until the transfer ends and returns true on success. It sends
		// progress messages with what 0 and an arg1 that finally reaches 100.
		assertTrue(DownloadUtil.downloadAndWait(handler, web.url("/web/fw/new.apk").toString(), out.getPath()));
		assertArrayEquals(apk, Files.readAllBytes(out.toPath()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(100, messages.get(messages.size() - 1)[1]);
		assertTrue(messages.size() > 1 && messages.get(0)[0] == 0 && messages.get(0)[1] < 100);
		// A malformed URL returns false, so a null handler is never used here.
		assertFalse(DownloadUtil.downloadAndWait(null, "not a url", out.getPath()));
		messages.clear();
		// Without a Content-Length no percentage can be computed, so no message is sent, and the
		// broken connection makes the call return false.
		assertFalse(DownloadUtil.downloadAndWait(handler, web.url("/web/fw/cut.apk").toString(), out.getPath()));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("no percentages without a length", messages.isEmpty());
	}

	@Test
	public void downloadAsyncShowsTheDialogAndSendsTheResult() throws Exception {
		// setup takes the activity to resumed, giving the ProgressDialog a window to show in.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ProgressDialog dialog = new ProgressDialog(activity);
		DownloadAsyncUtil task = new DownloadAsyncUtil(dialog);
		task.setHandler(handler);
		File out = new File(app.getCacheDir(), "async.apk");
		// The dialog shows when execute starts and is dismissed with the result. The output path
		// comes back as a message obj, and the final message has what -1.
		task.execute(web.url("/web/fw/new.apk").toString(), out.getPath());
		assertTrue(dialog.isShowing());
		assertTrue(idleUntil(() -> paths.contains(out.getPath())));
		assertFalse(dialog.isShowing());
		int[] last = messages.get(messages.size() - 1);
		assertEquals(-1, last[0]);
		assertEquals(0, messages.get(0)[0]);
		assertArrayEquals(apk, Files.readAllBytes(out.toPath()));

		messages.clear();
		DownloadAsyncUtil failing = new DownloadAsyncUtil();
		failing.setHandler(handler);
		// A refused connection sends what 1, with an empty string as obj.
		failing.execute("http://localhost:1/none.apk", out.getPath());
		assertTrue(idleUntil(() -> !messages.isEmpty()));
		assertEquals(1, messages.get(0)[0]);
		assertEquals("", paths.get(paths.size() - 1));
		messages.clear();
		DownloadAsyncUtil cut = new DownloadAsyncUtil();
		cut.setHandler(handler);
		cut.execute(web.url("/web/fw/cut.apk").toString(), out.getPath());
		// Waits past any progress message for the final status, which for the cut transfer is a
		// failure.
		assertTrue(idleUntil(() -> !messages.isEmpty() && messages.get(messages.size() - 1)[0] != 0));
		assertEquals("a broken transfer of unknown length", 1, messages.get(messages.size() - 1)[0]);
	}
}
