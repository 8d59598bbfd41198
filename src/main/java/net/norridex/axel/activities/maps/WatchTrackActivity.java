/*
 * Loads a recorded track for the date and time passed in the launching intent, keeps its GPS fixes
 * as a route for whichever map engine the preferences select, centres the map on the start and
 * shows the first and last fix times. onCreate stores the extras, and each onResume hides the
 * recording controls and starts a new LoadFile thread. The thread fills the inherited lists
 * fullRouteList, googleDrawingRoute and yandexDrawingRoute, which subclasses read later. Any
 * failure while reading or parsing is reported as a toast through mToastHandler on the UI thread.
 */
package net.norridex.axel.activities.maps;

import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;

import net.norridex.axel.R;
import net.norridex.axel.utils.Consts;
import net.norridex.axel.utils.FileUtils;
import net.norridex.axel.utils.S;

import org.json.JSONArray;
import org.json.JSONObject;

// Open a file with track information and show the route on the map
public class WatchTrackActivity extends WatchMapActivity {

	/**
	 * Reassigned for every parsed entry, so after a load it holds the file's last entry whatever
	 * its provider.
	 */
	protected Location mLocation;
	
	protected LoadFile mLoadFile;
	
	/**
	 * savedate names the folder under the storage root; savetime is the base name shared by the
	 * track's .txt file and its .mp4 video.
	 */
	protected String savedate = "";
	protected String savetime = ""; 
	protected long firstTime = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Bundle extras = getIntent().getExtras();
	    savedate = extras.getString(Consts.EXT_DATE);
	    savetime = extras.getString(Consts.EXT_TIME); 
	    // The same EXT_TIME extra names the files and, parsed as a long, is the millisecond base
	    // that playback adds its elapsed time to, so it must hold only decimal digits or onCreate
	    // throws NumberFormatException.
	    firstTime = Long.parseLong(extras.getString(Consts.EXT_TIME));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Change layout
		map_recordView.setVisibility(View.GONE);
		map_statusView.setVisibility(View.GONE);
		watch_timeView.setVisibility(View.VISIBLE);
		map_ImHere.setVisibility(View.GONE);
		
