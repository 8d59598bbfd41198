/*
 * Shows the help screen. It has an about text with the installed version name, six collapsible
 * manual sections, and two icons that start an email or open the store page. Views are inflated
 * and wired in onResume, so text follows the language applied by BaseActivity and every section
 * starts collapsed after each resume. Each section has a title view that toggles its body, a body,
 * and a close view that hides it. The menu replaces Settings with Share and keeps Exit. Flurry
 * sessions bracket onStart and onStop.
 */
package net.norridex.axel.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import net.norridex.axel.R;
import net.norridex.axel.utils.Consts;
import net.norridex.banners.EmailActivity;

public class HelpActivity extends BaseActivity {

	/**
	 * The six manual sections each use three views: a _key title, a body and a _close label.
	 */
	protected TextView about_us_key, about_us;
	protected TextView help_manual_key, help_manual_close, help_manual;
	protected TextView help_manual1_key, help_manual1_close, help_manual1;
	protected TextView help_manual2_key, help_manual2_close, help_manual2;
	protected TextView help_manual3_key, help_manual3_close, help_manual3;
	protected TextView help_manual4_key, help_manual4_close, help_manual4;
	protected TextView help_manual5_key, help_manual5_close, help_manual5;

	protected ImageView hGmail, hGplay;
	

