package net.norridex.axel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import net.norridex.axel.services.MyService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays Android's part that Robolectric leaves out: creates MyService and hands its binder to
 * every bindService of the app.
 */
public final class Host {

	public static MyService startService() {
		Application app = RuntimeEnvironment.getApplication();
		MyService service = Robolectric.buildService(MyService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyService.class),
				service.onBind(new Intent(app, MyService.class)));
		return service;
	}
}
