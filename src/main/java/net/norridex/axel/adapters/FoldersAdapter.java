/*
 * Adds a label to each day row once the mapped columns are bound, joining the date with the
 * recording count read from the cursor's number column.
 */
package net.norridex.axel.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import net.norridex.axel.R;
import net.norridex.axel.database.DBHelper;

/**
 * Binds the rows of DBAdapter.getDates: each day folder with the number of its recordings.
 */
public class FoldersAdapter extends SimpleCursorAdapter {

	public FoldersAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The label is set after super.bindView, so anything the from/to mapping put into that
		// TextView is replaced.
		super.bindView(view, context, cursor);

		TextView nameText = (TextView) view.findViewById(R.id.view_folders_item_name);
		// e.g. "2024.05.17 (3)"
		nameText.setText(cursor.getString(cursor.getColumnIndex(DBHelper.KEY_T3_02_DATE)) + " ("
				+ cursor.getInt(cursor.getColumnIndex("number")) + ")");
	}

}
