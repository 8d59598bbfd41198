/*
 * Wraps one SQLite database through static fields, so every DBAdapter instance shares the same
 * helper and handle. The speeds table keeps a single top-speed row, accelerations keeps the
 * shortest time per speed, and tracks indexes the recordings found in the storage folders. The
 * record methods open the handle themselves and set the lock flag for their side, activity or
 * service, so their closing step is skipped while the other side holds the handle. The
 * pass-through query, insert, update and delete methods and the track methods use the current
 * handle as it is, so open() must have run first.
 */
package net.norridex.axel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import net.norridex.axel.utils.FileUtils;

public class DBAdapter {
	
	/**
	 * Static, so a close() through any instance affects all of them.
	 */
	private static DBHelper mDBHelper;
	private static SQLiteDatabase mDB;
	/**
	 * Set by activity-side record methods while they run. Service-side methods check it before
	 * closing the shared handle.
	 */
	public static boolean isLockedByActivity;
	public static boolean isLockedByService;
	private final Context mCtx;
	
	/**
	 * The flags are static, so building any new instance clears both for every instance.
	 */
	public DBAdapter(Context ctx) {
		mCtx = ctx;
		isLockedByActivity = false;
		isLockedByService = false;
    }
	
	/**
	 * A handle that the other side keeps open is shared, not replaced; every record method calls
	 * open() first.
	 */
	public DBAdapter open() throws SQLException {
		if (mDB != null && mDB.isOpen()) return this;
		mDBHelper = new DBHelper(mCtx);
		mDB = mDBHelper.getWritableDatabase();
		return this;
    }
	
	public void close() {
		// The helper is closed before the handle. The next open() builds a new helper because mDB
		// is then no longer open.
		mDBHelper.close();
		mDB.close();
    }
	
	public Cursor getTable (String TableName, String Sorting) {
		return mDB.query(TableName, null, null, null, null, null, Sorting);
	}

	public void clearDB () {
		// The "1" where clause matches every row, so this empties only the tracks table.
		mDB.delete(DBHelper.TABLE_TRACKS, "1", null);
	}
	
