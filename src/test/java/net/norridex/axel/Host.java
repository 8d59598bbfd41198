package net.norridex.axel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import net.norridex.axel.activities.MainActivity;
import net.norridex.axel.services.MyService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

/**
 * Plays Android's part that Robolectric leaves out: a device with GPS and an accelerometer,
 * MyService created and bound for the app, and screens started from the main menu.
 */
public final class Host {

	public static MyService startService() {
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

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	public static String text(Dialog dialog, int id) {
		return text(dialog.getWindow().getDecorView(), id);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
