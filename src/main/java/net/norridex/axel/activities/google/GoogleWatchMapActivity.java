/*
 * A map screen that builds a MapView in code, places it in the map_linearLayout container, hides
 * the recording and playback widgets, and draws a route overlay. On every redraw the overlay reads
 * the drawingRoute vector, projects each GeoPoint to screen pixels and joins them with translucent
 * red lines. It then puts start and end marker bitmaps on the first and last points, and a circle
 * with a current-position marker when both mLocation and mRadius are set. onResume applies the
 * speed text size from the default preferences. The options menu switches between map and
 * satellite modes and opens the About screen. Subclasses use the views, bitmaps and route vectors
 * that onCreate prepares.
 */
package net.norridex.axel.activities.google;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.Calendar;
import java.util.Vector;

import net.norridex.axel.R;
import net.norridex.axel.activities.AboutActivity;
import net.norridex.axel.utils.Consts;

public class GoogleWatchMapActivity extends MapActivity {

	protected static long startTime = 0;
	protected static long stopTime = 0;
	protected static boolean start = false;
	protected static boolean goTo = false;

	protected MapController mapController;
	protected LinearLayout map_linearLayout;
	protected ToggleButton map_ImHere;
	protected TextView map_speedView;
	protected TextView map_statusView;
	protected MapView mapView;

	protected Bitmap bmpCurent;
	protected Bitmap bmpFirst;
	protected Bitmap bmpLast;

	protected Spinner video_changeView;
	protected ImageButton map_recordView;
	protected ImageButton watch_playButton;
	protected TextView watch_timeView;

	protected GeoPoint mLocation;
	protected GeoPoint mRadius;
	protected MyLocationOverlay myLocationOverlay;

	protected boolean firstStart;
	protected SharedPreferences settings;
	protected ProgressDialog mProgressDialog;

	/**
	 * Reused scratch points that Projection.toPixels overwrites during each draw, so no Point is
	 * allocated per segment.
	 */
	protected Point pStart;
	protected Point pFinish;

	protected int speedmark = 0;

	/**
	 * Vectors whose single calls are synchronized, because a subclass may fill them from a
	 * background thread while the overlay reads them.
	 */
	protected Vector<GeoPoint> routeVector = new Vector<GeoPoint>();
	protected Vector<Location> locationVector = new Vector<Location>();

	/* Весь маршрут для построения по нему карты местности */
	protected Vector<Location> fullRoute = new Vector<Location>();
	/**
	 * GeoPoints in microdegrees, read by the overlay on every draw; lines join consecutive pairs,
	 * so a single point gets markers but no line.
	 */
	protected Vector<GeoPoint> drawingRoute = new Vector<GeoPoint>();

	protected double speed = 0;
	protected String storagedir = Consts.storagedir;

