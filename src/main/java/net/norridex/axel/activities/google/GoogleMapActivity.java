/*
 * Shows a Google map with the recorded route, the current position and a speed readout, and saves
 * part of the route to a text file on external storage. Location data arrives as messages on
 * mHandler: each location message replaces fullRoute, and findRoute turns it into GPS-only drawing
 * points while also setting the current position, accuracy radius and speed text.
 * MyLocationOverlay reads those shared fields each time the map redraws. The record button marks a
 * start and stop time, and stopping writes the fixes inside that window through createJSONFile.
 * Map mode, traffic and the last known point are kept in activity preferences and restored by
 * onCreate.
 */
package net.norridex.axel.activities.google;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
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

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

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

public class GoogleMapActivity extends BaseActivity {
	
	/**
	 * Static, so the recording state and its start time survive the activity being recreated;
	 * onCreate reads start to pick the record icon.
	 */
	protected static long startTime = 0, stopTime = 0;
	protected static boolean start = false;
	protected MapView mapView;
	protected MapController mapController;
	protected Bitmap bmpCurent, bmpFirst, bmpLast;
	protected Point pStart, pFinish;
	/**
	 * Follow mode: while true, each location update animates the map to mLocation. It is cleared
	 * on any touch release in dispatchTouchEvent.
	 */
	protected static boolean goTo = false;
	protected SharedPreferences settings;
	protected LinearLayout map_linearLayout;
	protected ImageButton map_recordView;
	protected ImageButton watch_playButton;
	protected TextView map_statusView;
	protected TextView map_speedView;
	protected TextView watch_timeView;
	protected ToggleButton map_ImHere;
	/**
	 * True until the first location update with a known position centers the map once.
	 */
	protected boolean firstStart;
	protected int speedmark = 0;
	/**
	 * mLocation is the marker position, and mRadius is a point whose pixel distance from it sets
	 * the drawn accuracy circle; both are set only by findRoute.
	 */
	protected GeoPoint mLocation, mRadius;
	protected SeekBar watch_seekBar;
	protected Spinner video_changeView;

	protected Vector<GeoPoint> routeVector = new Vector<GeoPoint>(); 
	protected Vector<Location> locationVector = new Vector<Location>(); 
	/**
	 * Holds the whole location list from the last LOCATION_MSG. It is read by createJSONFile and
	 * onDestroy and replaced on each message, not appended to.
	 */
	protected Vector<Location> fullRoute = new Vector<Location>();
	/**
	 * GPS-only points built by findRoute; the overlay joins them with line segments.
	 */
	protected Vector<GeoPoint> drawingRoute = new Vector<GeoPoint>();
	
