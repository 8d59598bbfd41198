/*
 * Background task that brings the local objs table for one city into line with the server's
 * per-type object counts. It runs in two passes. The first covers rows whose subtype is not
 * "Народное" and the second covers rows whose subtype is; each pass fetches counts from
 * NetworkUtils with a false or true flag respectively. For each type, an equal local row count is
 * reported as current. A differing count deletes that type's rows and reloads them page by page
 * through GeoProvider. Progress, errors and redraw requests all go to the static
 * GeoActivity.mHandler, and every send is skipped while that handler is null.
 */
package net.norridex.worldofdrivers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

import net.norridex.worldofdrivers.activities.GeoActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountLoader extends AsyncTask<Void, Void, Void> implements Consts {

	private String mCity;
	private Context mContext;
	/**
	 * Page size for object requests. For a server count of 2500 the loop starts at 0, 1000 and
	 * 2000, so it makes three requests.
	 */
	private static final int PORTION = 1000;
	/**
	 * Resolves to the provider's "objs" route, so every query, delete and insert here hits the
	 * objs table.
	 */
	private Uri url = Uri.parse(GeoProvider.CONTENT_URI + "/objs");

	public CountLoader(String city, Context ctx) {
		mCity = city;
		mContext = ctx;
	}

	/**
	 * One-shot timer: after 1000 ms it sends MAP_OBJECT, then cancels itself so the timer thread
	 * ends after that single run.
	 */
	private void showPreloadedObjects() {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message mapMsg = new Message();
				mapMsg.what = MAP_OBJECT;
				if (GeoActivity.mHandler != null)
					GeoActivity.mHandler.sendMessage(mapMsg);
				timer.cancel();
			}
		}, 1000);
	}

	@Override
	protected Void doInBackground(Void... params) {
		JSONObject mObjectCounts;
		JSONArray mTypeIds;
		// Only the row count is read, so a single column is enough. This counts the cached
		// non-"Народное" rows for the city.
		Cursor c = mContext.getContentResolver().query(url,
				new String[] {"city"},
				"city = ? AND subtype != \"Народное\"", new String[] { mCity },
				null);
		// A null cursor means the provider could not answer at all, and the task goes straight to
		// the database-error message.
		if (c != null) {
			int count = c.getCount();
			if ((c != null) && (count > 0)) {
				// When rows are already cached, the map is told to draw them before the network
				// check, which may take much longer.
				showPreloadedObjects();
			}
			c.close();
			// Each entry of the returned object is keyed by type id and holds "city", "type" and
			// "count". Null leads to the failure message; an empty object leads to CITY_IS_EMPTY.
			mObjectCounts = NetworkUtils.getObjectCounts(mCity, false);
			if (mObjectCounts != null) {
				mTypeIds = mObjectCounts.names();
				if (mObjectCounts.length() != 0) {
					for (int i = 0; i < mTypeIds.length(); i++) {
						JSONObject countCityType;
						try {
							countCityType = mObjectCounts
									.getJSONObject(mTypeIds.getString(i));
							// Counts local rows of this type using the city value from the server
							// entry, while the delete and insert below use mCity.
							c = mContext
									.getContentResolver()
									.query(url,
											new String[] { "id", "city", "type" },
											"city=? AND type=? AND subtype != \"Народное\"",
											new String[] {
													countCityType
															.getString("city"),
													countCityType
															.getString("type") },
											null);
							count = c.getCount();
							c.close();
							int countCounted = Integer.valueOf(countCityType
									.getString("count"));
							// Example: 40 local rows against a server count of 40 only reports the
							// type as current. With 38 local rows, all 38 are deleted and the full
							// 40 are fetched again.
							if (count == countCounted) {
								Message currentMsg = new Message();
								currentMsg.what = MSG_TEXT;
								currentMsg.obj = "" + countCityType.getString("type")
										+ " актуальны.";
								if (GeoActivity.mHandler != null)
									GeoActivity.mHandler.sendMessage(currentMsg);
								continue;
							}
							Message updateMsg = new Message();
							updateMsg.what = MSG_TEXT;
							updateMsg.obj = "Обновляем " + countCityType.getString("type");
							if (GeoActivity.mHandler != null)
								GeoActivity.mHandler.sendMessage(updateMsg);
							// Deleting before reloading keeps a type from holding old and new
							// copies side by side, since the inserts below do not replace existing
							// rows.
							mContext.getContentResolver()
									.delete(url,
											"city = ? AND type=? AND subtype != \"Народное\"",
											new String[] {
													mCity,
													countCityType
															.getString("type") });
							for (int startPosition = 0; startPosition < countCityType.getInt("count"); startPosition += PORTION) {
								JSONObject objects = NetworkUtils.getObjects(mCity,
										countCityType.getString("type"), startPosition,
										false);
								// A failed or empty page ends this type with an error message
								if (objects == null || objects.length() == 0)
									throw new JSONException("No objects from " + startPosition);
								JSONArray objIds = objects.names();
								for (int j = 0; j < objIds.length(); j++) {
									// Per-object try: one object with a missing field is reported
									// and skipped, and the rest of the page is still inserted.
									try {
										JSONObject q = objects.getJSONObject(objIds.getString(j));
										ContentValues cv = new ContentValues();
										cv.put("id", q.getString("id"));
										cv.put("address",
												q.getString("address"));
										cv.put("capacity",
												q.getString("capacity"));
										// City is always taken from mCity and type from the count
										// entry, not from the object itself, so rows match the
										// selections used above.
										cv.put("city", mCity);
										cv.put("cost", q.getString("cost"));
										cv.put("info", q.getString("info"));
										cv.put("lat", q.getString("lat"));
										cv.put("lng", q.getString("lng"));
										cv.put("name", q.getString("name"));
										cv.put("phone", q.getString("phone"));
										cv.put("schedule",
												q.getString("schedule"));
										cv.put("subtype",
												q.getString("subtype"));
										cv.put("type", countCityType.getString("type"));
										cv.put("rating", q.getString("rating"));
										// Each insert is a separate provider call, and the
										// provider notifies observers of the objs URI once per
										// row.
										mContext.getContentResolver().insert(
												url, cv);
									} catch (JSONException e) {
										e.printStackTrace();
										Message errorMsg = new Message();
										errorMsg.what = MSG_TEXT;
										errorMsg.obj = e
												.getLocalizedMessage();
										if (GeoActivity.mHandler != null)
											GeoActivity.mHandler.sendMessage(errorMsg);
									}
								}
							}
							Message loadedMsg = new Message();
							loadedMsg.what = MSG_TEXT;
							loadedMsg.obj = countCityType.getString("type")
									+ " загружены.";
							if (GeoActivity.mHandler != null)
								GeoActivity.mHandler.sendMessage(loadedMsg);
						} catch (JSONException typeException) {
							typeException.printStackTrace();
							Message typeErrorMsg = new Message();
							typeErrorMsg.what = MSG_TEXT;
							typeErrorMsg.obj = typeException.getLocalizedMessage();
							if (GeoActivity.mHandler != null)
								GeoActivity.mHandler.sendMessage(typeErrorMsg);
						}
					}
					// Redraw after the first pass so these types appear before the "Народное" pass
					// starts.
					Message redrawMsg = new Message();
					redrawMsg.what = MAP_OBJECT;
					if (GeoActivity.mHandler != null)
						GeoActivity.mHandler.sendMessage(redrawMsg);
					c = mContext
							.getContentResolver()
							.query(url,
									new String[] { "city" },
									"city = ? AND subtype = \"Народное\"",
									new String[] { mCity }, null);
					count = c.getCount();
					c.close();
					// The second pass asks for counts with the flag set to true. Unlike the first
					// pass, a null result and an empty result both end in the same "no objects"
					// message.
					mObjectCounts = NetworkUtils.getObjectCounts(mCity, true);
					if (mObjectCounts != null && mObjectCounts.length() != 0) {
						mTypeIds = mObjectCounts.names();
						// Each type whose count differs from its local rows is reloaded.
						{
							for (int i = 0; i < mTypeIds.length(); i++) {
								try {
									JSONObject countCityType = mObjectCounts
											.getJSONObject(mTypeIds.getString(i));
									c = mContext
											.getContentResolver()
											.query(url,
													new String[] {"city", "type"},
													"city=? AND type=? AND subtype=\"Народное\"",
													new String[] {
															countCityType
																	.getString("city"),
															countCityType
																	.getString("type") },
													null);
									count = c.getCount();
									c.close();
									int countCounted = Integer
											.valueOf(countCityType
													.getString("count"));
									// The test is inverted compared with the first pass: the
									// mismatch branch reloads and ends with continue, and only an
									// exact match reaches the "current" message below.
									if (count != countCounted) {
										Message updateMsg = new Message();
										updateMsg.what = MSG_TEXT;
										updateMsg.obj = "Обновляем народные "
												+ countCityType
														.getString("type");
										if (GeoActivity.mHandler != null)
											GeoActivity.mHandler.sendMessage(updateMsg);
										mContext.getContentResolver()
												.delete(url,
														"city = ? AND type=? AND subtype = \"Народное\"",
														new String[] {
																mCity,
																countCityType
																		.getString("type") });
										// Same paging as the first pass, with the true flag passed
										// through to getObjects.
										for (int startPosition = 0; startPosition < countCityType
												.getInt("count"); startPosition += PORTION) {
											JSONObject objects = NetworkUtils
													.getObjects(
															mCity,
															countCityType
																	.getString("type"),
															startPosition, true);
											if (objects == null || objects.length() == 0)
												throw new JSONException("No objects from " + startPosition);
											JSONArray objIds = objects.names();
											for (int j = 0; j < objIds.length(); j++) {
												try {
													JSONObject q = objects
															.getJSONObject(objIds
																	.getString(j));
													ContentValues cv = new ContentValues();
													cv.put("id",
															q.getString("id"));
													cv.put("address",
															q.getString("address"));
													cv.put("capacity",
															q.getString("capacity"));
													cv.put("city", mCity);
													cv.put("cost",
															q.getString("cost"));
													cv.put("info",
															q.getString("info"));
													cv.put("lat",
															q.getString("lat"));
													cv.put("lng",
															q.getString("lng"));
													cv.put("name",
															q.getString("name"));
													cv.put("phone",
															q.getString("phone"));
													cv.put("schedule",
															q.getString("schedule"));
													cv.put("subtype",
															q.getString("subtype"));
													cv.put("type",
															countCityType
																	.getString("type"));
													cv.put("rating",
															q.getString("rating"));
													mContext.getContentResolver()
															.insert(url, cv);
												} catch (JSONException objectException) {
													Message errorMsg = new Message();
													errorMsg.what = MSG_TEXT;
													errorMsg.obj = objectException
															.getLocalizedMessage();
													if (GeoActivity.mHandler != null)
														GeoActivity.mHandler.sendMessage(errorMsg);
												}
											}
										}
										Message loadedMsg = new Message();
										loadedMsg.what = MSG_TEXT;
										loadedMsg.obj = countCityType
												.getString("type")
												+ " загружены.";
										if (GeoActivity.mHandler != null)
											GeoActivity.mHandler.sendMessage(loadedMsg);
										continue;
									}
									Message currentMsg = new Message();
									currentMsg.what = MSG_TEXT;
									currentMsg.obj = ""
											+ countCityType.getString("type")
											+ " актуальны.";
									if (GeoActivity.mHandler != null)
										GeoActivity.mHandler.sendMessage(currentMsg);
								} catch (JSONException typeException) {
									typeException.printStackTrace();
									Message typeErrorMsg = new Message();
									typeErrorMsg.what = MSG_TEXT;
									typeErrorMsg.obj = typeException.getLocalizedMessage();
									if (GeoActivity.mHandler != null)
										GeoActivity.mHandler.sendMessage(typeErrorMsg);
								}
							}
						}
						Message mapMsg = new Message();
						mapMsg.what = MAP_OBJECT;
						if (GeoActivity.mHandler != null)
							GeoActivity.mHandler.sendMessage(mapMsg);
					} else {
						Message msg = new Message();
						msg.what = MSG_TEXT;
						msg.obj = "Нет объектов для города " + mCity;
						if (GeoActivity.mHandler != null)
							GeoActivity.mHandler.sendMessage(msg);
					}
					// Sent whether or not the second pass had data, but never on the
					// CITY_IS_EMPTY, network-failure or database-error paths.
					Message doneMsg = new Message();
					doneMsg.what = MSG_TEXT;
					doneMsg.obj = "Проверка закончена";
					if (GeoActivity.mHandler != null)
						GeoActivity.mHandler.sendMessage(doneMsg);
				} else {
					Message emptyMsg = new Message();
					emptyMsg.what = CITY_IS_EMPTY;
					if (GeoActivity.mHandler != null)
						GeoActivity.mHandler.sendMessage(emptyMsg);
				}
			} else {
				Message failedMsg = new Message();
				failedMsg.what = MSG_TEXT;
				failedMsg.obj = "Произошла ошибка при загрузке объектов! Пожалуйста, попробуйте позже...";
				if (GeoActivity.mHandler != null)
					GeoActivity.mHandler.sendMessage(failedMsg);
			}
		} else {
			Message dbErrorMsg = new Message();
			dbErrorMsg.what = MSG_TEXT;
			dbErrorMsg.obj = "Ошибка базы данных! "
					+ this.getClass().getSimpleName();
			if (GeoActivity.mHandler != null)
				GeoActivity.mHandler.sendMessage(dbErrorMsg);
		}
		return null;
	}
}
