/*
 * Replays a saved track. The date and time come from the launching intent's extras, and the
 * live-recording controls are hidden. A LoadFile thread reads a JSON array from storagedir + date
 * + "/" + time + ".txt", keeps only GPS fixes in fullRoute, and converts them into microdegree
 * GeoPoints in drawingRoute for the inherited overlay. It then centres the map on the first point
 * and posts the first and last fix times to the UI thread.
 */
package net.norridex.axel.activities.google;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;

import com.google.android.maps.GeoPoint;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;

import net.norridex.axel.utils.Consts;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleWatchTrackActivity extends GoogleWatchMapActivity {

	protected LoadFile thread;

	protected String savedate = "";
	protected String savetime = "";
	protected long firstTime = 0;
	protected Location location;

	Context ctx;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ctx = this.getApplicationContext();
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		// EXT_TIME serves as both the file name stem and a long, so it must be decimal digits; a
		// missing key makes parseLong throw.
		savedate = extras.getString(Consts.EXT_DATE);
		savetime = extras.getString(Consts.EXT_TIME);

		firstTime = Long.parseLong(extras.getString(Consts.EXT_TIME));

		map_recordView.setVisibility(View.GONE);
		map_statusView.setVisibility(View.GONE);
		watch_timeView.setVisibility(View.VISIBLE);
		map_ImHere.setVisibility(View.GONE);

		// Loading runs off the UI thread; the overlay draws whatever drawingRoute holds at the
		// time.
		thread = new LoadFile();
		thread.start();
	}

	protected class LoadFile extends Thread {

		public void run() {

			try {
				// Clearing makes the vectors hold only this file's points.
				fullRoute.clear();
				drawingRoute.clear();

				// Читаем файл
				File f = new File(Consts.storagedir + savedate + "/"
						+ savetime + ".txt");
				FileInputStream is = new FileInputStream(f);
				// For a local file, available() normally gives the remaining length; the loop
				// reads until the buffer is full or the stream ends.
				byte[] buf = new byte[is.available()];
				int offset = 0;
				int read;
				while (offset < buf.length
						&& (read = is.read(buf, offset, buf.length - offset)) != -1)
					offset += read;
				is.close();
				String row = new String(buf);

				JSONArray json = new JSONArray(row);
				// Проходим в цикле записи
				for (int i = 0; i < json.length(); i++) {
					JSONObject post = json.getJSONObject(i);

					location = new Location("file");

					// Every field is read with getString and then parsed, so numeric and quoted
					// values both work; a missing key throws JSONException and ends loading.
					location.setAccuracy(Float.valueOf(post
							.getString("accuracy")));
					location.setAltitude(Double.valueOf(post
							.getString("altitude")));
					location.setBearing(Float.valueOf(post.getString("bearing")));
					location.setLatitude(Double.valueOf(post.getString("latitude")));
					location.setLongitude(Double.valueOf(post
							.getString("longitude")));
					location.setProvider(post.getString("provider"));
					location.setSpeed(Float.valueOf(post.getString("speed")));
					location.setTime(Long.valueOf(post.getString("time")));

					// Fixes from other providers are parsed but dropped. A new Location is made on
					// each pass, so every entry added is a separate object.
					if (location.getProvider().equals(LocationManager.GPS_PROVIDER))
						fullRoute.add(location);
				}

				for (int i = 0; i < fullRoute.size(); i++) {
					// Degrees × 1E6 are truncated to int, e.g. 56.8413861 becomes 56841386.
					drawingRoute.add(new GeoPoint((int) (fullRoute.elementAt(i)
							.getLatitude() * 1E6), (int) (fullRoute
							.elementAt(i).getLongitude() * 1E6)));
				}

				if (drawingRoute.size() > 0) {
					mapController.setCenter(new GeoPoint(drawingRoute
							.elementAt(0).getLatitudeE6(), drawingRoute
							.elementAt(0).getLongitudeE6()));

				}

				if (fullRoute.size() > 0) {
					// Views are only changed on the UI thread through post. The start time goes to
					// watch_timeView and the end time to map_speedView, both as
					// hours:minutes:seconds in the default time zone.
					watch_timeView.post(new Runnable() {

						@Override
						public void run() {
							Calendar cs = Calendar.getInstance();
							cs.setTimeInMillis(fullRoute.elementAt(0).getTime());
							watch_timeView.setText(String.format(
									"%1$tH:%1$tM:%1$tS", cs));
						}

					});

					map_speedView.post(new Runnable() {

						@Override
						public void run() {
							Calendar cs = Calendar.getInstance();
							cs.setTimeInMillis(fullRoute.elementAt(
									fullRoute.size() - 1).getTime());
							map_speedView.setText(String.format(
									"%1$tH:%1$tM:%1$tS", cs));
						}

					});

				}

			} catch (Exception e) {
				// drawingRoute is filled only after every record parses, so an error while reading
				// or parsing leaves it empty and draws no route.
				e.printStackTrace();
			}
		}
	}

}
