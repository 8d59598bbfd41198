/*
 * Tests two rules of the video screen directly: how findGoogleRoute picks the shown position from
 * GPS and network fixes, and how MyService.setPreviewing sets the preview aspect in
 * MyVideoActivity.mAspect. Each test opens the screen with Host.open, calls the method with built
 * inputs and reads the static and view results.
 */
package net.norridex.axel.activities.maps;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import java.util.ArrayList;

import net.norridex.axel.Host;
import net.norridex.axel.R;
import net.norridex.axel.services.MyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MapRulesTest {

	/**
	 * Builds a fix at longitude 37.61 with speed 10 m/s and accuracy 100 m; only provider,
	 * latitude and time vary between calls.
	 */
	private static Location fix(String provider, double lat, long time) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(37.61);
		location.setSpeed(10);
		location.setAccuracy(100);
		location.setTime(time);
		return location;
	}

	@Test
	public void findGoogleRoutePrefersGpsUnlessTheNetworkFixIsThreeSecondsNewer() {
		Host.startService();
		ActivityController<MyVideoActivity> c = Host.open(R.id.btn_MyVideoActivity, MyVideoActivity.class);
		MyVideoActivity video = c.get();
		ArrayList<Location> list = new ArrayList<Location>();

		list.add(fix("network", 55.70, 1000));
		// A network fix alone adds nothing to the route but still sets the position, and the speed
		// reads N/A.
		assertEquals(0, video.findGoogleRoute(list).size());
		assertEquals(55700000, video.googleLocation.getLatitudeE6());
		// 100 m of accuracy puts the circle's edge 900 microdegrees north
		assertEquals(55700900, video.googleRadius.getLatitudeE6(), 1);
		assertEquals("N/A", Host.text(video, R.id.map_speedView));

		list.add(fix("gps", 55.75, 2000));
		assertEquals(1, video.findGoogleRoute(list).size());
		assertEquals(55750000, video.googleLocation.getLatitudeE6());
		assertEquals("36.0", Host.text(video, R.id.map_speedView));

		// The network fix at 4999 is 2999 ms newer than the GPS one at 2000 and is ignored. At
		// 5000 it is exactly 3000 ms newer and wins, while the route keeps its single GPS point.
		list.add(fix("network", 55.80, 4999));
		video.findGoogleRoute(list);
		assertEquals(55750000, video.googleLocation.getLatitudeE6());
		list.add(fix("network", 55.85, 5000));
		assertEquals(1, video.findGoogleRoute(list).size());
		assertEquals(55850000, video.googleLocation.getLatitudeE6());
		assertEquals("N/A", Host.text(video, R.id.map_speedView));
		c.pause();
	}

	@Test
	public void setPreviewingTakesTheRecordersSizeThenTheQualityTableThenTheStoredSize() {
		Host.startService();
		ActivityController<MyVideoActivity> c = Host.open(R.id.btn_MyVideoActivity, MyVideoActivity.class);
		MyService.setRecordingParams();

		MyService.videoAdvanced = false;
		MyService.videoQuality = 5;
		// A size in the message, here 640*480, decides first. Without one, the quality table gives
		// 720×480 for quality 5 and 352×288 for quality 6.
		MyService.setPreviewing("highest quality (640*480)\nRecorder parameters are set");
		assertEquals(640f / 480, MyVideoActivity.mAspect, 1e-6);
		MyService.setPreviewing("Recorder parameters are set");
		assertEquals(720f / 480, MyVideoActivity.mAspect, 1e-6);
		MyService.videoQuality = 6;
		MyService.setPreviewing("");
		assertEquals(352f / 288, MyVideoActivity.mAspect, 1e-6);

		// Quality 9, and advanced mode at any quality, use the stored videoWidth and videoHeight.
		MyService.videoWidth = 800;
		MyService.videoHeight = 600;
		MyService.videoQuality = 9;
		MyService.setPreviewing("");
		assertEquals(800f / 600, MyVideoActivity.mAspect, 1e-6);
		MyService.videoAdvanced = true;
		MyService.videoQuality = 1;
		MyService.setPreviewing("");
		assertEquals(800f / 600, MyVideoActivity.mAspect, 1e-6);
		c.pause();
	}
}