	protected MyLocationOverlay myLocationOverlay;
	protected double speed = 0; 
	protected String storagedir = Consts.storagedir;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maphead);
        firstStart = true;

        map_linearLayout = (LinearLayout)findViewById(R.id.map_linearLayout);
        map_recordView = (ImageButton)findViewById(R.id.map_recordView);
        map_recordView.setImageResource(start ? R.drawable.record_on : R.drawable.record_off);
        watch_timeView = (TextView)findViewById(R.id.watch_timeView);
        watch_timeView.setVisibility(View.GONE);
        map_ImHere = (ToggleButton)findViewById(R.id.map_ImHere);
        map_speedView = (TextView)findViewById(R.id.map_speedView);
        map_statusView = (TextView)findViewById(R.id.map_statusView);
        
        mapView = new MapView(this, "YOUR_MAPS_API_KEY");
        mapView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        mapView.setClickable(true);
        map_linearLayout.addView(mapView);
        
        video_changeView = (Spinner)findViewById(R.id.video_changeView);
        video_changeView.setVisibility(View.GONE);
        watch_seekBar = (SeekBar)findViewById(R.id.watch_seekBar);
        watch_seekBar.setVisibility(View.GONE);
        watch_playButton = (ImageButton)findViewById(R.id.watch_playButton);
        watch_playButton.setVisibility(View.GONE);

        bmpCurent = BitmapFactory.decodeResource(getResources(), R.drawable.marker);
        bmpFirst = BitmapFactory.decodeResource(getResources(), R.drawable.first);
        bmpLast = BitmapFactory.decodeResource(getResources(), R.drawable.last);
        myLocationOverlay = new MyLocationOverlay();
    	// Clearing first leaves MyLocationOverlay as the only overlay, so the route is not drawn
    	// twice.
    	mapView.getOverlays().clear();
        mapView.getOverlays().add(myLocationOverlay);
        mapView.setBuiltInZoomControls(true);
        settings = getPreferences(0);
        mapView.setSatellite(settings.getBoolean("gpsSatellite", false));
        mapView.setTraffic(settings.getBoolean("gpsTraffic", false));
        mapView.setLongClickable(true);
        mapView.buildDrawingCache();
        mapController = mapView.getController();
        
        // Saved coordinates are integer microdegrees, the unit GeoPoint takes, as written by
        // onDestroy.
        int locLat = settings.getInt("locLat", 56836421);
        int locLong = settings.getInt("locLong", 35905416);
        mapController.setCenter(new GeoPoint(locLat, locLong));
        mapController.setZoom(15); //Fixed Zoom Level
        
        
        // Appends the current date as year.month.day, so recordings made on the same day share one
        // directory under Consts.storagedir.
        storagedir +=  String.format("%1$tY.%1$tm.%1$td", Calendar.getInstance());
            
        pStart = new Point();
        pFinish = new Point();
        
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	
                switch (msg.what) {
                case Consts.STATUS_MSG: // GPS status update
                	// The payload's text is parsed as an integer; codes 201 to 208 each select a
                	// status string, and any other code leaves the status text unchanged.
                	int GPS_STATUS = Integer.valueOf(msg.obj.toString());
                	switch(GPS_STATUS){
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
                    }
                	break;
                case Consts.LOCATION_MSG: // location list update
                	fullRoute = (Vector<Location>)msg.obj;
                	// findRoute also updates mLocation, mRadius, speed and the speed view, so the
                	// checks below see the position from this same message.
                	drawingRoute = findRoute((Vector<Location>)msg.obj);
                	
                	if(mLocation != null && goTo)
                		mapController.animateTo(mLocation);
                	
                	if(firstStart){
                    	if(mLocation != null){
                    		mapController.setCenter(mLocation);
                        	firstStart = false;
                    		}
                	}	
                	break;
                default:
                    super.handleMessage(msg);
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
        // The size is stored as a string preference, default "30"; a non-numeric value makes
        // parseInt throw NumberFormatException.
        int textsize = Integer.parseInt(prefs.getString(getString(R.string.speed_size_key), "30"));
		map_speedView.setTextSize(textsize);
	}

	@Override
	public void onClick(View v) {
        switch(v.getId()) {
        case R.id.map_recordView:
		//putting file to SDCard		            		
        	if (!Environment.getExternalStorageDirectory().canWrite()) {
				Toast.makeText(this, getString(R.string.insert_sd), Toast.LENGTH_SHORT).show();
				break;
			}
        	if(!start){
        		start = true;
        		map_recordView.setImageResource(R.drawable.record_on);
        		startTime = System.currentTimeMillis();
        	}
        	else {
        		start = false;
        		map_recordView.setImageResource(R.drawable.record_off);  		
        		stopTime = System.currentTimeMillis();
        		// Only fixes timed between startTime and stopTime, inclusive, are saved, taken
        		// from the latest fullRoute.
        		createJSONFile(fullRoute, startTime, stopTime);
        	}        	
        	break;
        	
        case R.id.map_ImHere:
        // Toggling on also jumps to the current position at once, rather than waiting for the next
        // location update.
        if(goTo)
        	goTo = false;
	    	else 
	    	{
	    	 goTo = true;
	    	 if(mLocation != null)
	    		 mapController.animateTo(mLocation);
	    	}
	        break;
        }		
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	    final int actionType = ev.getAction();
	    switch(actionType)
	    {
	    	// ACTION_UP falls through to the default break, so releasing any touch anywhere in the
	    	// activity turns off follow mode and unchecks the button. The event is still passed on
	    	// so the map can pan.
	    	case MotionEvent.ACTION_UP: 
	    	{
	    		goTo = false;
	    		map_ImHere.setChecked(false);
	    	}
	    	default: break;
	    }

	    return super.dispatchTouchEvent(ev);
	}
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	settings = getPreferences(0);
    	SharedPreferences.Editor editor = settings.edit(); 
    	editor.putBoolean("gpsSatellite", mapView.isSatellite());
    	editor.putBoolean("gpsTraffic", mapView.isTraffic());
    
    	// Only saved when a route exists; otherwise the previous saved center is kept. For
    	// example, a last fix at latitude 55.75 is stored as 55750000.
    	if(fullRoute.size() > 0)
    	{
			editor.putInt("locLat", (int)(fullRoute.elementAt(fullRoute.size() - 1).getLatitude()*1E6));
    		editor.putInt("locLong",(int)(fullRoute.elementAt(fullRoute.size() - 1).getLongitude()*1E6));
    	}
    	editor.commit();
    }

	@Override
	protected boolean isRouteDisplayed() { return true; }
    
    
    protected class MyLocationOverlay extends Overlay {
		@Override
	    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
 	       super.draw(canvas, mapView, shadow);
 	       
 	       // Paints are created on every draw call. The route paint is red at alpha 30, so lines
 	       // and the accuracy circle are mostly transparent.
 	       Paint paint = new Paint();
 	       paint.setColor(Color.BLACK);
 	       
 	       Paint route = new Paint();
 	       route.setAntiAlias(true);
 	       route.setARGB(30, 255, 0, 0);
	       route.setStrokeWidth(3);
	        	            		            
           // Joins each pair of consecutive points, so n points give n-1 segments. With a single
           // point, no line is drawn but the first and last markers still are.
           for(int i = 0; i < drawingRoute.size() - 1; i++){
            	   mapView.getProjection().toPixels(drawingRoute.elementAt(i), pStart);
            	   mapView.getProjection().toPixels(drawingRoute.elementAt(i + 1), pFinish);
            	   
            	   canvas.drawLine(pStart.x, pStart.y, pFinish.x, pFinish.y, route);
               }
           //render first point	       
       		if(drawingRoute.size() > 0){
				mapView.getProjection().toPixels(drawingRoute.elementAt(0), pStart);
				mapView.getProjection().toPixels(drawingRoute.elementAt(drawingRoute.size() - 1), pFinish);
				// Markers are anchored at their bottom-center: x is shifted by half the width and
				// y by the full height, so the tip sits on the point.
				canvas.drawBitmap(bmpFirst, pStart.x - bmpFirst.getWidth()/2, pStart.y - bmpFirst.getHeight(), paint);
				canvas.drawBitmap(bmpLast, pFinish.x - bmpLast.getWidth()/2, pFinish.y - bmpLast.getHeight(), paint);
       		}
               //render current position if exist	                
        	if(mLocation != null && mRadius != null){
				mapView.getProjection().toPixels(mLocation, pStart);
				canvas.drawBitmap(bmpCurent, pStart.x - bmpCurent.getWidth()/2, pStart.y - bmpCurent.getHeight(), paint);
        	}		                		                
        	//render circle if according to gsm data	                
     	    if(mLocation != null && mRadius != null){
     	    	mapView.getProjection().toPixels(mLocation, pStart);
     	    	mapView.getProjection().toPixels(mRadius, pFinish);

        		// The radius is the pixel distance between the projected mLocation and mRadius, so
        		// it scales with zoom. When findRoute sets mRadius equal to mLocation, as for a
        		// GPS fix, the radius is 0.
        		int radius = (int)Math.sqrt((pStart.x - pFinish.x) * (pStart.x - pFinish.x) + (pStart.y - pFinish.y) * (pStart.y - pFinish.y));
               	canvas.drawCircle(pStart.x, pStart.y, radius , route);
               	canvas.drawBitmap(bmpCurent, pStart.x - bmpCurent.getWidth()/2, pStart.y - bmpCurent.getHeight(), paint);
        	}	                      
        	return true;
     	   }    
    }
	
	/**
	 * Splits the list by provider. Only GPS fixes become drawing points, converted to
	 * microdegrees; the last GPS and last non-GPS fixes are kept to decide the current position.
	 * An empty list returns an empty vector and leaves position and speed unchanged.
	 */
	protected Vector<GeoPoint> findRoute(Vector<Location> lv)
	{
		Vector<GeoPoint> gv = new Vector<GeoPoint>();
	       if(lv.size() > 0){
	    	   Location lastGPS = null;
	    	   Location lastGSM = null;
	    	   //divides on 2 flows and render gps route
	    	   for(int i=0; i< lv.size(); i++)
	    	   {
	    		   if (lv.elementAt(i).getProvider().equals(LocationManager.GPS_PROVIDER)) {
	    			   gv.add( new GeoPoint((int)(lv.elementAt(i).getLatitude() * 1E6),  (int)(lv.elementAt(i).getLongitude() * 1E6)));
	    			   lastGPS = lv.elementAt(i);
	    		   }
	    		   else lastGSM = lv.elementAt(i);
	    	   }
	    	  
	    	   if(lastGPS == null && lastGSM != null)
	    	   {
	    		   mLocation = new GeoPoint((int)(lastGSM.getLatitude() * 1E6),  (int)(lastGSM.getLongitude() * 1E6));
	    		   // The radius point lies north of the fix by 9 × accuracy microdegrees. For
	    		   // example, an accuracy of 100 adds 0.0009 degrees, which is 900 microdegrees,
	    		   // to the latitude.
	    		   mRadius = new GeoPoint((int)((lastGSM.getLatitude()  + (9 * lastGSM.getAccuracy())/1E6f) * 1E6),  (int)(lastGSM.getLongitude() * 1E6));
	    		   speed = 0;
	    		   map_speedView.setText("N/A");
	    		   return gv; //NO GPS
	    	   }
	    	   else if(lastGPS != null && lastGSM == null)
	    	   {
	    		   mLocation = new GeoPoint((int)(lastGPS.getLatitude() * 1E6),  (int)(lastGPS.getLongitude() * 1E6));
		    	   mRadius = mLocation;
		    	   // Location.getSpeed is in meters per second; dividing by 1000 and multiplying
		    	   // by 3600 gives km/h, so 10 m/s shows as 36.0.
		    	   speed = lastGPS.getSpeed()/1000f*3600f;
		    	   map_speedView.setText(String.format("%.1f", speed)); 
		    	   return gv; //NO GSM  
	    	   }
	    	   else if(lastGPS != null && lastGSM != null)
	    	   {
	    		   // The GPS fix wins unless the last non-GPS fix is at least 3000 ms newer. For
	    		   // example, GPS at time 10000 and network at 12500 give 2500, so GPS is used;
	    		   // network at 14000 gives 4000, so the network fix is used. A network fix older
	    		   // than the GPS fix gives a negative difference, so GPS is used.
	    		   if(lastGSM.getTime() - lastGPS.getTime() < 3000L) // GPS fix is still fresh
	    		   {
	    			   mLocation = new GeoPoint((int)(lastGPS.getLatitude() * 1E6),  (int)(lastGPS.getLongitude() * 1E6));
	    	    	   mRadius = mLocation;
	    	    	   speed = lastGPS.getSpeed()/1000f*3600f;
	    	    	   map_speedView.setText(String.format("%.1f", speed));  
	    	    	   return gv; //GPS
	    		   }
	    		   else {
	    			   mLocation = new GeoPoint((int)(lastGSM.getLatitude() * 1E6),  (int)(lastGSM.getLongitude() * 1E6));
	    			   mRadius = new GeoPoint((int)((lastGSM.getLatitude()  + (9 * lastGSM.getAccuracy())/1E6f) * 1E6),  (int)(lastGSM.getLongitude() * 1E6));
	    			   speed = 0;
	    			   map_speedView.setText("N/A");  
	    			   return gv; //GSM
	    		   }
	    	   }
	       }
	    return gv;
	}

    /**
     * Builds a bracketed list of brace records, one per fix whose time is within [tStart, tStop],
     * then writes it to storagedir in a file named after startTime. Any failure is shown as a
     * toast instead of being thrown.
     */
    protected void createJSONFile (Vector<Location> vect, long tStart, long tStop)
    {
    	try{
	    StringBuilder sb = new StringBuilder();
		// The flag turns true at the first record kept, so the ",\n" separator goes only between
		// records, never before the first. If no fix falls in the window, the output is "[]".
		boolean first = false;
		sb.append("[");
		
		for(int i = 0; i < vect.size(); i++)
		{
			if(vect.elementAt(i).getTime() < tStart || vect.elementAt(i).getTime() > tStop) continue;
			if(!first)
				first = true;
			else sb.append(",\n");
			
			sb.append("{");
			sb.append("accuracy:"); 		sb.append(String.valueOf(vect.elementAt(i).getAccuracy())); 		sb.append(",");
			sb.append("altitude:"); 		sb.append(String.valueOf(vect.elementAt(i).getAltitude())); 		sb.append(",");
			sb.append("bearing:"); 			sb.append(String.valueOf(vect.elementAt(i).getBearing())); 			sb.append(",");
			sb.append("latitude:");			sb.append(String.valueOf(vect.elementAt(i).getLatitude())); 		sb.append(",");
			sb.append("longitude:"); 		sb.append(String.valueOf(vect.elementAt(i).getLongitude())); 		sb.append(",");
			sb.append("speed:"); 			sb.append(String.valueOf(vect.elementAt(i).getSpeed())); 			sb.append(",");
			sb.append("time:"); 			sb.append(String.valueOf(vect.elementAt(i).getTime())); 			sb.append(",");
			sb.append("provider:"); 		sb.append(String.valueOf(vect.elementAt(i).getProvider())); 		
			sb.append("}");
			
		}
		sb.append("]");
		//Writing tracks to SD card
		File saveDir = new File(storagedir);
		// mkdirs also creates any missing parent directories; its result is not checked, and a
		// failed creation surfaces as FileNotFoundException below.
		if (!saveDir.exists()) {
		saveDir.mkdirs();
		}
		 
		OutputStream myOutput;
		try{
		// The false flag truncates any existing file, so a second recording with the same
		// startTime overwrites the first.
		myOutput = new BufferedOutputStream(new FileOutputStream(storagedir + "/"+String.valueOf(startTime)+".txt", false));			            	

		myOutput.write(sb.toString().getBytes());			            	   
		myOutput.flush();			            
		myOutput.close();
		} 
		catch (FileNotFoundException e){Toast.makeText(getApplicationContext(), e.getMessage(),0).show();}
		catch (IOException e){         	Toast.makeText(getApplicationContext(), e.getMessage(),0).show();}			            
		}
		catch (Exception je){          	Toast.makeText(getApplicationContext(), je.getMessage(),0).show();		}
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Rebuilt each time the menu opens, so each pair shows only the item that switches away
        // from the map's current satellite or traffic state.
        menu.clear();
        if(mapView.isSatellite())
        	menu.add(0, Consts.MENU_SAT_OFF,0, getString(R.string.map)).setIcon(android.R.drawable.ic_menu_mapmode);
        else menu.add(0, Consts.MENU_SAT_ON,0, getString(R.string.satellite)).setIcon(android.R.drawable.ic_menu_mapmode);

        if(!mapView.isTraffic())
        	menu.add(0, Consts.MENU_TRAF_ON,0, getString(R.string.traffic_on)).setIcon(android.R.drawable.ic_menu_compass);
        else menu.add(0, Consts.MENU_TRAF_OFF,0, getString(R.string.traffic_off)).setIcon(android.R.drawable.ic_menu_compass);
        
        // 101 is the item id that onOptionsItemSelected matches to open AboutActivity.
        menu.add(0, 101 ,0, getString(R.string.about)).setIcon(android.R.drawable.ic_menu_preferences);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The satellite and traffic choices made here are saved by onDestroy and restored in
    	// onCreate.
    	switch (item.getItemId()) {
    	case Consts.MENU_TRAF_ON: mapView.setTraffic(true); break;	
    	case Consts.MENU_TRAF_OFF: mapView.setTraffic(false); break;	
    	case Consts.MENU_SAT_ON: mapView.setSatellite(true); break;
    	case Consts.MENU_SAT_OFF: mapView.setSatellite(false); break;
        // The dialog from BaseActivity is shown before AboutActivity starts.
        case 101: mProgressDialog.show();
        	Intent newIntent = new Intent(GoogleMapActivity.this, AboutActivity.class);
    	    startActivity(newIntent);
            break;
    	}
        return true;        
    }

}
