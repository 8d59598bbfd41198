/*
 * Runs NewTrackSaver.doInBackground directly and compares, as strings, the .txt list of fixes and
 * the .srt cues it writes into today's folder, both files named after MyService.startTime.
 */
package net.norridex.axel.services;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import net.norridex.axel.utils.Consts;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewTrackSaverTest {

	/**
	 * Longitude and accuracy are fixed, hence 37.500000 and 5.0 in every expected record.
	 */
	private static Location point(String provider, double lat, float speed, long time) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(37.5);
		location.setSpeed(speed);
		location.setAccuracy(5);
		location.setTime(time);
		return location;
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/**
	 * Captured when JUnit builds the test instance, before the test sets UTC; restoreZone puts it
	 * back afterwards.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Test
	public void theTrackHoldsThePointsOfTheWindowAndEachCueRunsToTheNextPoint() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		long start = 1700000000123L;
		MyService.startTime = start;
		List<Location> list = new ArrayList<Location>();
		// Fixes fall at -1 s, +1 s, +2.5 s and +4 s from start; with the window ending at +3 s,
		// only the middle two, network fix included, reach the .txt file.
		list.add(point("gps", 55.74, 5, start - 1000));
		list.add(point("gps", 55.75, 10, start + 1000));
		list.add(point("network", 55.5, 0, start + 2500));
		list.add(point("gps", 55.77, 12, start + 4000));
		File dir = new File(Consts.PREF_DEFAULT_STORAGE + String.format("%1$tY.%1$tm.%1$td", Calendar.getInstance()));
		dir.mkdirs();

		new NewTrackSaver(RuntimeEnvironment.getApplication(), list, start + 3000).doInBackground();

		assertEquals("[{accuracy:5.0,altitude:0.00,bearing:0.0,latitude:55.750000,longitude:37.500000,speed:10.0,"
				+ "time:" + (start + 1000) + ",provider:gps},\n"
				+ "{accuracy:5.0,altitude:0.00,bearing:0.0,latitude:55.500000,longitude:37.500000,speed:0.0,"
				+ "time:" + (start + 2500) + ",provider:network}]",
				new String(Files.readAllBytes(new File(dir, start + ".txt").toPath())));
		SimpleDateFormat date = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS Z");
		// Cues are numbered 2 and 3, counting the dropped first fix; the last cue ends at the +4 s
		// fix even though that fix is outside the window; 10 m/s prints as 36.0 km/h.
		assertEquals("2\n00:00:01,000 --> 00:00:02,500\n" + date.format(start + 1000) + "\n36.0 km/h\t   55.750000\t   37.500000"
				+ "\n\n3\n00:00:02,500 --> 00:00:04,000\n" + date.format(start + 2500) + "\n0.0 km/h\t   55.500000\t   37.500000",
				new String(Files.readAllBytes(new File(dir, start + ".srt").toPath())));
	}
}
