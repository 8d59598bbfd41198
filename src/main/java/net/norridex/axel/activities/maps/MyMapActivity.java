/*
 * Shows a live GPS route and current position on either a Google or a Yandex map, chosen from
 * S.prefMapState on every onResume. onCreate builds both map views once. onResume attaches the
 * chosen view to map_linearLayout and installs mServiceHandler, which receives GPS status,
 * location lists and sensor values. Each location list is split into a drawn route of "gps" points
 * plus a current position, which MyLocationOverlay paints on Google or showObject adds as overlay
 * items on Yandex. onPause saves map mode and last position to shared preferences and detaches
 * both views. mIsGoToPressed, shared by touch handling, the ImHere button and the handler, decides
 * whether the map follows the position.
 */
package net.norridex.axel.activities.maps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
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
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.norridex.axel.R;
import net.norridex.axel.activities.BaseActivity;
import net.norridex.axel.activities.PrefActivity;
import net.norridex.axel.services.MyService;
import net.norridex.axel.services.NewTrackSaver;
import net.norridex.axel.utils.Consts;
import net.norridex.axel.utils.MyStatus;
import net.norridex.axel.utils.S;
import net.norridex.banners.AdLayout;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;

public class MyMapActivity extends BaseActivity {

    // Google
    protected MyLocationOverlay googleLocationOverlay;
    protected MapController googleMapController;
    /**
     * Latest chosen position for Google, in microdegrees; null until findGoogleRoute sees a
     * non-empty list.
     */
    protected GeoPoint googleLocation;
    /**
     * Point offset north of googleLocation by the fix accuracy; the pixel distance between the two
     * becomes the accuracy circle radius in MyLocationOverlay. Equal to googleLocation for GPS
     * fixes.
     */
    protected GeoPoint googleRadius;

    // Yandex
    protected ru.yandex.yandexmapkit.MapController yandexMapController;
    protected OverlayManager yandexOverlayManager;
    protected Overlay yandexOverlay;
    protected OverlayItem yandexOverlayItem;
    /**
     * Scratch point reused by the handler, onClick and showObject; showObject reads whatever value
     * it holds last.
     */
    protected ru.yandex.yandexmapkit.utils.GeoPoint yandexGeoPoint;
    /**
     * Latest GPS position for Yandex, in degrees; only findYandexRoute sets it, and only from a
     * "gps" fix.
     */
    protected ru.yandex.yandexmapkit.utils.GeoPoint yandexLocation;

    // App
    protected long startTime;
    protected long stopTime;
    /**
     * Kept across pause and resume, so onResume picks the matching record icon.
     */
    protected boolean mIsTrackRecordingStarted = false;
    protected static MapView googleMapView;
    protected static ru.yandex.yandexmapkit.MapView yandexMapView;
    protected double mSpeedValue;
    /**
     * Last known position in microdegrees (degrees × 1,000,000), read from preferences on each
     * resume.
     */
    protected int mLocLat;
    protected int mLocLong;
    /**
     * Follow mode: when true, each new location pans the map to it. Cleared by any touch release
     * in dispatchTouchEvent.
     */
    protected boolean mIsGoToPressed = true;
    protected Resources mResources;
    protected Bitmap bmpPoint;
    protected Bitmap bmpCurrent;
    protected Bitmap bmpFirst;
    protected Bitmap bmpLast;
    protected BroadcastReceiver batteryReceiver;
    protected static ImageButton map_recordView;
    protected ToggleButton map_ImHere;
    protected TextView map_statusView;
    protected TextView map_speedView;
    protected TextView map_coordsView;
    protected TextView map_batteryView;
    protected TextView watch_timeView;
    protected ImageButton watch_playButton;
    protected SeekBar watch_seekBar;
    protected Spinner video_changeView;
    protected LinearLayout map_linearLayout;
    /**
     * Most recent location list from the service; onPause stores its last element as the saved
     * position.
     */
    protected List<Location> fullRouteList;
    protected List<GeoPoint> googleRouteList;
    /**
     * Route drawn by MyLocationOverlay, rebuilt by findGoogleRoute from each LOCATION_MSG.
     */
    protected List<GeoPoint> googleDrawingRoute;
    protected List<ru.yandex.yandexmapkit.utils.GeoPoint> yandexRouteList;
    protected List<ru.yandex.yandexmapkit.utils.GeoPoint> yandexDrawingRoute;
    /**
     * Scratch pixel points reused by every draw call to avoid allocating per segment.
     */
    protected Point pStart;
    protected Point pFinish;
    /**
     * Set true on each resume; cleared once the first location after resume has centred the map.
     */
    protected boolean mapFirstStart;

