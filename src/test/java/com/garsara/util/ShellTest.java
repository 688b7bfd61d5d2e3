/*
 * Runs the library's shell-facing calls and checks what reaches the tools, the files and the event
 * log. Each tool call is written to the DEVICE_TOOLS_LOG file as the tool's name followed by each
 * argument in brackets, and the tests compare that text exactly. Timing tests bound how long a
 * call may run past its limit. The df, root-file and logging tests read their results back from
 * StorageUtil fields, the disk, or todaysLog(). TestBase resets the singletons before each test,
 * and clearToolsLog empties the log after that.
 */
package com.garsara.util;

import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The superuser shell and the device's tools (stand-ins in stubs/bin, first on the tests' PATH). */
public class ShellTest extends TestBase {
	/**
	 * The test run must set DEVICE_TOOLS_LOG: if it is unset, new File(null) throws a
	 * NullPointerException and every test in the class fails.
	 */
	private final File toolsLog = new File(System.getenv("DEVICE_TOOLS_LOG"));

	@Before
	public void clearToolsLog() {
		// Deleting the file rather than emptying it lets tools() read "" when no tool ran in this
		// test.
		toolsLog.delete();
	}

	private String tools() throws Exception {
		// A missing log reads as an empty string, so an expected value of "" means no tool was
		// called.
		return toolsLog.exists() ? new String(Files.readAllBytes(toolsLog.toPath()), "UTF-8") : "";
	}

	@Test
	public void apkCommandsReachAmAndPmAsOneArgumentEach() throws Exception {
		APKUtil apk = APKUtil.getInstance();
		assertTrue(apk.startAPK("com.x/.Main"));
		apk.killApp("com.x");
		apk.installAPKbySU("/sdcard/new build.apk");
		apk.clearCache("com.x");
		apk.disablePackage("com.x");
		apk.enablePackage("com.x");
		apk.uninstallPackage("it's a; rm -rf x");
		// Each bracket pair is one argument, so "/sdcard/new build.apk" and "it's a; rm -rf x"
		// each arriving as one bracket shows that spaces, quotes and semicolons reach pm unsplit.
		assertEquals("am [start] [-n] [com.x/.Main]\nam [force-stop] [com.x]\npm [install] [-r] [/sdcard/new build.apk]\n"
				+ "pm [clear] [com.x]\npm [disable] [com.x]\npm [enable] [com.x]\npm [uninstall] [it's a; rm -rf x]\n", tools());
	}

	@Test
	public void simChoiceAndAnswerCallGoThroughTheShell() throws Exception {
		// The call with -1 adds no line to the expected log; only the call with 2 writes the data
		// and voice settings.
		PhoneDeviceUtil.getInstance().setPreferSimSubID(-1);
		PhoneDeviceUtil.getInstance().setPreferSimSubID(2);
		PhoneDeviceUtil.getInstance().answerCall();
		assertEquals("settings [put] [global] [multi_sim_data_call] [2]\nsettings [put] [global] [multi_sim_voice_call] [2]\n"
				+ "input [keyevent] [5]\n", tools());
	}

	@Test
	public void superUserOutputAndTimeout() {
		assertEquals("a b\n", SuperUserUtil.executeEx("echo 'a b'", 5));
		long start = System.currentTimeMillis();
		// The limit is 1 second against a 20-second sleep: the output printed before the limit is
		// returned, and the 5000 ms bound shows the call did not wait for the sleep.
		assertEquals("before\n", SuperUserUtil.executeEx("echo before; sleep 20; echo after", 1));
		assertTrue(System.currentTimeMillis() - start < 5000);
	}

	@Test
	public void dfSizesInEachUnit() throws Exception {
		File sample = new File(System.getenv("DF_SAMPLE"));
		// Sizes are expected in megabytes: 1.5G gives 1536 and 59.0M gives 59, while 24.5K is
		// expected as 1.
		Files.write(sample.toPath(), "Filesystem Size Used Free Blksize\n/dev/block/vold/179:97 1.5G 24.5K 59.0M 4096\n".getBytes());
		StorageUtil storage = StorageUtil.getInstance();
		storage.updateLinuxMextDiskSpace();
		assertEquals(1536, storage.linuxMextTotal);
		assertEquals(1, storage.linuxMextUsage);
		assertEquals(59, storage.linuxMextAvaiable);
		Files.write(sample.toPath(), "Filesystem 1K-blocks Used Available\n/dev/x 4096 bad 2048\n".getBytes());
		storage.updateLinuxMextDiskSpace();
		// In the 1K-blocks format, a total of 4096 gives 4.
		assertEquals(4, storage.linuxMextTotal);
		assertEquals(1, storage.linuxMextUsage); // a bad token stops the parse where it is
		// Available 2048 would give 2, so the 59 left from the first sample shows that nothing
		// after the bad token is stored.
		assertEquals(59, storage.linuxMextAvaiable);
		Files.write(sample.toPath(), "Filesystem Size Used Free Blksize\n".getBytes());
		// A header with no data line leaves the previous total of 4 in place.
		storage.updateLinuxMextDiskSpace();
		assertEquals(4, storage.linuxMextTotal);
	}

