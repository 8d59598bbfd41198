package net.norridex.axel;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.norridex.axel.activities.MainActivity;
import net.norridex.axel.activities.maps.MyVideoActivity;
import net.norridex.axel.services.MyService;
import net.norridex.axel.utils.Consts;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Plays Android's part that Robolectric leaves out: a device with GPS and an accelerometer,
 * MyService created and bound for the app, and screens started from the main menu.
 */
public final class Host {

	public static MyService startService() {
		// a new process: the statics that the screens share start fresh
		MyService.mRecordingStatus = false;
		MyService.mIsFileImportant = false;
		MyVideoActivity.mAutoStartTimer = null;
		MyVideoActivity.mIsCyclicTaskStarted = false;
		Application app = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		MyService service = Robolectric.buildService(MyService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyService.class),
				service.onBind(new Intent(app, MyService.class)));
		return service;
	}

	/** Opens the main screen, presses one of its buttons and opens the screen it asks for. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> open(int button, Class<T> screen) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(button).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** A fix from the provider, with speed in m/s, delivered through the LocationManager. */
	public static void fix(String provider, double lat, double lng, float speed) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setSpeed(speed);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		// the LocationManager passes a fix on only after the listener's interval
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(location);
		idle();
	}

	/** What a long press on a row of the list and a choice from its context menu do. */
	public static boolean contextMenu(Activity screen, ListView list, int position, int itemId) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
				list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		menu.setCurrentMenuInfo(info);
		screen.onCreateContextMenu(menu, list, info);
		return screen.onContextItemSelected(menu.findItem(itemId));
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	public static String text(Dialog dialog, int id) {
		return text(dialog.getWindow().getDecorView(), id);
	}

	/** Fails when one of the views covers another on the laid-out screen. */
	public static void assertApart(Activity screen, int... ids) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		for (int i = 0; i < ids.length; i++)
			for (int j = i + 1; j < ids.length; j++)
				assertFalse(screen.getResources().getResourceEntryName(ids[i]) + " and " + screen.getResources()
						.getResourceEntryName(ids[j]), Rect.intersects(rect(screen, ids[i]), rect(screen, ids[j])));
	}

	private static Rect rect(Activity screen, int id) {
		View view = screen.findViewById(id);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
	}

	/** The device creates the surface of a view that is shown. */
	public static void showSurface(SurfaceView view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		holder.emitSurfaceChanged(PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
	}

	/** Empties the recordings' storage. */
	public static void clearStorage() {
		delete(new File(Consts.PREF_DEFAULT_STORAGE));
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		if (files != null)
			for (File f : files)
				delete(f);
		file.delete();
	}

	/** Waits up to five seconds for what a background task does. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			idle();
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