	public Cursor query(boolean distinct, String table, String[] columns,
            String selection, String[] selectionArgs, String groupBy,
            String having, String orderBy, String limit) {
		return mDB.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	public int delete (String table, String whereClause, String[] whereArgs) {
		return mDB.delete(table, whereClause, whereArgs);
	}

	public long insert (String table, String nullColumnHack, ContentValues values) {
		return mDB.insert(table, nullColumnHack, values);
	}
	
	public int update (String table, ContentValues values, String whereClause, String[] whereArgs) {
		return mDB.update(table, values, whereClause, whereArgs);
	}
	
	/**
	 * Runs on the service side and only writes when speedDB beats the stored value. For example, a
	 * stored 120.5 and an incoming 118 leave the table unchanged.
	 */
	public void addMaxSpeed (double speedDB, long timeDB, int latDB, int lngDB) {
		open();
		isLockedByService = true;
		Cursor Speeds = mDB.rawQuery("select * from " + DBHelper.TABLE_SPEEDS, null);
		Speeds.moveToFirst();
		// Stays 0 when speeds is empty, so any positive speed is then recorded.
		float speed = 0;
        if (Speeds.getCount() > 0) {
        	speed = Speeds.getFloat(Speeds.getColumnIndex(DBHelper.KEY_T1_02_VALUE));
		}
        Speeds.close();
		if (speedDB > speed) {
			// This second query only decides between insert and update. An empty table gets a new
			// row; otherwise the "1" clause overwrites every row.
			Cursor Query = mDB.rawQuery("select " + DBHelper.KEY_T1_02_VALUE + " from " + DBHelper.TABLE_SPEEDS, null);
			Query.moveToFirst();
			ContentValues updateValues = new ContentValues();
			updateValues.put(DBHelper.KEY_T1_02_VALUE, speedDB);
			updateValues.put(DBHelper.KEY_T1_03_TIME, timeDB);
			updateValues.put(DBHelper.KEY_T1_04_LAT, latDB);
			updateValues.put(DBHelper.KEY_T1_05_LNG, lngDB);
			if (Query.getCount() == 0) {
				mDB.insert(DBHelper.TABLE_SPEEDS, null, updateValues);
			} else {
				mDB.update(DBHelper.TABLE_SPEEDS, updateValues, "1", null);
			}
			Query.close();
		}
		// The handle stays open while an activity-side method is running.
		if (!isLockedByActivity) close();
		isLockedByService = false;
	}
	
	/**
	 * Finds the speeds row whose value exactly equals speedDB. It returns its value, time, lat and
	 * lng, or null when no row matches.
	 */
	public ContentValues getRecordSpeed (double speedDB) {
		ContentValues values = null;
		open();
		isLockedByActivity = true;
		Cursor Query = mDB.rawQuery("select * from " + DBHelper.TABLE_SPEEDS + " where " + DBHelper.KEY_T1_02_VALUE + " = " + speedDB, null);
		Query.moveToFirst();
		values = new ContentValues();
		if (Query.getCount() > 0) {
			values.put(DBHelper.KEY_T1_02_VALUE, Query.getDouble(Query.getColumnIndex(DBHelper.KEY_T1_02_VALUE)));
			values.put(DBHelper.KEY_T1_03_TIME, Query.getLong(Query.getColumnIndex(DBHelper.KEY_T1_03_TIME)));
			values.put(DBHelper.KEY_T1_04_LAT, Query.getInt(Query.getColumnIndex(DBHelper.KEY_T1_04_LAT)));
			values.put(DBHelper.KEY_T1_05_LNG, Query.getInt(Query.getColumnIndex(DBHelper.KEY_T1_05_LNG)));
			Query.close();
			if (!isLockedByService) close();
		} else {
			Query.close();
			if (!isLockedByService) close();
			values = null;
		}
		isLockedByActivity = false;
		return values;
	}
	
	/**
	 * isActivity picks which lock flag is set while reading, and the handle is closed only if the
	 * other side is not holding it.
	 */
	public float getMaxSpeed (boolean isActivity) {
		// Returned as 0 when the speeds table has no rows.
		float speed = 0;
		open();
		if (isActivity) isLockedByActivity = true;
		else isLockedByService = true;
		Cursor Query = mDB.rawQuery("select * from " + DBHelper.TABLE_SPEEDS, null);
		Query.moveToFirst();
        if (Query.getCount() > 0) {
        	speed = Query.getFloat(Query.getColumnIndex(DBHelper.KEY_T1_02_VALUE));
		}
        Query.close();
		if ((isActivity && !isLockedByService) || (!isActivity && !isLockedByActivity)) close();
		if (isActivity) isLockedByActivity = false;
		else isLockedByService = false;
		return speed;
	}
	
	/**
	 * Keeps the fastest time for each speed. For example, if 5400 is stored for 100.0, a new 5200
	 * replaces it, while 5600 or another 5400 leaves it unchanged. An unseen speed gets a new row.
	 */
	public void addAcceleration (double speedDB, long timeDB) {
		open();
		isLockedByActivity = true;
		Cursor Query = mDB.rawQuery("select * from " + DBHelper.TABLE_ACCELERATIONS + " where " + DBHelper.KEY_T2_02_SPEED + " = \"" + speedDB + "\"", null);
		Query.moveToFirst();
		ContentValues values = new ContentValues();
		values.put(DBHelper.KEY_T2_02_SPEED, speedDB);
		values.put(DBHelper.KEY_T2_03_TIME, timeDB);
		if (Query.getCount() > 0) {
			long time2 = Query.getLong(Query.getColumnIndex(DBHelper.KEY_T2_03_TIME));
			if (time2 > timeDB) {
				mDB.update(DBHelper.TABLE_ACCELERATIONS, values, DBHelper.KEY_T2_02_SPEED + " = \"" + speedDB + "\"", null);
			}
		} else {
			mDB.insert(DBHelper.TABLE_ACCELERATIONS, null, values);
		}
		Query.close();
		if (!isLockedByService) close();
		isLockedByActivity = false;
	}
	
	/**
	 * Returns the speed and time of the accelerations row matching speedDB, or null when none
	 * matches. Both branches close the cursor and release the activity flag.
	 */
	public ContentValues getRecordAcceleration (double speedDB) {
		ContentValues values = null;
		open();
		isLockedByActivity = true;
		Cursor Query = mDB.rawQuery("select * from " + DBHelper.TABLE_ACCELERATIONS + " where " + DBHelper.KEY_T2_02_SPEED + " = \"" + speedDB + "\"", null);
		Query.moveToFirst();
		values = new ContentValues();
		if (Query.getCount() > 0) {
			values.put(DBHelper.KEY_T2_02_SPEED, Query.getDouble(Query.getColumnIndex(DBHelper.KEY_T2_02_SPEED)));
			values.put(DBHelper.KEY_T2_03_TIME, Query.getLong(Query.getColumnIndex(DBHelper.KEY_T2_03_TIME)));
			Query.close();
			if (!isLockedByService) close();
			isLockedByActivity = false;
		} else {
			Query.close();
			if (!isLockedByService) close();
			isLockedByActivity = false;
			values = null;
		}
		return values;
	}
	
	public void addTrack (String dateDB, long timeDB, boolean isVideo, boolean isTrack) {
		//открытие базы не требуется. только для создания записей.
		ContentValues values = new ContentValues();
		// The booleans are stored as 1 or 0 to fit the integer video and track columns.
		values.put(DBHelper.KEY_T3_02_DATE, dateDB);
		values.put(DBHelper.KEY_T3_03_TIME, timeDB);
		values.put(DBHelper.KEY_T3_04_VIDEO, isVideo ? 1 : 0);
		values.put(DBHelper.KEY_T3_05_TRACK, isTrack ? 1 : 0);
		mDB.insert(DBHelper.TABLE_TRACKS, null, values);
	}
	
	/**
	 * Date and time are bound as strings and match one recording's row.
	 */
	public void deleteTrack (String dateDB, String timeDB) {
		mDB.delete(DBHelper.TABLE_TRACKS, DBHelper.KEY_T3_02_DATE + " = ? and " + DBHelper.KEY_T3_03_TIME + " = ?", new String[] {dateDB, timeDB});
	}
	
	/**
	 * Removes every tracks row for one date folder, whatever its time.
	 */
	public void deleteFolderDate(String dateDB) {
		mDB.delete(DBHelper.TABLE_TRACKS, DBHelper.KEY_T3_02_DATE + " = ?", new String[] {dateDB});
	}
	
	public Cursor getDates () {
		// Returns one row per date, with number holding how many tracks rows share it. The text
		// dates sort in descending order.
		return mDB.rawQuery("select " + DBHelper.KEY_T3_01_ROWID + ", " + DBHelper.KEY_T3_02_DATE + ", count(*) as number from " + DBHelper.TABLE_TRACKS + " group by " + DBHelper.KEY_T3_02_DATE + " order by " + DBHelper.KEY_T3_02_DATE + " desc", null);
	}
	
	public Cursor getTracksFromFolder (String dateDB) {
		// The tracks of one date, sorted by time in ascending order.
		return mDB.rawQuery("select * from " + DBHelper.TABLE_TRACKS + " where " + DBHelper.KEY_T3_02_DATE + " = ? order by " + DBHelper.KEY_T3_03_TIME, new String[] {dateDB});
	}
	
	public Cursor getAllAccels () {
		// Fastest-first is not implied; rows are sorted by speed, highest first.
		return mDB.rawQuery("select * from " + DBHelper.TABLE_ACCELERATIONS + " order by " + DBHelper.KEY_T2_02_SPEED + " desc", null);
	}
	
	/**
	 * Rebuilds the tracks table from disk. Each subfolder name becomes a date and each file name
	 * before the last dot becomes a time. Because clearDB runs first, the rows found here come
	 * only from files seen earlier in this same call. For example, 1234.mp4 then 1234.txt in one
	 * folder first inserts video=1 track=0, then updates that row to track=1 with video kept at 1.
	 */
	public void fill(String storageDir) {
    	clearDB();
		FileUtils.makestoragedir(storageDir);
		File[] filelist = new File(storageDir).listFiles();
		if (filelist != null) {
			for (int i = 0; i < filelist.length; i++) {
				if (filelist[i].isDirectory()) {//это папка (да)
					String nameOfFolder = filelist[i].getName();
					String[] childrens = filelist[i].list();
					for (int k = 0; k < childrens.length; k++) {
						String fullNameOfFile = childrens[k];
						// Files with no dot are skipped.
						if (fullNameOfFile.contains(".")) {
							String nameOfFile = fullNameOfFile.substring(0, fullNameOfFile.lastIndexOf("."));
							String afterdot = "";
							if (fullNameOfFile.lastIndexOf(".") + 1 <= fullNameOfFile.length()) {
								afterdot = fullNameOfFile.substring(fullNameOfFile.lastIndexOf(".") + 1, fullNameOfFile.length());
							}
							Cursor Query = mDB.rawQuery("select * from " + DBHelper.TABLE_TRACKS + " where " + DBHelper.KEY_T3_02_DATE + " = ? and " + DBHelper.KEY_T3_03_TIME + " = ?", new String[] {nameOfFolder, nameOfFile});
							Query.moveToFirst();
							try {
								if (Query.getCount() > 0) {
									boolean mVideo = Query.getInt(Query.getColumnIndex(DBHelper.KEY_T3_04_VIDEO)) != 0;
									boolean mTrack = Query.getInt(Query.getColumnIndex(DBHelper.KEY_T3_05_TRACK)) != 0;
									ContentValues values = new ContentValues();
									values.put(DBHelper.KEY_T3_02_DATE, nameOfFolder);
									// A base name that is not a number throws here or at the
									// addTrack call. The catch below skips that file and goes on.
									values.put(DBHelper.KEY_T3_03_TIME, Long.valueOf(nameOfFile));
									// An extension other than mp4 or txt leaves both flags of an
									// existing row unchanged. On a new row it stores both flags as
									// 0.
									if (afterdot.equals("mp4")) {
										values.put(DBHelper.KEY_T3_05_TRACK, mTrack ? 1 : 0);
										values.put(DBHelper.KEY_T3_04_VIDEO, 1);
									} else if (afterdot.equals("txt")) {
										values.put(DBHelper.KEY_T3_04_VIDEO, mVideo ? 1 : 0);
										values.put(DBHelper.KEY_T3_05_TRACK, 1);
									}
									mDB.update(DBHelper.TABLE_TRACKS, values, DBHelper.KEY_T3_02_DATE + " = ? and " + DBHelper.KEY_T3_03_TIME + " = ?", new String[] {nameOfFolder, nameOfFile});
								} else {
									addTrack (nameOfFolder, Long.valueOf(nameOfFile), afterdot.equals("mp4"), afterdot.equals("txt"));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							Query.close();
						}
					}
				}
			}
		}
	}
			
}