		// A fresh thread starts on every resume; because run() clears the shared lists first, a
		// reload rebuilds the route rather than appending to it.
		mLoadFile = new LoadFile();
		mLoadFile.start();
	}
		
	protected class LoadFile extends Thread {

	    public void run() {

	    	try {
	    		fullRouteList.clear();
				googleDrawingRoute.clear();
				yandexDrawingRoute.clear();
				
		    	File file = null;
		    	// Path is root + date + "/" + time + ".txt", where the root is the default
		    	// constant or the directory FileUtils returns.
		    	if(S.prefStorageState.equals(Consts.STORAGE_STATE_DEFAULT))
		    		file = new File(Consts.PREF_DEFAULT_STORAGE+savedate+"/"+savetime+".txt");
		    	else 
		    		file = new File(FileUtils.getStorageDir(WatchTrackActivity.this)+savedate+"/"+savetime+".txt");
		    	FileInputStream is = new FileInputStream(file);
		        // The buffer is sized from available() and filled in one pass, then decoded with
		        // the platform default charset.
		        int size = is.available();
		        byte[] buffer = new byte[size];
		        // An empty buffer would make read() return 0 forever
		        while(size > 0 && is.read(buffer) != -1){}
		        is.close();
		        String jsontext = new String(buffer);
		        
			    // The file must be a JSON array of objects; getString throws on a missing key and
			    // valueOf on an unparsable number, so one bad entry aborts the whole load into the
			    // catch.
			    JSONArray entries = new JSONArray(jsontext);
			    
			    for(int i = 0; i < entries.length(); i++)
				{
					JSONObject post = entries.getJSONObject(i);
					
					mLocation = new Location("file");					
					mLocation.setAccuracy(Float.valueOf(post.getString("accuracy")));
					mLocation.setAltitude(Double.valueOf(post.getString("altitude")));
					mLocation.setBearing(Float.valueOf(post.getString("bearing")));
					mLocation.setLatitude(Double.valueOf(post.getString("latitude")));
					mLocation.setLongitude(Double.valueOf(post.getString("longitude")));
					mLocation.setProvider(post.getString("provider"));
					mLocation.setSpeed(Float.valueOf(post.getString("speed")));
					mLocation.setTime(Long.valueOf(post.getString("time")));
					
					// Only fixes whose provider is "gps" are kept, in file order; other entries
					// are parsed and dropped.
					if(mLocation.getProvider().equals("gps")) fullRouteList.add(mLocation);
				}

			    // Build the route polyline
			    for(int j = 0; j < fullRouteList.size(); j++) {
					// The Google GeoPoint takes integer microdegrees, e.g. 55.751244 * 1E6 gives
					// 55751244, while the Yandex one takes plain degrees.
					if(S.prefMapState.equals(Consts.MAP_STATE_GOOGLE)) googleDrawingRoute.add(new GeoPoint((int)(fullRouteList.get(j).getLatitude() * 1E6), (int)(fullRouteList.get(j).getLongitude() * 1E6)));
					else yandexDrawingRoute.add(new ru.yandex.yandexmapkit.utils.GeoPoint(fullRouteList.get(j).getLatitude(), fullRouteList.get(j).getLongitude()));
			    }
			    
			    // Center the map on the first point
			    if(S.prefMapState.equals(Consts.MAP_STATE_GOOGLE)) {
			    	// With no GPS fixes the map is left where it is.
			    	if(googleDrawingRoute.size() > 0) googleMapController.setCenter(new GeoPoint(googleDrawingRoute.get(0).getLatitudeE6(), googleDrawingRoute.get(0).getLongitudeE6()));
			    }
			    else {
			    	if(yandexDrawingRoute.size() > 0) yandexMapController.setPositionAnimationTo(new ru.yandex.yandexmapkit.utils.GeoPoint(yandexDrawingRoute.get(0).getLat(), yandexDrawingRoute.get(0).getLon()));
			    }
			    
			    // Put the start and end time on the Views 
			    if(fullRouteList.size() > 0) {
			    	
					// Start time
					watch_timeView.post(new Runnable() {
						// Runs later on the UI thread, so it checks the list again in case a new
						// load has cleared it; the time is shown as HH:MM:SS in the device time
						// zone.
						public void run() {
							Calendar cs = Calendar.getInstance();
							if(fullRouteList.size() > 0) cs.setTimeInMillis(fullRouteList.get(0).getTime());
							watch_timeView.setText(String.format("%1$tH:%1$tM:%1$tS", cs));
						}  
					});	
					
					// End time
					map_speedView.post(new Runnable() {
						public void run() {
							Calendar cs = Calendar.getInstance();
							if(fullRouteList.size() > 0) cs.setTimeInMillis(fullRouteList.get(fullRouteList.size() - 1).getTime());
							map_speedView.setText(String.format("%1$tH:%1$tM:%1$tS", cs));
						}  
					});	
					
					// Show the objects on the Yandex map
					if(S.prefMapState.equals(Consts.MAP_STATE_YANDEX)) showObject();
			    }
					
	    	} catch (final Exception e) {
				e.printStackTrace();
	    		WatchTrackActivity.this.runOnUiThread(new Runnable() {							
					@Override
					public void run() {
						// The message is the load-error string followed by the exception's
						// localized text.
						mToastHandler.sendMessage(mToastHandler.obtainMessage(Consts.TOAST_MSG, getString(R.string.file_load_error) + ": " + e.getLocalizedMessage()));	
					}
				});			    		
			}
	    }
	}
	
    @Override
    public void onStart() {
        super.onStart();
        // Each onStart opens an analytics session that onStop closes, and logs the concrete class
        // name as the event.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.logEvent(this.getClass().getSimpleName());
    }
    
    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

}
