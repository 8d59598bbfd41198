/*
 * Robolectric tests that drive the World of drivers screen, with ParkingServer started, through
 * its real dialogs, map markers, started activities and content provider. Every test but the last
 * begins with openGeo, which empties both tables of the places database, sets a GPS fix in Moscow
 * and opens GeoActivity; openAgain opens a new one to check what an earlier run kept. The text of
 * the geo_log view is the signal tests wait on before reading the map. The last two tests call
 * CountLoader and GeoProvider without the screen.
 */
package net.norridex.axel;

import static net.norridex.axel.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import net.norridex.worldofdrivers.CountLoader;
import net.norridex.worldofdrivers.GeoDBHelper;
import net.norridex.worldofdrivers.GeoProvider;
import net.norridex.worldofdrivers.activities.AddCommentActivity;
import net.norridex.worldofdrivers.activities.AddObjectActivity;
import net.norridex.worldofdrivers.activities.GeoActivity;
import net.norridex.worldofdrivers.activities.InfoActivity;
import net.norridex.worldofdrivers.models.GeoObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import parkingserver.ParkingServer;

/**
 * Robolectric's shadows let the tests read the latest dialog, toast and started intent, and play
 * clicks on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoTest {

	/**
	 * The geo_log text once a city's places are loaded; chooseCity and several reopens wait for
	 * it.
	 */
	private static final String DONE = "Проверка закончена";

	/** Starts the server and the app, stands in Moscow and opens World of drivers. */
	private static GeoActivity openGeo() throws Exception {
		ParkingServer.start();
		Host.startService();
		// a new install: the places database, a process-wide helper, starts empty
		SQLiteDatabase db = GeoDBHelper.getInstanse(RuntimeEnvironment.getApplication()).getWritableDatabase();
		db.delete(GeoDBHelper.TABLE_1, null, null);
		db.delete(GeoDBHelper.TABLE_2, null, null);
		// Near the Kremlin; the radius test draws its circle around this fix.
		Host.fix(LocationManager.GPS_PROVIDER, 55.75, 37.61, 0f);
		return openAgain();
	}

	private static GeoActivity openAgain() throws Exception {
		GeoActivity geo = Host.open(R.id.btn_MyMapActivity, GeoActivity.class).get();
		// Returns once geo_log has moved past the cities loading message; the first test then
		// expects the cities_loaded text there.
		Host.await(() -> !text(geo, R.id.geo_log).startsWith("Загрузка городов"));
		return geo;
	}

	private static GoogleMap map(GeoActivity geo) {
		// Looked up on each call, so it follows whichever activity is given, including one from
		// openAgain.
		return ((SupportMapFragment) geo.getSupportFragmentManager().findFragmentById(R.id.geo_map_fragment)).getMap();
	}

	/**
	 * Trimmed titles of the visible markers, in getMarkers order, which the filter and radius
	 * tests compare as a whole list.
	 */
	private static List<String> shown(GeoActivity geo) {
		List<String> names = new ArrayList<String>();
		for (Marker m : map(geo).getMarkers())
			if (m.isVisible())
				names.add(m.getTitle().trim());
		return names;
	}

	/**
	 * Hidden markers are searched too; with no match it gives null and the caller fails on
	 * getPosition.
	 */
	private static Marker marker(GeoActivity geo, String name) {
		for (Marker m : map(geo).getMarkers())
			if (m.getTitle().trim().equals(name))
				return m;
		return null;
	}

	/** Town in the place dialog (or the city menu item), then the city's name and OK. */
	private static void chooseCity(GeoActivity geo, String city) throws Exception {
		// The latest dialog must be the place chooser, either from the first open or from the city
		// menu item.
		Dialog place = ShadowDialog.getLatestDialog();
		place.findViewById(R.id.select_btn_town).performClick();
		// The town button opens an AlertDialog whose view is the city field itself.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((AutoCompleteTextView) shadowOf(dialog).getView()).setText(city);
		ok(dialog);
		// A city without places gets another log text, so chooseCityExpectingEmpty is used for it.
		Host.await(() -> text(geo, R.id.geo_log).equals(DONE));
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work queued by the click before the caller asserts.
		Host.idle();
	}

	private static <T extends Activity> T started(Activity from, Class<T> screen) {
		// getNextStartedActivity takes the intent off Robolectric's queue, so each call sets up a
		// new activity from the next intent.
		return Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	@Test
	public void worldOfDriversLoadsTheCitiesAndAsksHowToShowPlacesOnlyTheFirstTime() throws Exception {
		// On the first open the place chooser offers town, places and radius; after Moscow is
		// chosen, a reopen skips the chooser, loads Moscow itself and titles the screen with it.
		GeoActivity geo = openGeo();
		assertEquals(geo.getString(R.string.cities_loaded), text(geo, R.id.geo_log));
		Dialog place = ShadowDialog.getLatestDialog();
		assertTrue(place.isShowing());
		for (int button : new int[] { R.id.select_btn_town, R.id.select_btn_places, R.id.select_btn_radius })
			assertEquals(View.VISIBLE, place.findViewById(button).getVisibility());
		chooseCity(geo, "Москва");

		GeoActivity again = openAgain();
		Dialog latest = ShadowDialog.getLatestDialog();
		// No town button in the latest dialog means the chooser was not shown again.
		assertNull(latest.findViewById(R.id.select_btn_town));
		Host.await(() -> text(again, R.id.geo_log).equals(DONE));
		assertEquals("Москва - Axel", again.getTitle().toString());
		assertEquals(9, shown(again).size());
	}

	@Test
	public void aChosenCityIsLoadedAndShownAsMarkersThatOpenTheirPage() throws Exception {
		GeoActivity geo = openGeo();
		// the places show before the device has a fix
		LocationManager lm = (LocationManager) geo.getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		chooseCity(geo, "Москва");
		// 9 markers, and the same 9 rows saved in the provider under the city Moscow.
		assertEquals(9, shown(geo).size());
		Marker azs = marker(geo, "АЗС на Тверской");
		assertEquals(55.761, azs.getPosition().latitude, 1e-9);
		Cursor c = geo.getContentResolver().query(Uri.parse(GeoProvider.CONTENT_URI + "/objs"), null,
				"city=?", new String[] { "Москва" }, null);
		assertEquals(9, c.getCount());
		c.close();

		// The info window opens InfoActivity with the place in the _obj extra; this one has id 1.
		map(geo).performInfoWindowClick(azs);
		Intent page = shadowOf(geo).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("1", ((GeoObject) page.getSerializableExtra("_obj")).id);

		// a city without places asks for the city again
		shadowOf(geo).clickMenuItem(R.id.action_city);
		chooseCityExpectingEmpty(geo, "Сочи");
	}

	private static void chooseCityExpectingEmpty(GeoActivity geo, String city) throws Exception {
		// Unlike chooseCity, it waits only for a new AlertDialog to replace the city one, then
		// expects geo_log to ask for the city name to be corrected.
		ShadowDialog.getLatestDialog().findViewById(R.id.select_btn_town).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((AutoCompleteTextView) shadowOf(dialog).getView()).setText(city);
		ok(dialog);
		Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		assertEquals("Исправьте название города", text(geo, R.id.geo_log));
	}

	@Test
	public void theFilterAndMapDialogsChangeWhatIsShownAndAreKept() throws Exception {
		GeoActivity geo = openGeo();
		chooseCity(geo, "Москва");

		shadowOf(geo).clickMenuItem(R.id.action_filters);
		AlertDialog filters = ShadowAlertDialog.getLatestAlertDialog();
		View root = shadowOf(filters).getView();
		((Spinner) root.findViewById(R.id.select_rating)).setSelection(3);
		((CheckBox) root.findViewById(R.id.layers_folk)).setChecked(false);
		((CheckBox) root.findViewById(R.id.layers_wash)).setChecked(false);
		ok(filters);
		// ratings of 4 and up, or none yet; no folk places, no washes
		assertEquals("[АЗС на Тверской, Сервис на Садовом, Парковка у Кремля, Стоянка на Маяковской]",
				shown(geo).toString());

		// Reopened, the filter dialog shows the saved choices: rating position 3, folk off, gas
		// stations still on.
		shadowOf(geo).clickMenuItem(R.id.action_filters);
		root = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals(3, ((Spinner) root.findViewById(R.id.select_rating)).getSelectedItemPosition());
		assertFalse(((CheckBox) root.findViewById(R.id.layers_folk)).isChecked());
		assertTrue(((CheckBox) root.findViewById(R.id.layers_gasstation)).isChecked());

		// Layer position 2 of the map dialog must give MAP_TYPE_SATELLITE, and traffic is switched
		// on.
		shadowOf(geo).clickMenuItem(R.id.action_prefs);
		AlertDialog prefs = ShadowAlertDialog.getLatestAlertDialog();
		root = shadowOf(prefs).getView();
		((Spinner) root.findViewById(R.id.layers_spinner)).setSelection(2);
		((CheckBox) root.findViewById(R.id.traffic)).setChecked(true);
		ok(prefs);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map(geo).getMapType());
		assertTrue(map(geo).isTrafficEnabled());

		// A new GeoActivity still has satellite and traffic, so both are stored past the
		// activity's life.
		GeoActivity again = openAgain();
		Host.await(() -> text(again, R.id.geo_log).equals(DONE));
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map(again).getMapType());
		assertTrue(map(again).isTrafficEnabled());
	}

	@Test
	public void radiusShowsThePlacesAroundMyPositionOrSaysItIsUnknown() throws Exception {
		GeoActivity geo = openGeo();
		ShadowDialog.getLatestDialog().findViewById(R.id.select_btn_radius).performClick();
		AlertDialog radius = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(radius).getView()).setText("2");
		// The field is in kilometres: 2 gives a circle of 2000 metres, checked below.
		ok(radius);
		// A radius load ends with Загрузка закончена. (loading finished) rather than DONE.
		Host.await(() -> text(geo, R.id.geo_log).equals("Загрузка закончена."));
		assertEquals("[Парковка у Кремля, Двор на Варварке, АЗС у реки, АЗС на Тверской, Шины 24]", shown(geo).toString());
		assertEquals(2000, map(geo).getCircles().get(0).getRadius(), 0.01);

		// an emptied field keeps the radius
		shadowOf(geo).clickMenuItem(R.id.action_city);
		ShadowDialog.getLatestDialog().findViewById(R.id.select_btn_radius).performClick();
		radius = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(radius).getView()).setText("");
		ok(radius);
		Host.await(() -> text(geo, R.id.geo_log).equals("Загрузка закончена."));
		assertEquals(2000, map(geo).getCircles().get(0).getRadius(), 0.01);

		// With no last known location from GPS or network, a reopen reports that the coordinates
		// could not be found.
		LocationManager lm = (LocationManager) geo.getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		GeoActivity nowhere = openAgain();
		Host.await(() -> text(nowhere, R.id.geo_log).startsWith("Не удалось определить координаты"));
	}

	@Test
	public void regionShowsEveryCityOnceGeocodedAndATapChoosesIt() throws Exception {
		GeoActivity geo = openGeo();
		ShadowDialog.getLatestDialog().findViewById(R.id.select_btn_places).performClick();
		Host.await(() -> text(geo, R.id.geo_log).equals("Города загружены."));
		// The places button puts a marker on each of 4 cities of the region, Tula at the
		// coordinates checked below.
		assertEquals(4, map(geo).getMarkers().size());
		Marker tula = marker(geo, "Тула");
		assertEquals(54.193122, tula.getPosition().latitude, 1e-9);
		assertEquals(37.617348, tula.getPosition().longitude, 1e-9);

		Uri cities = Uri.parse(GeoProvider.CONTENT_URI + "/cities");
		shadowOf(geo).clickMenuItem(R.id.action_city);
		ShadowDialog.getLatestDialog().findViewById(R.id.select_btn_places).performClick();
		Host.await(() -> text(geo, R.id.geo_log).equals("Города загружены."));
		// A second load still leaves 4 rows in the cities table, so geocoded cities are not saved
		// twice.
		Cursor c = geo.getContentResolver().query(cities, null, null, null, null);
		assertEquals(4, c.getCount());
		c.close();

		// Tapping a city's info window chooses it and loads its two places.
		map(geo).performInfoWindowClick(marker(geo, "Тула"));
		Host.await(() -> text(geo, R.id.geo_log).equals(DONE));
		assertEquals("[Сервис на Советской, Парковка у кремля]", shown(geo).toString());
	}

	@Test
	public void aPlaceAddedByMapTapOrByAddressIsSentAndShownOnTheNextLoad() throws Exception {
		GeoActivity geo = openGeo();
		chooseCity(geo, "Москва");

		shadowOf(geo).clickMenuItem(R.id.action_add);
		// By map shows the finger overlay; the next map tap starts AddObjectActivity for a result
		// with the tapped point.
		ShadowDialog.getLatestDialog().findViewById(R.id.addParking_btn_byMap).performClick();
		assertEquals(View.VISIBLE, geo.findViewById(R.id.geo_finger).getVisibility());
		map(geo).performMapClick(new LatLng(55.75, 37.625));
		ShadowActivity.IntentForResult request = shadowOf(geo).getNextStartedActivityForResult();
		AddObjectActivity add = Robolectric.buildActivity(AddObjectActivity.class, request.intent).setup().get();
		// Latitude is printed with six decimals: 55.75 gives 55.750000.
		assertEquals("широта: 55.750000", text(add, R.id.add_object_lat_name));
		((Spinner) add.findViewById(R.id.add_object_type)).setSelection(3);
		Host.idle();
		((EditText) add.findViewById(R.id.add_object_name)).setText("Двор на Ордынке");
		add.findViewById(R.id.add_object_capacity2).performClick();
		add.findViewById(R.id.add_object_button).performClick();
		// Robolectric does not pass the result back on its own, so receiveResult hands
		// AddObjectActivity's result intent to geo.
		shadowOf(geo).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
		Host.await(() -> "Объект добавлен. ".equals(ShadowToast.getTextOfLatestToast()));
		// The new place only appears after Moscow is loaded again: 10 places, at the tapped
		// longitude.
		shadowOf(geo).clickMenuItem(R.id.action_city);
		chooseCity(geo, "Москва");
		assertEquals(37.625, marker(geo, "Двор на Ордынке").getPosition().longitude, 1e-6);
		assertEquals(10, shown(geo).size());

		shadowOf(geo).clickMenuItem(R.id.action_add);
		ShadowDialog.getLatestDialog().findViewById(R.id.addParking_btn_byAddress).performClick();
		request = shadowOf(geo).getNextStartedActivityForResult();
		add = Robolectric.buildActivity(AddObjectActivity.class, request.intent).setup().get();
		// By address starts the address field with the current city and a comma.
		assertEquals("Москва, ", text(add, R.id.add_object_address));
		((EditText) add.findViewById(R.id.add_object_name)).setText("Мойка на Пятницкой");
		((EditText) add.findViewById(R.id.add_object_address)).setText("Москва, Пятницкая, 3");
		add.findViewById(R.id.add_object_button).performClick();
		shadowOf(geo).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
		// Waits for a second toast, as the first added-object toast would already match the text.
		Host.await(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("Объект добавлен. ", ShadowToast.getTextOfLatestToast());

		shadowOf(geo).clickMenuItem(R.id.action_city);
		chooseCity(geo, "Москва");
		// The address comes back at latitude 55.755826, and Moscow now shows 11 places.
		assertEquals(55.755826, marker(geo, "Мойка на Пятницкой").getPosition().latitude, 1e-6);
		assertEquals(11, shown(geo).size());
	}

	@Test
	public void aPlacesPageShowsItsCommentsAndTakesAddsEditsAndDeletesOfOnesOwn() throws Exception {
		GeoActivity geo = openGeo();
		chooseCity(geo, "Москва");
		map(geo).performInfoWindowClick(marker(geo, "АЗС на Тверской"));
		ActivityController<InfoActivity> c = Robolectric.buildActivity(InfoActivity.class,
				shadowOf(geo).getNextStartedActivity()).setup();
		InfoActivity info = c.get();
		// Place 1 starts with two comments by others, and none offers the change button.
		Host.await(() -> posts(info).size() == 2);
		assertEquals("Название: АЗС на Тверской ", text(info, R.id.info_name));
		assertEquals("Время работы: Круглосуточно", text(info, R.id.info_schedule));
		assertEquals(4.5, ((RatingBar) info.findViewById(R.id.info_rating)).getRating(), 0.01);
		for (View post : posts(info))
			assertEquals(View.GONE, post.findViewById(R.id.list_item_change).getVisibility());

		info.findViewById(R.id.info_add).performClick();
		AddCommentActivity add = started(info, AddCommentActivity.class);
		((EditText) add.findViewById(R.id.add_comment_what)).setText("Долго ждал");
		add.findViewById(R.id.add_comment_button).performClick();
		// The add screen finishes once the comment is sent, then a toast reports it.
		Host.await(add::isFinishing);
		assertEquals("Комментарий отправлен.", ShadowToast.getTextOfLatestToast());
		// Pausing and resuming makes the page fetch its comments again: three now, the own one
		// last and editable, with the rating at 4.0 instead of 4.5.
		c.pause().resume();
		Host.await(() -> posts(info).size() == 3);
		View own = posts(info).get(2);
		assertEquals("Долго ждал", text(own, R.id.list_item_content));
		assertEquals(View.VISIBLE, own.findViewById(R.id.list_item_change).getVisibility());
		assertEquals(4.0, ((RatingBar) info.findViewById(R.id.info_rating)).getRating(), 0.01);

		own.findViewById(R.id.list_item_change).performClick();
		Host.idle();
		AddCommentActivity edit = started(info, AddCommentActivity.class);
		// Editing opens the same screen with the signature Гость (guest) filled in.
		assertEquals("Гость", text(edit, R.id.add_comment_sign));
		((EditText) edit.findViewById(R.id.add_comment_what)).setText("Быстро, спасибо");
		edit.findViewById(R.id.add_comment_button).performClick();
		Host.await(edit::isFinishing);
		assertEquals("Комментарий изменён.", ShadowToast.getTextOfLatestToast());
		c.pause().resume();
		Host.await(() -> posts(info).size() == 3 && text(posts(info).get(2), R.id.list_item_content).equals("Быстро, спасибо"));

		// Deleting asks first; OK in the confirmation dialog removes the comment and the list is
		// back to two.
		posts(info).get(2).findViewById(R.id.list_item_delete).performClick();
		Host.idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_btn_OK).performClick();
		Host.await(() -> posts(info).size() == 2);
		assertEquals("Комментарий удалён.", ShadowToast.getTextOfLatestToast());
	}

	/** The comments on a place's page, without their separators. */
	private static List<View> posts(InfoActivity info) {
		List<View> posts = new ArrayList<View>();
		ViewGroup comments = (ViewGroup) info.findViewById(R.id.info_comments);
		// Any child that is not a LinearLayout is skipped, so a post must stay a LinearLayout to
		// be counted.
		for (int i = 0; i < comments.getChildCount(); i++)
			if (comments.getChildAt(i) instanceof LinearLayout)
				posts.add(comments.getChildAt(i));
		return posts;
	}
	/**
	 * Reads the objs table through the provider from the application context, with no projection
	 * or order, so it works without an activity.
	 */
	private static Cursor objects(String selection, String... args) {
		return RuntimeEnvironment.getApplication().getContentResolver()
				.query(Uri.parse(GeoProvider.CONTENT_URI + "/objs"), null, selection, args, null);
	}

	@Test
	public void countLoaderReloadsOnlyTheTypesWhoseCountsDiffer() throws Exception {
		openGeo();
		// GeoActivity's static handler is cleared before the loader runs on its own.
		GeoActivity.mHandler = null;
		android.content.Context app = RuntimeEnvironment.getApplication();
		CountLoader first = new CountLoader("Москва", app);
		first.execute();
		Host.await(() -> first.getStatus() == AsyncTask.Status.FINISHED);

		Uri objs = Uri.parse(GeoProvider.CONTENT_URI + "/objs");
		// All СТО rows go, and place 1 gets a local name: only the first change alters a count per
		// type.
		app.getContentResolver().delete(objs, "type=?", new String[] { "СТО" });
		ContentValues renamed = new ContentValues();
		renamed.put("name", "Старое имя");
		SQLiteDatabase db = GeoDBHelper.getInstanse(app).getWritableDatabase();
		db.update(GeoDBHelper.TABLE_1, renamed, "id=?", new String[] { "1" });

		CountLoader second = new CountLoader("Москва", app);
		second.execute();
		Host.await(() -> second.getStatus() == AsyncTask.Status.FINISHED);
		// After the second run the СТО row is back, so its type was loaded again; place 1 keeps
		// the local name, since its type's count still matched.
		Cursor c = objects("type=?", "СТО");
		assertEquals(1, c.getCount());
		c.close();
		c = objects("id=?", "1");
		c.moveToFirst();
		assertEquals("Старое имя", c.getString(c.getColumnIndex("name")));
		c.close();
	}

	@Test
	public void geoProviderMatchesItsTablesAndRows() {
		android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues city = new ContentValues();
		city.put("name", "Тула");
		city.put("lat", 54.19);
		city.put("lng", 37.61);
		// The insert returns the new row's Uri, which query accepts as one row.
		Uri row = resolver.insert(Uri.parse(GeoProvider.CONTENT_URI + "/cities"), city);
		Cursor c = resolver.query(row, null, null, null, null);
		c.moveToFirst();
		assertEquals("Тула", c.getString(c.getColumnIndex("name")));
		c.close();

		ContentValues place = new ContentValues();
		place.put("id", 77);
		place.put("city", "Тула");
		// a cursor on the places hears of each insert and delete
		Cursor watched = objects("city=?", "Тула");
		// An array of one, because the anonymous observer cannot assign a captured local int.
		final int[] changes = { 0 };
		watched.registerContentObserver(new ContentObserver(null) {
			public void onChange(boolean selfChange) {
				changes[0]++;
			}
		});
		Uri obj = resolver.insert(Uri.parse(GeoProvider.CONTENT_URI + "/objs"), place);
		assertEquals("objs", obj.getPathSegments().get(0));
		c = resolver.query(obj, null, "city=?", new String[] { "Тула" }, null);
		assertEquals(1, c.getCount());
		c.close();
		resolver.delete(obj, null, null);
		// One insert and one delete gave 2 change calls to the watching cursor.
		assertEquals(2, changes[0]);
		watched.close();
		c = objects("id=?", "77");
		assertEquals(0, c.getCount());
		c.close();

		// An unknown path, and objs followed by a non-numeric segment, must both be refused with
		// IllegalArgumentException.
		for (String path : new String[] { "/objs/first", "/other" }) {
			try {
				resolver.query(Uri.parse(GeoProvider.CONTENT_URI + path), null, null, null, null);
				throw new AssertionError(path);
			} catch (IllegalArgumentException expected) {
			}
		}
		// Cities can be inserted and read by row but not deleted.
		try {
			resolver.delete(row, null, null);
			throw new AssertionError("cities are kept");
		} catch (IllegalArgumentException expected) {
		}
	}
}
