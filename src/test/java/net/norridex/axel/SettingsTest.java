/*
 * Drives the settings screen, the about, help, share and exit menu entries, the coupon screen and
 * the premium check through Robolectric. The tests assert what lands in the default shared
 * preferences and which intents are started. Most tests first call Host.startService so screens
 * can bind MyService, then reach a screen either through Host.open from a main-screen button or by
 * building it directly. Stored values are read back through prefs instead of through the screens,
 * so the checks see what other screens will later read. Two tests change the default locale and
 * the test purchase, which outlive one test, so restore puts both back after every test.
 */
package net.norridex.axel;

import static net.norridex.axel.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import net.norridex.axel.activities.AboutActivity;
import net.norridex.axel.activities.CompareActivity;
import net.norridex.axel.activities.HelpActivity;
import net.norridex.axel.activities.MainActivity;
import net.norridex.axel.activities.MySpeedActivity;
import net.norridex.axel.activities.PrefActivity;
import net.norridex.axel.purchase.IabHelper;
import net.norridex.axel.purchase.Purchase;
import net.norridex.axel.services.MyService;
import net.norridex.axel.utils.Consts;
import net.norridex.axel.utils.FileUtils;
import net.norridex.axel.utils.S;
import net.norridex.banners.CouponActivity;
import net.norridex.banners.EmailActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Captured when JUnit builds the instance for a test, before that test can switch language, so
	 * restore can put it back.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void restore() {
		Locale.setDefault(locale);
		// A null purchase brings back the unpaid state that the other tests expect; only the
		// premium test sets one.
		IabHelper.setTestPurchase(null);
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Takes the next intent recorded on the application; the help and share tests read started
	 * intents from here.
	 */
	private static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The intent inside a chooser. */
	private static Intent chosen(Intent chooser) {
		// Fails unless the intent is a chooser; the wrapped intent inside it holds the real action
		// and extras that the tests check.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/**
	 * Goes through the main screen's button, so the settings screen is built from the same intent
	 * the app itself sends.
	 */
	private static PrefActivity openSettings() {
		Host.startService();
		return Host.open(R.id.btn_MyPrefActivity, PrefActivity.class).get();
	}

	@Test
	public void settingsHoldAStringSettingForEveryKeyTheAppReads() {
		PrefActivity settings = openSettings();
		// Every key the app reads must be a list or text preference and must already hold a String
		// once the screen opens; a boolean stored under any of these keys fails the second check.
		int[] keys = { R.string.language_key, R.string.coords_key2, R.string.wakelock_key2, R.string.storage_key,
				R.string.map_key, R.string.speed_size_key, R.string.gsensor_key2, R.string.gsensor_sensitivity_key2,
				R.string.battery_key2, R.string.autofocus_key2, R.string.autorotation_key2, R.string.autostart_key2,
				R.string.cyclicrecord_key2, R.string.importantrecord_key2, R.string.video_br_key, R.string.video_fr_key,
				R.string.audio_br_key, R.string.audio_sr_key, R.string.audio_ch_key, R.string.video_sz_w_h_key,
				R.string.max_duration_key, R.string.max_filesize_key, R.string.max_dirsize_key,
				R.string.advanced_video_enable_key2, R.string.quality_key2, R.string.video_codec_key2,
				R.string.audio_codec_key2, R.string.output_format_key2 };
		for (int key : keys) {
			Preference p = settings.findPreference(settings.getString(key));
			assertTrue(settings.getString(key), p instanceof ListPreference || p instanceof EditTextPreference);
			assertTrue(settings.getString(key), prefs().getAll().get(settings.getString(key)) instanceof String);
		}
		// flags are stored as the "1" and "0" that the readers compare
		ListPreference coords = (ListPreference) settings.findPreference(settings.getString(R.string.coords_key2));
		// The entry values must be exactly "1" then "0", in that order.
		assertEquals("[1, 0]", java.util.Arrays.toString(coords.getEntryValues()));

		// the settings screen is also in the menus of the other screens
		MySpeedActivity speed = Robolectric.buildActivity(MySpeedActivity.class).setup().get();
		// Menu item 111 on the speedometer and on the compare screen must start PrefActivity; the
		// item is found by number, so renumbering it in those screens breaks both checks.
		shadowOf(speed).clickMenuItem(111);
		assertEquals(PrefActivity.class.getName(), shadowOf(speed).getNextStartedActivity().getComponent().getClassName());
		CompareActivity compare = Robolectric.buildActivity(CompareActivity.class).setup().get();
		shadowOf(compare).clickMenuItem(111);
		assertEquals(PrefActivity.class.getName(), shadowOf(compare).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theVideoSizeListSetsWidthAndHeightAndANonNumberIsReplaced() {
		PrefActivity settings = openSettings();
		ListPreference size = (ListPreference) settings.findPreference("video_sz_w_h_key");
		// Each row holds a list value, then the width and height that value must write to the
		// separate width and height keys; for example value 10 writes 1280 and 720.
		String[][] table = { { "10", "1280", "720" }, { "12", "1920", "1088" }, { "13", "320", "240" }, { "2", "352", "288" } };
		for (String[] row : table) {
			size.setValue(row[0]);
			assertEquals(row[1], prefs().getString("video_sz_w_key1", null));
			assertEquals(row[2], prefs().getString("video_sz_h_key1", null));
		}
		// The last row stored 352 by 288, so reading the recording parameters must turn the stored
		// width string into 352.
		MyService.setRecordingParams();
		assertEquals(352, MyService.videoWidth);
		// a stored value that is not an index gets the defaults, as does one for the map
		size.setValue("hd");
		assertEquals("320", prefs().getString("video_sz_w_key1", null));
		ListPreference map = (ListPreference) settings.findPreference("map_key");
		// Setting 2 first means the later fallback to 1 is a real change and not an untouched
		// value.
		map.setValue("2");
		map.setValue("yandex");
		assertEquals("1", prefs().getString("map_key1", null));

		EditTextPreference textSize = (EditTextPreference) settings.findPreference("speed_size_key");
		// The letter O in place of a digit makes the text not a number, so the stored size becomes
		// 30 and the bad-params toast appears.
		textSize.setText("4O");
		assertEquals("30", prefs().getString("speed_size_key", null));
		assertEquals(settings.getString(R.string.bad_params), ShadowToast.getTextOfLatestToast());
		((EditTextPreference) settings.findPreference("max_duration_key")).setText("ten");
		// A non-numeric maximum duration is stored as 0, while a valid 20 for the file size is
		// kept as typed.
		assertEquals("0", prefs().getString("max_duration_key", null));
		((EditTextPreference) settings.findPreference("max_filesize_key")).setText("20");
		assertEquals("20", prefs().getString("max_filesize_key", null));

		// the fields that recording reads as numbers take no letters
		for (String key : new String[] { "video_br_key", "video_fr_key", "audio_br_key", "audio_sr_key", "audio_ch_key",
				"max_dirsize_key" }) {
			// Works on the dialog's own EditText, so the field's input rules apply; an empty
			// result means the field refused the letters before anything was saved.
			EditText field = ((EditTextPreference) settings.findPreference(key)).getEditText();
			field.setText("");
			field.append("fast"); // as typed
			assertEquals(key, "", field.getText().toString());
		}
	}

	@Test
	public void aChosenSettingChangesTheAppOnItsNextResume() {
		Host.startService();
		ActivityController<PrefActivity> c = Host.open(R.id.btn_MyPrefActivity, PrefActivity.class);
		((ListPreference) c.get().findPreference("map_key")).setValue("2");
		((ListPreference) c.get().findPreference("storage_key")).setValue("2");
		((ListPreference) c.get().findPreference("language_key")).setValue("ru");
		// The settings screen goes through pause, stop and destroy, as when the user leaves it,
		// before the speedometer starts and reads the stored choices.
		c.pause().stop().destroy();
		// the video screen keeps its map mode as a boolean beside the settings
		prefs().edit().putBoolean("satellite_", true).commit();

		// Starting the speedometer is what the test expects to load the chosen map, storage and
		// language; prefMapState and prefStorageDir are read back right after.
		MySpeedActivity speed = Robolectric.buildActivity(MySpeedActivity.class).setup().get();
		assertEquals("2", S.prefMapState);
		// The expected folder name is today's year, month and day, zero-padded and joined by dots.
		String day = String.format("%1$tY.%1$tm.%1$td", Calendar.getInstance());
		// With storage value 2 the dated folder sits under FileUtils.getStorageDir, and it must
		// exist as a directory after start.
		assertEquals(FileUtils.getStorageDir(speed) + day, S.prefStorageDir);
		assertTrue(new File(S.prefStorageDir).isDirectory());
		assertEquals("ru", Locale.getDefault().getLanguage());
		assertEquals("ru", speed.getResources().getConfiguration().locale.getLanguage());

		// The default is set to US first, so that language "default" can be seen to give en
		// instead of keeping ru from the earlier step.
		Locale.setDefault(Locale.US);
		prefs().edit().putString("storage_key", "1").putString("language_key", "default").commit();
		Robolectric.buildActivity(MySpeedActivity.class).setup();
		// With storage value 1 the dated folder moves under the default storage constant.
		assertEquals(Consts.PREF_DEFAULT_STORAGE + day, S.prefStorageDir);
		assertEquals("en", Locale.getDefault().getLanguage());
	}

	@Test
	public void theSettingsMenuOpensAboutWhoseIconsOpenTheStoreAndTheMailForm() {
		PrefActivity settings = openSettings();
		// Menu item 101 on the settings screen must start AboutActivity.
		shadowOf(settings).clickMenuItem(101);
		Intent about = shadowOf(settings).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		AboutActivity a = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		// The about text must end with the version label followed by 1.0.
		assertTrue(text(a, R.id.about_us).endsWith(a.getString(R.string.current_version) + " 1.0"));

		a.findViewById(R.id.aGplay).performClick();
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store icon must start a view intent for the app's store page, addressed by its
		// package id.
		assertEquals("market://details?id=net.norridex.axel", store.getDataString());

		a.findViewById(R.id.aGmail).performClick();
		Intent form = shadowOf(a).getNextStartedActivity();
		assertEquals(EmailActivity.class.getName(), form.getComponent().getClassName());
		// The mail form is built from the intent the icon started, so any extras on it reach the
		// screen.
		EmailActivity mail = Robolectric.buildActivity(EmailActivity.class, form).setup().get();
		((EditText) mail.findViewById(R.id.mEmailText)).setText("The map is slow");
		mail.findViewById(R.id.mEmailSend).performClick();
		// Send wraps a send intent in a chooser; its body must start with the typed text and a
		// blank line, then carry the device model and OS release.
		Intent send = chosen(shadowOf(mail).getNextStartedActivity());
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("support@app.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		String body = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body.startsWith("The map is slow\n\n"));
		assertTrue(body.contains(Build.MODEL) && body.contains(Build.VERSION.RELEASE));
	}

	@Test
	public void helpShowsTheVersionOpensSectionsAndSendsMailAndStoreIntents() {
		Host.startService();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Menu item 114 on the main screen must start the help screen.
		shadowOf(main).clickMenuItem(114);
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		assertTrue(text(help, R.id.about_us).endsWith(help.getString(R.string.current_version) + " 1.0"));

		// Section 3 starts hidden; its header shows it along with a close button, the close button
		// hides it, and two header clicks in a row leave it hidden again.
		View section = help.findViewById(R.id.help_manual3);
		assertEquals(View.GONE, section.getVisibility());
		help.findViewById(R.id.help_manual3_key).performClick();
		assertEquals(View.VISIBLE, section.getVisibility());
		assertEquals(View.VISIBLE, help.findViewById(R.id.help_manual3_close).getVisibility());
		help.findViewById(R.id.help_manual3_close).performClick();
		assertEquals(View.GONE, section.getVisibility());
		help.findViewById(R.id.help_manual3_key).performClick();
		help.findViewById(R.id.help_manual3_key).performClick();
		assertEquals(View.GONE, section.getVisibility());

		help.findViewById(R.id.hGmail).performClick();
		Intent mail = next();
		// Help starts the mail chooser with the new-task flag, and the wrapped mail carries the
		// app name as its subject.
		assertTrue((mail.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals("support@app.example", chosen(mail).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(help.getString(R.string.app_name), chosen(mail).getStringExtra(Intent.EXTRA_SUBJECT));
		help.findViewById(R.id.hGplay).performClick();
		assertEquals("market://details?id=net.norridex.axel", next().getDataString());
	}

	@Test
	public void shareOffersTheStoreLinkFromTheMainAndHelpMenus() {
		Host.startService();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		// Item 115 must work the same on both screens and give the same share text with the store
		// link.
		for (android.app.Activity screen : new android.app.Activity[] { main, help }) {
			shadowOf(screen).clickMenuItem(115);
			Intent share = chosen(next());
			assertEquals(Intent.ACTION_SEND, share.getAction());
			assertEquals("Axel https://play.google.com/store/apps/details?id=net.norridex.axel",
					share.getStringExtra(Intent.EXTRA_TEXT));
		}
	}

	@Test
	public void exitStopsTheServiceAndClosesEveryScreenAndTheAppStartsAgain() {
		MyService service = Host.startService();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MySpeedActivity speed = Robolectric.buildActivity(MySpeedActivity.class).setup().get();
		// Menu item 102 on the main screen must stop MyService and finish every open screen,
		// including the speedometer that was built on its own.
		shadowOf(main).clickMenuItem(102);
		// Runs the work queued on the main looper, where the stop and the finishing can be posted.
		Host.idle();
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertTrue(speed.isFinishing());

		// Android destroys the stopped service; the app started again binds a new one
		service.onDestroy();
		Host.startService();
		speed = Host.open(R.id.btn_MySpeedActivity, MySpeedActivity.class).get();
		// A 10 m/s reading must show as 36.0 (10 × 3.6 = 36.0 km/h) on the new speedometer, which
		// proves the new service feeds it.
		Host.fix(LocationManager.GPS_PROVIDER, 55.75, 37.61, 10f);
		assertEquals("36.0", text(speed, R.id.speed_speed_tv));
	}

	@Test
	public void theCouponScreenOpens() {
		Host.startService();
		ActivityController<CouponActivity> coupons = Host.open(R.id.btn_MyCouponActivity, CouponActivity.class);
		assertNotNull(coupons.get().findViewById(R.id.banner_root));
	}

	@Test
	public void thePremiumCheckLeavesTheAppUnpaidUnlessATestBuys() {
		Host.startService();
		prefs().edit().putBoolean("buy_ads", true).commit();
		// With no purchase, the main screen's check must reset buy_ads to false even though it was
		// stored as true.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertFalse(prefs().getBoolean("buy_ads", true));

		// A test purchase of axel_premium makes the next screen's check store buy_ads as true.
		IabHelper.setTestPurchase(new Purchase("axel_premium", ""));
		Robolectric.buildActivity(MySpeedActivity.class).setup();
		assertTrue(prefs().getBoolean("buy_ads", false));
	}
}
