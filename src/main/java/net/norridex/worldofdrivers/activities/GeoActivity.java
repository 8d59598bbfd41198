/*
 * Shows a map of car-related places (service stations, tyre shops, car washes, parking, fuel
 * stations and car parks) for either a chosen city or a radius around the current location,
 * filters them by layer and rating, and lets the user submit new places. onCreate reads the saved
 * map settings, sets up the map, installs the static handler and starts CitiesLoader, whose
 * onPostExecute reads PREF_IS_CITY to choose between the place dialog, a CountLoader run for
 * mCity, or a RadiusTask. City objects are read from GeoProvider by loadObjects when a MAP_OBJECT
 * message reaches mHandler, and radius objects are fetched by RadiusTask. Both paths rebuild
 * mMapObjects with hidden markers and then call drawMarkers, which decides visibility from the
 * prefs and moves the camera. A new place comes back from AddObjectActivity in onActivityResult
 * and is posted to the server by AddObjectTask.
 */
package net.norridex.worldofdrivers.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.CursorLoader;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.norridex.axel.R;
import net.norridex.axel.activities.MainActivity;
import net.norridex.banners.DeviceUuidFactory;
import net.norridex.worldofdrivers.Consts;
import net.norridex.worldofdrivers.CountLoader;
import net.norridex.worldofdrivers.GeoProvider;
import net.norridex.worldofdrivers.NetworkUtils;
import net.norridex.worldofdrivers.models.City;
import net.norridex.worldofdrivers.models.GeoObject;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing Consts lets the PREFS_*, EXT_*, message codes and selection modes be used
 * unqualified throughout the class.
 */
public class GeoActivity extends FragmentActivity implements Consts {

	/** Map type */
	private int mMapType = GoogleMap.MAP_TYPE_NORMAL;
	/** Is show traffic */
	private boolean mTraffic = false;
	/** Current city */
	private String mCity = "";
	/** Whether a click on the map adds an object */
	private boolean isAddParking = false;

	/**
	 * Null until the map fragment hands out its map; setUpMapIfNeeded retries on every onResume,
	 * and most map calls below check it first.
	 */
	private GoogleMap mMap;
	/** Map(marker to GeoObject) object */
	private Map<Marker, GeoObject> mMapObjects;
	/** Map(name to coordinates) object */
	private Map<String, LatLng> mCitiesMap;

	/** Cities loaded from the server */
	private List<City> mCitiesList;
	/** Object to add */
	private GeoObject mNewObj;
	/** For prefs */
	private SharedPreferences prefs;
	/** For main information */
	private TextView mLog;
	/** Instruction for add object - finger.setVisibilly(View.VISIBLE) */
	private ImageView finger;
	/** For async mode */
	private ProgressBar mapProgressBar;
	/** Loads objects around the current location */
	private RadiusTask mRadiusTask;
	/** For count objects */
	private CountLoader mCountLoader;
	/** for async add object on map */
	private AddObjectTask mAddObjectTask;
	/** for UI changing */
	@SuppressLint("HandlerLeak")
	public static Handler mHandler;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The map type and traffic flag must be read before setUpMapIfNeeded, which applies them
		// to the map as soon as it exists.
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mMapType = prefs.getInt(PREFS_MAP_TYPE, GoogleMap.MAP_TYPE_NORMAL);
		mTraffic = prefs.getBoolean(PREFS_MAP_TRAFFIC, false);
		// The select_city string doubles as the "no city chosen" value; selectCity and
		// CitiesLoader compare mCity against it.
		mCity = prefs.getString(PREFS_MAP_CITY, getString(R.string.select_city));

		setContentView(R.layout.activity_geo);
		mLog = (TextView) findViewById(R.id.geo_log);
		finger = (ImageView) findViewById(R.id.geo_finger);
		mapProgressBar = (ProgressBar) findViewById(R.id.geo_progressbar);
		// The bar stays hidden until a task's onPreExecute shows it, and each task hides it again
		// when it finishes.
		mapProgressBar.setVisibility(View.GONE);

		setUpMapIfNeeded();