	protected void onResume() {
		super.onResume();

		

		setContentView(R.layout.activity_help);
		about_us_key = (TextView) findViewById(R.id.about_us_key);
		
		// If the package lookup fails, the about text shows "error" as the version.
		String version = "error";
		try {
			version = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		
		about_us = (TextView) findViewById(R.id.about_us);
		// Joins the about text and the version line with a newline.
		about_us.setText(getString(R.string.about_us) + "\n" +getString(R.string.current_version) + " " + version);
		

		help_manual_key = (TextView) findViewById(R.id.help_manual_key);
		help_manual = (TextView) findViewById(R.id.help_manual);
		help_manual_close = (TextView) findViewById(R.id.help_manual_close);

		help_manual1_key = (TextView) findViewById(R.id.help_manual1_key);
		help_manual1 = (TextView) findViewById(R.id.help_manual1);
		help_manual1_close = (TextView) findViewById(R.id.help_manual1_close);

		help_manual2_key = (TextView) findViewById(R.id.help_manual2_key);
		help_manual2 = (TextView) findViewById(R.id.help_manual2);
		help_manual2_close = (TextView) findViewById(R.id.help_manual2_close);

		help_manual3_key = (TextView) findViewById(R.id.help_manual3_key);
		help_manual3 = (TextView) findViewById(R.id.help_manual3);
		help_manual3_close = (TextView) findViewById(R.id.help_manual3_close);

		help_manual4_key = (TextView) findViewById(R.id.help_manual4_key);
		help_manual4 = (TextView) findViewById(R.id.help_manual4);
		help_manual4_close = (TextView) findViewById(R.id.help_manual4_close);

		help_manual5_key = (TextView) findViewById(R.id.help_manual5_key);
		help_manual5 = (TextView) findViewById(R.id.help_manual5);
		help_manual5_close = (TextView) findViewById(R.id.help_manual5_close);

		// All these clicks reach this class's onClick, which replaces BaseActivity's, so taps here
		// do not show the progress dialog.
		help_manual_key.setOnClickListener(this);
		help_manual_close.setOnClickListener(this);

		help_manual1_key.setOnClickListener(this);
		help_manual1_close.setOnClickListener(this);

		help_manual2_key.setOnClickListener(this);
		help_manual2_close.setOnClickListener(this);

		help_manual3_key.setOnClickListener(this);
		help_manual3_close.setOnClickListener(this);

		help_manual4_key.setOnClickListener(this);
		help_manual4_close.setOnClickListener(this);

		help_manual5_key.setOnClickListener(this);
		help_manual5_close.setOnClickListener(this);

		// Collapses every body and close label, so sections left open are closed again whenever
		// the screen resumes.
		help_manual.setVisibility(View.GONE);
		help_manual1.setVisibility(View.GONE);
		help_manual2.setVisibility(View.GONE);
		help_manual3.setVisibility(View.GONE);
		help_manual4.setVisibility(View.GONE);
		help_manual5.setVisibility(View.GONE);

		help_manual_close.setVisibility(View.GONE);
		help_manual1_close.setVisibility(View.GONE);
		help_manual2_close.setVisibility(View.GONE);
		help_manual3_close.setVisibility(View.GONE);
		help_manual4_close.setVisibility(View.GONE);
		help_manual5_close.setVisibility(View.GONE);

		hGmail = (ImageView) findViewById(R.id.hGmail);
		hGplay = (ImageView) findViewById(R.id.hGplay);

		hGmail.setOnClickListener(this);
		hGplay.setOnClickListener(this);
	}

	/**
	 * Dispatches on the view id. A title checks its body's visibility and sets body and close
	 * label together to the opposite state. A close label always hides both. For example, tapping
	 * help_manual2_key while its body is gone shows body and close label; tapping it again hides
	 * both. Ids not listed do nothing.
	 */
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.hGmail:
			// The application context is passed for the email and store actions.
			EmailActivity.emailIntent(getApplicationContext(),getString(R.string.app_name));
			break;
		case R.id.hGplay:
			EmailActivity.openGooglePlay(getApplicationContext());
			break;
		case R.id.help_manual_key:
			if (help_manual.getVisibility() == View.VISIBLE) {
				help_manual.setVisibility(View.GONE);
				help_manual_close.setVisibility(View.GONE);
			} else {
				help_manual.setVisibility(View.VISIBLE);
				help_manual_close.setVisibility(View.VISIBLE);
			}

			break;
		case R.id.help_manual_close:
			help_manual.setVisibility(View.GONE);
			help_manual_close.setVisibility(View.GONE);
			break;

		case R.id.help_manual1_key:
			if (help_manual1.getVisibility() == View.VISIBLE) {
				help_manual1.setVisibility(View.GONE);
				help_manual1_close.setVisibility(View.GONE);
			} else {
				help_manual1.setVisibility(View.VISIBLE);
				help_manual1_close.setVisibility(View.VISIBLE);
			}

			break;
		case R.id.help_manual1_close:
			help_manual1.setVisibility(View.GONE);
			help_manual1_close.setVisibility(View.GONE);
			break;

		case R.id.help_manual2_key:
			if (help_manual2.getVisibility() == View.VISIBLE) {
				help_manual2.setVisibility(View.GONE);
				help_manual2_close.setVisibility(View.GONE);
			} else {
				help_manual2.setVisibility(View.VISIBLE);
				help_manual2_close.setVisibility(View.VISIBLE);
			}

			break;
		case R.id.help_manual2_close:
			help_manual2.setVisibility(View.GONE);
			help_manual2_close.setVisibility(View.GONE);
			break;

		case R.id.help_manual3_key:
			if (help_manual3.getVisibility() == View.VISIBLE) {
				help_manual3.setVisibility(View.GONE);
				help_manual3_close.setVisibility(View.GONE);
			} else {
				help_manual3.setVisibility(View.VISIBLE);
				help_manual3_close.setVisibility(View.VISIBLE);
			}

			break;
		case R.id.help_manual3_close:
			help_manual3.setVisibility(View.GONE);
			help_manual3_close.setVisibility(View.GONE);
			break;

		case R.id.help_manual4_key:
			if (help_manual4.getVisibility() == View.VISIBLE) {
				help_manual4.setVisibility(View.GONE);
				help_manual4_close.setVisibility(View.GONE);
			} else {
				help_manual4.setVisibility(View.VISIBLE);
				help_manual4_close.setVisibility(View.VISIBLE);
			}

			break;
		case R.id.help_manual4_close:
			help_manual4.setVisibility(View.GONE);
			help_manual4_close.setVisibility(View.GONE);
			break;

		case R.id.help_manual5_key:
			if (help_manual5.getVisibility() == View.VISIBLE) {
				help_manual5.setVisibility(View.GONE);
				help_manual5_close.setVisibility(View.GONE);
			} else {
				help_manual5.setVisibility(View.VISIBLE);
				help_manual5_close.setVisibility(View.VISIBLE);
			}

			break;
		case R.id.help_manual5_close:
			help_manual5.setVisibility(View.GONE);
			help_manual5_close.setVisibility(View.GONE);
			break;
		}

	}

	/**
	 * Cleared before each display so Share and Exit are not added again every time the menu opens.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		menu.clear();
		menu.add(0, Consts.MENU_SHARE, 0, getString(R.string.share)).setIcon(android.R.drawable.ic_menu_share);
		menu.add(0, Consts.MENU_EXIT, 0, getString(R.string.exit)).setIcon(android.R.drawable.ic_lock_power_off);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		

		// The spinner stays up until onPause dismisses it, once the share chooser covers this
		// screen.
		case Consts.MENU_SHARE:
			mProgressDialog.show();	
			
			EmailActivity.shareProgram(HelpActivity.this,getString(R.string.app_name), getPackageName());		
				
			break;
		// Same exit path as BaseActivity: stop the service, then broadcast the kill intent that
		// finishes every open screen.
		case Consts.MENU_EXIT:

			

			stopMyService();

			Intent i = new Intent("kill");
			i.setType("content/" + getPackageName());
			sendBroadcast(i);

			break;

		default:
			// Other ids go to BaseActivity's handler, which also handles the Settings id even
			// though this menu does not add it.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	
		
	    @Override
	    public void onStart()
	    {
			
	        super.onStart();
	        // Each start opens a Flurry session and logs the class name; onStop ends the session.
	        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	        FlurryAgent.logEvent(this.getClass().getSimpleName());

	    }
	    
	       
	    @Override
	    public void onStop()
	    {
	        super.onStop();
	        FlurryAgent.onEndSession(this);
	    }
	
    

}
