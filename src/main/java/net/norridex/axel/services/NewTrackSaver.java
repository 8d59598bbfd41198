/*
 * Runs on a background thread and turns the given location list into two texts: a bracketed list
 * of brace records with accuracy, altitude, bearing, coordinates, speed, time and provider, and
 * subtitle cues whose times count from the start time. Only locations with times from starttime to
 * stoptime inclusive are used. Both texts are written to a dated folder under the configured
 * storage root; every failure is printed and swallowed, so the caller gets no result.
 */
package net.norridex.axel.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import net.norridex.axel.R;
import net.norridex.axel.utils.Consts;
import net.norridex.axel.utils.FileUtils;

/**
 * Writes the track between MyService.startTime, as it stands when the saver is made, and stoptime
 * as a .txt list and a .srt subtitle file, both named after that start time.
 */
public class NewTrackSaver extends AsyncTask<Void, Void, Void> {

	private Context mContext;
	private List<Location> locations;
	private long stoptime = 0;
	// read on the creating thread: the next segment may reset MyService.startTime before the save
	private long starttime = MyService.startTime;

	
	public NewTrackSaver(Context context, List<Location> list, long stoptime_) {
		mContext = context;
		locations = list;
		stoptime = stoptime_;
		
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		
		// SimpleDateFormat renders milliseconds as a local clock time, so subtracting the zone's
		// raw offset makes an elapsed span print as that span: 65,250 ms with a +3 h offset prints
		// as 00:01:05,250.
		int offset = Calendar.getInstance().getTimeZone()
		        .getRawOffset();
		
		try {
			StringBuilder sb = new StringBuilder();
			StringBuilder sb_srt = new StringBuilder();
			// Separators are added only before the second and later records, so the list has no
			// trailing comma and cues are parted by one blank line.
			boolean first = false;
			sb.append("["); 
			for (int i = 0; i < locations.size(); i++) {
				if (locations.get(i).getTime() >= starttime
						&& locations.get(i).getTime() <= stoptime) {
					if (!first) {
						first = true; 
					} else {
						sb.append(",\n");
						sb_srt.append("\n");
						sb_srt.append("\n");
					}
					sb.append("{");

					sb.append("accuracy:");
					sb.append(String.valueOf(locations.get(i).getAccuracy()));
					sb.append(",");
					sb.append("altitude:");
					// The replace turns a locale decimal comma into a dot so the numbers read the
					// same on every locale.
					sb.append(String.format("%.2f",(float) locations.get(i).getAltitude()).replace(",", "."));
					sb.append(",");
					sb.append("bearing:");
					sb.append(String.valueOf(locations.get(i).getBearing()));
					sb.append(",");

					sb.append("latitude:");
					sb.append(String.format("%.6f", locations.get(i).getLatitude()).replace(",", "."));
					sb.append(",");
					sb.append("longitude:");
					sb.append(String.format("%.6f", locations.get(i).getLongitude()).replace(",", "."));
					sb.append(",");
					sb.append("speed:");
					sb.append(String.valueOf(locations.get(i).getSpeed()));
					sb.append(",");
					sb.append("time:");
					sb.append(String.valueOf(locations.get(i).getTime()));
					sb.append(",");
					sb.append("provider:");
					sb.append(String.valueOf(locations.get(i).getProvider()));
					sb.append("}");
					
					
					// A cue is written only when a later list entry exists, since its end time is
					// that entry's time; the cue number is the list index plus one, not a count of
					// written cues.
					if (locations.size() > i+1) {
						sb_srt.append(""+(i+1));		
						sb_srt.append("\n");
						long time_line_start = locations.get(i).getTime() - starttime - offset;
						long time_line_end = locations.get(i+1).getTime() - starttime - offset;
						String prefix = new SimpleDateFormat("HH:mm:ss,SSS").format(time_line_start);
						String postfix = new SimpleDateFormat("HH:mm:ss,SSS").format(time_line_end);
						sb_srt.append(prefix + " --> " + postfix);
						sb_srt.append("\n");		
						// The cue text shows the absolute time, speed, latitude and longitude of
						// the fix.
						sb_srt.append(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS Z").format(locations.get(i).getTime()));   
						sb_srt.append("\n");			
						// Speed in metres per second times 3.6 gives km/h: 10 m/s prints as "36.0
						// km/h".
						sb_srt.append(String.format("%.1f", locations.get(i).getSpeed()*3.6F).replace(",", ".") + " km/h" );
						sb_srt.append("\t   ");
						sb_srt.append(String.format("%.6f", locations.get(i).getLatitude()).replace(",", "."));
						sb_srt.append("\t   ");
						sb_srt.append(String.format("%.6f", locations.get(i).getLongitude()).replace(",", "."));
					}
				}
			}
			sb.append("]");		
			
			try {
				SharedPreferences mSharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(mContext);
				String prefStorageState = mSharedPreferences.getString(
						mContext.getString(R.string.storage_key), Consts.STORAGE_STATE_DEFAULT);
				String prefStorageDir;
				
				// The default state selects the default storage root. The date folder name in
				// year.month.day form is appended directly, with no separator added.
				if (prefStorageState.equals(Consts.STORAGE_STATE_DEFAULT))
						prefStorageDir = Consts.PREF_DEFAULT_STORAGE + String.format("%1$tY.%1$tm.%1$td", Calendar.getInstance());
					else
						prefStorageDir = FileUtils.getStorageDir(mContext) + String.format("%1$tY.%1$tm.%1$td", Calendar.getInstance());

				// The day may have changed since the recording's folder was made.
				new File(prefStorageDir).mkdirs();
				// Both files are named after the start time, so a second save of the same segment
				// replaces the first.
				String outFileName = prefStorageDir + "/"
						+ String.valueOf(starttime) + ".txt";
				// Open file for writing.
				OutputStream myOutput = new BufferedOutputStream(
						new FileOutputStream(outFileName, false));

				// write data to file
				myOutput.write(sb.toString().getBytes());

				// Close the streams
				myOutput.flush();
				myOutput.close();
				
				//create .srt file
				outFileName = prefStorageDir + "/"
						+ String.valueOf(starttime) + ".srt";
				// Open file for writing.
				myOutput = new BufferedOutputStream(
						new FileOutputStream(outFileName, false));

				// write data to file
				myOutput.write(sb_srt.toString().getBytes());

				// Close the streams
				myOutput.flush();
				myOutput.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {

		super.onPostExecute(result);
	}

}
