/*
 * Replays a saved track. onCreate reads a date and time from the intent extras, hides the
 * recording controls and starts a LoadFile thread. The thread reads a JSON file named by that date
 * and time under the storage directory and keeps only gps-provider fixes in fullRoute. It then
 * copies their coordinates into drawingRoute, centres the map on the first point, posts the first
 * and last fix times to two text views and calls showObject.
 */
package net.norridex.axel.activities.yandex;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;

import net.norridex.axel.utils.Consts;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class YandexWatchTrackActivity extends YandexWatchMapActivity {
	Context ctx;
	protected Location location;
	protected LoadFile thread;
	protected String savedate = "";
	protected String savetime = "";
	protected long firstTime = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		ctx = getApplicationContext();
		Bundle extras = getIntent().getExtras();
		savedate = extras.getString(Consts.EXT_DATE);
		savetime = extras.getString(Consts.EXT_TIME);
		// The time extra serves both as the file name and as a number; a non-numeric value makes
		// parseLong throw here.
		firstTime = Long.parseLong(extras.getString(Consts.EXT_TIME));
		
		map_recordView.setVisibility(View.GONE);
		map_statusView.setVisibility(View.GONE);
		watch_timeView.setVisibility(View.VISIBLE);
		map_ImHere.setVisibility(View.GONE);

		// Loading runs on its own thread, so reading and parsing the file does not block onCreate.
		thread = new LoadFile();
		thread.start();
	}

	protected class LoadFile extends Thread{
		@Override
		public void run(){
			try{
				// Cleared first so the shared route vectors hold only this file's points.
				fullRoute.clear();
				drawingRoute.clear();
				
				File file = new File(Consts.storagedir+savedate+"/"+savetime+".txt");
				FileInputStream is = new FileInputStream(file);
				// The buffer is sized by available() and filled in a loop, because one read may
				// return fewer bytes. The loop stops when the buffer is full or the stream ends.
				byte[] buffer = new byte[is.available()];
				int offset = 0;
				int read;
				while (offset < buffer.length && (read = is.read(buffer, offset, buffer.length - offset)) != -1) {
					offset += read;
				}
				is.close();
				String jsontext = new String(buffer);
				
				// Every field is stored as a string and parsed into a Location. A missing or
				// malformed field throws, and the catch below abandons the rest of the load.
				JSONArray entries = new JSONArray(jsontext);
		        for (int i = 0; i < entries.length(); i++) {
		            JSONObject post = entries.getJSONObject(i);
				    // A new Location is made per entry, so each element added to fullRoute is a
				    // distinct object.
				    location = new Location("file");
				    location.setAccuracy(Float.valueOf(post.getString("accuracy")));
				    location.setAltitude(Double.valueOf(post.getString("altitude")));
				    location.setBearing(Float.valueOf(post.getString("bearing")));
				    double tmpLat = Double.valueOf(post.getString("latitude"));
				    double tmpLng = Double.valueOf(post.getString("longitude"));
				    location.setLatitude(tmpLat);
				    location.setLongitude(tmpLng);
				    location.setProvider(post.getString("provider"));
				    location.setSpeed(Float.valueOf(post.getString("speed")));
				    location.setTime(Long.valueOf(post.getString("time")));
					 // Only gps fixes are kept; entries from any other provider are parsed and
					 // then dropped.
					 if(location.getProvider().equals("gps")){
						 fullRoute.add(location);
				     }
		        }
		        
		        for(int i=0;i<fullRoute.size();i++){
		        	drawingRoute.add(new GeoPoint(fullRoute.elementAt(i).getLatitude(),fullRoute.elementAt(i).getLongitude()));
		        }
		        
		        if(drawingRoute.size()>0){
		        	mMapController.setPositionAnimationTo(new GeoPoint(drawingRoute.elementAt(0).getLat(),drawingRoute.elementAt(0).getLon()));
		        }
				
		        if(fullRoute.size()>0){
		        	// View updates are posted to the UI thread, because this code runs on the
		        	// loader thread.
		        	watch_timeView.post(
		        		new Runnable() {
							@Override
							public void run() {
								Calendar cs = Calendar.getInstance();
				        		cs.setTimeInMillis(fullRoute.elementAt(0).getTime());
				        		watch_timeView.setText(String.format("%1$tH:%1$tM:%1$tS", cs));
							}
						}
		            );
		        	
		        	// The speed view shows the last fix time here, formatted as hours, minutes and
		        	// seconds in the default time zone.
		        	map_speedView.post(
		        		new Runnable() {
							@Override
							public void run() {
								Calendar cs = Calendar.getInstance();
								cs.setTimeInMillis(fullRoute.elementAt(fullRoute.size()-1).getTime());
								map_speedView.setText(String.format("%1$tH:%1$tM:%1$tS", cs));
							}
						}
		            );
				 }
		        // Called even when no gps fixes were found; in that case an empty overlay is
		        // registered.
		        showObject();
			}
			catch(Exception e){
				// Any read, parse or format error only prints a stack trace, and the map is left
				// without the route.
				e.printStackTrace();
			}
		}
	}
}
