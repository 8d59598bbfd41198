/*
 * One Robolectric test that produces console text and an image rather than assertions; the server
 * and the MyService binding are set up first, so a bind made while the activity starts gets this
 * service's binder.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import net.norridex.axel.activities.MainActivity;
import net.norridex.axel.services.MyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import parkingserver.ParkingServer;

/**
 * Starts the app the way a user does, under Robolectric: the parking-server stand-in listens on
 * 127.0.0.1:80, MyService is created and bound as Android would, MainActivity is launched, its
 * screen is printed and drawn to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		ParkingServer.start();
		Application app = RuntimeEnvironment.getApplication();
		MyService service = Robolectric.buildService(MyService.class).create().get();
		// Registers with the shadow application the binder to return when anything binds to
		// MyService's component.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyService.class),
				service.onBind(new Intent(app, MyService.class)));

		// visible attaches the decor view to a window so that it is laid out; createBitmap below
		// needs its width and height to be non-zero.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		View screen = main.getWindow().getDecorView();
		System.out.println("== " + main.getTitle());
		print(screen);

		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative, so the target folder must already exist under the working
		// directory, or the stream throws.
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: target/main-screen.png");
	}

	/**
	 * Walks depth-first in child order, printing each non-empty TextView's text in brackets; a
	 * view that is not VISIBLE is skipped along with all its children.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("[" + ((TextView) view).getText() + "]");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
