/*
 * Shows rows of the accelerations table as item_accels list items. The base adapter first copies
 * the raw speed and time columns into their views. bindView then replaces both with formatted text
 * and puts a fixed string in the name view.
 */
package net.norridex.axel.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import net.norridex.axel.R;
import net.norridex.axel.database.DBHelper;

public class AccelsAdapter extends SimpleCursorAdapter {

    public AccelsAdapter(Context context, Cursor c)
    {
		// The from/to arrays pair speed with accels_speed and time with accels_time. The cursor
		// also needs an _id column, which the accelerations table has.
		super(context, R.layout.item_accels, c, new String[] {"speed", "time"}, new int[] {R.id.accels_speed, R.id.accels_time});
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		
		TextView nameText = (TextView) view.findViewById(R.id.accels_name);
		TextView speedText = (TextView) view.findViewById(R.id.accels_speed);
		TextView timeText = (TextView) view.findViewById(R.id.accels_time);
		
		nameText.setText(context.getString(R.string.mycar));
		
		// The speed is read as a string and parsed, so a non-numeric value throws here. For
		// example, a stored 100.0 becomes "100 " followed by the km_h string.
		float mSpeedFloat = Float.parseFloat(cursor.getString(cursor.getColumnIndex(DBHelper.KEY_T2_02_SPEED)));
		String mSpeedString = String.format("%.0f " + context.getString(R.string.km_h), mSpeedFloat);
		speedText.setText(mSpeedString);

		// stored time is in milliseconds
		float mTimeFloat = Float.parseFloat(cursor.getString(cursor.getColumnIndex(DBHelper.KEY_T2_03_TIME))) / 1000;
		// For example, a stored 5234 becomes 5.234, shown as "5.234 " followed by the sec string.
		String mTimeString = String.format("%.3f " + context.getString(R.string.sec), mTimeFloat);
		timeText.setText(mTimeString);
	}

}
