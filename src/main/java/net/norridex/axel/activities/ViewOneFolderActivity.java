/*
 * Lists the tracks saved for one folder, chosen by the "date_" extra, and lets the user open or
 * delete them. onResume re-queries the rows through draw() and reads the map choice. A tap then
 * starts a track or video viewer that matches that choice, passing along the row's date and time.
 * A long press offers Delete, which after confirmation removes the row's .txt and/or .mp4 files
 * under Consts.storagedir and its database row, then redraws. The shared mCursor is moved to the
 * right row before each read, because taps, menus and redraws all use it.
 */
package net.norridex.axel.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import net.norridex.axel.R;
import net.norridex.axel.activities.google.GoogleWatchTrackActivity;
import net.norridex.axel.activities.google.GoogleWatchVideoActivity;
import net.norridex.axel.activities.yandex.YandexWatchTrackActivity;
import net.norridex.axel.activities.yandex.YandexWatchVideoActivity;
import net.norridex.axel.adapters.TracksAdapter;
import net.norridex.axel.utils.Consts;

/**
 * This class represents activity after navigating to a certain folder page.
 * Manages a TracksAdapter and ListView.
 */ 
public class ViewOneFolderActivity extends BaseActivity {

	protected TracksAdapter mAdapter;
	/**
	 * Folder key taken from the "date_" extra. It stays empty when the extra is absent and is
	 * passed unchanged to getTracksFromFolder.
	 */
	private String date = ""; 
	/**
	 * Map choice read in onResume. "1", which is also the default when nothing is stored, selects
	 * the Google viewer classes, and any other value selects the Yandex ones.
	 */
	protected String mapState; 
	public static final int IDM_DELETE = 103;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_folder_lay);
  		  		
		Bundle extras = getIntent().getExtras(); 
    	
    	if ((extras != null) && extras.containsKey("date_")) {
			date = extras.getString("date_");
		}
		if (date.equals("")) {
		}
	}
    
    @Override
    public void onResume() {
    	 super.onResume();    	 
    	 // draw() runs on every resume, so the list shows the current rows each time the screen
    	 // returns. mapState is set right after it, and this still happens before any tap can be
    	 // handled.
    	 draw();
    	 SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
 		mapState = sp.getString(getString(R.string.map_key), "1");
    }
    
    private void draw() {    	
    	// A new cursor is queried on each draw, and startManagingCursor ties it to this activity's
    	// lifecycle.
    	mCursor = mDBHelper.getTracksFromFolder(date);
  		startManagingCursor(mCursor);
  		mError = (TextView) findViewById(R.id.view_folder_error);
  		mError.setText(getString(R.string.no_saved_tracks));
  		// The "no saved tracks" text is visible only when the folder has no rows.
  		if (mCursor.getCount() > 0) {  		  			
  			mError.setVisibility(View.GONE);
  		}
  		else {
  			mError.setVisibility(View.VISIBLE);
  		}
  		// Only the time column is bound, to the item's name view. The adapter and the click
  		// listener are rebuilt on every draw.
  		mAdapter = new TracksAdapter(this, R.layout.view_tracks_item,
  				mCursor, new String[] {"time"}, new int[] {R.id.view_tracks_item_name});  		
  		mListView = (ListView) findViewById(R.id.view_folder_lw);
  		mListView.setAdapter(mAdapter);          
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long id) {
            	mProgressDialog.show();
                // The shared cursor is moved to the tapped row before its date, time and video
                // columns are read.
                mCursor.moveToPosition(position);
                String date = mCursor.getString(mCursor.getColumnIndex("date"));
                String time = mCursor.getString(mCursor.getColumnIndex("time"));
                // The video column is read as text and parsed. 0 opens the track viewer, and any
                // other number opens the video viewer.
                int isVideo = Integer.valueOf(mCursor.getString(mCursor.getColumnIndex("video")));
                Intent intent = new Intent();
                if (mapState.equals("1")) {
                	if (isVideo == 0) {			
						intent.setClass(ViewOneFolderActivity.this, GoogleWatchTrackActivity.class);	
					}
					else {
						intent.setClass(ViewOneFolderActivity.this, GoogleWatchVideoActivity.class);	
					}
                }
                else {
                	if (isVideo == 0) {			
						intent.setClass(ViewOneFolderActivity.this, YandexWatchTrackActivity.class);	
					}
					else {
						intent.setClass(ViewOneFolderActivity.this, YandexWatchVideoActivity.class);	
					}
                }
				// The viewer receives the row's date and time under the keys "date_" and "time_".
				intent.putExtra("date_", date);
				intent.putExtra("time_", time);
				startActivity(intent);
            }
        });
        registerForContextMenu(mListView);
    }
    

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);        
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Moves the cursor to the long-pressed row. onContextItemSelected moves it again from the
        // item's own menu info, so that handler does not depend on this position.
        mCursor.moveToPosition(info.position);        
		menu.add(0, IDM_DELETE, 0, getString(R.string.delete));        
	}
    
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		mCursor.moveToPosition(info.position);
		
		String date = mCursor.getString(mCursor.getColumnIndex("date"));
		String time = mCursor.getString(mCursor.getColumnIndex("time"));
		// Each flag is true only when its column stores exactly 1.
		Boolean isT = (mCursor.getInt(mCursor.getColumnIndex("track")) == 1);
		Boolean isV = (mCursor.getInt(mCursor.getColumnIndex("video")) == 1);
		switch (item.getItemId()) {
		case IDM_DELETE:
			callDeleteDialog(date, time, isT, isV);			
			result = true;
			break;		
		default:
			result = super.onContextItemSelected(item);
		}
		return result;
	}
    
    private void callDeleteDialog(final String date, final String time, final Boolean isT, final Boolean isV) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(getString(R.string.are_you_sure));
		b.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {					
				public void onClick(DialogInterface dialog, int whichButton) {					
					if (isT) {
						// Files are named by time inside a folder named by date. For date d and
						// time t, the paths are storagedir + "d/t.txt" and storagedir + "d/t.mp4".
						File file = new File(Consts.storagedir + date + "/"+time + ".txt");
						file.delete();
					}
					if (isV) {
						File file = new File(Consts.storagedir + date + "/"+time + ".mp4");
						file.delete();
					}
					// The database row is removed after the files. draw() then re-queries, so the
					// list no longer shows the deleted row.
					mDBHelper.deleteTrack(date, time);
					draw();					
				}
			});
			b.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

				// Cancel only closes the dialog and leaves the files and the row in place.
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			});
			b.show();
	}
  
}
