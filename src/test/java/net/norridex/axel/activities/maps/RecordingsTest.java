/*
 * Robolectric tests of browsing saved recordings: the folder list, a day's list of recordings,
 * DBAdapter.fill, and the playback screens for a track and for a video. recordings builds a day
 * folder on the default storage with three tracks. One of them has an .mp4 beside it, and one has
 * a start time on a whole second, which the screens treat as important. openDay goes through the
 * folder list to the day's list as a user would. The playback screens are built from the intents
 * those lists start.
 */
package net.norridex.axel.activities.maps;

import static net.norridex.axel.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Calendar;

import net.norridex.axel.Host;
import net.norridex.axel.R;
import net.norridex.axel.activities.ViewFoldersActivity;
import net.norridex.axel.activities.ViewTracksActivity;
import net.norridex.axel.database.DBAdapter;
import net.norridex.axel.utils.Consts;
import net.norridex.axel.utils.FileUtils;
import net.norridex.axel.utils.S;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class RecordingsTest {

	/**
	 * Day folders are named year.month.day.
	 */
	private static final String DAY = "2024.05.17";
	/**
	 * Start times name the files; TRACK and VIDEO end in 001 ms, while IMPORTANT ends in 000,
	 * which marks it important.
	 */
	private static final long TRACK = 1715940000001L;
	private static final long VIDEO = 1715941000001L;
	private static final long IMPORTANT = 1715942000000L;

	private static File day() {
		return new File(Consts.PREF_DEFAULT_STORAGE, DAY);
	}

	/** A track in the format NewTrackSaver writes: gps points a second apart, one network point. */
	private static void track(long start) throws Exception {
		// The points at start, +1000 and +2000 ms have latitudes 55.750, 55.751 and 55.752 and
		// speeds 10, 11 and 12 m/s. The network point at +1500 lies far off at 56, 38, so a route
		// that skips it stays on the GPS line.
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < 3; i++)
			sb.append("{accuracy:5.0,altitude:0.00,bearing:0.0,latitude:55.75" + i + "000,longitude:37.610000,speed:"
					+ (10 + i) + ".0,time:" + (start + 1000 * i) + ",provider:gps},\n");
		sb.append("{accuracy:50.0,altitude:0.00,bearing:0.0,latitude:56.000000,longitude:38.000000,speed:0.0,time:"
				+ (start + 1500) + ",provider:network}]");
		write(start + ".txt", sb.toString());
	}

	private static void write(String name, String content) throws Exception {
		day().mkdirs();
		try (FileWriter w = new FileWriter(new File(day(), name))) {
			w.write(content);
		}
	}

	/**
	 * Clears storage first and starts the service last, once the files are in place.
	 */
	private static void recordings() throws Exception {
		Host.clearStorage();
		track(TRACK);
		track(VIDEO);
		write(VIDEO + ".mp4", "video");
		track(IMPORTANT);
		Host.startService();
	}

	private static ViewTracksActivity openDay() {
		// Clicking the first folder starts the day's list, which is built from that intent and so
		// gets the day through its date_ extra.
		ViewFoldersActivity folders = Host.open(R.id.btn_MyViewActivity, ViewFoldersActivity.class).get();
		ListView list = (ListView) folders.findViewById(R.id.view_folders_lw);
		shadowOf(list).performItemClick(0);
		return Robolectric.buildActivity(ViewTracksActivity.class, shadowOf(folders).getNextStartedActivity())
				.setup().get();
	}

	/**
	 * Formats a time as hours:minutes:seconds in the default time zone, the form the lists and
	 * playback screens show.
	 */
	private static String time(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return String.format("%1$tH:%1$tM:%1$tS", c);
	}

	@Test
	public void theFoldersAreReadFromStorageAndOneIsDeletedWithItsFiles() throws Exception {
		Host.clearStorage();
		Host.startService();
		ActivityController<ViewFoldersActivity> c = Host.open(R.id.btn_MyViewActivity, ViewFoldersActivity.class);
		// With storage empty, the error view shows the no-saved-tracks message.
		assertEquals(View.VISIBLE, c.get().findViewById(R.id.view_folders_error).getVisibility());
		assertEquals(c.get().getString(R.string.no_saved_tracks), text(c.get(), R.id.view_folders_error));
		c.pause();

		recordings();
		// Resuming reads storage again and now finds one folder, listed with its count of 3
		// recordings.
		c.resume();
		ViewFoldersActivity folders = c.get();
		ListView list = (ListView) folders.findViewById(R.id.view_folders_lw);
		assertEquals(View.GONE, folders.findViewById(R.id.view_folders_error).getVisibility());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(DAY + " (3)", text(list.getAdapter().getView(0, null, list), R.id.view_folders_item_name));

		shadowOf(list).performItemClick(0);
		Intent open = shadowOf(folders).getNextStartedActivity();
		assertEquals(ViewTracksActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(DAY, open.getStringExtra("date_"));

		// Item 112 asks for confirmation; the positive button removes the folder with its files,
		// and the list empties.
		assertTrue(Host.contextMenu(folders, list, 0, 112));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertFalse(day().exists());
		assertEquals(0, ((ListView) folders.findViewById(R.id.view_folders_lw)).getAdapter().getCount());
	}

	@Test
	public void aDayListsItsRecordingsThatOpenDeleteAndBecomeImportant() throws Exception {
		recordings();
		// An empty .srt beside TRACK's .txt, to be deleted with it below.
		write(TRACK + ".srt", "");
		ViewTracksActivity tracks = openDay();
		ListView list = (ListView) tracks.findViewById(R.id.view_tracks_lw);
		// Rows follow start time: TRACK has a track and no video, VIDEO has both, and IMPORTANT is
		// drawn in red.
		assertEquals(3, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals(time(TRACK), text(first, R.id.view_tracks_item_name));
		assertEquals(View.VISIBLE, first.findViewById(R.id.view_tracks_item_isTrack).getVisibility());
		assertEquals(View.INVISIBLE, first.findViewById(R.id.view_tracks_item_isVideo).getVisibility());
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.view_tracks_item_isVideo).getVisibility());
		TextView important = (TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.view_tracks_item_name);
		assertEquals(Color.RED, important.getCurrentTextColor());
		assertEquals(Color.BLACK, ((TextView) first.findViewById(R.id.view_tracks_item_name)).getCurrentTextColor());

		// A row without video opens WatchTrackActivity and one with video opens
		// WatchVideoActivity, each getting its start time in time_.
		shadowOf(list).performItemClick(0);
		Intent watch = shadowOf(tracks).getNextStartedActivity();
		assertEquals(WatchTrackActivity.class.getName(), watch.getComponent().getClassName());
		assertEquals(String.valueOf(TRACK), watch.getStringExtra("time_"));
		shadowOf(list).performItemClick(1);
		assertEquals(WatchVideoActivity.class.getName(), shadowOf(tracks).getNextStartedActivity().getComponent().getClassName());

		// mark the video important: its files are renamed and the list is read again from disk
		assertTrue(Host.contextMenu(tracks, list, 1, 113));
		// VIDEO, 1715941000001, rounds down to 1715941000000.
		long marked = VIDEO - VIDEO % 1000;
		assertTrue(new File(day(), marked + ".mp4").exists());
		list = (ListView) tracks.findViewById(R.id.view_tracks_lw);
		assertEquals(Color.RED, ((TextView) list.getAdapter().getView(1, null, list)
				.findViewById(R.id.view_tracks_item_name)).getCurrentTextColor());

		// After confirmation, deleting TRACK removes both its .txt and its .srt, leaving two rows.
		assertTrue(Host.contextMenu(tracks, list, 0, 112));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertFalse(new File(day(), TRACK + ".txt").exists());
		assertFalse(new File(day(), TRACK + ".srt").exists());
		list = (ListView) tracks.findViewById(R.id.view_tracks_lw);
		assertEquals(2, list.getAdapter().getCount());

		// with the app's folder as storage, its recording is the one marked
		PreferenceManager.getDefaultSharedPreferences(tracks).edit().putString("storage_key", "2").commit();
		// With storage_key set to 2, FileUtils.getStorageDir gives the folder in use, and the day
		// is opened again to read it.
		File appDay = new File(FileUtils.getStorageDir(tracks), DAY);
		appDay.mkdirs();
		new File(appDay, TRACK + ".mp4").createNewFile();
		tracks = openDay();
		assertTrue(Host.contextMenu(tracks, (ListView) tracks.findViewById(R.id.view_tracks_lw), 0, 113));
		assertTrue(new File(appDay, (TRACK - TRACK % 1000) + ".mp4").exists());
	}

	@Test
	public void fillReadsTheDayFoldersAndSkipsOddNames() throws Exception {
		Host.clearStorage();
		// In the day folder, 100 has video and track, 200 only a track and 300 only video. abc.mp4
		// and the name without an extension are skipped, and 500.txt lies outside any day folder,
		// so it adds no row.
		write("100.mp4", "");
		write("100.txt", "");
		write("200.txt", "");
		write("300.mp4", "");
		write("abc.mp4", "");
		write("400", "");
		new File(Consts.PREF_DEFAULT_STORAGE, "500.txt").createNewFile();
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
		db.fill(Consts.PREF_DEFAULT_STORAGE);
		Cursor c = db.getTracksFromFolder(DAY);
		assertEquals(3, c.getCount());
		// Expected video and track flags for the times 100, 200 and 300.
		int[][] flags = { { 1, 1 }, { 0, 1 }, { 1, 0 } };
		for (int i = 0; i < 3; i++) {
			c.moveToPosition(i);
			assertEquals((i + 1) * 100, c.getLong(c.getColumnIndex("time")));
			assertEquals(flags[i][0], c.getInt(c.getColumnIndex("video")));
			assertEquals(flags[i][1], c.getInt(c.getColumnIndex("track")));
		}
		c.close();
		db.close();
	}

	@Test
	public void aTrackShowsItsGpsRouteAndTimesWhateverTheLiveFixes() throws Exception {
		recordings();
		ViewTracksActivity tracks = openDay();
		shadowOf((ListView) tracks.findViewById(R.id.view_tracks_lw)).performItemClick(0);
		ActivityController<WatchTrackActivity> c = Robolectric.buildActivity(WatchTrackActivity.class,
				shadowOf(tracks).getNextStartedActivity()).setup();
		WatchTrackActivity watch = c.get();
		// The route loads off the main thread; the speed view leaving N/A shows it has finished.
		Host.await(() -> !text(watch, R.id.map_speedView).equals("N/A"));
		assertEquals(time(TRACK), text(watch, R.id.watch_timeView));
		// On this screen the speed view shows the time of the last point, TRACK + 2000.
		assertEquals(time(TRACK + 2000), text(watch, R.id.map_speedView));
		// The route holds the three GPS points; the network point is left out.
		assertEquals(3, watch.googleDrawingRoute.size());
		assertEquals(55750000, watch.googleDrawingRoute.get(0).getLatitudeE6());
		assertEquals(55750000, MyMapActivity.googleMapView.getMapCenter().getLatitudeE6());

		// A live fix changes neither the route nor the map centre.
		Host.fix(LocationManager.GPS_PROVIDER, 50.0, 30.0, 10f);
		assertEquals(3, watch.googleDrawingRoute.size());
		assertEquals(3, watch.fullRouteList.size());
		assertEquals(55750000, MyMapActivity.googleMapView.getMapCenter().getLatitudeE6());
		c.pause();

		// map_key 2 rebuilds the screen with a Yandex map whose overlay draws the same three
		// points.
		PreferenceManager.getDefaultSharedPreferences(watch).edit().putString("map_key", "2").commit();
		c = Robolectric.buildActivity(WatchTrackActivity.class, watch.getIntent()).setup();
		WatchTrackActivity yandex = c.get();
		Host.await(() -> !text(yandex, R.id.map_speedView).equals("N/A"));
		assertEquals(3, yandex.yandexDrawingRoute.size());
		assertEquals(55.75, MyMapActivity.yandexMapView.getMapController().getMapCenter().getLat(), 1e-6);
		assertTrue(MyMapActivity.yandexMapView.getMapController().getOverlayManager().getOverlays().contains(yandex.yandexOverlay));
		// a second resume loads the route again in place of the first
		c.pause().resume();
		// Waits for the loader thread that the resume started before counting; the route has 3
		// points, not 6.
		yandex.mLoadFile.join();
		assertEquals(3, yandex.yandexDrawingRoute.size());
		c.pause();
	}

	@Test
	public void aBrokenOrMissingTrackShowsTheLoadError() throws Exception {
		Host.clearStorage();
		// TRACK's file is cut off in the middle of the JSON and VIDEO has no .txt at all; both
		// must show the load error followed by ": " and a detail.
		write(TRACK + ".txt", "[{latitude:");
		Host.startService();
		String error = RuntimeEnvironment.getApplication().getString(R.string.file_load_error);
		for (long time : new long[] { TRACK, VIDEO }) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), WatchTrackActivity.class)
					.putExtra("date_", DAY).putExtra("time_", String.valueOf(time));
			// Reset so the wait sees only this screen's toast.
			ShadowToast.reset();
			ActivityController<WatchTrackActivity> c = Robolectric.buildActivity(WatchTrackActivity.class, intent).setup();
			Host.await(() -> ShadowToast.getTextOfLatestToast() != null);
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith(error + ": "));
			c.pause();
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // text takes its real width
	public void aVideoPlaysBesideItsRouteAndTheMarkerFollowsThePlaybackClock() throws Exception {
		recordings();
		ViewTracksActivity tracks = openDay();
		shadowOf((ListView) tracks.findViewById(R.id.view_tracks_lw)).performItemClick(1);
		ActivityController<WatchVideoActivity> c = Robolectric.buildActivity(WatchVideoActivity.class,
				shadowOf(tracks).getNextStartedActivity()).setup().visible();
		WatchVideoActivity watch = c.get();
		Host.await(() -> watch.fullRouteList.size() == 3);
		assertTrue(shadowOf(watch.watch_videoView).getVideoURIString().endsWith(DAY + "/" + VIDEO + ".mp4"));
		// A 10000 ms duration gives the seek bar a length to map its progress onto.
		shadowOf(watch.watch_videoView).setDuration(10000);

		// the clock at 1.1 s is at the second fix
		watch.playTime = 1100;
		// One run shows the values of the +1000 point, with its 11 m/s reading 39.6, and moves
		// playTime 250 ms on to 1350.
		watch.new MyTask().run();
		Host.idle();
		assertEquals(55751000, watch.googleLocation.getLatitudeE6());
		assertEquals(time(VIDEO + 1000), text(watch, R.id.watch_timeView));
		assertEquals("39.6", text(watch, R.id.map_speedView));
		assertEquals("55.751000\n37.610000", text(watch, R.id.map_coordsView));
		assertEquals(1350, watch.playTime);
		Host.assertApart(watch, R.id.watch_playButton, R.id.watch_timeView, R.id.watch_seekBar, R.id.map_coordsView,
				R.id.map_speedView, R.id.video_changeView);

		// dragging the seek bar while paused moves the marker
		SeekBar seek = (SeekBar) watch.findViewById(R.id.watch_seekBar);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(seek);
		// Progress 25 against the 10000 ms duration gives 2500 ms, which selects the third point,
		// 55.752.
		seek.setProgress(25);
		drag.onStopTrackingTouch(seek);
		Host.idle();
		assertEquals(2500, watch.playTime);
		assertEquals(55752000, watch.googleLocation.getLatitudeE6());

		watch.findViewById(R.id.watch_playButton).performClick();
		assertTrue(watch.watch_videoView.isPlaying());
		// While the video plays, playTime follows the playback clock: 600 ms of real time adds at
		// least 500 ms.
		Thread.sleep(600);
		Host.idle();
		assertTrue(watch.playTime >= 2500 + 500);
		watch.findViewById(R.id.watch_playButton).performClick();
		assertFalse(watch.watch_videoView.isPlaying());

		Spinner spinner = (Spinner) watch.findViewById(R.id.video_changeView);
		spinner.setSelection(2);
		Host.idle();
		assertEquals(1, watch.watch_videoView.getLayoutParams().width);
		assertEquals(S.width, MyMapActivity.googleMapView.getLayoutParams().width);
		spinner.setSelection(0);
		Host.idle();
		assertEquals(S.width / 2, watch.watch_videoView.getLayoutParams().width);
		// Two down-up pairs 100 ms apart form the double tap, which here gives the video the full
		// width.
		long now = SystemClock.uptimeMillis();
		for (int i = 0; i < 2; i++) {
			watch.dispatchTouchEvent(MotionEvent.obtain(now, now + 100 * i, MotionEvent.ACTION_DOWN, 50, 150, 0));
			watch.dispatchTouchEvent(MotionEvent.obtain(now, now + 100 * i + 50, MotionEvent.ACTION_UP, 50, 150, 0));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(1, S.prefSpinnerState);
		assertEquals(S.width, watch.watch_videoView.getLayoutParams().width);
		c.pause();
	}
}
