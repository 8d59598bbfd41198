/*
 * Shows a stored route on a Yandex map as marker overlays. onCreate inflates the header layout,
 * builds a MapView in code from attributes read out of a separate layout resource, adds it to the
 * linear layout, hides the playback widgets and centres the map on a saved position. A subclass
 * such as the track viewer fills drawingRoute and then calls showObject, which builds one overlay
 * and registers it with the overlay manager. The options menu switches between the first two map
 * layers and opens an about screen.
 */
package net.norridex.axel.activities.yandex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import net.norridex.axel.R;
import net.norridex.axel.activities.AboutActivity;
import net.norridex.axel.utils.Consts;

import org.xmlpull.v1.XmlPullParserException;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class YandexWatchMapActivity extends Activity{
	
	protected LinearLayout map_linearLayout;
	protected ImageButton map_recordView;
	protected TextView map_speedView;
	protected TextView map_statusView;
	protected ToggleButton map_ImHere;
	protected Spinner video_changeView;
	protected SeekBar watch_seekBar;
	protected TextView watch_timeView;
	protected ImageButton watch_playButton;

	protected MapView mapView;
	protected MapController mMapController;
	protected OverlayManager mOverlayManager;
	protected GeoPoint mLocation;
	protected Overlay overlay;
	protected OverlayItem point;
	protected GeoPoint p;
	protected Point pStart;
	protected Point pFinish;
	protected Bitmap bmpCurent;
	protected Bitmap bmpFirst;
	protected Bitmap bmpLast;
	protected SharedPreferences settings;
	protected Resources res;
	protected boolean firstStart;
	protected ProgressDialog mProgressDialog;
	protected Bitmap innerBitmap;
	
	/**
	 * Static, so these values are shared by every instance of this activity and its subclasses.
	 */
	protected static long startTime = 0;
	protected static long stopTime = 0;
	protected static boolean start = false;
	protected static boolean goTo = false;
	protected int speedmark = 0;

	protected Vector<GeoPoint> routeVector = new Vector<GeoPoint>();
	protected Vector<Location> locationVector = new Vector<Location>();
	protected Vector<Location> fullRoute = new Vector<Location>();
	/**
	 * Points drawn by showObject; order matters, because the first element gets the start marker
	 * and the last gets the finish marker.
	 */
	protected Vector<GeoPoint> drawingRoute = new Vector<GeoPoint>();
	protected double speed = 0;
	protected String storagedir = Consts.storagedir; //Create the full path for the file 

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maphead);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.loading));

		firstStart = true;
		res = getResources();
		innerBitmap = BitmapFactory.decodeResource(res, R.drawable.point);

		map_linearLayout = (LinearLayout)findViewById(R.id.map_linearLayout);
		map_recordView = (ImageButton)findViewById(R.id.map_recordView);
		watch_timeView = (TextView)findViewById(R.id.watch_timeView);
		watch_timeView.setVisibility(View.GONE);
		map_ImHere = (ToggleButton)findViewById(R.id.map_ImHere);
		map_speedView = (TextView)findViewById(R.id.map_speedView);
		map_statusView = (TextView)findViewById(R.id.map_statusView);

		// The MapView is built in code, not inflated, so its XML attributes come from the first
		// MapView start tag in the yandexmap layout; the loop stops at that tag or at the end of
		// the document.
		XmlResourceParser parser = res.getXml(R.layout.yandexmap);
		AttributeSet as = null;
		int asstate = 0;
		do{
			try {
				asstate = parser.next();
				if (asstate == XmlResourceParser.START_TAG) {
					if (parser.getName().equals("ru.yandex.yandexmapkit.MapView")) {
						as = Xml.asAttributeSet(parser);
						break;
					}
				}
			} catch (XmlPullParserException e1) {
				// Parse errors are only printed and the loop calls next again; if no MapView tag
				// is found, as stays null and the view is built without those attributes.
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}while(asstate!=XmlResourceParser.END_DOCUMENT); 
		mapView = new MapView(this, as);
		// Closed only after the MapView has read its attributes, because the attribute set reads
		// through this parser.
		parser.close();
		map_linearLayout.addView(mapView);

		video_changeView = (Spinner)findViewById(R.id.video_changeView);
		video_changeView.setVisibility(View.GONE);
		watch_seekBar = (SeekBar)findViewById(R.id.watch_seekBar);
		watch_seekBar.setVisibility(View.GONE);
		watch_playButton = (ImageButton)findViewById(R.id.watch_playButton);
		watch_playButton.setVisibility(View.GONE);

		bmpCurent = BitmapFactory.decodeResource(res, R.drawable.marker);
		bmpFirst = BitmapFactory.decodeResource(res, R.drawable.first);
		bmpLast = BitmapFactory.decodeResource(res, R.drawable.last);

		settings = getPreferences(MODE_PRIVATE);

		mapView.showZoomButtons(true);
		mapView.showJamsButton(false);
		mapView.showFindMeButton(false);

		mMapController = mapView.getMapController();
		mOverlayManager = mMapController.getOverlayManager();

		mOverlayManager.getMyLocation().setEnabled(false);
		// The saved position is stored as integer millionths of a degree; dividing by 1E6 gives
		// degrees, so the default 56836421 becomes 56.836421.
		int locLat = settings.getInt("locLat", 56836421);
		int locLong = settings.getInt("locLong", 35905416);
		mMapController.setPositionAnimationTo(new GeoPoint(
				locLat / 1E6,
				locLong / 1E6
				));

		mMapController.setZoomCurrent(15);

		// Appends the current date as four-digit year, month and day separated by dots; this
		// happens once per instance, since storagedir is an instance field.
		storagedir +=  String.format("%1$tY.%1$tm.%1$td", Calendar.getInstance());
		pStart = new Point();
		pFinish = new Point();
		settings = getPreferences(MODE_PRIVATE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference is stored as a string with default "30"; a non-numeric value makes
		// parseInt throw NumberFormatException.
		int textsize = Integer.parseInt(prefs.getString(getString(R.string.speed_size_key), "30"));

		map_speedView.setTextSize(textsize);
	}

	@Override
	protected void onPause(){
		super.onPause();
		// Hides the loading dialog that the about menu entry shows just before this screen is
		// covered.
		mProgressDialog.dismiss();
	}

	/**
	 * The overlay is built only on the first call: one inner-point marker per route point, then
	 * start and finish markers on the first and last points. On every call a current-position
	 * marker is added at p, which the first build leaves at the last route point. The overlay is
	 * registered only if the manager does not already hold it, so repeated calls never add it
	 * twice. With an empty route, p may stay null and an empty overlay is still registered.
	 */
	protected void showObject() {
		if(overlay==null){
			overlay = new Overlay(mMapController);
			for(int i=0;i<drawingRoute.size();i++){
				p = new GeoPoint(drawingRoute.elementAt(i).getLat(),drawingRoute.elementAt(i).getLon());
				point = new OverlayItem(p, innerBitmap);
				overlay.addOverlayItem(point);
			}
			// With a single point, the inner, start and finish markers all sit at the same
			// position.
			if(drawingRoute.size()>0){
				p = new GeoPoint(drawingRoute.elementAt(0).getLat(),drawingRoute.elementAt(0).getLon());
				point = new OverlayItem(p, bmpFirst);
				overlay.addOverlayItem(point);
				
				p = new GeoPoint(
						drawingRoute.elementAt(drawingRoute.size()-1).getLat(),
						drawingRoute.elementAt(drawingRoute.size()-1).getLon()
						);
				point = new OverlayItem(p, bmpLast);
				overlay.addOverlayItem(point);
			}
		}

		if(p!=null){
			point = new OverlayItem(p, bmpCurent);
			overlay.addOverlayItem(point);
		}

		if(!mOverlayManager.getOverlays().contains(overlay))
            mOverlayManager.addOverlay(overlay);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		menu.clear();
		// Layer index 1 is treated as satellite. When it is current, the menu offers switching
		// back to the map; otherwise it offers satellite. The menu is cleared first so that only
		// one of the two entries ever appears.
		if ( mMapController.getCurrentMapLayer() == mMapController.getListMapLayer().get(1) ) {
			menu.add(Menu.NONE, Consts.MENU_SAT_OFF, Menu.NONE, getString(R.string.map)).setIcon(android.R.drawable.ic_menu_mapmode);
		}else{
			menu.add(Menu.NONE, Consts.MENU_SAT_ON, Menu.NONE, getString(R.string.satellite)).setIcon(android.R.drawable.ic_menu_mapmode);
		}	
		// Id 101 is the about entry and must match the literal case in onOptionsItemSelected.
		menu.add(Menu.NONE, 101, Menu.NONE, getString(R.string.about)).setIcon(android.R.drawable.ic_menu_preferences);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()) {
		case 101: {
			// The dialog stays up until onPause dismisses it, once the about activity covers this
			// one.
			mProgressDialog.show();
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
		}
		break;
		case Consts.MENU_SAT_OFF: {
			// Index 0 is the plain map layer, the counterpart of the satellite layer at index 1.
			mMapController.setCurrentMapLayer( (MapLayer) mMapController.getListMapLayer().get(0) );
		}
		break;
		case Consts.MENU_SAT_ON: {
			mMapController.setCurrentMapLayer( (MapLayer) mMapController.getListMapLayer().get(1) );
		}
		break;
		}
		return true;
	}
}
