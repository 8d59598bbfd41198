/*
 * Support and sharing helpers. The activity shows a message field and, on send, passes a prepared
 * mail with device details to a chooser. The static methods build share, mail and store intents
 * that any context can launch, each going through startNewTask so they also work from a context
 * that is not an activity.
 */
package net.norridex.banners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import net.norridex.axel.R;

public class EmailActivity extends Activity {

	protected EditText mEmailText;
	protected Button mEmailSend;
	
	@Override
	protected void onResume() {
		super.onResume();
		// The layout is set and the listener attached on every resume, so each return to this
		// screen replaces the views and drops any text typed before.
		setContentView(R.layout.email);
		
	    mEmailText = (EditText) findViewById(R.id.mEmailText);
	    mEmailSend = (Button) findViewById(R.id.mEmailSend);
	   
	    mEmailSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] {"support@app.example"});
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					"Axel Voyager");
				// Message text followed by device details
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						mEmailText.getText().toString() + "\n" + "\n"
						+ "\u041f\u0440\u043e\u0438\u0437\u0432\u043e\u0434\u0438\u0442\u0435\u043b\u044c: " + Build.MANUFACTURER + "\n"
						+ "\u041c\u043e\u0434\u0435\u043b\u044c: " + Build.MODEL + "\n"
						+ "\u041d\u043e\u043c\u0435\u0440 \u0441\u0431\u043e\u0440\u043a\u0438: " + Build.DISPLAY + "\n"
						+ "\u0412\u0435\u0440\u0441\u0438\u044f Android: " + Build.VERSION.RELEASE
					);			
				// Wrapping the intent in a chooser lets the user pick the mail app each time
				// instead of using a remembered default.
				startActivity(Intent.createChooser(emailIntent, getString(R.string.loading)));
			}
		});       
	}

	/**
	 * Offers the store link of the app through a share chooser.
	 */
	public static void shareProgram(Context context, String appName, String packageName) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
		// The store address uses the package name passed in, not this app's own, so a caller can
		// share any listed app.
		shareIntent.putExtra(Intent.EXTRA_TEXT, appName + " https://play.google.com/store/apps/details?id=" + packageName);
		startNewTask(context, Intent.createChooser(shareIntent, context.getString(R.string.share)));
	}

	/**
	 * Opens a mail to the support address with the app name as its subject.
	 */
	public static void emailIntent(Context context, String appName) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@app.example"});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
		startNewTask(context, Intent.createChooser(emailIntent, context.getString(R.string.loading)));
	}

	/**
	 * Opens the app's page in the store.
	 */
	public static void openGooglePlay(Context context) {
		// Unlike shareProgram, this uses the running app's own package name and the market scheme;
		// if no installed app handles that scheme, startActivity throws ActivityNotFoundException.
		startNewTask(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
	}

	// The helpers may be called with an application context, which starts activities only in a
	// new task.
	private static void startNewTask(Context context, Intent intent) {
		// The flag is added to the intent passed in, which here is either a chooser wrapper or the
		// store view intent.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
