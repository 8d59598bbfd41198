/*
 * Shows a Yandex map with a live location track, lets the user record that track to a text file,
 * and keeps the map layer and last position between launches. Location lists and GPS status codes
 * arrive as messages on a handler built in onCreate. Each location message filters GPS fixes
 * through findRoute, which also sets the speed readout and mLocation, and then draws them with
 * showObject. The record button marks start and stop times, and createJSONFile writes the fixes
 * between them. onDestroy saves the chosen layer and last fix, which onCreate reads back on the
 * next start.
 */
package net.norridex.axel.activities.yandex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Vector;

import net.norridex.axel.R;
import net.norridex.axel.activities.AboutActivity;
import net.norridex.axel.activities.BaseActivity;
import net.norridex.axel.utils.Consts;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class YandexMapActivity extends BaseActivity {

    protected MapView mapView;
    protected TextView map_statusView;
    protected TextView map_speedView;
    protected ImageButton watch_playButton;
    protected SeekBar watch_seekBar;
    protected TextView watch_timeView;
    protected ToggleButton map_ImHere;
    protected Spinner video_changeView;
    protected LinearLayout map_linearLayout;
    protected ImageButton map_recordView;
    protected MapController mMapController;
    protected OverlayManager mOverlayManager;
    protected OverlayItem point;
    protected Overlay overlay;

    protected Resources res;
    protected GeoPoint p;
    protected Point pStart;
    protected Point pFinish;
    protected GeoPoint mLocation;
    protected Bitmap innerBitmap;
    protected Bitmap bmpCurent;
    protected Bitmap bmpFirst;
    protected Bitmap bmpLast;
    protected SharedPreferences settings;
    protected boolean firstStart;
    /**
     * These three flags and times are static, so they outlive a single activity instance and are
     * shared by every instance in the process; a recording started before the activity is
     * recreated is still active afterwards, and onCreate sets the record icon from start.
     */
    protected static long startTime = 0L;
    protected static long stopTime = 0L;
    protected static boolean start = false;
    /**
     * When true, the map re-centres on each new GPS fix; the ImHere toggle switches it and any
     * touch release clears it.
     */
    protected static boolean goTo = false;
    protected int speedmark = 0;
    protected Vector<GeoPoint> routeVector = new Vector<GeoPoint>();
    protected Vector<Location> locationVector = new Vector<Location>();
    /**
     * Latest full location list from the handler, including non-GPS fixes; both the recorder and
     * onDestroy read it.
     */
    protected Vector<Location> fullRoute = new Vector<Location>();
    /**
     * GPS-only points from findRoute, used when showObject first builds the overlay.
     */
    protected Vector<GeoPoint> drawingRoute = new Vector<GeoPoint>();
    protected double speed = 0d;
    /**
     * Replaced in onCreate by the base directory with a date appended, so recordings are grouped
     * into one folder per day.
     */
    protected String storagedir = Consts.storagedir;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maphead);
        firstStart = true;
        res = getResources();
        innerBitmap = BitmapFactory.decodeResource(res, R.drawable.point);
        map_linearLayout = (LinearLayout) findViewById(R.id.map_linearLayout);
        map_recordView = (ImageButton) findViewById(R.id.map_recordView);
        map_recordView.setImageResource(start ? R.drawable.record_on : R.drawable.record_off);
        watch_timeView = (TextView) findViewById(R.id.watch_timeView);
        watch_timeView.setVisibility(View.GONE);
        map_ImHere = (ToggleButton) findViewById(R.id.map_ImHere);
        map_speedView = (TextView) findViewById(R.id.map_speedView);
        map_statusView = (TextView) findViewById(R.id.map_statusView);
        // Read the MapView attributes from the layout XML so the view can be created in code
        XmlResourceParser parser = res.getXml(R.layout.yandexmap);
        AttributeSet attrs = null;
        int eventType = -1;
        while (true) {
            try {
                eventType = parser.next();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if ((eventType == XmlPullParser.START_TAG) && parser.getName().equals("ru.yandex.yandexmapkit.MapView")) {
                attrs = Xml.asAttributeSet(parser);
                break;
            }
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }

        // The parser must stay open until the MapView constructor has read attrs, because the
        // AttributeSet reads from the live parser; it is closed only after that.
        mapView = new MapView(this, attrs);
        parser.close();
        map_linearLayout.addView(mapView);
        video_changeView = (Spinner) findViewById(R.id.video_changeView);
        video_changeView.setVisibility(View.GONE);
        watch_seekBar = (SeekBar) findViewById(R.id.watch_seekBar);
        watch_seekBar.setVisibility(View.GONE);
        watch_playButton = (ImageButton) findViewById(R.id.watch_playButton);
        watch_playButton.setVisibility(View.GONE);

        bmpCurent = BitmapFactory.decodeResource(res, R.drawable.marker);
        bmpFirst = BitmapFactory.decodeResource(res, R.drawable.first);
        bmpLast = BitmapFactory.decodeResource(res, R.drawable.last);

        settings = getPreferences(MODE_PRIVATE);
        mapView.showZoomButtons(true);
        mMapController = mapView.getMapController();
        mOverlayManager = mMapController.getOverlayManager();
        // Positions are stored as integer microdegrees. onDestroy multiplies degrees by 1E6 and
        // truncates, and this line divides by 1E6, so a latitude of 12.5 is saved as 12500000 and
        // read back as 12.5. The literals here are used only before any position has been saved.
        int locLat = settings.getInt("locLat", 56836421);
        int locLong = settings.getInt("locLong", 35905416);
        // Layer index 1 is the one treated as satellite and index 0 as the plain map; onDestroy
        // and the options menu use the same two indices, so all three must stay in step.
        mMapController
                .setCurrentMapLayer((MapLayer) (settings.getBoolean("gpsSatellite", false) ? mMapController.getListMapLayer().get(1) : mMapController
                        .getListMapLayer().get(0)));
        mMapController.setPositionAnimationTo(new GeoPoint(locLat / 1E6, locLong / 1E6));

        mMapController.setZoomCurrent(15);
        // The date format gives a four-digit year, two-digit month and two-digit day joined by
        // dots. It is appended directly to the base path, with no separator added here.
        storagedir = Consts.storagedir + String.format("%1$tY.%1$tm.%1$td", Calendar.getInstance());
        pStart = new Point();
        pFinish = new Point();

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case Consts.LOCATION_MSG:
                        // fullRoute takes the message's vector itself, so later changes the sender
                        // makes to it appear here too. findRoute must run before mLocation is read
                        // below, because it is what sets mLocation to the newest GPS fix.
                        fullRoute = (Vector<Location>) msg.obj;
                        drawingRoute = findRoute((Vector<Location>) msg.obj);
                        if (mLocation != null) {
                            p = new GeoPoint(mLocation.getLat(), mLocation.getLon());
                            // The map re-centres on the first fix after onCreate, even when follow
                            // mode is off, and after that only while goTo is set.
                            if (goTo || firstStart)
                                mMapController.setPositionAnimationTo(p);
                            if (firstStart)
                                firstStart = false;
                        }
                        showObject();
                        break;
                    case Consts.STATUS_MSG:
                        // The status code arrives as an object whose string form is parsed to an
                        // int. Each known code sets one status string, and unknown codes leave the
                        // current text unchanged.
                        int GPS_STATUS = Integer.valueOf(msg.obj.toString()).intValue();
                        switch (GPS_STATUS) {
                            case 201:
                                map_statusView.setText(getString(R.string.satellite_signal_wait));
                                break;
                            case 202:
                                map_statusView.setText(getString(R.string.satellite_signal_find));
                                break;
                            case 203:
                                map_statusView.setText(getString(R.string.gps_unavailable));
                                break;
                            case 204:
                                map_statusView.setText(getString(R.string.gps_available));
                                break;
                            case 205:
                                map_statusView.setText(getString(R.string.gps_out_of_service));
                                break;
                            case 206:
                                map_statusView.setText(getString(R.string.gps_temporarily_unavailable));
                                break;
                            case 207:
                                map_statusView.setText(getString(R.string.gps_connected));
                                break;
                            case 208:
                                map_statusView.setText(getString(R.string.gps_wait));
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        };

        map_recordView.setOnClickListener(this);
        map_ImHere.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The speed text size is stored as a string preference and parsed here on every resume, so
        // a change made in settings takes effect on return; "30" is used when nothing is stored.
        int textsize = Integer.parseInt(prefs.getString(getString(R.string.speed_size_key), "30"));
        map_speedView.setTextSize(textsize);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.map_recordView:
                // Recording is allowed only when external storage is writable; otherwise the
                // toggle state is left as it is and a toast is shown.
                if (!Environment.getExternalStorageDirectory().canWrite()) {
                    Toast.makeText(this, getString(R.string.insert_sd), Toast.LENGTH_SHORT).show();
                } else {
                    if (!start) {
                        start = true;
                        map_recordView.setImageResource(R.drawable.record_on);
                        startTime = System.currentTimeMillis();
                    } else {
                        start = false;
                        map_recordView.setImageResource(R.drawable.record_off);
                        // Stopping passes the whole current fullRoute, and createJSONFile keeps
                        // only the fixes whose timestamps fall between startTime and stopTime.
                        stopTime = System.currentTimeMillis();
                        createJSONFile(fullRoute, startTime, stopTime);
                    }
                }
                break;
            case R.id.map_ImHere:
                // Turning follow mode on centres the map at once if a GPS fix is known; otherwise
                // centring waits for the next location message.
                if (goTo) {
                    goTo = false;
                } else {
                    goTo = true;
                    if (mLocation != null) {
                        p = new GeoPoint(mLocation.getLat(), mLocation.getLon());
                        mMapController.setPositionAnimationTo(p);
                    }
                }
                break;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int actionType = event.getAction();
        switch (actionType) {
            // Any finger release anywhere in the activity turns off follow mode, so panning the
            // map stops it from snapping back. The reset happens before the event is passed on, so
            // a tap on the ImHere toggle first clears goTo and then its own click handler sets it
            // again.
            case MotionEvent.ACTION_UP:
                goTo = false;
                map_ImHere.setChecked(false);
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The saved layer flag compares the current layer with index 1, matching how onCreate
        // chooses the layer. A position is stored only when at least one location has arrived, so
        // an empty route keeps the previously saved position.
        settings = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("gpsSatellite", mMapController.getCurrentMapLayer() == mMapController.getListMapLayer().get(1));
        if (fullRoute.size() > 0) {
            editor.putInt("locLat", (int) (fullRoute.elementAt(fullRoute.size() - 1).getLatitude() * 1E6));
            editor.putInt("locLong", (int) (fullRoute.elementAt(fullRoute.size() - 1).getLongitude() * 1E6));
        }
        editor.commit();
    }

    @Override
    protected boolean isRouteDisplayed() {
        return true;
    }

    protected void showObject() {
        // The overlay is built only once, from the drawingRoute of the first location message. It
        // gets one point marker per GPS fix, plus start and end markers on the first and last
        // fixes. For a route of three fixes, that gives three point markers, then a start marker
        // on fix 0 and an end marker on fix 2.
        if (overlay == null) {
            overlay = new Overlay(mMapController);
            for (int i = 0; i < drawingRoute.size(); i++) {
                p = new GeoPoint(drawingRoute.elementAt(i).getLat(), drawingRoute.elementAt(i).getLon());
                point = new OverlayItem(p, innerBitmap);
                overlay.addOverlayItem(point);
            }

            if (drawingRoute.size() > 0) {
                p = new GeoPoint(drawingRoute.elementAt(0).getLat(), drawingRoute.elementAt(0).getLon());
                point = new OverlayItem(p, bmpFirst);
                overlay.addOverlayItem(point);
                p = new GeoPoint(drawingRoute.elementAt(drawingRoute.size() - 1).getLat(), drawingRoute.elementAt(drawingRoute.size() - 1).getLon());
                point = new OverlayItem(p, bmpLast);
                overlay.addOverlayItem(point);
            }

        }
        // On every call, including the first, a point marker is added at p. After the handler
        // runs, p holds the latest GPS position, so new fixes keep adding markers to the existing
        // overlay.
        if (p != null) {
            point = new OverlayItem(p, innerBitmap);
            overlay.addOverlayItem(point);
        }
        // The overlay is registered with the manager only when it is not already in its list, so
        // repeated calls do not add it twice.
        if (!mOverlayManager.getOverlays().contains(overlay)) {
            mOverlayManager.addOverlay(overlay);
        }
    }

    /**
     * Only fixes from the GPS provider are kept, in order, and the last one sets mLocation and the
     * speed readout. Speed arrives in metres per second and is multiplied by 3.6, so 10 m/s is
     * shown as "36.0". A non-empty list with no GPS fix shows "N/A", while an empty list leaves
     * the speed view and mLocation unchanged and returns an empty vector.
     */
    protected Vector<GeoPoint> findRoute(Vector<Location> locationVector) {
        Vector<GeoPoint> routeVector = new Vector<GeoPoint>();
        Location lastGPS = null;
        if (locationVector.size() > 0) {
            for (int i = 0; i < locationVector.size(); i++) {
                if (locationVector.elementAt(i).getProvider().equals(LocationManager.GPS_PROVIDER)) {
                    routeVector.add(new GeoPoint(locationVector.elementAt(i).getLatitude(), locationVector.elementAt(i).getLongitude()));
                    lastGPS = locationVector.elementAt(i);
                }
            }
            if (lastGPS == null) {
                speed = 0d;
                map_speedView.setText("N/A");
            } else {
                mLocation = new GeoPoint(lastGPS.getLatitude(), lastGPS.getLongitude());
                // m/s to km/h
                speed = lastGPS.getSpeed() * 3.6f;
                map_speedView.setText(String.format("%.1f", speed));
            }
        }
        return routeVector;
    }

    /**
     * Builds a bracketed list of brace-delimited records, one per fix whose time lies in the
     * inclusive range from start to stop. checkRecord puts a comma and newline before every record
     * except the first, so three matches give "[{...},\n{...},\n{...}]" and no matches still write
     * "[]".
     */
    protected void createJSONFile(Vector<Location> vector, long start, long stop) {
        try {
            StringBuilder sb = new StringBuilder();
            boolean checkRecord = false;
            sb.append("[");
            for (int i = 0; i < vector.size(); i++) {
                Location point = vector.elementAt(i);
                if ((point.getTime() >= start) && (point.getTime() <= stop)) {
                    if (!checkRecord)
                        checkRecord = true;
                    else
                        sb.append(",\n");
                    sb.append("{");
                    sb.append("accuracy:");
                    sb.append(String.valueOf(vector.elementAt(i).getAccuracy()));
                    sb.append(",");
                    sb.append("altitude:");
                    sb.append(String.valueOf(vector.elementAt(i).getAltitude()));
                    sb.append(",");
                    sb.append("bearing:");
                    sb.append(String.valueOf(vector.elementAt(i).getBearing()));
                    sb.append(",");
                    sb.append("latitude:");
                    sb.append(String.valueOf(vector.elementAt(i).getLatitude()));
                    sb.append(",");
                    sb.append("longitude:");
                    sb.append(String.valueOf(vector.elementAt(i).getLongitude()));
                    sb.append(",");
                    sb.append("speed:");
                    sb.append(String.valueOf(vector.elementAt(i).getSpeed()));
                    sb.append(",");
                    sb.append("time:");
                    sb.append(String.valueOf(vector.elementAt(i).getTime()));
                    sb.append(",");
                    sb.append("provider:");
                    sb.append(String.valueOf(vector.elementAt(i).getProvider()));
                    sb.append("}");
                }
            }
            sb.append("]");
            // The directory is created with any missing parents. The file name comes from the
            // static startTime field, not the start parameter, and an existing file of that name
            // is overwritten because append is false.
            File dir = new File(storagedir);
            if (!dir.exists())
                dir.mkdirs();
            OutputStream myOutput;
            try {
                myOutput = new BufferedOutputStream(new FileOutputStream(storagedir + "/" + String.valueOf(startTime) + ".txt", false));
                myOutput.write(sb.toString().getBytes());
                myOutput.flush();
                myOutput.close();
            } catch (FileNotFoundException e) {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time it opens. Clearing it first keeps items from piling up,
        // and it shows only the item that switches to the layer not in use.
        menu.clear();
        if (mMapController.getCurrentMapLayer() == mMapController.getListMapLayer().get(1)) {
            menu.add(0, Consts.MENU_SAT_OFF, 0, getString(R.string.map)).setIcon(android.R.drawable.ic_menu_mapmode);

        } else {
            menu.add(0, Consts.MENU_SAT_ON, 0, getString(R.string.satellite)).setIcon(android.R.drawable.ic_menu_mapmode);
        }
        menu.add(0, 101, 0, getString(R.string.about)).setIcon(android.R.drawable.ic_menu_preferences);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item 101 is the about entry added in onPrepareOptionsMenu; the two layer items set index
        // 0 or 1, matching onCreate and onDestroy. The method returns true for every item,
        // including unknown ones.
        switch (item.getItemId()) {
            case 101:
                mProgressDialog.show();
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case Consts.MENU_SAT_OFF:
                mMapController.setCurrentMapLayer((MapLayer) mMapController.getListMapLayer().get(0));
                break;
            case Consts.MENU_SAT_ON:
                mMapController.setCurrentMapLayer((MapLayer) mMapController.getListMapLayer().get(1));
                break;
        }
        return true;
    }

}
