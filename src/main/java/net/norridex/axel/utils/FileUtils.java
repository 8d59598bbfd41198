package net.norridex.axel.utils;

import android.content.Context;

import java.io.File;

/**
 * Files of the recordings. A recording is named by its start time in milliseconds, e.g.
 * 123456789.mp4 with 123456789.txt and 123456789.srt beside it; a whole-second name marks an
 * important recording.
 */
public class FileUtils {

	/**
	 * The storage root used when the storage setting is not the default one: the app's own folder
	 * on the external storage, ending with a separator like Consts.PREF_DEFAULT_STORAGE.
	 */
	public static String getStorageDir(Context context) {
		File dir = context.getExternalFilesDir(null);
		if (dir == null)
			dir = context.getFilesDir();
		return dir.getAbsolutePath() + "/Axel/";
	}

	public static void makestoragedir(String storageDir) {
		File dir = new File(storageDir);
		if (!dir.exists())
			dir.mkdirs();
	}

	/**
	 * Total size in bytes of the files under dir, subfolders included.
	 */
	public static long dirSize(File dir) {
		long size = 0;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				size += file.isDirectory() ? dirSize(file) : file.length();
			}
		}
		return size;
	}

	/**
	 * Deletes the least recently modified file under dir that is not important. Returns false when
	 * no such file could be deleted.
	 */
	public static boolean deleteOldestFile(File dir) {
		File oldest = findOldestFile(dir, null);
		return oldest != null && oldest.delete();
	}

	private static File findOldestFile(File dir, File oldest) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					oldest = findOldestFile(file, oldest);
				} else if (!isImportant(file.getName())
						&& (oldest == null || file.lastModified() < oldest.lastModified())) {
					oldest = file;
				}
			}
		}
		return oldest;
	}

	/**
	 * A file whose name is a whole-second time, e.g. 123456000.mp4, is important.
	 */
	public static boolean isImportant(String fileName) {
		int dot = fileName.lastIndexOf(".");
		try {
			return Long.parseLong(dot >= 0 ? fileName.substring(0, dot) : fileName) % 1000L == 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Renames every file of the recording that started at startTime in dir to the whole second,
	 * e.g. 123456789.mp4 to 123456000.mp4. Returns true when at least one file was renamed.
	 */
	public static boolean setFileImportant(long startTime, File dir) {
		if (startTime % 1000L == 0)
			return false;
		long importantTime = startTime - (startTime % 1000L);
		boolean renamed = false;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				String name = file.getName();
				if (name.startsWith(startTime + ".")) {
					File target = new File(dir, importantTime + name.substring(name.indexOf(".")));
					renamed |= file.renameTo(target);
				}
			}
		}
		return renamed;
	}
}