		// mHandler is static and replaced on every onCreate, so a message reaches the most
		// recently created instance. MAP_OBJECT reloads objects from the local database,
		// CITY_IS_EMPTY asks for the city again, and MSG_TEXT shows msg.obj in mLog.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MAP_OBJECT:
					loadObjects();
					break;
				// A CITY_IS_EMPTY message tells the user to correct the city name and reopens the
				// city dialog.
				case CITY_IS_EMPTY:
					mLog.setText("Исправьте название города");
					selectCity();
					break;
				case MSG_TEXT:
					String text_msg = (String) msg.obj;
					mLog.setText(text_msg);
					break;
				default:
					super.handleMessage(msg);
				}
			}
		};

		// The title shows the current city, or the select_city prompt when none is saved, followed
		// by the app name.
		setTitle(new StringBuilder(String.valueOf(mCity)).append(" - ").append(getString(R.string.app_name)).toString());

		// The city list loads first; its onPostExecute then picks the next step from the saved
		// selection mode.
		CitiesLoader CitiesLoader = new CitiesLoader();
		CitiesLoader.execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The map may still be null in onCreate, so it is requested again each time the activity
		// resumes.
		setUpMapIfNeeded();
		// Add mode is switched off on every resume, so returning from AddObjectActivity or from
		// the background leaves map taps inactive until the add dialog is used again.
		isAddParking = false;
		finger.setVisibility(View.GONE);
	}

	/**
	 * Gets the map from the fragment once and applies the saved map type and traffic setting.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null) {
			// getMap can return null while the map is unavailable; in that case mMap stays null
			// and this branch runs again on the next call.
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.geo_map_fragment)).getMap();
			if (mMap != null) {
				mMap.setMyLocationEnabled(true);
				// The saved mMapType is used as a position in layers_array, because the options
				// dialog stores the spinner position. setLayer then turns that item's text back
				// into a GoogleMap type.
				setLayer(getResources().getStringArray(R.array.layers_array)[mMapType]);
				mMap.setTrafficEnabled(mTraffic);
			}
		}
	}

	/**
	 * Starts counting the objects of the current city.
	 */
	private void checkObjects() {
		// CountLoader receives the city name and the application context; the status text stays
		// until a later message replaces it.
		mLog.setText(getString(R.string.check_count));

		mCountLoader = new CountLoader(mCity, getApplicationContext());
		mCountLoader.execute();
	}

	/**
	 * Load objects from database and put on map
	 */
	private void loadObjects() {
		// Queries the objs table for rows whose city equals mCity; loadInBackground runs the query
		// right away on the calling thread.
		CursorLoader cursorReader = new CursorLoader(this.getApplicationContext(), Uri.parse(GeoProvider.CONTENT_URI
				+ "/objs"), null, "city=?", new String[] { mCity }, null);

		Cursor c = cursorReader.loadInBackground();

		if (c != null) {
			if (mMap != null) {
				// Clearing removes every earlier marker and radius circle, so mMapObjects is
				// replaced too and no key refers to a removed marker.
				mMap.clear();
				mMapObjects = new HashMap<Marker, GeoObject>();
				for (int i = 0; i < c.getCount(); i++) {
					c.moveToPosition(i);
					String name = new StringBuilder(String.valueOf(c.getString(c.getColumnIndex("name")))).append(" ")
							.toString();
					LatLng ll = new LatLng(c.getDouble(c.getColumnIndex("lat")), c.getDouble(c.getColumnIndex("lng")));
					// A row with a zero latitude or zero longitude is treated as having no
					// position and gets no marker.
					if (ll.latitude != 0 && ll.longitude != 0) {
						String type = c.getString(c.getColumnIndex("type"));
						String subtype = c.getString(c.getColumnIndex("subtype"));
						String id = c.getString(c.getColumnIndex("id"));
						String address = c.getString(c.getColumnIndex("address"));
						String phone = c.getString(c.getColumnIndex("phone"));
						String cost = c.getString(c.getColumnIndex("cost"));
						int capacity = c.getInt(c.getColumnIndex("capacity"));
						int schedule = c.getInt(c.getColumnIndex("schedule"));
						double rating = c.getDouble(c.getColumnIndex("rating"));

						// Each marker is added hidden and mapped to its GeoObject; drawMarkers
						// decides later which markers become visible.
						mMapObjects
								.put(mMap.addMarker(new MarkerOptions().position(ll).title(name)
										.icon(getBitmap(type, subtype)).snippet(address).visible(false)),
										new GeoObject(id, type, subtype, ll.latitude, ll.longitude, name, address, phone,
												cost, capacity, schedule, rating));

						// Tapping an info window opens InfoActivity with the GeoObject mapped to
						// that marker, passed as a Serializable extra.
						mMap.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {
							public void onInfoWindowClick(Marker marker) {
								Intent intentInfo = new Intent(GeoActivity.this, InfoActivity.class);
								intentInfo.putExtra(EXT_OBJ, (Serializable) mMapObjects.get(marker));
								startActivity(intentInfo);
							}
						});

						// While add mode is on, a tap on the map opens AddObjectActivity with the
						// tapped coordinates and request code 1; outside add mode taps do nothing.
						mMap.setOnMapClickListener(new OnMapClickListener() {
							public void onMapClick(LatLng point) {
								if (isAddParking) {
									Intent intentAddObject = new Intent(GeoActivity.this, AddObjectActivity.class);
									intentAddObject.putExtra(EXT_LAT, point.latitude);
									intentAddObject.putExtra(EXT_LNG, point.longitude);
									intentAddObject.putExtra(EXT_BYADDRESS, false);
									startActivityForResult(intentAddObject, 1);
								}
							}
						});
					}
				}

				c.close();
				// The cursor is closed before drawing, because drawMarkers works only from
				// mMapObjects.
				drawMarkers();
			} else
				c.close();
		} else {
			// A null cursor means the provider query failed; the error text names this class and
			// is shown through the handler.
			Message msg = new Message();
			msg.what = MSG_TEXT;
			msg.obj = "Ошибка базы данных! " + getClass().getSimpleName();
			if (mHandler != null)
				mHandler.sendMessage(msg);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes 1 (by map) and 2 (by address) are handled the same way: any OK result
		// carries the new GeoObject under EXT_OBJ and is posted by AddObjectTask. Any other result
		// shows a long toast, since duration 1 equals Toast.LENGTH_LONG.
		if (resultCode == Activity.RESULT_OK) {
			mNewObj = (GeoObject) data.getSerializableExtra(EXT_OBJ);
			mAddObjectTask = new AddObjectTask();
			mAddObjectTask.execute(mNewObj);
		} else
			Toast.makeText(this, "Объект не добавлен", 1).show();
	}

	/**
	 * Returns the marker icon for type and subtype
	 * 
	 * @param type
	 * @param subtype
	 */
	public BitmapDescriptor getBitmap(String type, String subtype) {
		BitmapDescriptor mBitmapDescriptor;
		// Each known type has two icons, and the subtype "Народное" selects the folk_ variant. For
		// example, type "АЗС" with subtype "Народное" gives folk_geo_fueling, and with any other
		// subtype geo_fueling. An unknown type gets the generic folk icon without reading subtype.
		// type must be non-null, and so must subtype for a known type, because equals is called on
		// them.
		if (type.equals("СТО")) {
			if (!subtype.equals("Народное"))
				mBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.geo_service);
			else
				mBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.folk_geo_service);
		} else if (type.equals("Шиномонтаж")) {
			if (!subtype.equals("Народное"))
				mBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.geo_tire);
			else
				mBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.folk_geo_tire);
		} else if (type.equals("Автомойка")) {
			if (!subtype.equals("Народное"))
				mBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.geo_wash);
			else
				mBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.folk_geo_wash);
		} else if (type.equals("Парковка")) {
			if (!subtype.equals("Народное"))
				mBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.geo_parking);
			else
				mBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.folk_geo_parking);
		} else if (type.equals("АЗС")) {
			if (!subtype.equals("Народное"))
				mBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.geo_fueling);
			else
				mBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.folk_geo_fueling);
		} else if (type.equals("Автостоянка")) {
			if (!subtype.equals("Народное"))
				mBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.geo_park);
			else
				mBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.folk_geo_park);
		} else {
			mBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.folk);
		}
		return mBitmapDescriptor;
	}

	/**
	 * Return the key based on the value
	 * 
	 * @param <T>
	 *            generic key
	 * @param <E>
	 *            generic value
	 * @param map
	 *            Map of <T, E>
	 * @param value
	 *            value of <T, E>
	 * @return return the key based on the value of map
	 */
	public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
		// Scans the entries in the map's iteration order and returns the key of the first value
		// equal to value; a value with no match gives null. value must be non-null because equals
		// is called on it.
		for (Map.Entry<T, E> entry : map.entrySet()) {
			if (value.equals(entry.getValue())) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Shows the markers that pass the filters and moves the camera to fit them and the current location
	 */
	public void drawMarkers() {
		LatLngBounds.Builder builder = null;
		builder = new LatLngBounds.Builder();

		// A known current location is included in the bounds; with none and no shown marker,
		// build() throws and the catch below leaves the camera where it is.
		if (mMap.getMyLocation() != null)
			builder.include(new LatLng(mMap.getMyLocation().getLatitude(), mMap.getMyLocation().getLongitude()));

		if (mMapObjects != null)
			for (GeoObject go : mMapObjects.values()) {
				boolean isShow = true;
				// PREFS_RATING holds the spinner position 0 to 4 for the labels "1" to "5", so
				// adding 1 gives the minimum rating. For example, position 2 means a minimum of 3:
				// a rating of 2.5 is hidden, while 3.0 and 0 (unrated) pass. A passing object
				// whose subtype is "Народное" is hidden again when the folk layer is off.
				if ((prefs.getInt(PREFS_RATING, 0) + 1 <= go.rating) || go.rating == 0) {
					if (go.subtype.equals("Народное")) {
						if (!prefs.getBoolean(PREFS_LAYER_FOLK, true))
							isShow = false;
					}
				} else
					isShow = false;
				// An object still shown stays visible only if its type's layer pref is on. For
				// example, an "АЗС" object with PREFS_LAYER_FUEL false matches none of the
				// branches and reaches the final else, so it is hidden. A type outside the six
				// known ones is always hidden.
				if (isShow == false) {

				} else if (prefs.getBoolean(PREFS_LAYER_FUEL, true) && go.type.equals("АЗС"))
					isShow &= true;
				else if (prefs.getBoolean(PREFS_LAYER_PARK, true) && go.type.equals("Автостоянка"))
					isShow &= true;
				else if (prefs.getBoolean(PREFS_LAYER_PARKING, true) && go.type.equals("Парковка"))
					isShow &= true;
				else if (prefs.getBoolean(PREFS_LAYER_SERVICE, true) && go.type.equals("СТО"))
					isShow &= true;
				else if (prefs.getBoolean(PREFS_LAYER_TIRE, true) && go.type.equals("Шиномонтаж"))
					isShow &= true;
				else if (prefs.getBoolean(PREFS_LAYER_WASH, true) && go.type.equals("Автомойка"))
					isShow &= true;
				else
					isShow &= false;
				// Each GeoObject is mapped back to its marker by a linear scan, so this loop takes
				// time proportional to the square of the object count.
				getKeyByValue(mMapObjects, go).setVisible(isShow);
				if (isShow == true) {
					// Only visible markers are added to the bounds, so the camera fits what the
					// filters leave on screen.
					builder.include(new LatLng(go.lat, go.lng));
				}
			}
		else {
			Message msg = new Message();
			msg.what = MSG_TEXT;
			msg.obj = "Нет объектов для фильтрации!";
			if (mHandler != null)
				mHandler.sendMessage(msg);
		}
		if (builder != null) {
			try {
				// The bounds are fitted with 25 pixels of padding around the edges.
				mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 25));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Dialog for selecting point on map or new object
	 */
	private void callAddParkingDialog() {
		// Offers two ways to add a place: by tapping the map, or by entering an address in
		// AddObjectActivity.
		final Dialog mEditDialog = new Dialog(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View root = inflater.inflate(R.layout.dialog_add_parking, null);

		mEditDialog.setTitle("Добавление объекта");

		// Dialog for selecting point on map
		Button addParking_btn_byMap = (Button) root.findViewById(R.id.addParking_btn_byMap);
		addParking_btn_byMap.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// By map: the finger hint appears and add mode turns on. The map click listener
				// installed while loading objects then reads isAddParking on the next tap; back or
				// onResume turns the mode off.
				finger.setVisibility(View.VISIBLE);
				isAddParking = true;
				mEditDialog.dismiss();
			}
		});

		// Dialog for selecting point by address
		Button addParking_btn_byAddress = (Button) root.findViewById(R.id.addParking_btn_byAddress);
		addParking_btn_byAddress.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// By address: AddObjectActivity opens with request code 2 and the current city,
				// and add mode is left unchanged.
				Intent intentAddObject = new Intent(GeoActivity.this, AddObjectActivity.class);
				intentAddObject.putExtra(EXT_BYADDRESS, true);
				intentAddObject.putExtra(EXT_CITY, mCity);
				startActivityForResult(intentAddObject, 2);
				mEditDialog.dismiss();
			}
		});

		mEditDialog.setContentView(root);
		mEditDialog.show();
	}

	/**
	 * Dialog for selecting next behavior
	 */
	private void callSelectPlaceDialog() {

		// Offers three ways to choose what to show: a city by name, every known city as a marker,
		// or a radius around the current location.
		final Dialog mEditDialog = new Dialog(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View root = inflater.inflate(R.layout.dialog_select_place, null);

		mEditDialog.setTitle("Отобразить объекты");

		// Dialog for selectCity
		Button sel_btn_byMap = (Button) root.findViewById(R.id.select_btn_town);
		sel_btn_byMap.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				selectCity();
				mEditDialog.dismiss();
			}
		});

		// Dialog for region (all cities on map)
		Button sel_btn_byAddress = (Button) root.findViewById(R.id.select_btn_places);
		sel_btn_byAddress.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Fills the map with one marker per city that has coordinates; tapping a marker's
				// info window then selects that city.
				MarkerCitiesLoader MarkerCitiesLoader = new MarkerCitiesLoader();
				MarkerCitiesLoader.execute();
				mEditDialog.dismiss();
			}
		});

		// Dialog for change radius
		Button sel_btn_byPlaces = (Button) root.findViewById(R.id.select_btn_radius);
		sel_btn_byPlaces.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				selectPlace();
				mEditDialog.dismiss();
			}
		});

		mEditDialog.setContentView(root);

		// A failure to show the dialog is printed and then ignored, so the caller continues
		// without a dialog.
		try {
			mEditDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Geo position parser. Parse string in clear lat and lng and return LatLng for map
	 * 
	 * @param cityName
	 * @param positionString
	 *            longitude and latitude separated by a space
	 */
	private LatLng positionParser(String cityName, String positionString) {
		// The string holds longitude first, then latitude. For example, "37.6 55.7" gives
		// LatLng(55.7, 37.6). A parsed position is also inserted into the cities table, so later
		// MarkerCitiesLoader runs find it in the cache. Any exception, such as a null string,
		// fewer than two parts or a non-number, is logged and null is returned. If the insert
		// fails after parsing, the position is still returned.
		LatLng position = null;
		try {
			String[] pos = positionString.split(" ");
			double lat = Double.parseDouble(pos[1]);
			double lng = Double.parseDouble(pos[0]);
			position = new LatLng(lat, lng);

			// put the position in database
			ContentValues cv = new ContentValues();
			cv.put("name", cityName);
			cv.put("lat", lat);
			cv.put("lng", lng);
			getContentResolver().insert(Uri.parse(GeoProvider.CONTENT_URI + "/cities"), cv);

		} catch (Exception e) {
			String error = "Для города " + cityName + " не удалось получить координаты";
			Log.w("error", error);
		}

		return position;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_geo, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass result is ignored, and the method returns true for every item, including
		// ones not handled here.
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case android.R.id.home:
			// CLEAR_TOP returns to an existing MainActivity and removes the activities above it
			// instead of stacking a new copy.
			Intent mIntent = new Intent(this, MainActivity.class);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mIntent);
			break;
		case R.id.action_prefs:
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.prefs);
			LayoutInflater inflater = getLayoutInflater();
			View root = inflater.inflate(R.layout.dialog_geo_prefs, null);

			final CheckBox chb = (CheckBox) root.findViewById(R.id.traffic);
			chb.setChecked(mTraffic);

			final Spinner spinner = (Spinner) root.findViewById(R.id.layers_spinner);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.layers_array,
					R.layout.item_dropdown);
			// Specify the layout to use when the list of choices appears
			adapter.setDropDownViewResource(R.layout.item_dropdown);
			// Apply the adapter to the spinner
			spinner.setAdapter(adapter);

			spinner.setSelection(mMapType);

			adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					// The spinner position is stored as the map type, matching how
					// setUpMapIfNeeded reads it back as a layers_array index.
					mMapType = spinner.getSelectedItemPosition();
					mTraffic = chb.isChecked();
					if (mMap != null) {
						mMap.setTrafficEnabled(mTraffic);
						setLayer((String) spinner.getItemAtPosition(mMapType));
					}

					SharedPreferences.Editor ed = prefs.edit();
					ed.putInt(PREFS_MAP_TYPE, mMapType);
					ed.putBoolean(PREFS_MAP_TRAFFIC, mTraffic);
					// The settings are applied to the map at once when it exists, and they are
					// saved either way for the next setUpMapIfNeeded.
					ed.commit();
				}
			});

			adb.setView(root);
			adb.show();
			break;
		case R.id.action_filters:
			AlertDialog.Builder filtersDialog = new AlertDialog.Builder(this);
			filtersDialog.setTitle("Выберите слои:");
			LayoutInflater filtersInflater = getLayoutInflater();
			View filtersRoot = filtersInflater.inflate(R.layout.dialog_geo_filters, null);

			final CheckBox chbFolk = (CheckBox) filtersRoot.findViewById(R.id.layers_folk);
			chbFolk.setChecked(prefs.getBoolean(PREFS_LAYER_FOLK, true));

			final Spinner rating = (Spinner) filtersRoot.findViewById(R.id.select_rating);
			// The labels are the minimum ratings; the stored position is one less than the label,
			// which drawMarkers corrects with + 1.
			String[] ratingArray = new String[] { "1", "2", "3", "4", "5" };
			ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, ratingArray);
			aa.setDropDownViewResource(android.R.layout.select_dialog_item);
			rating.setAdapter(aa);
			rating.setSelection(prefs.getInt(PREFS_RATING, 0));

			final CheckBox chbGasStation = (CheckBox) filtersRoot.findViewById(R.id.layers_gasstation);
			chbGasStation.setChecked(prefs.getBoolean(PREFS_LAYER_FUEL, true));

			final CheckBox chbPark = (CheckBox) filtersRoot.findViewById(R.id.layers_park);
			chbPark.setChecked(prefs.getBoolean(PREFS_LAYER_PARK, true));

			final CheckBox chbParking = (CheckBox) filtersRoot.findViewById(R.id.layers_parking);
			chbParking.setChecked(prefs.getBoolean(PREFS_LAYER_PARKING, true));

			final CheckBox chbWash = (CheckBox) filtersRoot.findViewById(R.id.layers_wash);
			chbWash.setChecked(prefs.getBoolean(PREFS_LAYER_WASH, true));

			final CheckBox chbTire = (CheckBox) filtersRoot.findViewById(R.id.layers_tire);
			chbTire.setChecked(prefs.getBoolean(PREFS_LAYER_TIRE, true));

			final CheckBox chbService = (CheckBox) filtersRoot.findViewById(R.id.layers_service);
			chbService.setChecked(prefs.getBoolean(PREFS_LAYER_SERVICE, true));

			// Every layer checkbox and the rating position are saved together when OK is pressed;
			// cancelling the dialog changes nothing.
			filtersDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences.Editor ed = prefs.edit();
					ed.putBoolean(PREFS_LAYER_PARK, chbPark.isChecked());
					ed.putBoolean(PREFS_LAYER_PARKING, chbParking.isChecked());
					ed.putBoolean(PREFS_LAYER_WASH, chbWash.isChecked());
					ed.putBoolean(PREFS_LAYER_TIRE, chbTire.isChecked());
					ed.putBoolean(PREFS_LAYER_SERVICE, chbService.isChecked());
					ed.putBoolean(PREFS_LAYER_FUEL, chbGasStation.isChecked());
					ed.putBoolean(PREFS_LAYER_FOLK, chbFolk.isChecked());
					ed.putInt(PREFS_RATING, rating.getSelectedItemPosition());
					ed.commit();
					// Redrawing only changes marker visibility and the camera over the objects
					// already in mMapObjects, without reloading anything.
					drawMarkers();
				}
			});

			filtersDialog.setView(filtersRoot);
			filtersDialog.show();
			break;
		case R.id.action_city:
			callSelectPlaceDialog();
			break;
		case R.id.action_add:
			callAddParkingDialog();
			break;
		}
		return true;
	}

	/**
	 * Dialog for selecting city
	 */
	private void selectCity() {
		// Needs the list loaded by CitiesLoader; with none, it shows a toast and a network hint
		// instead.
		if (mCitiesList != null) {
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < mCitiesList.size(); i++)
				names.add(mCitiesList.get(i).city_name);

			// Names are sorted for the suggestion list only; mCitiesList keeps the server's order.
			Collections.sort(names);

			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.select_city);

			final AutoCompleteTextView actv = new AutoCompleteTextView(this);
			actv.setTextColor(Color.BLACK);
			actv.setSingleLine();

			// The saved "no city" prompt is shown as a hint rather than as text, so the field
			// starts empty.
			if (mCity.equals(getString(R.string.select_city)))
				actv.setHint(mCity);
			else
				actv.setText(mCity);

			adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Any typed text is accepted, even a name not in the list; only an empty entry
					// is ignored and keeps the old city.
					mCity = actv.getText().toString();
					if (!mCity.equals("")) {
						setTitle(new StringBuilder(String.valueOf(mCity)).append(" - ")
								.append(getString(R.string.app_name)).toString());
						SharedPreferences.Editor ed = prefs.edit();
						// Saving SELECT_CITY makes CitiesLoader count this city's objects on the
						// next start instead of showing the place dialog.
						ed.putInt(PREF_IS_CITY, SELECT_CITY);
						ed.putString(PREFS_MAP_CITY, mCity);
						ed.commit();

						// The new city is used from here on, and a CITY_IS_EMPTY message later
						// reopens this dialog.
						checkObjects();
					}
				}
			});

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,
					names);
			actv.setAdapter(adapter);
			adb.setView(actv);
			adb.show();
		} else {
			Toast.makeText(this, getString(R.string.cities_not_loaded), Toast.LENGTH_SHORT).show();
			Message msg = new Message();
			msg.obj = "Проверьте подключение к сети!";
			msg.what = MSG_TEXT;
			if (mHandler != null)
				mHandler.sendMessage(msg);
		}
	}

	/**
	 * Dialog for radius selecting
	 */
	private void selectPlace() {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(R.string.select_radius);

		final EditText et = new EditText(this);
		et.setTextColor(Color.BLACK);
		et.setSingleLine();
		et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		// The field starts with the saved radius, or 10 when none is saved.
		et.setText(String.valueOf(prefs.getFloat(PREFS_RADIUS, 10)));

		adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// In radius mode the title drops the city name, because objects no longer belong
				// to one city.
				setTitle(getString(R.string.app_name));
				SharedPreferences.Editor ed = prefs.edit();
				// SELECT_RADIUS makes CitiesLoader start a RadiusTask on the next start.
				ed.putInt(PREF_IS_CITY, SELECT_RADIUS);
				// The radius is in kilometres; RadiusTask reads it back from prefs. A field that
				// is not a number keeps the previous radius.
				try {
					ed.putFloat(PREFS_RADIUS, Float.parseFloat(et.getText().toString()));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				ed.commit();

				// A new task is created each time, because an AsyncTask instance can run only
				// once.
				mRadiusTask = new RadiusTask();
				mRadiusTask.execute();
			}
		});

		adb.setView(et);
		adb.show();
	}

	/**
	 * Sets the type of layer to be used on Map
	 * 
	 * @param layerName
	 *            The name of the layer in the layers_array
	 */
	private void setLayer(String layerName) {
		// Compares against the localized strings of the layer names. For example, the text of
		// R.string.satellite selects MAP_TYPE_SATELLITE. An unmatched name is logged and leaves
		// the map type unchanged.
		if (layerName.equals(getString(R.string.none))) {
			mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
		} else if (layerName.equals(getString(R.string.normal))) {
			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		} else if (layerName.equals(getString(R.string.satellite))) {
			mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		} else if (layerName.equals(getString(R.string.terrain))) {
			mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
		} else if (layerName.equals(getString(R.string.hybrid))) {
			mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		} else
			Log.i("LDA", "Error setting layer with name " + layerName);
	}

	/**
	 * back out for click on map
	 */
	@TargetApi(5)
	@Override
	public void onBackPressed() {
		// Back first leaves add mode and hides the finger hint; only a second press runs the
		// default back action.
		if (isAddParking == true) {
			finger.setVisibility(View.GONE);
			isAddParking = false;
		} else
			super.onBackPressed();
	}

	/**
	 * Loads the list of cities from the server
	 */
	public class CitiesLoader extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {

			mLog.setText("Загрузка городов...");
			Message msg = new Message();
			msg.obj = "Загрузка городов...";
			msg.what = MSG_TEXT;
			if (mHandler != null)
				mHandler.sendMessage(msg);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// start download cities
			mCitiesList = NetworkUtils.getCities();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The text reports cities loaded even when the download gave null; selectCity checks
			// for that case.
			mLog.setText(getString(R.string.cities_loaded));

			// PREF_IS_CITY is set to SELECT_CITY by a city choice and SELECT_RADIUS by a radius
			// choice; the default FIRST_START means neither has been made.
			int load = prefs.getInt(PREF_IS_CITY, FIRST_START);
			// Chooses the next step from the saved mode: the place dialog on first start, a count
			// for the saved city, or a new radius search.
			switch (load) {
			// Nothing chosen yet
			case FIRST_START: {
				callSelectPlaceDialog();
				break;
			}
			// Selection Cities load
			case SELECT_CITY: {
				// In city mode with no real city saved, nothing more starts, and the user picks a
				// city from the menu.
				if (!mCity.equals(getString(R.string.select_city)))
					checkObjects();
				break;
			}
			// Selection Radius
			case SELECT_RADIUS: {
				mRadiusTask = new RadiusTask();
				mRadiusTask.execute();
				break;
			}
			}

		}
	}

	/**
	 * Loading cities on map
	 */
	public class MarkerCitiesLoader extends AsyncTask<Void, Void, List<City>> {
		/**
		 * Opened in onPreExecute and read and closed in doInBackground.
		 */
		private Cursor c;

		@Override
		protected void onPreExecute() {
			mLog.setText("Загружаем города...");
			mapProgressBar.setVisibility(View.VISIBLE);

			CursorLoader ql = new CursorLoader(GeoActivity.this.getApplicationContext(), Uri.parse(GeoProvider.CONTENT_URI
					+ "/cities"), null, null, null, null);
			// The cached cities query runs right away on the UI thread, before the background step
			// starts.
			c = ql.loadInBackground();
		}

		@Override
		protected List<City> doInBackground(Void... params) {
			// This local list hides the outer mCitiesList, so the field set by CitiesLoader is not
			// changed here.
			List<City> mCitiesList = null;
			if (c != null) {
				// get cities from server
				mCitiesList = NetworkUtils.getCities();
				if (mCitiesList != null) {
					// Rebuilt on every run; it maps each city name to coordinates taken from the
					// cache or from the network.
					mCitiesMap = new HashMap<String, LatLng>();

					// merge cities from server and cities from cache
					for (int i = 0; i < mCitiesList.size(); i++) {
						String name = mCitiesList.get(i).city_name;
						LatLng position = null;
						boolean isLoaded = false;

						// Each server city is searched for among the cached rows by exact name, so
						// the cost grows with the number of server cities times the number of
						// cached rows.
						for (int j = 0; j < c.getCount(); j++) {
							c.moveToPosition(j);
							if (c.getString(c.getColumnIndex("name")).equals(name) == true) {
								double lat = c.getDouble(c.getColumnIndex("lat"));
								double lng = c.getDouble(c.getColumnIndex("lng"));
								position = new LatLng(lat, lng);
								isLoaded = true;
								break;
							}
						}

						if (isLoaded == false) {
							// A city missing from the cache is looked up over the network, and
							// positionParser caches it for next time; a null result leaves the
							// city out of mCitiesMap.
							position = positionParser(name, NetworkUtils.getPositionsOfCity(name));
						}
						if (position != null)
							mCitiesMap.put(name, position);
					}

				}
				c.close();
			}

			// The result is null when the cache query failed or the server list could not be
			// loaded, and onPostExecute shows a network error for it.
			return mCitiesList;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(List<City> mCitiesList) {

			if (mCitiesList != null) {
				LatLngBounds.Builder builder = null;
				builder = new LatLngBounds.Builder();

				// Clearing the map removes the object markers and the radius circle before the
				// city markers are drawn.
				mMap.clear();

				for (int i = 0; i < mCitiesList.size(); i++) {
					String cityName = mCitiesList.get(i).city_name;
					LatLng position = mCitiesMap.get(cityName);
					if (position != null) {

						mMap.addMarker(new MarkerOptions().position(position).title(cityName)
								.snippet("клик для выбора города").icon(BitmapDescriptorFactory.defaultMarker()));
						// Selecting a city marker makes it the current city, saves city mode and
						// starts counting its objects.
						mMap.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {
							public void onInfoWindowClick(Marker marker) {
								mCity = marker.getTitle();
								setTitle(new StringBuilder(String.valueOf(mCity)).append(" - ")
										.append(getString(R.string.app_name)).toString());
								SharedPreferences.Editor ed = prefs.edit();
								ed.putInt(PREF_IS_CITY, SELECT_CITY);
								ed.putString(PREFS_MAP_CITY, mCity);
								ed.commit();

								checkObjects();
							}
						});

						// Only cities with coordinates widen the bounds; with none at all, build
						// throws and the catch leaves the camera unchanged.
						builder.include(position);
					}
				}

				if (builder != null) {
					try {
						mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 25));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Message msg = new Message();
				msg.obj = "Города загружены.";
				msg.what = MSG_TEXT;
				if (mHandler != null)
					mHandler.sendMessage(msg);
			} else {
				Message msg = new Message();
				msg.obj = "Ошибка сети, проверьте подключение к интернету.";
				msg.what = MSG_TEXT;
				if (mHandler != null)
					mHandler.sendMessage(msg);
			}
			mapProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * AsyncTask for loading nearby objects
	 */
	class RadiusTask extends AsyncTask<Void, Void, List<GeoObject>> {
		/**
		 * Captured on the UI thread in onPreExecute, so doInBackground does not touch the map.
		 */
		private double mLat;
		private double mLng;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mapProgressBar.setVisibility(View.VISIBLE);

			// Without a map or a current location there is nothing to centre the search on, so the
			// task is cancelled. A cancelled AsyncTask skips onPostExecute, which is why the
			// progress bar is hidden here.
			if (mMap == null || mMap.getMyLocation() == null) {
				this.cancel(true);

				Message msg = new Message();
				msg.obj = "Не удалось определить координаты, попробуйте ещё раз.";
				msg.what = MSG_TEXT;

				if (mHandler != null)
					mHandler.sendMessage(msg);
				mapProgressBar.setVisibility(View.GONE);
			} else {
				mLat = mMap.getMyLocation().getLatitude();
				mLng = mMap.getMyLocation().getLongitude();

				Message msg = new Message();
				msg.obj = "Загрузка по радиусу...";
				msg.what = MSG_TEXT;

				if (mHandler != null)
					mHandler.sendMessage(msg);
			}
		}

		@Override
		protected List<GeoObject> doInBackground(Void... params) {
			List<GeoObject> objectsList = null;

			// The radius is in kilometres from prefs, defaulting to 10; a null reply makes the
			// result null, which onPostExecute reports as a network error.
			JSONObject objects = NetworkUtils.getObjectsByRadius(mLat, mLng, prefs.getFloat(PREFS_RADIUS, 10));
			if (objects != null) {
				objectsList = new ArrayList<GeoObject>();
				if (objects.length() > 0) {
					// The reply is an object of objects; each key's value is one place, so the
					// keys themselves are not used.
					JSONArray names = objects.names();

					for (int j = 0; j < names.length(); j++)
						try {
							JSONObject q = objects.getJSONObject(names.getString(j));
							String id = q.getString("id");
							String type = q.getString("type");
							String subtype = q.getString("subtype");
							double lat = Double.parseDouble(q.getString("lat"));
							double lng = Double.parseDouble(q.getString("lng"));
							String name = q.getString("name");
							String address = q.getString("address");
							String phone = q.getString("phone");
							String cost = q.getString("cost");
							int capacity = q.getInt("capacity");
							int schedule = q.getInt("schedule");
							double rating = Double.parseDouble(q.getString("rating"));

							GeoObject objNew = new GeoObject(id, type, subtype, lat, lng, name, address, phone, cost,
									capacity, schedule, rating);
							objectsList.add(objNew);
						} catch (JSONException e) {
							e.printStackTrace();
						}
				}
			}
			return objectsList;
		}

		@Override
		protected void onPostExecute(List<GeoObject> objectsList) {
			// A null list means the request failed, and an empty one means nothing lies in the
			// radius; each case shows its own message.
			if (objectsList != null) {
				if (objectsList.size() > 0) {
					// draw objects incomes from radius
					if (mMap == null)
						return;

					mMap.clear();
					mMapObjects = new HashMap<Marker, GeoObject>();

					if (mMap.getMyLocation() != null) {
						LatLng myLoc = new LatLng(mMap.getMyLocation().getLatitude(), mMap.getMyLocation().getLongitude());
						// The pref is in kilometres but the circle radius is in metres. For
						// example, 2.5 becomes 2500 m.
						mMap.addCircle(new CircleOptions().center(myLoc).radius(prefs.getFloat(PREFS_RADIUS, 10) * 1000)
								.strokeColor(Color.RED).strokeWidth(1));
					}

					for (int i = 0; i < objectsList.size(); i++) {

						GeoObject objNew = objectsList.get(i);
						LatLng ll = new LatLng(objNew.lat, objNew.lng);
						// Objects with a zero latitude or longitude are skipped, as in
						// loadObjects.
						if (ll.latitude != 0 && ll.longitude != 0) {
							mMapObjects.put(
									mMap.addMarker(new MarkerOptions().position(ll).title(objNew.name)
											.icon(getBitmap(objNew.type, objNew.subtype)).snippet(objNew.address)
											.visible(false)), objNew);

							mMap.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {
								public void onInfoWindowClick(Marker marker) {
									Intent intentInfo = new Intent(GeoActivity.this, InfoActivity.class);
									intentInfo.putExtra(EXT_OBJ, (Serializable) mMapObjects.get(marker));
									startActivity(intentInfo);
								}
							});

							mMap.setOnMapClickListener(new OnMapClickListener() {
								public void onMapClick(LatLng point) {
									if (isAddParking) {
										Intent intentAddObject = new Intent(GeoActivity.this, AddObjectActivity.class);
										intentAddObject.putExtra(EXT_LAT, point.latitude);
										intentAddObject.putExtra(EXT_LNG, point.longitude);
										intentAddObject.putExtra(EXT_BYADDRESS, false);
										startActivityForResult(intentAddObject, 1);
									}
								}
							});

							// Index 999 is the 1000th entry, so the toast appears only when the
							// list is that long and that entry has coordinates.
							if (i == 999) {
								Toast.makeText(GeoActivity.this, "Отображена ближайшая 1000 объектов",
										Toast.LENGTH_LONG).show();
							}
						}
					}
					// The markers were added hidden; drawMarkers applies the filters and fits the
					// camera to the visible ones and the current location.
					drawMarkers();
					Message msg = new Message();
					msg.obj = "Загрузка закончена.";
					msg.what = MSG_TEXT;
					if (mHandler != null)
						mHandler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = MSG_TEXT;
					msg.obj = "В этом радиусе нет объектов!";
					if (mHandler != null)
						mHandler.sendMessage(msg);
				}
			} else {
				Message msg = new Message();
				msg.what = MSG_TEXT;
				msg.obj = "Произошла ошибка при загрузке объектов. Проверьте подключение к сети!";
				if (mHandler != null)
					mHandler.sendMessage(msg);
			}
			mapProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * AsyncTask for adding new objects
	 * 
	 */
	class AddObjectTask extends AsyncTask<GeoObject, Void, GeoObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mapProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected GeoObject doInBackground(GeoObject... objs) {
			// Only the first argument is posted; onActivityResult passes exactly one object.
			GeoObject mMTObj = objs[0];

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			// The object's fields are sent as form name/value pairs; numbers are turned into
			// strings by concatenation.
			nameValuePairs.add(new BasicNameValuePair("todo", mMTObj.todo));
			nameValuePairs.add(new BasicNameValuePair("name", mMTObj.name));
			nameValuePairs.add(new BasicNameValuePair("address", mMTObj.address));
			nameValuePairs.add(new BasicNameValuePair("type", mMTObj.type));
			// the decimal separator depends on the locale, the server gets a dot
			nameValuePairs.add(new BasicNameValuePair("lat", String.format("%.6f", (float) mMTObj.lat).replace(",", ".")));
			nameValuePairs.add(new BasicNameValuePair("lng", String.format("%.6f", (float) mMTObj.lng).replace(",", ".")));
			nameValuePairs.add(new BasicNameValuePair("description", mMTObj.description));
			nameValuePairs.add(new BasicNameValuePair("capacity", mMTObj.capacity + ""));
			nameValuePairs.add(new BasicNameValuePair("schedule", mMTObj.schedule + ""));
			nameValuePairs.add(new BasicNameValuePair("cost", mMTObj.cost + ""));
			DeviceUuidFactory mDeviceUuidFactory = new DeviceUuidFactory(getBaseContext());
			// The sender is identified by the UUID that DeviceUuidFactory returns for this device.
			nameValuePairs.add(new BasicNameValuePair("who", mDeviceUuidFactory.getDeviceUuid().toString()));

			// isAdd records whether the post succeeded, and onPostExecute chooses its toast from
			// it.
			if (NetworkUtils.httpPost(nameValuePairs))
				mMTObj.isAdd = true;
			else
				mMTObj.isAdd = false;

			return mMTObj;
		}

		@Override
		protected void onPostExecute(GeoObject mMTObj) {
			super.onPostExecute(mMTObj);

			if (mMTObj.isAdd) {
				// drawMarkers reapplies the filters to the markers already in mMapObjects; this
				// task adds no marker for the new object.
				drawMarkers();
				Toast.makeText(GeoActivity.this, "Объект добавлен. ", Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(GeoActivity.this, "Объект не добавлен. Попробуйте позже. ", Toast.LENGTH_LONG).show();
			mapProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Used for FlurryAgent
	 */
	@Override
	public void onStart() {
		super.onStart();
		// An analytics session starts on every onStart and is logged under the class name; onStop
		// ends it, so the two calls stay paired.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent(this.getClass().getSimpleName());
	}

	/**
	 * Used for FlurryAgent
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Ends the session opened in onStart.
		FlurryAgent.onEndSession(this);
	}
}
