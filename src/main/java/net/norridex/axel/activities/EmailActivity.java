package net.norridex.axel.activities;

import android.app.Activity;
import android.content.Intent;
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
		// The layout is inflated on every resume, so the views and the click listener are rebuilt
		// each time the activity returns to the foreground.
		setContentView(R.layout.email);
		
	    mEmailText = (EditText) findViewById(R.id.mEmailText);
	    mEmailSend = (Button) findViewById(R.id.mEmailSend);
	   
	    mEmailSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				// EXTRA_EMAIL takes an array of addresses, not a single string.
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
				// The chooser lets the user pick the sending app. Its title comes from
				// R.string.loading.
				startActivity(Intent.createChooser(emailIntent, getString(R.string.loading)));
			}
		});       
	}
}
