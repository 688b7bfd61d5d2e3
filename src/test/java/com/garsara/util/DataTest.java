/*
 * Exercises the library's data helpers on a Robolectric host: byte and integer packing, buffered
 * file writes, date formatting and parsing, string resources under a switched locale, and file
 * jobs with zipping, listing and age-based cleanup.
 */
package com.garsara.util;

import android.content.res.Resources;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DataTest extends TestBase {

	@Test
	public void byteHelpers() {
		ArrayUtil array = ArrayUtil.getInstance();
		byte[] data = { 5, 9, 5 };
		assertEquals(0, array.indexOf(data, (byte) 5));
		assertEquals(2, array.indexOf(data, (byte) 5, 1));
		assertEquals(-1, array.indexOf(data, (byte) 7));
		// 5 is binary 101; taken lowest bit first, a set bit becomes -1 and a clear bit 0, giving
		// -1, 0, -1 and five zeros.
		assertArrayEquals(new byte[] { -1, 0, -1, 0, 0, 0, 0, 0 }, array.convertBinaryArrayToByteArray(new byte[] { 5 }));

		// Big-endian: the highest byte comes first, and the Reverse variant reads the same bytes
		// lowest first.
		byte[] bytes = IntegerUtil.getByteArrayFromInt(0x01020304);
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, bytes);
		assertEquals(0x01020304, IntegerUtil.byteArrayToInt(bytes));
		assertEquals(0x04030201, IntegerUtil.byteArrayToIntReverse(bytes));
		assertEquals(0x01020304, IntegerUtil.bytesToInt((byte) 1, (byte) 2, (byte) 3, (byte) 4));
		assertEquals(0x01020304, IntegerUtil.shortsToInt((short) 0x0102, (short) 0x0304));
		// 0xF102 fills the top two bytes, so the result is the negative int 0xF1020304.
		assertEquals(0xF1020304, IntegerUtil.shortAndBytesToInt((short) 0xF102, (byte) 3, (byte) 4));
		assertEquals(0xFF, IntegerUtil.convertToUnsignedByte((byte) -1));
		assertEquals(0xFFFF, IntegerUtil.convertToUnsignedShort((short) -1));
		// -1 read unsigned gives 255, 65535 and 4294967295; the int width needs a long to hold it.
		assertEquals(0xFFFFFFFFL, IntegerUtil.convertToUnsignedInt(-1));
		// Index 2 counts from the lowest byte: 0x04 at 0, 0x03 at 1, 0x02 at 2.
		assertEquals(2, IntegerUtil.getByteFromInt(0x01020304, 2));
		assertEquals(1, IntegerUtil.booleanToInt(true));
	}

	@Test
	public void bufferFilesNeedAFolder() throws Exception {
		BufferUtil buffer = BufferUtil.getInstance();
		// With no target folder set the write is refused.
		assertFalse(buffer.writeString("a.txt", "lost"));
		String folder = app.getFilesDir() + "/buffer";
		buffer.setTargetFolder(folder);
		assertTrue(new File(folder).isDirectory());
		assertTrue(buffer.writeString("a.txt", "kept"));
		File file = new File(folder, "a.txt");
		// The file is waited for rather than read at once; five bytes are "kept" and the newline
		// writeString adds.
		assertTrue(idleUntil(() -> file.length() == 5));
		assertEquals("kept\n", new String(Files.readAllBytes(file.toPath())));
	}

	@Test
	public void datesFormatsParsingAndDifferences() {
		DateTimeUtil dates = DateTimeUtil.getInstance();
		// The deprecated constructor counts years from 1900 and months from zero, so this is 1
		// December 2015, local time.
		Date date = new Date(115, 11, 1, 9, 30, 5);
		assertEquals("20151201_093005", dates.dateTimeToFileName(date));
		assertEquals("2015-12-01 09:30:05", dates.toStringDateTime(date, false));
		// Date.UTC builds the same fields in UTC, and the true flag makes formatting and parsing
		// use UTC too.
		Date utc = new Date(Date.UTC(115, 11, 1, 2, 30, 5));
		assertEquals("2015-12-01 02:30:05", dates.toStringDateTime(utc, true));
		assertEquals(utc, dates.toDateTime("2015-12-01 02:30:05", true));
		// Text not in the yyyy-MM-dd HH:mm:ss form gives null instead of throwing.
		assertNull(dates.toDateTime("1 Dec 2015", false));
		assertEquals(90.0, dates.timeDiff(0, 90000, DateTimeUtil.DIFF_UNIT.SECOND), 0);
		assertEquals(1.5, dates.timeDiff(0, 90000, DateTimeUtil.DIFF_UNIT.MINUTE), 0);
		// 90,000 ms is 90 s, 1.5 min and 0.025 h; the hour case needs a tolerance for floating
		// error.
		assertEquals(0.025, dates.timeDiff(0, 90000, DateTimeUtil.DIFF_UNIT.HOUR), 1e-9);
		// A month counts as 30 days and a year as 365, so 730 days give 2.0.
		assertEquals(1.0, dates.timeDiff(0, 30 * 86400000L, DateTimeUtil.DIFF_UNIT.MONTH), 0);
		assertEquals(2.0, dates.timeDiff(0, 730 * 86400000L, DateTimeUtil.DIFF_UNIT.YEAR), 0);
		// With the flag set the Buddhist-era year is given: 2015 plus 543 is 2558.
		assertEquals(2558, dates.getYear(date, true));
		assertEquals("Monday 7 Dec 2015", dates.getDateString(new Date(115, 11, 7), false));
		assertEquals("out of range: the default", "Sunday", dates.getDayOfWeek(9));
		assertEquals("Jan", dates.getThaiMonth(12));
		assertTrue(dates.getCurrentDateTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	@Config(qualifiers = "th")
	public void thaiDateFromTheThaiResources() {
		assertEquals("วันจันทร์ที่ 7 ธ.ค. 2558", DateTimeUtil.getInstance().getDateString(new Date(115, 11, 7), true));
	}

	@Test
	public void resourcesAndLocale() {
		ResourceUtil res = ResourceUtil.getInstance();
		assertEquals("Cloudtime Manager", res.getAppName());
		assertEquals("Quarono", res.getAppGroup());
		try {
			res.getString("NoSuchString");
			fail();
		} catch (Resources.NotFoundException expected) {
		}
		// getLocalizedResources reads another locale without changing the app's own, which still
		// answers in English on the next line.
		assertEquals("จันทร์", res.getLocalizedResources(new Locale("th")).getString(R.string.Monday));
		assertEquals("Monday", res.getString("Monday"));

		// After this call getString follows the chosen locale; saving "en" under pref_locale and
		// calling it again switches back.
		LocaleUtil.getInstance().updateLocaleFromPreferrence();
		assertTrue("no preference: Thai", LocaleUtil.getInstance().isLocaleTH());
		assertEquals("จันทร์", res.getString("Monday"));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_locale), "en").commit();
		LocaleUtil.getInstance().updateLocaleFromPreferrence();
		assertFalse(LocaleUtil.getInstance().isLocaleTH());
		assertEquals("Monday", res.getString("Monday"));
	}

	@Test
	public void plainFileJobs() throws Exception {
		FileUtil files = FileUtil.getInstance();
		String dir = Environment.getExternalStorageDirectory() + "/files";
		// Missing folders are made on write; the second call appends, and each line gets a
		// newline, giving the 14 bytes read below.
		assertTrue(files.writeTextToFile(dir + "/sub", "a.log", "line 1", false));
		assertTrue(files.writeTextToFile(dir + "/sub", "a.log", "line 2", true));
		assertEquals("line 1\nline 2\n", files.readTextFile(dir + "/sub/a.log"));
		assertEquals("", files.readTextFromFile(new File(dir, "none")));
		assertTrue(files.copy(dir + "/sub/a.log", dir + "/b.log", false));
		assertFalse("missing source", files.copy(dir + "/none", dir + "/c.log", false));
		assertTrue(files.move(dir + "/b.log", dir + "/deep/c.log", false));
		assertFalse(new File(dir, "b.log").exists());
		assertEquals("line 1\nline 2\n", files.readTextFromFile(dir + "/deep/c.log", false));
		assertEquals(dir + "/d.bin", files.writeFile(dir, "d.bin", new byte[] { 1, 2 }, false));

		assertTrue(files.zipFileAtPath(dir + "/deep/c.log", dir + "/one.zip"));
		assertTrue(files.zipFileAtPath(dir + "/sub", dir + "/folder.zip"));
		assertFalse(files.zipFileAtPath(dir + "/none", dir + "/bad.zip"));
		try (ZipFile one = new ZipFile(dir + "/one.zip"); ZipFile folder = new ZipFile(dir + "/folder.zip")) {
			// Both entries hold those 14 bytes; a single file is stored under its bare name, while
			// a folder's entries keep a path starting at the folder's own name.
			assertEquals(14, one.getEntry("c.log").getSize());
			assertEquals(14, folder.getEntry("/sub/a.log").getSize());
		}

		ArrayList<File> list = new ArrayList<>();
		files.getFileList(dir, true, list, 0);
		// Recursively: sub/a.log, deep/c.log, d.bin, one.zip, folder.zip and bad.zip.
		assertEquals("a failed zip leaves its file", 6, list.size());
		list.clear();
		files.getFileList(dir, true, list, 1);
		assertEquals("at most the cap", 1, list.size());
		list.clear();
		// Not recursive: the folders sub and deep plus the four top-level files also make six.
		files.getFileAndDirectoryList(new File(dir), false, list, 0);
		assertEquals(6, list.size());
		// Only the last dot splits name from extension, and the extension keeps its dot.
		assertEquals("a.b", files.getNameOnly(new File("a.b.log")));
		assertEquals(".log", files.getExtensionOnly(new File("a.b.log")));

		// Forty days is past the 720-hour limit passed to checkAndCleanFolder below.
		new File(dir, "sub/a.log").setLastModified(System.currentTimeMillis() - 40L * 86400000L);
		FolderWatcher.checkAndCleanFolder(dir + "/sub", TimeSpan.toMilliSec(24 * 30, 0, 0));
		assertFalse("old file and its emptied folder go", new File(dir, "sub").exists());
		new File(dir, "deep/c.log").setLastModified(System.currentTimeMillis() - 5000);
		// Making a FolderWatcher with a 1,000 ms limit is expected to remove the five-second-old
		// file and then its folder while the test idles.
		new FolderWatcher(dir + "/deep", 1000);
		assertTrue(idleUntil(() -> !new File(dir, "deep").exists()));
		assertTrue(new File(dir, "one.zip").exists());
		assertTrue(files.deleteDir(new File(dir), true, false));
		assertFalse(new File(dir).exists());
	}
}
