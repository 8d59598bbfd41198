/*
 * Creates and opens the SQLite database that DBAdapter uses. It holds the create statements and
 * the table and column name constants that callers build queries from. speeds holds a top speed
 * with its time and integer lat/lng, and accelerations holds a time per speed. tracks holds one
 * row per recording: a text date, an integer time and two 0/1 flags. onCreate runs the three
 * create statements when the database is first made. onUpgrade is empty, so raising
 * DATABASE_VERSION leaves existing tables and data unchanged.
 */
package net.norridex.axel.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper  {
	
	//databases
	private static final String DATABASE_NAME = "speedystrator2";
	/**
	 * SQLiteOpenHelper compares this with the stored version. A higher value calls onUpgrade,
	 * which does nothing here.
	 */
	private static final int DATABASE_VERSION = 1;
	
	public static final String DATABASE_CREATE_TABLE_SPEEDS = " create table speeds ( _id integer primary key autoincrement, value real, time integer, lat integer, lng integer);";
	public static final String DATABASE_CREATE_TABLE_ACCELERATIONS = " create table accelerations ( _id integer primary key autoincrement, speed real, time integer);";
	public static final String DATABASE_CREATE_TABLE_TRACKS = " create table tracks ( _id integer primary key autoincrement, date text, time integer, video integer, track integer);";//video: 1 - есть видео, 0 - нет. track: 1 - есть треки, 0 - нет.
	
	//tables
	public static final String TABLE_SPEEDS = "speeds";
	public static final String TABLE_ACCELERATIONS = "accelerations";
	public static final String TABLE_TRACKS = "tracks";
	//table 1
	public static final String KEY_T1_01_ROWID = "_id";
	public static final String KEY_T1_02_VALUE = "value";
	public static final String KEY_T1_03_TIME = "time";
	public static final String KEY_T1_04_LAT = "lat";
	public static final String KEY_T1_05_LNG = "lng";
	//table 2
	public static final String KEY_T2_01_ROWID = "_id";
	public static final String KEY_T2_02_SPEED = "speed";
	public static final String KEY_T2_03_TIME = "time";
	//table 3
	public static final String KEY_T3_01_ROWID = "_id";
	public static final String KEY_T3_02_DATE = "date";
	public static final String KEY_T3_03_TIME = "time";
	public static final String KEY_T3_04_VIDEO = "video";
	public static final String KEY_T3_05_TRACK = "track";
	
	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		//открытие базы не требуется
		db.execSQL(DATABASE_CREATE_TABLE_SPEEDS);
		db.execSQL(DATABASE_CREATE_TABLE_ACCELERATIONS);
		db.execSQL(DATABASE_CREATE_TABLE_TRACKS);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
}
