/*
 * Lists saved acceleration records from the database in a ListView. On each resume it rebuilds the
 * layout, opens the shared adapter, marks the database as held by an activity and loads every
 * record into a cursor. When the cursor has no rows it shows a "no saved" message. On pause it
 * drops and closes the cursor and closes the database only if the service is not also holding it.
 * Flurry sessions bracket onStart and onStop.
 */
package net.norridex.axel.activities;

import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import net.norridex.axel.R;
import net.norridex.axel.adapters.AccelsAdapter;
import net.norridex.axel.database.DBAdapter;

public class CompareActivity extends BaseActivity{

	protected TableLayout recordsList;
	protected ListView accels_lw;
	protected TextView compare_name;
	protected TextView compare_speed;
	protected TextView compare_time;
	protected TextView mError;
	protected AccelsAdapter accels;
	
	/**
	 * The layout is inflated after super.onResume, so its text uses the language that call just
	 * applied.
	 */
	protected void onResume() {
		super.onResume();

	
		
		setContentView(R.layout.activity_compare);

		mDBAdapter.open();
		DBAdapter.isLockedByActivity = true;

		accels_lw = (ListView) findViewById(R.id.accels_lw);

		compare_name = (TextView) findViewById(R.id.compare_name);
		compare_speed = (TextView) findViewById(R.id.compare_speed);
		compare_time = (TextView) findViewById(R.id.compare_time);
		
		compare_name.setText(getString(R.string.owner));
		compare_speed.setText(getString(R.string.acc_for));
		compare_time.setText(getString(R.string.time));
		

		mCursor = mDBAdapter.getAllAccels();
		startManagingCursor(mCursor);

		mError = (TextView) findViewById(R.id.accels_error);
		
		mError.setText(getString(R.string.no_saved_accels));
		// The message is shown by default and hidden only when the cursor has at least one row; a
		// null or empty cursor leaves the list without an adapter.
		mError.setVisibility(View.VISIBLE);

		if ((mCursor != null) && (mCursor.getCount() > 0)) {
			mError.setVisibility(View.GONE);
			mCursor.moveToFirst();
			startManagingCursor(mCursor);

			accels = new AccelsAdapter(this, mCursor);
			accels_lw.setAdapter(accels);

		}
	}

	
	protected void onPause() {
		super.onPause();
		// onResume makes a new cursor and may hand it to startManagingCursor twice
		stopManagingCursor(mCursor);
		stopManagingCursor(mCursor);
		mCursor.close();

		// Leaves the connection open while the service holds its own lock on it.
		if (!DBAdapter.isLockedByService)
			mDBAdapter.close();

		DBAdapter.isLockedByActivity = false;
	}
	
	@Override
    public void onStart()
    {
		
        super.onStart();
        // The session opened here is ended in onStop, and the screen's simple class name is logged
        // as an event.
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
