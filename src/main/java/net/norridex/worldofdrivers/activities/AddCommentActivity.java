/*
 * Shows a comment form for a GeoObject and sends the comment to the server on a background thread.
 * onCreate reads the intent extras into fields and fills the views. The button starts an
 * AddCommentTask, which disables the form and posts an add or an update request built from the
 * current view contents. When it finishes it shows a toast for the outcome and closes the
 * activity. The change flag is set once in onCreate and picks both the request and the message. A
 * successful new post saves the signature in the default shared preferences, and onCreate reads it
 * back to prefill the next new comment.
 */
package net.norridex.worldofdrivers.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

import net.norridex.axel.R;
import net.norridex.banners.DeviceUuidFactory;
import net.norridex.worldofdrivers.Consts;
import net.norridex.worldofdrivers.NetworkUtils;
import net.norridex.worldofdrivers.models.GeoObject;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Posts a new comment on a GeoObject, or edits an existing one when the CHANGE extra is true.
 * Each field read below keeps its Java default when its extra is absent (change false, rating 0,
 * strings null).
 */
public class AddCommentActivity extends Activity

implements
Consts
{
    protected GeoObject      mMap;
    protected TextView       add_comment_name;
    protected EditText       add_comment_what;
    protected EditText       add_comment_sign;
    protected RatingBar      add_comment_ratingBar;
    protected Button         add_comment_button;
    protected ProgressBar    pb;
    AddCommentTask           mt;
    /**
     * id is sent only by the update request; sign and what are used only to prefill the form in
     * edit mode.
     */
    protected String         sign, what, id;
    /**
     * Sets only the starting star count of the rating bar; both requests read the rating back from
     * the bar, not from this field.
     */
    protected int            rating;
    protected SharedPreferences mSharedPreferences;
    protected SharedPreferences.Editor mEditor;
    protected boolean        change;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// The EXT_OBJ extra is required: mMap.name is read below without a null check on mMap.
	if (getIntent().hasExtra(Consts.EXT_OBJ)) {
	    this.mMap = (GeoObject) getIntent().getSerializableExtra(Consts.EXT_OBJ);
	}
	if (getIntent().hasExtra(Consts.CHANGE)) {
	    this.change = getIntent().getBooleanExtra(Consts.CHANGE, false);
	}
	if (getIntent().hasExtra(Consts.COMMENT_ID)) {
	    this.id = getIntent().getStringExtra(Consts.COMMENT_ID);
	}
	if (getIntent().hasExtra(Consts.COMMENT_WHAT)) {
	    this.what = getIntent().getStringExtra(Consts.COMMENT_WHAT);
	}
	if (getIntent().hasExtra(Consts.COMMENT_SIGN)) {
	    this.sign = getIntent().getStringExtra(Consts.COMMENT_SIGN);
	}
	if (getIntent().hasExtra(Consts.COMMENT_RATING)) {
	    this.rating = getIntent().getIntExtra(Consts.COMMENT_RATING, 0);
	}
	setContentView(R.layout.activity_add_comment);
	mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	this.add_comment_name = (TextView) findViewById(R.id.add_comment_name);
	this.add_comment_what = (EditText) findViewById(R.id.add_comment_what);
	this.add_comment_sign = (EditText) findViewById(R.id.add_comment_sign);
	this.pb = (ProgressBar) findViewById(R.id.add_comment_pb);
	if (this.mMap.name != null) this.add_comment_name.setText("Название: " + this.mMap.name);
	// In edit mode the signature field is locked, and the update request below carries no sign
	// parameter.
	if (change) {
	    this.add_comment_what.setText(what);
	    this.add_comment_sign.setText(sign);
	    this.add_comment_sign.setEnabled(false);
	} else {
	    // A new comment always starts at 3 stars, even if COMMENT_RATING was passed. The
	    // signature comes from the last successful post, or "Гость" if none was saved.
	    this.rating = 3;
	    this.add_comment_sign.setText(mSharedPreferences.getString(Consts.COMMENT_SIGN, "Гость"));
	}
	this.add_comment_ratingBar = (RatingBar) findViewById(R.id.add_comment_ratingBar);
	this.add_comment_ratingBar.setRating(rating);
	this.add_comment_button = (Button) findViewById(R.id.add_comment_button);
	this.add_comment_button.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		// A fresh task is built on every click because an AsyncTask instance can be executed only
		// once; onPreExecute disables this button, so no second task starts while one is running.
		mt = new AddCommentTask();
		mt.execute();
	    }
	});
    }

    /**
     * Runs the network post off the UI thread. onPreExecute and onPostExecute run on the UI thread
     * and bracket doInBackground with the disabled form and the progress bar.
     */
    class AddCommentTask extends AsyncTask<Void, Void, Boolean> {
	@Override
	protected void onPreExecute() {
	    super.onPreExecute();
	    add_comment_what.setEnabled(false);
	    add_comment_sign.setEnabled(false);
	    add_comment_ratingBar.setEnabled(false);
	    add_comment_button.setEnabled(false);
	    pb.setVisibility(View.VISIBLE);
	}

	@Override
	protected Boolean doInBackground(Void... arg0) {
	    // Stays false unless NetworkUtils.httpPost reports success, so any failed request produces
	    // the "not sent" or "not changed" toast.
	    boolean isAdd = false;
	    if (!change) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("todo", "addCommentNew"));
		// A new comment is keyed by the object's id, while an update is keyed by the comment id
		// from the COMMENT_ID extra.
		nameValuePairs.add(new BasicNameValuePair("id", mMap.id));
		nameValuePairs.add(new BasicNameValuePair("what", add_comment_what.getText().toString()));
		// Both requests identify the author by the device UUID rather than by the typed signature.
		nameValuePairs.add(new BasicNameValuePair("who", new DeviceUuidFactory(getBaseContext())
				.getDeviceUuid().toString()));
		nameValuePairs.add(new BasicNameValuePair("sign", add_comment_sign.getText().toString()));
		// The float rating is truncated to an int, so a bar value of 3.5 is sent as "3".
		nameValuePairs.add(new BasicNameValuePair("rating", String.valueOf((int) add_comment_ratingBar
				.getRating())));
		if (NetworkUtils.httpPost(nameValuePairs)) {
		    isAdd = true;
		    // The signature is stored only after a successful add, so a failed post does not
		    // overwrite the saved one. commit() writes synchronously, which is acceptable on this
		    // background thread.
		    mEditor = mSharedPreferences.edit();
		    mEditor.putString(Consts.COMMENT_SIGN, add_comment_sign.getText().toString());
		    mEditor.commit();
		}
	    } else {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("todo", "updateCommentNew"));
		nameValuePairs.add(new BasicNameValuePair("id", id));
		nameValuePairs.add(new BasicNameValuePair("what", add_comment_what.getText().toString()));
		nameValuePairs.add(new BasicNameValuePair("who", new DeviceUuidFactory(getBaseContext())
				.getDeviceUuid().toString()));
		nameValuePairs.add(new BasicNameValuePair("rating", String.valueOf((int) add_comment_ratingBar
				.getRating())));
		if (NetworkUtils.httpPost(nameValuePairs)) {
		    isAdd = true;
		}
	    }
	    return isAdd;
	}

	@Override
	protected void onPostExecute(Boolean isAdd) {
	    super.onPostExecute(isAdd);
	    if (!change) {
		if (isAdd) {
		    Toast.makeText(AddCommentActivity.this, "Комментарий отправлен.", Toast.LENGTH_LONG).show();
		} else {
		    Toast.makeText(AddCommentActivity.this, "Комментарий не отправлен. Попробуйте позже.",
				    Toast.LENGTH_LONG).show();
		}
	    } else {
		if (isAdd) {
		    Toast.makeText(AddCommentActivity.this, "Комментарий изменён.", Toast.LENGTH_LONG).show();
		} else {
		    Toast.makeText(AddCommentActivity.this, "Комментарий не изменён. Попробуйте позже.",
				    Toast.LENGTH_LONG).show();
		}
	    }
	    pb.setVisibility(View.GONE);
	    // Closes the form on both success and failure, after the toast has been queued.
	    finish();
	}
    }

    @Override
    public void onStart() {
	super.onStart();
	// Opens an analytics session on every start, paired with onEndSession in onStop, and logs the
	// class name as the event.
	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	FlurryAgent.logEvent(this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
	super.onStop();
	FlurryAgent.onEndSession(this);
    }
}
