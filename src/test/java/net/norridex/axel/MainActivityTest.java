/*
 * Checks that each of the six launcher buttons on the main screen is visible and that clicking it
 * starts the matching screen. Host.startService runs first, so the main screen finds MyService
 * bound and the shared statics start fresh.
 */
package net.norridex.axel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import net.norridex.axel.activities.MainActivity;
import net.norridex.axel.activities.MySpeedActivity;
import net.norridex.axel.activities.PrefActivity;
import net.norridex.axel.activities.ViewFoldersActivity;
import net.norridex.axel.activities.maps.MyVideoActivity;
import net.norridex.banners.CouponActivity;
import net.norridex.worldofdrivers.activities.GeoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void eachOfTheSixButtonsOpensItsScreen() {
		Host.startService();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Buttons and expected screen classes are paired by index, so a new button needs its class
		// added at the same position in the second array.
		int[] buttons = { R.id.btn_MyVideoActivity, R.id.btn_MySpeedActivity, R.id.btn_MyMapActivity,
				R.id.btn_MyViewActivity, R.id.btn_MyPrefActivity, R.id.btn_MyCouponActivity };
		Class<?>[] screens = { MyVideoActivity.class, MySpeedActivity.class, GeoActivity.class,
				ViewFoldersActivity.class, PrefActivity.class, CouponActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			View button = main.findViewById(buttons[i]);
			assertEquals(View.VISIBLE, button.getVisibility());
			button.performClick();
			// Each click queues one started intent and getNextStartedActivity takes it off the
			// queue, so each pass checks only the intent from this click.
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}
	}
}