	protected SeekBar watch_seekBar;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.maphead);

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.loading));

		firstStart = true;
		map_linearLayout = (LinearLayout) findViewById(R.id.map_linearLayout);
		map_recordView = (ImageButton) findViewById(R.id.map_recordView);
		watch_timeView = (TextView) findViewById(R.id.watch_timeView);
		watch_timeView.setVisibility(View.GONE);
		map_ImHere = (ToggleButton) findViewById(R.id.map_ImHere);
		map_speedView = (TextView) findViewById(R.id.map_speedView);
		map_statusView = (TextView) findViewById(R.id.map_statusView);

		// Make maps
		mapView = new MapView(this, "YOUR_MAPS_API_KEY");
		mapView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		mapView.setClickable(true);

		map_linearLayout.addView(mapView);
		video_changeView = (Spinner) findViewById(R.id.video_changeView);
		video_changeView.setVisibility(View.GONE);

		watch_seekBar = (SeekBar) findViewById(R.id.watch_seekBar);
		watch_seekBar.setVisibility(View.GONE);

		watch_playButton = (ImageButton) findViewById(R.id.watch_playButton);
		watch_playButton.setVisibility(View.GONE);

		bmpCurent = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.marker);
		bmpFirst = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.first);
		bmpLast = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.last);
		myLocationOverlay = new MyLocationOverlay();
		// Clearing first leaves myLocationOverlay as the only overlay.
		mapView.getOverlays().clear();
		mapView.getOverlays().add(myLocationOverlay);

		mapView.setBuiltInZoomControls(true);
		mapView.setLongClickable(true);

		mapView.buildDrawingCache();

		mapController = mapView.getController();
		// GeoPoint takes microdegrees (degrees × 1E6), so 56841386 is 56.841386 degrees of
		// latitude; this is only the initial view.
		mapController.setCenter(new GeoPoint(56841386, 35907013));
		mapController.setZoom(15);

		Calendar calendar = Calendar.getInstance();
		// Appends year, month and day, joined by dots with two-digit month and day, directly to
		// Consts.storagedir; no separator is added here.
		storagedir = Consts.storagedir
				+ String.format("%1$tY.%1$tm.%1$td", calendar);

		pStart = new Point();
		pFinish = new Point();
		// Activity-private preferences, separate from the default preferences read in onResume.
		settings = getPreferences(MODE_PRIVATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		// The preference is stored as a string, with "30" used when the key is absent;
		// setTextSize(float) takes scaled pixels.
		int textsize = Integer.parseInt(prefs.getString(
				getString(R.string.speed_size_key), "30"));

		map_speedView.setTextSize(textsize);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismisses the spinner shown before the About screen starts, since this activity pauses
		// when About comes to the front.
		mProgressDialog.dismiss();
	}

	protected class MyLocationOverlay extends Overlay {

		/**
		 * Draws the same content for both the shadow and the normal pass. Returning true asks the
		 * maps library to draw again right away.
		 */
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
				long when) {
			super.draw(canvas, mapView, shadow);
			Paint paint = new Paint();
			paint.setColor(Color.BLACK);
			Paint route = new Paint();
			route.setAntiAlias(true);
			// Alpha 30 of 255 makes the red mostly transparent; the same paint is used for the
			// route lines and the radius circle.
			route.setARGB(30, 255, 0, 0);
			route.setStrokeWidth(3);

			// Stops at size minus one so that each point i pairs with i+1; for example, three
			// points give segments 0–1 and 1–2, and zero or one point gives none.
			for (int i = 0; i < drawingRoute.size() - 1; i++) {
				mapView.getProjection().toPixels(drawingRoute.elementAt(i),
						pStart);
				mapView.getProjection().toPixels(
						drawingRoute.elementAt(i + 1), pFinish);

				canvas.drawLine(pStart.x, pStart.y, pFinish.x, pFinish.y,
						route);
			}

			// Markers are centred horizontally, with their bottom edge on the point; with one
			// point, the start and end markers overlap.
			if (drawingRoute.size() > 0) {
				mapView.getProjection().toPixels(
						drawingRoute.elementAt(0), pStart);
				mapView.getProjection().toPixels(
						drawingRoute.elementAt(drawingRoute.size() - 1),
						pFinish);

				// Рисуем первую точку старта
				canvas.drawBitmap(bmpFirst, pStart.x - bmpFirst.getWidth()
						/ 2, pStart.y - bmpFirst.getHeight(), paint);
				// Рисум последнюю
				canvas.drawBitmap(bmpLast, pFinish.x - bmpLast.getWidth()
						/ 2, pFinish.y - bmpLast.getHeight(), paint);
			}

			if (mLocation != null && mRadius != null) {
				mapView.getProjection().toPixels(mLocation, pStart);
				canvas.drawBitmap(bmpCurent, pStart.x - bmpCurent.getWidth()
						/ 2, pStart.y - bmpCurent.getHeight(), paint);
			}

			// The radius is the pixel distance from mLocation to mRadius, e.g. dx 3 and dy 4 give
			// 5. The marker is drawn after the circle so that it stays on top.
			if (mLocation != null && mRadius != null) {
				mapView.getProjection().toPixels(mLocation, pStart);
				mapView.getProjection().toPixels(mRadius, pFinish);

				canvas.drawCircle(pStart.x, pStart.y, (int) Math.sqrt(
						(pStart.x - pFinish.x) * (pStart.x - pFinish.x)
						+ (pStart.y - pFinish.y) * (pStart.y - pFinish.y)), route);

				canvas.drawBitmap(bmpCurent, pStart.x - bmpCurent.getWidth()
						/ 2, pStart.y - bmpCurent.getHeight(), paint);
			}
			return true;
		}
	}

	/**
	 * MapActivity requires this method; returning true reports that a route is shown.
	 */
	protected boolean isRouteDisplayed() {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it opens, so its single map-mode item always offers the
		// mode the map is not in.
		menu.clear();

		if (mapView.isSatellite()) {
			menu.add(Menu.NONE, Consts.MENU_SAT_OFF, Menu.NONE, getString(R.string.map))
					.setIcon(android.R.drawable.ic_menu_mapmode);
		} else {
			menu.add(Menu.NONE, Consts.MENU_SAT_ON, Menu.NONE, getString(R.string.satellite))
					.setIcon(android.R.drawable.ic_menu_mapmode);
		}
		// Id 101 is matched by the literal case in onOptionsItemSelected.
		menu.add(Menu.NONE, 101, Menu.NONE, getString(R.string.about)).setIcon(
				android.R.drawable.ic_menu_preferences);

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		Intent intent;
		switch (item.getItemId()) {
		case 101:
			// The spinner stays up until onPause dismisses it.
			mProgressDialog.show();
			intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			break;
		case Consts.MENU_SAT_OFF:
			mapView.setSatellite(false);
			break;
		case Consts.MENU_SAT_ON:
			mapView.setSatellite(true);
			break;
		}

		// Reports the selection as handled for every id, including unknown ones.
		return true;
	}

}
