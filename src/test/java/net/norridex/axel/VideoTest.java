/*
 * Robolectric tests, in landscape, of the screen that shows a camera preview beside a map and
 * records video with a GPS track. Each test opens the screen through openVideo, then drives it
 * with fixes, taps, clicks, broadcasts and sensor events. It checks views and the static fields of
 * MyService, MyVideoActivity and S. Because that state is static and outlives a test, stop turns
 * recording and the cyclic timer off after every test. Recordings are checked on disk: a track is
 * a .txt JSON array plus an .srt file, both named by the start time in milliseconds, inside a
 * folder for the day.
 */
package net.norridex.axel;

import static net.norridex.axel.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Spinner;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import net.norridex.axel.activities.MainActivity;
import net.norridex.axel.activities.PrefActivity;
import net.norridex.axel.activities.maps.MyVideoActivity;
import net.norridex.axel.services.MyService;
import net.norridex.axel.utils.Consts;
import net.norridex.axel.utils.S;
import net.norridex.axel.widgets.MySurfaceView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class VideoTest {

	/**
	 * Set by openVideo or by the autostart test; stop reads it, so a test must assign it before it
	 * can end with recording on.
	 */
	private ActivityController<MyVideoActivity> controller;

	/**
	 * Commits the string preference so the value is stored before the next step reads it; tests
	 * call it before openVideo when the screen must start with the setting.
	 */
	private static void set(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(key, value).commit();
	}

	/**
	 * Storage is cleared and the service started before the screen opens, and the preview surface
	 * is shown last, once the view hierarchy exists.
	 */
	private MyVideoActivity openVideo() {
		Host.clearStorage();
		Host.startService();
		controller = Host.open(R.id.btn_MyVideoActivity, MyVideoActivity.class).visible();
		Host.showSurface(surface(controller.get()));
		return controller.get();
	}

	@After
	public void stop() {
		if (MyService.mRecordingStatus)
			controller.get().findViewById(R.id.map_recordView).performClick();
		if (MyVideoActivity.mCyclicTimer != null)
			MyVideoActivity.mCyclicTimer.cancel();
		if (controller != null)
			controller.pause();
	}

	/**
	 * The layout's first child is the preview and its second the map; the spinner tests compare
	 * their layout widths.
	 */
	private static MySurfaceView surface(MyVideoActivity video) {
		return (MySurfaceView) ((ViewGroup) video.findViewById(R.id.map_linearLayout)).getChildAt(0);
	}

	private static View map(MyVideoActivity video) {
		return ((ViewGroup) video.findViewById(R.id.map_linearLayout)).getChildAt(1);
	}

	/**
	 * Reads the resource id the record button's drawable was made from, which tells record_start
	 * from record_stop.
	 */
	private static int recordImage(MyVideoActivity video) {
		return shadowOf(((ImageButton) video.findViewById(R.id.map_recordView)).getDrawable()).getCreatedFromResId();
	}

	/** Presses record and waits until the service has started recording. */
	private static long record(final MyVideoActivity video) throws Exception {
		video.findViewById(R.id.map_recordView).performClick();
		// Recording starts asynchronously, so the helper waits for the icon to turn to record_stop
		// rather than reading the status right after the click.
		Host.await(() -> recordImage(video) == R.drawable.record_stop);
		assertTrue(MyService.mRecordingStatus);
		return MyService.startTime;
	}

	/**
	 * Track files are named by the start time in milliseconds plus the extension, for example
	 * 1715940000001.txt.
	 */
	private static File track(long startTime, String extension) {
		return new File(S.prefStorageDir, startTime + extension);
	}

	/**
	 * A down and an up 50 ms apart make one tap. Idling the main looper 100 ms lets delayed
	 * handlers run, and two calls in a row make the double tap the spinner test uses.
	 */
	private static void tap(MyVideoActivity video, float x, float y) {
		long now = SystemClock.uptimeMillis();
		video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		video.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // text takes its real width
	public void theVideoScreenShowsThePreviewBesideTheMapWithLiveValues() {
		MyVideoActivity video = openVideo();
		assertNotNull(surface(video).getCamera());
		assertTrue(map(video) instanceof com.google.android.maps.MapView);
		assertEquals(video.getString(R.string.gps_signal_wait), text(video, R.id.map_statusView));

		// The fix's 10f shows as 36.0, that is 10 × 3.6, and the coordinates show with six
		// decimals on two lines.
		Host.fix(LocationManager.GPS_PROVIDER, 55.75, 37.61, 10f);
		assertEquals("36.0", text(video, R.id.map_speedView));
		assertEquals("55.750000\n37.610000", text(video, R.id.map_coordsView));

		// A battery broadcast with level 40 becomes the battery label followed by "40%".
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 40);
		video.sendBroadcast(battery);
		Host.idle();
		assertEquals(video.getString(R.string.battery) + " 40%", text(video, R.id.map_batteryView));
		Host.assertApart(video, R.id.map_statusView, R.id.map_coordsView, R.id.map_batteryView, R.id.map_speedView,
				R.id.video_changeView, R.id.map_recordView, R.id.map_ImHere);

		LocationManager lm = (LocationManager) video.getSystemService(Context.LOCATION_SERVICE);
		// Turning the GPS provider off replaces the waiting message with the unavailable one.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Host.idle();
		assertEquals(video.getString(R.string.gps_unavailable), text(video, R.id.map_statusView));

		// with the coordinates setting off, the next resume shows none
		set(video.getString(R.string.coords_key2), "0");
		controller.pause().resume();
		// The provider is switched back on so that a fix arrives; the empty coordinates then
		// reflect the setting and not a missing fix.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Host.fix(LocationManager.GPS_PROVIDER, 55.76, 37.61, 10f);
		assertEquals("", text(video, R.id.map_coordsView));
	}

	@Test
	public void theSpinnerAndADoubleTapSwitchTheLayoutAndTheChoiceIsKept() throws Exception {
		MyVideoActivity video = openVideo();
		Spinner spinner = (Spinner) video.findViewById(R.id.video_changeView);
		// Position 2 collapses the preview to width 1 and gives the map the full screen width;
		// position 0 below splits the width in half.
		spinner.setSelection(2);
		Host.idle();
		assertEquals(2, S.prefSpinnerState);
		assertEquals(1, surface(video).getLayoutParams().width);
		assertEquals(S.width, map(video).getLayoutParams().width);

		// The choice lives in S.prefSpinnerState and survives a pause and resume.
		controller.pause().resume();
		Host.idle();
		assertEquals(2, S.prefSpinnerState);
		assertEquals(1, surface(video).getLayoutParams().width);

		spinner.setSelection(0);
		Host.idle();
		assertEquals(S.width / 2, map(video).getLayoutParams().width);
		// A double tap on the left half moves from state 0 to state 1, which collapses the map
		// instead.
		tap(video, 50, 150);
		tap(video, 50, 150);
		Host.idle();
		assertEquals(1, S.prefSpinnerState);
		assertEquals(1, map(video).getLayoutParams().width);

		// a recording sizes the video by its own aspect, which map-only mode keeps
		spinner.setSelection(0);
		Host.idle();
		record(video);
		int height = surface(video).getLayoutParams().height;
		spinner.setSelection(2);
		Host.idle();
		spinner.setSelection(0);
		Host.idle();
		assertEquals(height, surface(video).getLayoutParams().height);
	}

	@Test
	public void recordingWritesTheTrackOfItsFixesInTheDayFolder() throws Exception {
		MyVideoActivity video = openVideo();
		// This fix comes before recording starts, so the saved track holds only the two later
		// fixes.
		Host.fix(LocationManager.GPS_PROVIDER, 55.74, 37.61, 8f);
		long start = record(video);
		// The day folder is named year.month.day from the start time, under the default storage.
		assertEquals(new File(Consts.PREF_DEFAULT_STORAGE, String.format("%1$tY.%1$tm.%1$td", start)),
				new File(S.prefStorageDir));
		Host.fix(LocationManager.GPS_PROVIDER, 55.75, 37.61, 10f);
		Host.fix(LocationManager.GPS_PROVIDER, 55.76, 37.62, 12f);

		// Stopping clears the status and restores the record_start icon at once, but the files are
		// written later, so the test waits for the .srt.
		video.findViewById(R.id.map_recordView).performClick();
		Host.idle();
		assertFalse(MyService.mRecordingStatus);
		assertEquals(R.drawable.record_start, recordImage(video));
		Host.await(() -> track(start, ".srt").exists());
		JSONArray points = points(start);
		assertEquals(2, points.length());
		assertEquals("gps", points.getJSONObject(1).getString("provider"));
		// Index 1 is the last fix, at 55.76.
		assertEquals(55.76, points.getJSONObject(1).getDouble("latitude"), 1e-5);
	}

	@Test
	public void withNoWritableStorageTheInsertSdToastShows() {
		MyVideoActivity video = openVideo();
		// Points external storage at a path that doesn't exist, so pressing record shows the
		// insert-sd toast and leaves recording off.
		ShadowEnvironment.setExternalStorageDirectory(new File("/nonexistent/storage").toPath());
		video.findViewById(R.id.map_recordView).performClick();
		Host.idle();
		assertEquals(video.getString(R.string.insert_sd), ShadowToast.getTextOfLatestToast());
		assertFalse(MyService.mRecordingStatus);
	}

	@Test
	public void cyclicRecordingStartsANewFileEachPeriodWithItsOwnTrack() throws Exception {
		set("cyclicrecord_key2", "1");
		set("max_duration_key", "10");
		MyVideoActivity video = openVideo();
		// Cyclic mode is on with a duration of 10, but the test doesn't wait for the period; it
		// runs MyCyclicTask itself below.
		long first = record(video);
		assertTrue(MyVideoActivity.mIsCyclicTaskStarted);
		Host.fix(LocationManager.GPS_PROVIDER, 55.75, 37.61, 10f);

		// the first segment's track is saved only after the next segment has started
		CountDownLatch saver = new CountDownLatch(1);
		// A task held on the latch occupies AsyncTask's serial executor, so any work queued there
		// waits until countDown. The fix below therefore arrives before the first segment's save
		// can have run.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				saver.await();
			} catch (InterruptedException e) {
			}
		});
		// The sleeps keep the millisecond start times, which name the files, different between
		// segments.
		Thread.sleep(20);
		// Runs one cycle directly: recording goes on under a new start time.
		video.new MyCyclicTask(false).run();
		long second = MyService.startTime;
		assertTrue(MyService.mRecordingStatus);
		assertTrue(second > first);
		Thread.sleep(20);
		Host.fix(LocationManager.GPS_PROVIDER, 55.76, 37.61, 10f);
		// Releasing the latch lets the queued save run. The first track must hold only 55.75,
		// which shows the later 55.76 fix went to the second segment.
		saver.countDown();
		Host.await(() -> track(first, ".srt").exists());
		assertEquals(55.75, points(first).getJSONObject(0).getDouble("latitude"), 1e-5);
		assertEquals(1, points(first).length());

		// Stopping saves the second segment, which holds only the 55.76 fix.
		video.findViewById(R.id.map_recordView).performClick();
		Host.await(() -> track(second, ".srt").exists());
		assertEquals(55.76, points(second).getJSONObject(0).getDouble("latitude"), 1e-5);
		assertEquals(1, points(second).length());
	}

	private static JSONArray points(long startTime) throws Exception {
		// Reads the .txt track as a JSON array of point objects.
		return new JSONArray(new String(java.nio.file.Files.readAllBytes(track(startTime, ".txt").toPath())));
	}

	@Test
	public void theFolderLimitDeletesTheOldestFilesButKeepsImportantOnes() throws Exception {
		set("max_dirsize_key", "1");
		MyVideoActivity video = openVideo();
		// Names follow the recording scheme: a start time ending in 000 ms, like 1577873000000,
		// marks an important file, while the others end in 001.
		File day = new File(Consts.PREF_DEFAULT_STORAGE, "2020.01.01");
		day.mkdirs();
		// The four files total 1600 KB; modification times from 1000 to 4000 ms rank them by age,
		// oldest first.
		File oldest = file(day, "1577872800001.mp4", 400, 1000);
		File older = file(day, "1577872900001.mp4", 400, 2000);
		File important = file(day, "1577873000000.mp4", 400, 3000);
		File newest = file(day, "1577873100001.mp4", 400, 4000);

		// Starting a recording enforces the limit. The two oldest unimportant files go, leaving
		// 800 KB, and the important file stays although it is older than newest.
		record(video);
		assertFalse(oldest.exists());
		assertFalse(older.exists());
		assertTrue(important.exists());
		assertTrue(newest.exists());
		video.findViewById(R.id.map_recordView).performClick();

		// with only important files over the limit, the rest goes and recording starts
		file(day, "1577873200000.mp4", 800, 5000);
		// The new 800 KB important file raises important files alone to 1200 KB; the last
		// unimportant file is deleted anyway and recording still starts.
		record(video);
		assertFalse(newest.exists());
		assertTrue(important.exists());
	}

	/**
	 * Makes a file of the given size with setLength and sets the modification time that the folder
	 * limit uses to judge age.
	 */
	private static File file(File dir, String name, int kilobytes, long modified) throws Exception {
		File file = new File(dir, name);
		try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
			f.setLength(kilobytes * 1024);
		}
		file.setLastModified(modified);
		return file;
	}

	@Test
	public void aTapWhileRecordingAndAStrongShockMarkTheFileImportant() throws Exception {
		set("gsensor_key2", "1");
		MyVideoActivity video = openVideo();

		// A tap before recording marks nothing.
		tap(video, 50, 150);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertFalse(MyService.mIsFileImportant);

		long start = record(video);
		tap(video, 50, 150);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(MyService.mIsFileImportant);
		assertEquals(video.getString(R.string.important), ShadowToast.getTextOfLatestToast());
		video.findViewById(R.id.map_recordView).performClick();
		// Marking rounds the start time down to a whole second, for example 1715941000001 to
		// 1715941000000, and the track is saved under that name; the flag is cleared afterwards.
		long important = start - start % 1000;
		Host.await(() -> track(important, ".txt").exists());
		assertFalse(MyService.mIsFileImportant);

		SensorManager sm = (SensorManager) video.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		record(video);
		// With the g-sensor setting on, 2 g on one axis leaves the file unmarked while 3 g marks
		// it, so the threshold lies between them.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 0, 0, 2 * SensorManager.GRAVITY_EARTH }).build());
		Host.idle();
		assertFalse(MyService.mIsFileImportant);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 0, 0, 3 * SensorManager.GRAVITY_EARTH }).build());
		Host.idle();
		assertTrue(MyService.mIsFileImportant);
	}

	@Test
	public void autostartOpensTheVideoScreenOnceAndRecordsAfterThreeSeconds() throws Exception {
		set("autostart_key2", "1");
		Host.clearStorage();
		Host.startService();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// With autostart on, MainActivity opens the video screen with start_ set to true.
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(MyVideoActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("start_", false));

		controller = Robolectric.buildActivity(MyVideoActivity.class, intent).setup().visible();
		final MyVideoActivity video = controller.get();
		Host.showSurface(surface(video));
		// 2.5 s after the screen opens, recording has not started; the wait that follows covers
		// the rest of the three-second delay.
		Thread.sleep(2500);
		Host.idle();
		assertFalse(MyService.mRecordingStatus);
		Host.await(() -> recordImage(video) == R.drawable.record_stop);
		assertTrue(MyService.mRecordingStatus);

		// A later resume of the main screen doesn't open the video screen again.
		main.pause().resume();
		assertNull(shadowOf(main.get()).getNextStartedActivity());
	}

	@Test
	public void theMapMenuSwitchesModesThatAreKeptAcrossResumes() {
		MyVideoActivity video = openVideo();
		com.google.android.maps.MapView google = (com.google.android.maps.MapView) map(video);
		// Items 104 and 105 together leave satellite and traffic on after a resume, so the modes
		// are stored; 103 and 106 switch both off.
		assertTrue(shadowOf(video).clickMenuItem(104));
		assertTrue(shadowOf(video).clickMenuItem(105));
		controller.pause().resume();
		assertTrue(google.isSatellite());
		assertTrue(google.isTraffic());
		shadowOf(video).clickMenuItem(103);
		shadowOf(video).clickMenuItem(106);
		assertFalse(google.isSatellite());
		assertFalse(google.isTraffic());

		// Item 111 opens the settings screen.
		shadowOf(video).clickMenuItem(111);
		assertEquals(PrefActivity.class.getName(),
				shadowOf(video).getNextStartedActivity().getComponent().getClassName());

		set("map_key", "2");
		// With map_key set to 2, the next resume builds a Yandex map in place of the Google one.
		// The layer chosen with 104 is kept across a resume, and 103 returns to the first layer.
		controller.pause().resume();
		ru.yandex.yandexmapkit.MapController yandex = ((ru.yandex.yandexmapkit.MapView) map(video)).getMapController();
		shadowOf(video).clickMenuItem(104);
		controller.pause().resume();
		assertTrue(yandex.getCurrentMapLayer() == yandex.getListMapLayer().get(1));
		shadowOf(video).clickMenuItem(103);
		assertTrue(yandex.getCurrentMapLayer() == yandex.getListMapLayer().get(0));

		// Item 102 finishes the activity.
		shadowOf(video).clickMenuItem(102);
		Host.idle();
		assertTrue(video.isFinishing());
	}

	@Test
	public void imHereFollowsThePositionUntilTheMapIsTouched() {
		MyVideoActivity video = openVideo();
		com.google.android.maps.MapView google = (com.google.android.maps.MapView) map(video);
		Host.fix(LocationManager.GPS_PROVIDER, 55.75, 37.61, 10f);
		// getLatitudeE6 is degrees times a million, so 55.75 reads 55750000.
		assertEquals(55750000, google.getMapCenter().getLatitudeE6());

		// A tap at x 400, on the map side of the landscape split, stops the map from following
		// fixes.
		tap(video, 400, 150);
		Host.fix(LocationManager.GPS_PROVIDER, 55.80, 37.61, 10f);
		assertEquals(55750000, google.getMapCenter().getLatitudeE6());

		video.findViewById(R.id.map_ImHere).performClick();
		assertEquals(55800000, google.getMapCenter().getLatitudeE6());
		Host.fix(LocationManager.GPS_PROVIDER, 55.85, 37.61, 10f);
		assertEquals(55850000, google.getMapCenter().getLatitudeE6());
	}
}
