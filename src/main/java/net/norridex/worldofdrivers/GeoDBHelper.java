/*
 * Opens the SQLite database "geo", which holds the objs table of map objects and the cities table
 * of city names with coordinates. A single shared instance comes from getInstanse. onUpgrade walks
 * version by version through migrate. Version 3 drops both tables and rebuilds them through
 * onCreate, so that step discards all cached rows.
 */
package net.norridex.worldofdrivers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GeoDBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "geo";
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade on existing installs the next time
	 * the database is opened.
	 */
	private static int DB_VERSION = 3;

	//table: cities
	public static final String TABLE_2 = "cities";
	public static final String T2_ROWID = "_id";
	public static final String T2_CITY_NAME = "name";
	public static final String T2_CITY_LAT = "lat";
	public static final String T2_CITY_LNG = "lng";
	// query to create the table 2
	private static final String CREATE_TABLE_2 = 
			  " create table " + TABLE_2 + " ( "
			+ T2_ROWID + " integer primary key autoincrement, "
			+ T2_CITY_LAT + " REAL, "
			+ T2_CITY_LNG + " REAL, "
			+ T2_CITY_NAME + " TEXT "
			+ ") ;";

	//table: objects
	public static final String TABLE_1 = "objs";
	public static final String T1_ROWID = "_id";
	public static final String T1_ID = "id";
	public static final String T1_TYPE = "type";
	public static final String T1_SUBTYPE = "subtype";
	public static final String T1_LAT = "lat";
	public static final String T1_LNG = "lng";
	
	public static final String T1_NAME = "name";
	public static final String T1_ADDRESS = "address";
	public static final String T1_PHONE = "phone";
	public static final String T1_COST = "cost";
	public static final String T1_CAPACITY = "capacity";
	public static final String T1_INFO = "info";
	
	public static final String T1_CITY = "city";
	public static final String T1_SCHEDULE = "schedule";
	public static final String T1_RATING = "rating";
	
	
	
	// query to create the table 1
	public static final String CREATE_TABLE_1 = 
			  " create table " + TABLE_1 + " ( "
			+ T1_ROWID + " integer primary key autoincrement, "
			+ T1_ID + " integer, "
			+ T1_TYPE + " text, "
			+ T1_SUBTYPE + " text, "
			+ T1_LAT + " text, "
			+ T1_LNG + " text, "
			+ T1_NAME + " text, "
			+ T1_ADDRESS + " text, "
			+ T1_PHONE + " text, "
			+ T1_COST + " text, "
			+ T1_CAPACITY + " integer, "
			+ T1_INFO + " text, "
			+ T1_CITY + " integer, "
			+ T1_SCHEDULE + " integer, "
			+ T1_RATING + " real);";
	
	
	
	//variables
	private static GeoDBHelper instance;
	private Context ctx;

	private GeoDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DB_VERSION);
		ctx = context;
	}

	/**
	 * Only the first caller's context reaches the superclass constructor. Later calls just replace
	 * ctx, so the open database stays bound to the first context.
	 */
	public static GeoDBHelper getInstanse(Context context) {
		if (instance == null) {
			instance = new GeoDBHelper(context);
		} else {
			instance.ctx = context;
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_1);
		db.execSQL(CREATE_TABLE_2);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Example: upgrading from 1 to 3 calls migrate(2), which matches no case, then migrate(3);
		// the stored version becomes 2 and then 3.
		for(int i=oldVersion+1; i<=newVersion; i++) {
			migrate(db, i);
			db.setVersion(i);
		}
	}
	
	private void migrate(SQLiteDatabase db, int version) {
		switch (version) {
			case 3: 
				db.execSQL("DROP TABLE IF EXISTS objs");
				db.execSQL("DROP TABLE IF EXISTS cities");
				onCreate(db);
				break;
		}
	}

}
