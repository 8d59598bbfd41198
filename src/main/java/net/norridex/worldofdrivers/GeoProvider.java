/*
 * Content provider that exposes the objs and cities tables through a URI matcher on one authority.
 * Query accepts all four routes, insert accepts the two table routes, and delete accepts only the
 * objs routes. Each write notifies observers of the URI it was called with. Each query cursor
 * watches that same URI, so loaders and cursors refresh after inserts and deletes.
 */
package net.norridex.worldofdrivers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class GeoProvider extends ContentProvider {

	public static final String PROVIDER_NAME = "net.norridex.axel.geoprovider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME);
	private GeoDBHelper dbHelper;
	public static final String URI_OBJ = "objs";
	/**
	 * "#" in a UriMatcher pattern matches only a numeric path segment, so "objs/12" matches but
	 * "objs/abc" does not.
	 */
	public static final String URI_OBJ_ID = URI_OBJ + "/#";
	public static final String URI_CITIES = "cities";
	public static final String URI_CITIES_ID = URI_CITIES + "/#";

	private static final int OBJ = 1;
	private static final int OBJ_ID = 2;
	private static final int CITY = 3;
	private static final int CITY_ID = 4;

	/**
	 * NO_MATCH is what match returns for an unregistered URI, and every switch sends that case to
	 * its IllegalArgumentException branch.
	 */
	private static final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		mUriMatcher.addURI(PROVIDER_NAME, URI_OBJ, OBJ);
		mUriMatcher.addURI(PROVIDER_NAME, URI_OBJ_ID, OBJ_ID);
		mUriMatcher.addURI(PROVIDER_NAME, URI_CITIES, CITY);
		mUriMatcher.addURI(PROVIDER_NAME, URI_CITIES_ID, CITY_ID);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		switch (mUriMatcher.match(uri)) {
		case OBJ:
			// For the table route the caller's selection and arguments are passed through
			// unchanged, as CountLoader does for its per-type deletes.
			count = db.delete(GeoDBHelper.TABLE_1, selection, selectionArgs);
			break;
		case OBJ_ID:
			count = db.delete(GeoDBHelper.TABLE_1, GeoDBHelper.T1_ROWID + " = " + uri.getPathSegments().get(1), null);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Notifies even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) throws SQLException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// SQLiteDatabase.insert returns -1 on failure. Autoincrement ids start at 1, so the <= 0
		// test turns any failure into an SQLException.
		Long ROW_ID = -1L;
		switch (mUriMatcher.match(uri)) {
		case OBJ:
			ROW_ID = db.insert(GeoDBHelper.TABLE_1, null, values);
			if(ROW_ID <= 0) 
				throw new SQLException("Failed to add new item into " + uri);
				getContext().getContentResolver().notifyChange(uri, null);
				return ContentUris.withAppendedId(Uri.parse(CONTENT_URI + "/" + URI_OBJ), ROW_ID);
		case CITY:
			ROW_ID = db.insert(GeoDBHelper.TABLE_2, null, values);
			if(ROW_ID <= 0) 
				throw new SQLException("Failed to add new item into " + uri);
			getContext().getContentResolver().notifyChange(uri, null);
			return ContentUris.withAppendedId(Uri.parse(CONTENT_URI + "/" + URI_CITIES), ROW_ID);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public boolean onCreate() {
		// The database is not opened here; the helper opens it lazily on the first
		// getWritableDatabase or getReadableDatabase call.
		dbHelper = GeoDBHelper.getInstanse(getContext());
		return (dbHelper == null) ? false : true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String groupBy = null;
		String having = null;
		switch (mUriMatcher.match(uri)) {
		case OBJ:
			qb.setTables(GeoDBHelper.TABLE_1);
			break;
		case OBJ_ID:
			qb.setTables(GeoDBHelper.TABLE_1);
			// SQLiteQueryBuilder combines this appended id clause with any caller selection using
			// AND.
			qb.appendWhere(GeoDBHelper.T1_ROWID + "=" + uri.getPathSegments().get(1));
			break;
		case CITY_ID:
			qb.setTables(GeoDBHelper.TABLE_2);
			qb.appendWhere(GeoDBHelper.T2_ROWID + "=" + uri.getPathSegments().get(1));
			break;
		case CITY:
			qb.setTables(GeoDBHelper.TABLE_2);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs,
				groupBy, having, sortOrder);
		// Registering the query URI lets this cursor see the notifyChange calls made by insert and
		// delete on that same URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Ignores its arguments and reports zero affected rows for every URI.
		return 0;
	}

}
