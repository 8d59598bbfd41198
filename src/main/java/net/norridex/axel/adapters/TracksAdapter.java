/*
 * Fills each row of one day's recordings. super.bindView first copies the columns mapped by
 * from/to, then the row's name, colour and two icons are set from the cursor. The time column
 * holds the start in milliseconds as text, which both the shown clock time and the important check
 * read.
 */
package net.norridex.axel.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Calendar;

import net.norridex.axel.R;
import net.norridex.axel.database.DBHelper;
import net.norridex.axel.utils.FileUtils;

/**
 * Binds the rows of DBAdapter.getTracksFromFolder: the start time of each recording, whether it has
 * a track and a video, and in red when it is important.
 */
public class TracksAdapter extends SimpleCursorAdapter {

	public TracksAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		TextView nameText = (TextView) view.findViewById(R.id.view_tracks_item_name);
		ImageView trackImage = (ImageView) view.findViewById(R.id.view_tracks_item_isTrack);
		ImageView videoImage = (ImageView) view.findViewById(R.id.view_tracks_item_isVideo);

		String time = cursor.getString(cursor.getColumnIndex(DBHelper.KEY_T3_03_TIME));
		Calendar date = Calendar.getInstance();
		// parseLong throws on a time that is not a number, so each row needs a numeric start.
		date.setTimeInMillis(Long.parseLong(time));
		// 24-hour local time to the second, e.g. 14:05:09.
		nameText.setText(String.format("%1$tH:%1$tM:%1$tS", date));
		nameText.setTextColor(FileUtils.isImportant(time) ? Color.RED : Color.BLACK);

		// INVISIBLE rather than GONE keeps the icon's room in the row; only the value 1 shows it.
		trackImage.setVisibility(cursor.getInt(cursor.getColumnIndex(DBHelper.KEY_T3_05_TRACK)) == 1 ? View.VISIBLE : View.INVISIBLE);
		videoImage.setVisibility(cursor.getInt(cursor.getColumnIndex(DBHelper.KEY_T3_04_VIDEO)) == 1 ? View.VISIBLE : View.INVISIBLE);
	}

}