    protected AdLayout banner_adview_map;

    /**
     * Decodes marker bitmaps, creates the route lists, and builds both map views up front so
     * onResume only has to attach one.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.activity_maphead);

        mResources = getResources();

        bmpPoint = BitmapFactory.decodeResource(mResources, R.drawable.point);
        bmpCurrent = BitmapFactory.decodeResource(mResources, R.drawable.marker);
        bmpFirst = BitmapFactory.decodeResource(mResources, R.drawable.first);
        bmpLast = BitmapFactory.decodeResource(mResources, R.drawable.last);

        fullRouteList = new ArrayList<Location>();
        googleRouteList = new ArrayList<GeoPoint>();
        googleDrawingRoute = new ArrayList<GeoPoint>();
        yandexRouteList = new ArrayList<ru.yandex.yandexmapkit.utils.GeoPoint>();
        yandexDrawingRoute = new ArrayList<ru.yandex.yandexmapkit.utils.GeoPoint>();

        googleMapView = new MapView(this, "YOUR_MAPS_API_KEY");
        googleMapView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        googleMapView.setClickable(true);
        // Read the Yandex MapView attributes from its layout XML
        AttributeSet attrs = null;
        // The Yandex MapView constructor takes an AttributeSet, so this walks the layout XML until
        // the START_TAG named ru.yandex.yandexmapkit.MapView and wraps the parser at that
        // position.
        XmlResourceParser parser = mResources.getXml(R.layout.view_yandexmap);
        int eventType = 0;
        // The loop ends only at that tag or at END_DOCUMENT; if the tag is never found attrs stays
        // null and the view is built with null attributes.
        do {
            try {
                eventType = parser.next();
            } catch (XmlPullParserException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            if (eventType == XmlPullParser.START_TAG && parser.getName().equals("ru.yandex.yandexmapkit.MapView")) {
                attrs = Xml.asAttributeSet(parser);
                break;
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        } while (true);
        yandexMapView = new ru.yandex.yandexmapkit.MapView(this, attrs);
        // Closed only after the constructor, because the attribute set reads from the parser's
        // current position.
        parser.close();
    }

    /**
     * Views are looked up and the map is configured on every resume, so a change of map provider
     * in settings takes effect when returning from PrefActivity.
     */
    @Override
    protected void onResume() {
        super.onResume();

        mapFirstStart = true;

        map_linearLayout = (LinearLayout) findViewById(R.id.map_linearLayout);
        map_recordView = (ImageButton) findViewById(R.id.map_recordView);
        // Icon reflects recording state kept from before the pause: stop icon while recording,
        // start icon otherwise.
        map_recordView.setImageResource(mIsTrackRecordingStarted ? R.drawable.record_stop : R.drawable.record_start);
        watch_timeView = (TextView) findViewById(R.id.watch_timeView);
        watch_timeView.setVisibility(View.GONE);
        map_ImHere = (ToggleButton) findViewById(R.id.map_ImHere);
        map_speedView = (TextView) findViewById(R.id.map_speedView);
        map_coordsView = (TextView) findViewById(R.id.map_coordsView);
        map_batteryView = (TextView) findViewById(R.id.map_batteryView);
        map_statusView = (TextView) findViewById(R.id.map_statusView);
        banner_adview_map = (AdLayout) findViewById(R.id.banner_adview_map);

        if (S.prefMapState.equals(Consts.MAP_STATE_GOOGLE)) {
            map_linearLayout.addView(googleMapView);
            googleLocationOverlay = new MyLocationOverlay();
            // Each resume creates a new overlay; clearing first keeps exactly one
            // MyLocationOverlay on the map.
            googleMapView.getOverlays().clear();
            googleMapView.getOverlays().add(googleLocationOverlay);
            googleMapView.setBuiltInZoomControls(true);
            googleMapView.setSatellite(mSharedPreferences.getBoolean(Consts.PREF_SATELLITE, false));
            googleMapView.setTraffic(mSharedPreferences.getBoolean(Consts.PREF_TRAFFIC, false));
            googleMapView.setLongClickable(true);
            googleMapController = googleMapView.getController();
            // Stored values are microdegrees, matching the Google GeoPoint constructor directly,
            // e.g. 55750000 is 55.75°.
            mLocLat = mSharedPreferences.getInt(Consts.PREF_LAT, Consts.PREF_DEFAULT_LAT);
            mLocLong = mSharedPreferences.getInt(Consts.PREF_LNG, Consts.PREF_DEFAULT_LNG);
            googleMapController.setCenter(new GeoPoint(mLocLat, mLocLong));
            googleMapController.setZoom(15);
        } else {
            map_linearLayout.addView(yandexMapView);
            yandexMapView.showZoomButtons(true);
            yandexMapController = yandexMapView.getMapController();
            yandexOverlayManager = yandexMapController.getOverlayManager();
            mLocLat = mSharedPreferences.getInt(Consts.PREF_LAT, Consts.PREF_DEFAULT_LAT);
            mLocLong = mSharedPreferences.getInt(Consts.PREF_LNG, Consts.PREF_DEFAULT_LNG);
            // Layer index 1 is treated as satellite and index 0 as the plain map; onPause and both
            // menu methods use the same convention.
            yandexMapController.setCurrentMapLayer((MapLayer) (
                    mSharedPreferences.getBoolean(Consts.PREF_SATELLITE, false) ?
                            yandexMapController.getListMapLayer().get(1) :
                            yandexMapController.getListMapLayer().get(0)));
            // The Yandex GeoPoint takes degrees, so microdegrees are divided by 1,000,000:
            // 55750000 becomes 55.75.
            yandexMapController.setPositionAnimationTo(
                    new ru.yandex.yandexmapkit.utils.GeoPoint(
                            (double) mLocLat / 1000000,
                            (double) mLocLong / 1000000));
            yandexMapController.setZoomCurrent(15);
        }

        video_changeView = (Spinner) findViewById(R.id.video_changeView);
        video_changeView.setVisibility(View.GONE);
        watch_seekBar = (SeekBar) findViewById(R.id.watch_seekBar);
        watch_seekBar.setVisibility(View.GONE);
        watch_playButton = (ImageButton) findViewById(R.id.watch_playButton);
        watch_playButton.setVisibility(View.GONE);

        pStart = new Point();
        pFinish = new Point();

        // Runs on the main thread. STATUS_MSG carries a MyStatus, LOCATION_MSG an
        // ArrayList<Location>, and SENSOR_CHANGED_MSG a value whose toString parses as a double.
        mServiceHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Runs on the main thread, so it may update views directly.
                switch (msg.what) {
                    case Consts.STATUS_MSG:
                        MyStatus GPS_STATUS = (MyStatus) msg.obj;
                        switch (GPS_STATUS.status) {
                            case MyStatus.GPS_AVAILABLE_ID:
                                map_statusView.setText(getString(R.string.gps_available));
                                break;
                            case MyStatus.GPS_OUT_OF_SERVICE_ID:
                                map_statusView.setText(getString(R.string.gps_out_of_service));
                                break;
                            case MyStatus.GPS_TEMPORARILY_UNAVAILABLE_ID:
                                map_statusView.setText(getString(R.string.gps_temporarily_unavailable));
                                break;
                            case MyStatus.GPS_SIGNAL_WAIT_ID:
                                map_statusView.setText(getString(R.string.gps_signal_wait));
                                break;
                            case MyStatus.GPS_UNAVAILABLE_ID:
                                map_statusView.setText(getString(R.string.gps_unavailable));
                                break;
                            case MyStatus.GPS_CONNECTED_ID:
                                // Only the connected state shows a satellite count, e.g. the
                                // connected text followed by "(7 " and the sats string.
                                map_statusView.setText(getString(R.string.gps_connected) +
                                        " (" + GPS_STATUS.satellites + " " + getString(R.string.sats) + ")");
                                break;
                        }
                        break;
                    case Consts.LOCATION_MSG:
                        // The list reference from the message is kept as is; onPause reads its
                        // last element.
                        fullRouteList = (ArrayList<Location>) msg.obj;
                        if (S.prefMapState.equals(Consts.MAP_STATE_GOOGLE)) {
                            // findGoogleRoute also updates googleLocation, googleRadius and the
                            // speed and coordinate views, so the follow checks below must run
                            // after it.
                            googleDrawingRoute = findGoogleRoute((ArrayList<Location>) msg.obj);
                            if (googleLocation != null && mIsGoToPressed) {
                                googleMapController.animateTo(googleLocation);
                            }
                            // The first location after resume centres the map instantly even when
                            // follow mode is off.
                            if (mapFirstStart && googleLocation != null) {
                                googleMapController.setCenter(googleLocation);
                                mapFirstStart = false;
                            }
                        } else {
                            yandexDrawingRoute = findYandexRoute((ArrayList<Location>) msg.obj);
                            if (yandexLocation != null) {
                                yandexGeoPoint = new ru.yandex.yandexmapkit.utils.GeoPoint(
                                        yandexLocation.getLat(),
                                        yandexLocation.getLon());
                                // Pans when following, or for the first location after resume; the
                                // null checks only matter in the second case.
                                if (mIsGoToPressed
                                        || (mapFirstStart && yandexMapController != null && yandexGeoPoint != null)) {
                                    yandexMapController.setPositionAnimationTo(yandexGeoPoint);
                                }
                                if (mapFirstStart) {
                                    mapFirstStart = false;
                                }
                            }
                            // Called for every location message, even when there is no GPS
                            // position yet.
                            showObject();
                        }
                        break;
                    case Consts.SENSOR_CHANGED_MSG:
                        // The payload is parsed from its text form. With the G-sensor setting on
                        // and sensitivity "15", a force of 16.2 marks the current file important
                        // and shows a toast; 14.9 does nothing.
                        double mTotalForce = Double.valueOf(msg.obj.toString());
                        if (S.prefGsensorState.equals(Consts.GSENSOR_STATE_TRUE)) {
                            if (mTotalForce >= Integer.valueOf(S.prefGsensorSensitivity)) {
                                MyService.mIsFileImportant = true;
                                mToastHandler.sendMessage(mToastHandler.obtainMessage(Consts.TOAST_MSG, getString(R.string.important)));
                            }
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        };

        // The activity itself is the listener; both buttons are handled in onClick by view id.
        map_recordView.setOnClickListener(this);
        map_ImHere.setOnClickListener(this);

        map_speedView.setTextSize(S.prefTextSize);

        if (S.prefBatteryState.equals(Consts.BATTERY_STATE_TRUE)) {
            batteryReceiver = new BroadcastReceiver() {
                int level = -1;

                @Override
                public void onReceive(Context context, Intent intent) {
                    // Reads the "level" extra, or -1 if the intent lacks it.
                    level = intent.getIntExtra("level", -1);
                    map_batteryView.setText(getString(R.string.battery) + " " + level + "%");
                    if (level > 50) {
                        map_batteryView.setTextColor(0xFFFFFF00 - ((level * 0xFF / 50) * 0x00010000));
                    } else {
                        // At or below 50 the green channel rises from 0 to 255, shifting the text
                        // from red at 0 to yellow at 50; e.g. level 25 gives 25*255/50 = 127,
                        // colour 0xFFFF7F00.
                        map_batteryView.setTextColor(0xFFFF0000 + ((level * 0xFF / 50) * 0x0100));
                    }
                }
            };
            IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            registerReceiver(batteryReceiver, batteryFilter);
        } else {
            map_batteryView.setText("");
            map_batteryView.setTextColor(Color.TRANSPARENT);
        }
    }

    /**
     * Saves map settings before the activity leaves the screen, then releases the receiver and the
     * map views.
     */
    @Override
    protected void onPause() {
        super.onPause();

        mEditor = mSharedPreferences.edit();

        if (S.prefMapState.equals(Consts.MAP_STATE_GOOGLE)) {
            mEditor.putBoolean(Consts.PREF_SATELLITE, googleMapView.isSatellite());
            mEditor.putBoolean(Consts.PREF_TRAFFIC, googleMapView.isTraffic());
        } else {
            // Satellite mode on Yandex is stored as whether layer 1 is the current layer.
            mEditor.putBoolean(Consts.PREF_SATELLITE,
                    (yandexMapController.getCurrentMapLayer() == yandexMapController.getListMapLayer().get(1)));
            // Only the Yandex branch saves the last position; an empty list leaves the previous
            // value. Degrees become truncated microdegrees, e.g. 55.75 is stored as 55750000.
            if (fullRouteList.size() > 0) {
                mEditor.putInt(Consts.PREF_LAT, (int) (1000000 * fullRouteList.get(fullRouteList.size() - 1).getLatitude()));
                mEditor.putInt(Consts.PREF_LNG, (int) (1000000 * fullRouteList.get(fullRouteList.size() - 1).getLongitude()));
            }
        }

        mEditor.commit();

        if (S.prefBatteryState.equals(Consts.BATTERY_STATE_TRUE)) {
            // Unregistered under the same setting that registered it in onResume.
            unregisterReceiver(batteryReceiver);
            map_batteryView.setText("");
            map_batteryView.setTextColor(Color.TRANSPARENT);
        }

        // Only one view was added, but removing both detaches whichever it was, so the next
        // onResume can add a view that no longer has a parent.
        map_linearLayout.removeView(yandexMapView);
        map_linearLayout.removeView(googleMapView);
    }

    /**
     * The record button toggles recording and the ImHere button toggles follow mode.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.map_recordView:
                // Recording needs writable external storage; otherwise a toast asks for a card and
                // the state stays unchanged.
                if (!Environment.getExternalStorageDirectory().canWrite()) {
                    mToastHandler.sendMessage(mToastHandler.obtainMessage(Consts.TOAST_MSG, getString(R.string.insert_sd)));
                } else {
                    if (!mIsTrackRecordingStarted) {
                        mIsTrackRecordingStarted = true;
                        map_recordView.setImageResource(R.drawable.record_stop);
                        startTime = System.currentTimeMillis();
                    } else {
                        mIsTrackRecordingStarted = false;
                        map_recordView.setImageResource(R.drawable.record_start);
                        stopTime = System.currentTimeMillis();
                        // On stop, MyService.mLocationList and the stop time go to a
                        // NewTrackSaver, which is executed right away.
                        NewTrackSaver ts = new NewTrackSaver(this, MyService.mLocationList, stopTime);
                        ts.execute();
                    }
                }
                break;
            case R.id.map_ImHere:
                // Turning follow mode on also pans at once to the last known position for the
                // active map, if there is one.
                if (mIsGoToPressed) {
                    mIsGoToPressed = false;
                } else {
                    mIsGoToPressed = true;
                    if (S.prefMapState.equals(Consts.MAP_STATE_GOOGLE)) {
                        if (googleLocation != null) {
                            googleMapController.animateTo(googleLocation);
                        }
                    } else {
                        if (yandexLocation != null) {
                            yandexGeoPoint = new ru.yandex.yandexmapkit.utils.GeoPoint(
                                    yandexLocation.getLat(),
                                    yandexLocation.getLon());
                            yandexMapController.setPositionAnimationTo(yandexGeoPoint);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Every touch release anywhere in the activity, including after dragging the map, turns
     * following off and unchecks map_ImHere. This runs before the touched view handles the
     * release, so a tap on map_ImHere reaches onClick with mIsGoToPressed already false and turns
     * following on.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                mIsGoToPressed = false;
                map_ImHere.setChecked(false);
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    protected boolean isRouteDisplayed() {
        return true;
    }

    /**
     * Returns the Google route built from "gps" points only, in microdegrees. As a side effect it
     * picks the current position, accuracy point, speed and coordinate text from the newest GPS
     * fix and the newest fix from any other provider. An empty list returns an empty route and
     * changes no state.
     */
    protected List<GeoPoint> findGoogleRoute(ArrayList<Location> fullPointsList) {
        List<GeoPoint> Route = new ArrayList<GeoPoint>();

        if (fullPointsList.size() > 0) {
            Location lastGPS = null;
            Location lastGSM = null;
            for (int i = 0; i < fullPointsList.size(); i++) {
                if (fullPointsList.get(i).getProvider().equals("gps")) {
                    Route.add(new GeoPoint((int) (fullPointsList.get(i).getLatitude() * 1000000),
                            (int) (fullPointsList.get(i).getLongitude() * 1000000)));
                    lastGPS = fullPointsList.get(i);
                } else {
                    lastGSM = fullPointsList.get(i);
                }
            }
            // Only non-GPS fixes: position comes from the network fix, speed shows "N/A" and
            // coordinates show "N/A" or stay blank.
            if (lastGPS == null && lastGSM != null) {
                // use GSM
                googleLocation = new GeoPoint(
                        (int) (lastGSM.getLatitude() * 1000000),
                        (int) (lastGSM.getLongitude() * 1000000));
                // Accuracy in metres is turned into latitude degrees at 9 microdegrees per metre:
                // a 100 m accuracy at 55.75 gives 55.7509, i.e. 55750900, which draw turns into
                // the circle radius.
                googleRadius = new GeoPoint(
                        (int) ((lastGSM.getLatitude() +
                                lastGSM.getAccuracy() * 9 / 1000000) *
                                1000000),
                        (int) (lastGSM.getLongitude() * 1000000));
                mSpeedValue = 0;
                map_speedView.setText("N/A");
                if (S.prefCoordsState.equals(Consts.COORDS_STATE_TRUE)) {
                    map_coordsView.setText("N/A");
                } else {
                    map_coordsView.setText("");
                }
            } else if (lastGPS != null && lastGSM == null) {
                // use GPS
                googleLocation = new GeoPoint(
                        (int) (lastGPS.getLatitude() * 1000000),
                        (int) (lastGPS.getLongitude() * 1000000));
                googleRadius = googleLocation;
                // Speed in m/s becomes km/h: 10 m/s / 1000 * 3600 = 36.0, shown as "36.0".
                mSpeedValue = lastGPS.getSpeed() / 1000 * 3600;
                map_speedView.setText(String.format("%.1f", mSpeedValue));
                if (S.prefCoordsState.equals(Consts.COORDS_STATE_TRUE)) {
                    map_coordsView.setText(String.format(
                            "%.6f\n" +
                                    "%.6f",
                            lastGPS.getLatitude(),
                            lastGPS.getLongitude()));
                } else {
                    map_coordsView.setText("");
                }
            } else if (lastGPS != null && lastGSM != null) {
                // With both kinds present, GPS is kept unless the network fix is at least 3000 ms
                // newer. GPS at 10000 ms and network at 12500 ms gives 2500, so GPS is used;
                // network at 14000 ms gives 4000, so the network fix is used.
                if (lastGSM.getTime() - lastGPS.getTime() < 3000) {
                    // use GPS
                    googleLocation = new GeoPoint(
                            (int) (lastGPS.getLatitude() * 1000000),
                            (int) (lastGPS.getLongitude() * 1000000));
                    googleRadius = googleLocation;
                    mSpeedValue = lastGPS.getSpeed() / 1000 * 3600;
                    map_speedView.setText(String.format("%.1f", mSpeedValue));
                    if (S.prefCoordsState.equals(Consts.COORDS_STATE_TRUE)) {
                        map_coordsView.setText(String.format(
                                "%.6f\n" +
                                        "%.6f",
                                lastGPS.getLatitude(),
                                lastGPS.getLongitude()));
                    } else {
                        map_coordsView.setText("");
                    }
                } else {
                    // use GSM
                    googleLocation = new GeoPoint(
                            (int) (lastGSM.getLatitude() * 1000000),
                            (int) (lastGSM.getLongitude() * 1000000));
                    googleRadius = new GeoPoint(
                            (int) ((lastGSM.getLatitude() +
                                    lastGSM.getAccuracy() * 9 / 1000000) *
                                    1000000),
                            (int) (lastGSM.getLongitude() * 1000000));
                    mSpeedValue = 0;
                    map_speedView.setText("N/A");
                    if (S.prefCoordsState.equals(Consts.COORDS_STATE_TRUE)) {
                        map_coordsView.setText("N/A");
                    } else {
                        map_coordsView.setText("");
                    }
                }
            }
        }
        return Route;
    }

    /**
     * Yandex counterpart of findGoogleRoute: points stay in degrees, and fixes from other
     * providers are ignored, so the position only ever comes from GPS.
     */
    protected List<ru.yandex.yandexmapkit.utils.GeoPoint> findYandexRoute(ArrayList<Location> fullPointsList) {
        List<ru.yandex.yandexmapkit.utils.GeoPoint> Route = new ArrayList<ru.yandex.yandexmapkit.utils.GeoPoint>();

        if (fullPointsList.size() > 0) {
            Location lastGPS = null;
            for (int i = 0; i < fullPointsList.size(); i++) {
                if (fullPointsList.get(i).getProvider().equals("gps")) {
                    Route.add(new ru.yandex.yandexmapkit.utils.GeoPoint(fullPointsList.get(i).getLatitude(),
                            fullPointsList.get(i).getLongitude()));
                    lastGPS = fullPointsList.get(i);
                }
            }

            // Without a GPS fix yandexLocation keeps its previous value while speed and
            // coordinates show "N/A".
            if (lastGPS == null) {
                // no GPS fix; GSM points are not used for Yandex Maps
                mSpeedValue = 0;
                map_speedView.setText("N/A");
                if (S.prefCoordsState.equals(Consts.COORDS_STATE_TRUE)) {
                    map_coordsView.setText("N/A");
                } else {
                    map_coordsView.setText("");
                }
            } else {
                // use GPS
                yandexLocation = new ru.yandex.yandexmapkit.utils.GeoPoint(
                        lastGPS.getLatitude(),
                        lastGPS.getLongitude());
                // Same m/s to km/h conversion as for Google: 10 m/s gives 36.0.
                mSpeedValue = 3.6f * lastGPS.getSpeed();
                map_speedView.setText(String.format("%.1f", mSpeedValue));
                if (S.prefCoordsState.equals(Consts.COORDS_STATE_TRUE)) {
                    map_coordsView.setText(String.format(
                            "%.6f\n" +
                                    "%.6f",
                            lastGPS.getLatitude(),
                            lastGPS.getLongitude()));
                } else {
                    map_coordsView.setText("");
                }
            }
        }
        return Route;
    }

    /**
     * Paints the Google route, its first and last markers, the current position marker and the
     * accuracy circle on every map redraw, reading the activity's fields directly.
     */
    protected class MyLocationOverlay extends com.google.android.maps.Overlay {
        @Override
        public boolean draw(Canvas canvas,
                            MapView mapView,
                            boolean shadow,
                            long when) {
            super.draw(canvas, mapView, shadow);
            Paint blackPaint = new Paint();
            blackPaint.setColor(Color.BLACK);

            Paint routePaint = new android.graphics.Paint();
            routePaint.setAntiAlias(true);
            // Alpha 30 of 255 makes the route lines and the accuracy circle faint red.
            routePaint.setARGB(30, 255, 0, 0);
            routePaint.setStrokeWidth(3f);

            // Joins each point to the next; with 0 or 1 points the bound is at most 0, so no lines
            // are drawn.
            for (int f = 0; f < googleDrawingRoute.size() - 1; f++) {
                mapView.getProjection().toPixels(googleDrawingRoute.get(f), pStart);
                mapView.getProjection().toPixels(googleDrawingRoute.get(f + 1), pFinish);
                canvas.drawLine(pStart.x, pStart.y,
                        pFinish.x, pFinish.y,
                        routePaint);
            }

            if (googleDrawingRoute.size() > 0) {
                mapView.getProjection().toPixels(googleDrawingRoute.get(0), pStart);
                mapView.getProjection().toPixels(googleDrawingRoute.get(googleDrawingRoute.size() - 1), pFinish);

                // Markers are anchored bottom-centre: a 32x48 bitmap at pixel (100, 200) is drawn
                // from (84, 152), so its tip sits on the point.
                canvas.drawBitmap(bmpFirst,
                        pStart.x - bmpFirst.getWidth() / 2,
                        pStart.y - bmpFirst.getHeight(), blackPaint);

                canvas.drawBitmap(bmpLast,
                        pFinish.x - bmpLast.getWidth() / 2,
                        pFinish.y - bmpLast.getHeight(), blackPaint);
            }

            if (googleLocation != null && googleRadius != null) {
                mapView.getProjection().toPixels(googleLocation, pStart);
                canvas.drawBitmap(bmpCurrent,
                        pStart.x - bmpCurrent.getWidth() / 2,
                        pStart.y - bmpCurrent.getHeight(), blackPaint);
            }

            // Circle radius is the pixel distance between the position and googleRadius; for GPS
            // fixes both are the same point, so the radius is 0. The marker is drawn after the
            // circle so it stays on top.
            if (googleLocation != null && googleRadius != null) {
                mapView.getProjection().toPixels(googleLocation, pStart);
                mapView.getProjection().toPixels(googleRadius, pFinish);
                canvas.drawCircle(pStart.x, pStart.y,
                        (int) Math.sqrt((pStart.x - pFinish.x) * (pStart.x - pFinish.x) +
                                (pStart.y - pFinish.y) * (pStart.y - pFinish.y)),
                        routePaint);
                canvas.drawBitmap(bmpCurrent,
                        pStart.x - bmpCurrent.getWidth() / 2,
                        pStart.y - bmpCurrent.getHeight(), blackPaint);
            }

            return true;
        }
    }

    /**
     * Builds the Yandex overlay on the first call only: one bmpPoint item per route point plus
     * first and last markers. Later calls only append a point. The route passed in later messages
     * is not re-added.
     */
    protected void showObject() {
        if (yandexOverlay == null) {
            yandexOverlay = new Overlay(yandexMapController);

            for (int j = 0; j < yandexDrawingRoute.size(); j++) {
                yandexGeoPoint = new ru.yandex.yandexmapkit.utils.GeoPoint(
                        yandexDrawingRoute.get(j).getLat(),
                        yandexDrawingRoute.get(j).getLon());
                yandexOverlayItem = new OverlayItem(yandexGeoPoint, bmpPoint);
                yandexOverlay.addOverlayItem(yandexOverlayItem);
            }

            if (yandexDrawingRoute.size() > 0) {
                yandexGeoPoint = new ru.yandex.yandexmapkit.utils.GeoPoint(
                        yandexDrawingRoute.get(0).getLat(),
                        yandexDrawingRoute.get(0).getLon());
                yandexOverlayItem = new OverlayItem(yandexGeoPoint, bmpFirst);
                yandexOverlay.addOverlayItem(yandexOverlayItem);

                yandexGeoPoint = new ru.yandex.yandexmapkit.utils.GeoPoint(
                        yandexDrawingRoute.get(yandexDrawingRoute.size() - 1).getLat(),
                        yandexDrawingRoute.get(yandexDrawingRoute.size() - 1).getLon());
                yandexOverlayItem = new OverlayItem(yandexGeoPoint, bmpLast);
                yandexOverlay.addOverlayItem(yandexOverlayItem);
            }
        }

        // Adds a bmpPoint item at whatever yandexGeoPoint holds, which after a handler message is
        // the latest GPS position. It needs an item to exist already, so nothing is added while
        // the route was empty when the overlay was built.
        if (yandexGeoPoint != null && yandexOverlay != null && yandexOverlayItem != null) {
            yandexOverlayItem = new OverlayItem(yandexGeoPoint, bmpPoint);
            yandexOverlay.addOverlayItem(yandexOverlayItem);
        }

        // The overlay is registered with the manager once; the check stops the same overlay being
        // added again.
        if (!yandexOverlayManager.getOverlays().contains(yandexOverlay)) {
            yandexOverlayManager.addOverlay(yandexOverlay);
        }
    }

    /**
     * Rebuilt on each display so every toggle offers the opposite of the current state. Traffic
     * items exist only for the Google map.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        if (S.prefMapState.equals(Consts.MAP_STATE_GOOGLE)) {
            if (googleMapView.isSatellite()) {
                menu.add(0, Consts.MENU_SAT_OFF, 0, getString(R.string.map)).setIcon(android.R.drawable.ic_menu_mapmode);
            } else {
                menu.add(0, Consts.MENU_SAT_ON, 0, getString(R.string.satellite)).setIcon(android.R.drawable.ic_menu_mapmode);
            }
            if (!googleMapView.isTraffic()) {
                menu.add(0, Consts.MENU_TRAF_ON, 0, getString(R.string.traffic_on)).setIcon(android.R.drawable.ic_menu_compass);
            } else {
                menu.add(0, Consts.MENU_TRAF_OFF, 0, getString(R.string.traffic_off)).setIcon(android.R.drawable.ic_menu_compass);
            }
        } else {
            if (yandexMapController.getCurrentMapLayer() == yandexMapController.getListMapLayer().get(1)) { // Sputnik
                menu.add(0, Consts.MENU_SAT_OFF, 0, getString(R.string.map)).setIcon(android.R.drawable.ic_menu_mapmode);
            } else {
                menu.add(0, Consts.MENU_SAT_ON, 0, getString(R.string.satellite)).setIcon(android.R.drawable.ic_menu_mapmode);
            }
        }
        menu.add(0, Consts.MENU_PREF, 0, getString(R.string.settings)).setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(0, Consts.MENU_EXIT, 0, getString(R.string.exit)).setIcon(android.R.drawable.ic_lock_power_off);
        return true;
    }

    /**
     * Handles items from onPrepareOptionsMenu for the active map and returns true for every item,
     * including unrecognised ones.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (S.prefMapState.equals(Consts.MAP_STATE_GOOGLE)) {
            switch (item.getItemId()) {
                case Consts.MENU_SAT_OFF:
                    googleMapView.setSatellite(false);
                    break;
                case Consts.MENU_SAT_ON:
                    googleMapView.setSatellite(true);
                    break;
                case Consts.MENU_TRAF_ON:
                    googleMapView.setTraffic(true);
                    break;
                case Consts.MENU_TRAF_OFF:
                    googleMapView.setTraffic(false);
                    break;
                case Consts.MENU_PREF:
                    // The progress dialog is shown before PrefActivity starts and is not dismissed
                    // here.
                    mProgressDialog.show();
                    startActivity(new Intent(this, PrefActivity.class));
                    break;
                case Consts.MENU_EXIT:
                    // Exit stops the service and broadcasts an intent with action "kill" and a
                    // type built from the package name; this method does not finish the activity
                    // itself.
                    stopMyService();
                    Intent intent = new Intent("kill");
                    intent.setType("content/" + getPackageName());
                    sendBroadcast(intent);
                    break;
            }
        } else {
            switch (item.getItemId()) {
                case Consts.MENU_SAT_OFF:
                    yandexMapController.setCurrentMapLayer((MapLayer) yandexMapController.getListMapLayer().get(0));
                    break;
                case Consts.MENU_SAT_ON:
                    yandexMapController.setCurrentMapLayer((MapLayer) yandexMapController.getListMapLayer().get(1));
                    break;
                case Consts.MENU_PREF:
                    mProgressDialog.show();
                    startActivity(new Intent(this, PrefActivity.class));
                    break;
                case Consts.MENU_EXIT:
                    stopMyService();
                    Intent intent = new Intent("kill");
                    intent.setType("content/" + getPackageName());
                    sendBroadcast(intent);
                    break;
            }
        }
        return true;
    }

    /**
     * Opens a Flurry session and logs an event named after this class's simple name; onStop closes
     * the session.
     */
    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.logEvent(this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

}
