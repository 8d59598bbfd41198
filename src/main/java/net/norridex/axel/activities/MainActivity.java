/*
 * Serves as the app's home screen. It rebuilds its layout on every resume, wires six tile buttons
 * and sends each click to a separate screen. On the first resume after creation it may open the
 * video screen automatically, based on a stored preference. The options menu offers help, share
 * and exit, where exit stops a service and broadcasts a "kill" intent. onStart and onStop open and
 * close an analytics session.
 */
package net.norridex.axel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;

import net.norridex.axel.R;
import net.norridex.axel.activities.maps.MyVideoActivity;
import net.norridex.axel.utils.Consts;
import net.norridex.axel.utils.S;
import net.norridex.banners.CouponActivity;
import net.norridex.banners.EmailActivity;
import net.norridex.worldofdrivers.activities.GeoActivity;

public class MainActivity extends BaseActivity {
	/**
	 * True from onCreate until the end of the first onResume, so autostart can fire at most once
	 * per instance and returning from the video screen does not relaunch it.
	 */
	private boolean isFirstStart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isFirstStart = true;

	}

	@Override
	protected void onResume() {
		super.onResume();

		// The layout is inflated on every resume, so the six button fields are fetched and wired
		// again each time and always point at views from the latest inflation.
		setContentView(R.layout.activity_main);

		btn_MyVideoActivity = (RelativeLayout) findViewById(R.id.btn_MyVideoActivity);
		btn_MySpeedActivity = (RelativeLayout) findViewById(R.id.btn_MySpeedActivity);
		btn_MyMapActivity = (RelativeLayout) findViewById(R.id.btn_MyMapActivity);
		btn_MyViewActivity = (RelativeLayout) findViewById(R.id.btn_MyViewActivity);
		btn_MyPrefActivity = (RelativeLayout) findViewById(R.id.btn_MyPrefActivity);
		btn_MyCouponActivity = (RelativeLayout) findViewById(R.id.btn_MyCouponActivity);

		btn_MyVideoActivity.setOnClickListener(this);
		btn_MySpeedActivity.setOnClickListener(this);
		btn_MyMapActivity.setOnClickListener(this);
		btn_MyViewActivity.setOnClickListener(this);
		btn_MyPrefActivity.setOnClickListener(this);
		btn_MyCouponActivity.setOnClickListener(this);

		// Stored as a string. A missing key reads as off, so autostart stays off until the value
		// is exactly AUTOSTART_STATE_TRUE.
		S.prefAutoStartState = mSharedPreferences.getString(
				getString(R.string.autostart_key2), Consts.AUTOSTART_STATE_FALSE);

		// авто старт видеоакивити если стоит настройка
		if (isFirstStart && S.prefAutoStartState.equals(Consts.AUTOSTART_STATE_TRUE)) {
			Intent i = new Intent(MainActivity.this, MyVideoActivity.class);
			// The EXT_START extra marks an automatic launch. The button launch sends no extra.
			i.putExtra(Consts.EXT_START, true);
			startActivity(i);
		}
		// Cleared after the check, whether or not autostart launched anything.
		isFirstStart = false;
	}

	/**
	 * Assigned only in onResume, so these are null between onCreate and the first resume.
	 */
	protected RelativeLayout btn_MyVideoActivity;
	protected RelativeLayout btn_MySpeedActivity;
	protected RelativeLayout btn_MyMapActivity;
	protected RelativeLayout btn_MyViewActivity;
	protected RelativeLayout btn_MyPrefActivity;
	protected RelativeLayout btn_MyCouponActivity;

	@Override
	public void onClick(View v) {
		// The base class sees each click first. Ids not listed below fall to default and get no
		// further handling.
		super.onClick(v);
		switch (v.getId()) {

		case R.id.btn_MyVideoActivity:
			startActivity(new Intent(MainActivity.this, MyVideoActivity.class));
			break;

		case R.id.btn_MySpeedActivity:
			startActivity(new Intent(MainActivity.this, MySpeedActivity.class));
			break;
		case R.id.btn_MyMapActivity:
			
			startActivity(new Intent(MainActivity.this, GeoActivity.class));
			break;
		case R.id.btn_MyViewActivity:
			startActivity(new Intent(MainActivity.this, ViewFoldersActivity.class));
			break;
		case R.id.btn_MyPrefActivity:
			startActivity(new Intent(MainActivity.this, PrefActivity.class));
			break;
		case R.id.btn_MyCouponActivity:
			startActivity(new Intent(MainActivity.this,CouponActivity.class));
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Cleared first so the rebuilt items never pile up.
		menu.clear();
		// The item ids come from Consts and are matched again in onOptionsItemSelected.
		menu.add(0, Consts.MENU_HELP, 0, getString(R.string.help)).setIcon(
				android.R.drawable.ic_menu_help);
		menu.add(0, Consts.MENU_SHARE, 0, getString(R.string.share)).setIcon(
				android.R.drawable.ic_menu_share);
		menu.add(0, Consts.MENU_EXIT, 0, getString(R.string.exit)).setIcon(
				android.R.drawable.ic_lock_power_off);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled here report true, and unknown ids return whatever the base class decides.
		boolean returnValue = true;
		switch (item.getItemId()) {
		case Consts.MENU_EXIT:
			stopMyService();
			// Receivers must match both the "kill" action and the MIME type "content/" plus the
			// package name, which ties the broadcast to this app.
			Intent iit = new Intent("kill");
			iit.setType("content/" + getPackageName());
			sendBroadcast(iit);
			break;
		case Consts.MENU_HELP:
			// The inherited progress dialog is shown before the next screen starts. It is not
			// dismissed anywhere in this class.
			mProgressDialog.show();
			startActivity(new Intent(MainActivity.this, HelpActivity.class));
			break;

		case Consts.MENU_SHARE:
			mProgressDialog.show();
			EmailActivity.shareProgram(this, getString(R.string.app_name),
					getPackageName());
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
		return returnValue;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		try {
			// Forces the AsyncTask class to load on this thread. A failure is only printed and
			// startup continues.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

		// log custom event
		FlurryAgent.logEvent(this.getClass().getSimpleName());
	}

	@Override
	public void onStop() {
		super.onStop();
		// Closes the session opened in onStart.
		FlurryAgent.onEndSession(this);
	}
	
	
}