	@Test
	public void rootFileBranches() throws Exception {
		FileUtil files = FileUtil.getInstance();
		// The directory name holds a quote and a space, so every path passed below with the final
		// true argument has to keep both intact.
		String dir = Environment.getExternalStorageDirectory() + "/root's dir";
		assertTrue(files.checkAndCreateDirectory(dir + "/sub", true));
		assertTrue(new File(dir + "/sub").isDirectory());
		files.writeTextToFile(dir, "a.txt", "it's text", false, true);
		// The file may appear only after writeTextToFile returns, so this polls for up to 100 × 50
		// ms = 5 s, and the extra 200 ms lets the write finish.
		for (int i = 0; i < 100 && !new File(dir, "a.txt").exists(); i++)
			Thread.sleep(50);
		Thread.sleep(200);
		// The text read back is expected with a trailing newline that was not in the written text.
		assertEquals("it's text\n", files.readTextFromFile(dir + "/a.txt", true));
		// writeFile is expected to return the full path of the file it wrote.
		assertEquals(dir + "/b.bin", files.writeFile(dir, "b.bin", new byte[] { 1, 2, 3 }, true));
		assertEquals(3, new File(dir, "b.bin").length());
		assertTrue(files.copy(dir + "/b.bin", dir + "/c.bin", true));
		assertTrue(files.move(dir + "/c.bin", dir + "/sub/d.bin", true));
		assertFalse(new File(dir, "c.bin").exists());
		assertEquals(3, new File(dir, "sub/d.bin").length());
		// Deleting the directory must also remove b.bin and sub/d.bin inside it.
		assertTrue(files.delete(dir, true));
		assertFalse(new File(dir).exists());
	}

	@Test
	public void systemExecuteRunsWaitsAndTimesOut() throws Exception {
		SystemExecuteUtil exec = SystemExecuteUtil.getInstance();
		assertEquals("hello\n", exec.executeEx("echo hello"));
		long start = System.currentTimeMillis();
		exec.executeEx("sleep 20", 1);
		assertTrue(System.currentTimeMillis() - start < 5000);
		File slow = new File(app.getCacheDir(), "slow.sh");
		Files.write(slow.toPath(), "echo before; sleep 5; echo after\n".getBytes());
		start = System.currentTimeMillis();
		// The sleep runs while the script's child still holds stdout open, yet the call returns
		// "before\n" within 3.5 s, so the 1-second limit does not wait for the stream to end.
		assertEquals("a child keeps stdout open", "before\n", exec.executeEx("sh " + slow, 1));
		assertTrue(System.currentTimeMillis() - start < 3500);
		Thread.sleep(3500); // the child ends, and its reader with it, before the next test
		File touched = new File(app.getCacheDir(), "touched");
		exec.ExecuteNoWait(new String[] { "touch", touched.getPath() });
		assertTrue(touched.exists());
	}

	@Test
	public void commandThatRanWellLogsNoException() throws Exception {
		ExceptionHandlerWithZipUtil.getInstance().setWeb("http://localhost:1");
		for (int i = 0; i < 5; i++)
			assertEquals("hello\n", SystemExecuteUtil.getInstance().executeEx("echo hello"));
		// The pause gives the five SYSTEM log lines time to reach today's file before it is read.
		Thread.sleep(300);
		String log = todaysLog();
		assertTrue(log, log.contains("SYSTEM\t") && !log.contains("EXCEPTION"));
	}

	@Test
	public void rebootAndHiddenInstallAreLogged() throws Exception {
		ExceptionHandlerWithZipUtil.getInstance().setWeb("http://localhost:1");
		SystemExecuteUtil.getInstance().PowerManagerReboot("fw update");
		// Robolectric's PowerManager shadow records reboot reasons instead of rebooting, so this
		// checks that the reason string reached PowerManager.reboot.
		assertEquals("fw update", shadowOf(app.getSystemService(android.os.PowerManager.class)).getRebootReasons().get(0));
		SystemExecuteUtil.getInstance().PackageManagerInstallAPK(Uri.fromFile(new File("/sdcard/a.apk")));
		String log = todaysLog();
		assertTrue(log, log.contains("REBOOT\t") && log.contains("fw update"));
		assertTrue(log, log.contains("APP\t") && log.contains("Install : /sdcard/a.apk"));
		// The hidden install method is not found on Robolectric's PackageManager, so the log is
		// expected to hold both the install line and a NoSuchMethodException.
		assertTrue(log, log.contains("NoSuchMethodException"));
	}
}
