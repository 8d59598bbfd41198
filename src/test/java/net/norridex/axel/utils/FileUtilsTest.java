/*
 * Exercises FileUtils on real files in a temporary folder: renaming a recording's files to mark it
 * important, and deleting the oldest files while marked ones stay.
 */
package net.norridex.axel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Makes an empty file with the given modification time in milliseconds.
	 */
	private File file(File dir, String name, long modified) throws Exception {
		File file = new File(dir, name);
		file.createNewFile();
		file.setLastModified(modified);
		return file;
	}

	@Test
	public void setFileImportantGivesTheRecordingAWholeSecondName() throws Exception {
		File dir = folder.getRoot();
		file(dir, "123456789.mp4", 1000);
		file(dir, "123456789.txt", 1000);
		file(dir, "223456789.mp4", 1000);

		// Both files named 123456789, whatever their extension, become 123456000, the value cut to
		// whole seconds; 223456789 keeps its name.
		assertTrue(FileUtils.setFileImportant(123456789L, dir));
		String[] names = dir.list();
		Arrays.sort(names);
		assertEquals("[123456000.mp4, 123456000.txt, 223456789.mp4]", Arrays.toString(names));
		// already whole-second, or no such recording: nothing to rename
		assertFalse(FileUtils.setFileImportant(123456000L, dir));
		assertFalse(FileUtils.setFileImportant(999999999L, dir));
	}

	@Test
	public void deleteOldestFileSkipsImportantFilesAndSaysWhenNothingCanGo() throws Exception {
		File day1 = folder.newFolder("2024.05.01");
		File day2 = folder.newFolder("2024.05.02");
		// 100000 is a whole number of seconds, the form setFileImportant gives, and it survives
		// every call; 200001 and then 300001 go, one per call, across both day folders.
		File important = file(day1, "100000.mp4", 1000);
		File old = file(day1, "200001.mp4", 2000);
		File newer = file(day2, "300001.txt", 3000);

		assertTrue(FileUtils.deleteOldestFile(folder.getRoot()));
		assertFalse(old.exists());
		assertTrue(newer.exists());
		assertTrue(FileUtils.deleteOldestFile(folder.getRoot()));
		assertFalse(newer.exists());
		assertFalse(FileUtils.deleteOldestFile(folder.getRoot()));
		assertTrue(important.exists());
	}
}
