/*
 * Exercises the speedometer screen and MyService with location readings and accelerometer events
 * fed in through Host. The tests check the shown speed, the records kept by DBAdapter, the dialogs
 * behind the speed, target and timer panels, the best-speed map screen and the compare list.
 * Speeds go in as m/s and are expected in km/h, so 10 m/s shows as 36.0. Tests that open the
 * speedometer keep its controller so stopTimers can pause it afterwards. Two tests read
 * DBAdapter's static mDB field by reflection to see when the shared database handle is closed.
 */
package net.norridex.axel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static net.norridex.axel.Host.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;

import net.norridex.axel.activities.CompareActivity;
import net.norridex.axel.activities.MySpeedActivity;
import net.norridex.axel.activities.maps.BestSpeedActivity;
import net.norridex.axel.database.DBAdapter;
import net.norridex.axel.services.MyService;
import net.norridex.axel.utils.MyStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SpeedTest {

	/**
	 * Set by openSpeedometer; it stays null in tests that never open the screen, and stopTimers
	 * checks for that.
	 */
	private ActivityController<MySpeedActivity> controller;

	private MySpeedActivity openSpeedometer() {
		Host.startService();
		controller = Host.open(R.id.btn_MySpeedActivity, MySpeedActivity.class);
		return controller.get();
	}

	@After
	public void stopTimers() {
		// Pausing keeps a resumed speedometer from carrying its running work into the next test.
		if (controller != null)
			controller.pause();
	}

	private static Dialog tap(MySpeedActivity speed, int panel) {
		speed.findViewById(panel).performClick();
		// Returns the dialog that the click opened, taken as the latest dialog Robolectric
		// recorded.
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void fixesReachTheSpeedometerAndAFasterOneIsStored() {
		MySpeedActivity speed = openSpeedometer();

		Host.fix(LocationManager.GPS_PROVIDER, 55.75, 37.61, 10f);
		// 10 m/s × 3.6 = 36.0 km/h, which must be both shown and stored as the best speed.
		assertEquals("36.0", text(speed, R.id.speed_speed_tv));
		assertEquals(36.0, new DBAdapter(speed).getMaxSpeed(true), 0.01);

		// a slower fix and a network fix are kept in the list but change no record
		Host.fix(LocationManager.GPS_PROVIDER, 55.76, 37.61, 5f);
		Host.fix(LocationManager.NETWORK_PROVIDER, 55.77, 37.61, 0f);
		// All three readings are in the service's list, the network one included, while the best
		// stays at 36.0.
		assertEquals(3, MyService.mLocationList.size());
		assertEquals(36.0, new DBAdapter(speed).getMaxSpeed(true), 0.01);

		NotificationManager nm = (NotificationManager) speed.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// The service's notification must be marked ongoing while it runs.
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
	}

	@Test
	public void accelerometerForceReachesTheCallbackInG() {
		MyService service = Host.startService();
		final double[] force = { 0 };
		service.registerCallback(new MyService.ICallback() {
			public void statusChanged(MyStatus newStatus) {}
			public void speedChanged(Location newSpeed) {}
			public void sendLocationList(List<Location> list) {}
			public void locationChanged(Location location) {}
			public void sensorChanged(double totalForce) {
				force[0] = totalForce;
			}
		});
		SensorManager sm = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// The axes carry 0, 3g and 4g, and the callback must get the magnitude in g: sqrt(0 + 9 +
		// 16) = 5.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 0, 3 * SensorManager.GRAVITY_EARTH, 4 * SensorManager.GRAVITY_EARTH }).build());
		assertEquals(5.0, force[0], 0.001);
	}

	@Test
	public void aRunFromStandingToTheTargetIsTimedAndStoredOnce() throws Exception {
		MySpeedActivity speed = openSpeedometer();
		Host.fix(LocationManager.GPS_PROVIDER, 55.75, 37.61, 0f);
		// The run is timed from the standing reading to the one past the 100 km/h target, so the
		// stored time must be at least the 400 ms slept and under 3000 ms.
		Thread.sleep(400);
		Host.fix(LocationManager.GPS_PROVIDER, 55.76, 37.61, 28f); // 100.8 km/h

		long time = new DBAdapter(speed).getRecordAcceleration(100).getAsLong("time");
		assertTrue(time >= 400 && time < 3000);
		TextView timer = (TextView) speed.findViewById(R.id.speed_timer_tv);
		// The timer text must turn red once the target is reached.
		assertEquals(Color.RED, timer.getCurrentTextColor());

		Thread.sleep(100);
		Host.fix(LocationManager.GPS_PROVIDER, 55.77, 37.61, 30f);
		// A faster reading after the target must leave the stored run time unchanged.
		assertEquals(time, (long) new DBAdapter(speed).getRecordAcceleration(100).getAsLong("time"));
	}

	@Test
	public void withNoFixForThreeSecondsTheSpeedShowsZero() throws Exception {
		MySpeedActivity speed = openSpeedometer();
		// Sleeps more than three seconds of real time, then runs the looper's queued work so the
		// screen's timeout check can reset the display.
		Thread.sleep(3300);
		Host.idle();
		assertEquals("0°", text(speed, R.id.speed_speed_tv));
	}

	@Test
	public void theTargetDialogStepsByTenAndRejectsBadInput() {
		MySpeedActivity speed = openSpeedometer();
		Dialog dialog = tap(speed, R.id.speed_change_speed_rl);
		EditText et = (EditText) dialog.findViewById(R.id.speed_et);
		// The target starts at 100, and plus and minus step it by 10: 100, 110, then 90 after two
		// minuses.
		assertEquals("100", et.getText().toString());

		dialog.findViewById(R.id.speed_btn_plus).performClick();
		assertEquals("110", et.getText().toString());
		dialog.findViewById(R.id.speed_btn_minus).performClick();
		dialog.findViewById(R.id.speed_btn_minus).performClick();
		assertEquals("90", et.getText().toString());

		String bad = speed.getString(R.string.bad_speed);
		// Each bad input (5, an empty field and a ten-digit number) must show the bad-speed toast
		// and reset the field to 0; 5 is tried with minus, the others with plus.
		for (String input : new String[] { "5", "", "1234567890" }) {
			et.setText(input);
			dialog.findViewById(input.equals("5") ? R.id.speed_btn_minus : R.id.speed_btn_plus).performClick();
			Host.idle();
			assertEquals(bad, ShadowToast.getTextOfLatestToast());
			assertEquals("0", et.getText().toString());
			// Clearing the toasts keeps a toast from one input from passing the check for the
			// next.
			ShadowToast.reset();
		}

		et.setText("60");
		// OK with 60 must set the panel to 60 and close the dialog.
		dialog.findViewById(R.id.speed_btn_OK).performClick();
		assertEquals("60", text(speed, R.id.speed_change_speed_tv));
		assertTrue(!dialog.isShowing());

		dialog = tap(speed, R.id.speed_change_speed_rl);
		((EditText) dialog.findViewById(R.id.speed_et)).setText("");
		// An empty value on OK must toast and keep the earlier 60, and a pause and resume must
		// still show 60.
		dialog.findViewById(R.id.speed_btn_OK).performClick();
		assertEquals(bad, ShadowToast.getTextOfLatestToast());
		assertEquals("60", text(speed, R.id.speed_change_speed_tv));
		controller.pause().resume();
		assertEquals("60", text(speed, R.id.speed_change_speed_tv));
	}

	@Test
	public void theBestSpeedDialogOpensEachRecordOnTheChosenMap() {
		MySpeedActivity speed = openSpeedometer();
		Dialog dialog = tap(speed, R.id.speed_speed_rl);
		// With no stored best yet, both show-best buttons must only raise their toasts.
		dialog.findViewById(R.id.max_speed_dialog_show_best).performClick();
		Host.idle();
		assertEquals(speed.getString(R.string.no_value_max_speed), ShadowToast.getTextOfLatestToast());
		dialog.findViewById(R.id.max_speed_dialog_show_best_session).performClick();
		Host.idle();
		assertEquals(speed.getString(R.string.no_value_max_speed_session), ShadowToast.getTextOfLatestToast());

		Host.fix(LocationManager.GPS_PROVIDER, 55.75, 37.61, 10f);
		dialog = tap(speed, R.id.speed_speed_rl);
		assertEquals("36.0", text(dialog, R.id.max_speed_dialog_best_speed));
		assertEquals("36.0", text(dialog, R.id.max_speed_dialog_best_speed_session));

		dialog.findViewById(R.id.max_speed_dialog_show_best).performClick();
		Intent allTime = shadowOf(speed).getNextStartedActivity();
		assertEquals(BestSpeedActivity.class.getName(), allTime.getComponent().getClassName());
		// Latitude travels in microdegrees: 55.75 × 1,000,000 = 55750000.
		assertEquals(55750000, allTime.getIntExtra("lat_", 0));
		BestSpeedActivity best = Robolectric.buildActivity(BestSpeedActivity.class, allTime).setup().get();
		assertTrue(text(best, R.id.bestSpeedText).contains(best.getString(R.string.all_time) + " 36.0"));
		// The first child of dialog_layout is the map view; with the default map setting it is
		// this map type, centred on the stored point.
		com.google.android.maps.MapView google = (com.google.android.maps.MapView) child(best);
		assertEquals(55750000, google.getMapCenter().getLatitudeE6());
		assertEquals(37610000, google.getMapCenter().getLongitudeE6());

		// map_key 2 makes BestSpeedActivity use the other map view, whose centre is read in
		// degrees.
		PreferenceManager.getDefaultSharedPreferences(speed).edit().putString("map_key", "2").commit();
		dialog.findViewById(R.id.max_speed_dialog_show_best_session).performClick();
		Intent session = shadowOf(speed).getNextStartedActivity();
		best = Robolectric.buildActivity(BestSpeedActivity.class, session).setup().get();
		assertTrue(text(best, R.id.bestSpeedText).contains(best.getString(R.string.this_session) + " 36.0"));
		ru.yandex.yandexmapkit.MapView yandex = (ru.yandex.yandexmapkit.MapView) child(best);
		assertEquals(55.75, yandex.getMapController().getMapCenter().getLat(), 1e-6);
	}

	private static View child(BestSpeedActivity best) {
		return ((ViewGroup) best.findViewById(R.id.dialog_layout)).getChildAt(0);
	}

	@Test
	public void theBestAccelerationDialogAndCompareListTheStoredRuns() throws Exception {
		MySpeedActivity speed = openSpeedometer();
		Dialog dialog = tap(speed, R.id.speed_timer_rl);
		assertEquals("N/A", text(dialog, R.id.acceler_dialog_value));
		assertEquals("N/A", text(dialog, R.id.acceler_dialog_value_session));
		dialog.findViewById(R.id.acceler_dialog_compare).performClick();
		// The speedometer is paused before the compare screen starts and resumed before it stops,
		// the order real screens follow, so the speedometer again takes the service's readings.
		controller.pause();
		ActivityController<CompareActivity> empty = Robolectric.buildActivity(CompareActivity.class,
				shadowOf(speed).getNextStartedActivity()).setup();
		assertEquals(View.VISIBLE, empty.get().findViewById(R.id.accels_error).getVisibility());
		assertEquals(speed.getString(R.string.no_saved_accels), text(empty.get(), R.id.accels_error));
		// back to the speedometer, which takes the service's fixes again
		empty.pause();
		controller.resume();
		empty.stop().destroy();

		Host.fix(LocationManager.GPS_PROVIDER, 55.75, 37.61, 0f);
		Host.fix(LocationManager.GPS_PROVIDER, 55.76, 37.61, 28f);
		long time = new DBAdapter(speed).getRecordAcceleration(100).getAsLong("time");
		// The expected text is minutes, seconds and milliseconds, with minutes fixed at 0; for
		// example 1234 ms gives 0:1.234.
		String shown = String.format("0:%d.%03d", time / 1000, time % 1000);
		dialog = tap(speed, R.id.speed_timer_rl);
		assertEquals(shown, text(dialog, R.id.acceler_dialog_value));
		assertEquals(shown, text(dialog, R.id.acceler_dialog_value_session));

		dialog.findViewById(R.id.acceler_dialog_compare).performClick();
		ActivityController<CompareActivity> compareScreen = Robolectric.buildActivity(CompareActivity.class,
				shadowOf(speed).getNextStartedActivity()).setup();
		CompareActivity compare = compareScreen.get();
		ListView list = (ListView) compare.findViewById(R.id.accels_lw);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(compare.getString(R.string.mycar), text(row, R.id.accels_name));
		assertEquals("100 km/h", text(row, R.id.accels_speed));
		// The row shows seconds to three places, for example 1234 ms as 1.234 s.
		assertEquals(String.format("%.3f s", time / 1000f), text(row, R.id.accels_time));
		// each resume makes its own cursor, and the pause closes it
		Cursor rows = ((CursorAdapter) list.getAdapter()).getCursor();
		compareScreen.pause();
		assertTrue(rows.isClosed());
	}

	private static SQLiteDatabase handle() throws Exception {
		// mDB is static, so get(null) reads it without a DBAdapter instance; the name must match
		// the field declared there.
		Field db = DBAdapter.class.getDeclaredField("mDB");
		db.setAccessible(true);
		return (SQLiteDatabase) db.get(null);
	}

	@Test
	public void theDatabaseIsClosedOnceNeitherSideHoldsIt() throws Exception {
		MySpeedActivity speed = openSpeedometer();
		// After each reading, the dialog opening and the best-speed screen starting, the shared
		// handle must end up closed.
		Host.fix(LocationManager.GPS_PROVIDER, 55.75, 37.61, 0f); // the service reads the stored best
		Dialog dialog = tap(speed, R.id.speed_speed_rl); // and so does the screen
		assertFalse(handle().isOpen());
		Host.fix(LocationManager.GPS_PROVIDER, 55.76, 37.61, 10f);
		assertFalse(handle().isOpen());
		dialog.findViewById(R.id.max_speed_dialog_show_best).performClick();
		Host.fix(LocationManager.GPS_PROVIDER, 55.77, 37.61, 20f);
		assertFalse(handle().isOpen());

		// a new best while the compare list holds the database goes through the same handle
		ActivityController<CompareActivity> compare = Robolectric.buildActivity(CompareActivity.class).setup();
		// While the compare screen holds the database, a new best of 30 m/s (108 km/h) must be
		// written through that same handle, and only the compare screen's pause closes it.
		SQLiteDatabase held = handle();
		Host.fix(LocationManager.GPS_PROVIDER, 55.78, 37.61, 30f);
		compare.pause();
		assertFalse(held.isOpen());
		assertEquals(108.0, new DBAdapter(speed).getMaxSpeed(true), 0.01);
	}

	@Test
	public void storedRecordsKeepOnlyTheBest() {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
		// Speed records keep only the highest: 40 does not replace 50, and 60 replaces 50 so no
		// row for 50 is left.
		db.addMaxSpeed(50, 1000, 1, 1);
		db.addMaxSpeed(40, 2000, 2, 2);
		assertEquals(50, db.getMaxSpeed(true), 0.01);
		db.addMaxSpeed(60, 3000, 3, 3);
		assertEquals(3000L, (long) db.getRecordSpeed(60).getAsLong("time"));
		assertNull(db.getRecordSpeed(50));

		// For the run to 100 the shortest time wins, 6200 out of 6500, 6200 and 6300, and nothing
		// is stored for 60.
		db.addAcceleration(100, 6500);
		db.addAcceleration(100, 6200);
		db.addAcceleration(100, 6300);
		assertEquals(6200L, (long) db.getRecordAcceleration(100).getAsLong("time"));
		assertNull(db.getRecordAcceleration(60));
	}
}
