/*
 * Shows an about screen with the app text and version, with buttons for the app's store page and
 * an email screen. Each resume reloads the layout and reattaches the click handlers. Both buttons
 * show the shared progress dialog before launching.
 */
package net.norridex.axel.activities;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import net.norridex.axel.R;
import net.norridex.axel.utils.Consts;
import net.norridex.banners.EmailActivity;

public class AboutActivity extends BaseActivity {
	protected TextView about_us;
	protected TextView about_us_key;
	protected ImageView aGmail;
	protected ImageView aGplay;

	protected void onResume() {
		super.onResume();
		// Setting the layout here rebuilds every view on each resume, so the fields below are
		// looked up again each time.
		setContentView(R.layout.about);

		about_us_key = (TextView) findViewById(R.id.about_us_key);

		about_us = (TextView) findViewById(R.id.about_us);
		about_us.setText(getString(R.string.about_us) + "\n"
				+ getString(R.string.current_version) + " "
				+ getString(R.string.version));

		aGmail = (ImageView) findViewById(R.id.aGmail);
		aGplay = (ImageView) findViewById(R.id.aGplay);

		aGmail.setOnClickListener(this);
		aGplay.setOnClickListener(this);

	}

	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.aGplay:

					try {
						mProgressDialog.show();
						// The market scheme needs an app that can open it. If none is installed,
						// startActivity throws, and the catch shows a toast and dismisses the
						// dialog.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
						mToastHandler.sendMessage(mToastHandler.obtainMessage(Consts.TOAST_MSG, getString(R.string.market)));
						mProgressDialog.dismiss();
					}

				break;
			case R.id.aGmail:

					mProgressDialog.show();
					Intent intent = new Intent(this, EmailActivity.class);
					// The subject extra is read by EmailActivity.
					intent.putExtra("_subject", "Axel Voyager");
					startActivity(intent);

				break;
		}
	}
	
	public void onStart(){
		super.onStart();
		/*flurry agent*/
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	public void onStop(){
		super.onStop();
		/*flurry agent*/
		FlurryAgent.onEndSession(this);
	}

}
