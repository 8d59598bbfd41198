/*
 * Lists the recordings saved under one date and lets the user open one, delete it or mark it as
 * important. onCreate takes the date from the EXT_DATE extra. onResume opens the database, sets
 * the shared activity lock and, when a date is present, calls drawList to query that date's rows
 * into mCursor. A tap opens a track or video viewer based on the row's video column. The context
 * menu moves mCursor to the pressed row, then either deletes the row's files and database entry,
 * or marks it important through FileUtils and rebuilds the list with recreateList.
 */
package net.norridex.axel.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.Calendar;

import net.norridex.axel.R;
import net.norridex.axel.activities.maps.WatchTrackActivity;
import net.norridex.axel.activities.maps.WatchVideoActivity;
import net.norridex.axel.adapters.TracksAdapter;
import net.norridex.axel.database.DBAdapter;
import net.norridex.axel.utils.Consts;
import net.norridex.axel.utils.FileUtils;
import net.norridex.axel.utils.S;

public class ViewTracksActivity extends BaseActivity {

	protected TextView mError;
	protected TracksAdapter mAdapter;
	protected ListView mListView;
	/**
	 * Empty means no date was passed, and onResume then skips drawList.
	 */
	protected String date = "";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle extras = getIntent().getExtras();
        
        if(extras!=null && extras.containsKey(Consts.EXT_DATE)) {
        	// Only read when the key is present, so a missing extra leaves date as the empty
        	// string.
        	date = extras.getString(Consts.EXT_DATE);
        }
        
    }
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		setContentView(R.layout.activity_view_tracks);
		
		// Unlike ViewFoldersActivity, this does not call fill, so the list shows what the database
		// already holds.
		mDBAdapter.open();
        DBAdapter.isLockedByActivity = true;
		
		mError = (TextView)findViewById(R.id.view_tracks_error);
		mError.setText(getString(R.string.no_saved_tracks));
		mError.setVisibility(View.VISIBLE);
		
		
		// With no EXT_DATE extra the list is never drawn and the empty-state text stays.
		if(!date.equals("")) {
			
			drawList();
			
		}
		
		
	}
	
	
	/**
	 * Runs after a track is marked important. It reopens the database, calls fill with the storage
	 * root chosen by the preference, then redraws. When storage is unreadable it only shows the
	 * insert-SD toast, and the old list stays on screen.
	 */
	public void recreateList() {
		mDBAdapter.open();
        DBAdapter.isLockedByActivity = true;
        
		if(!Environment.getExternalStorageDirectory().canRead()) {
			mToastHandler.sendMessage(mToastHandler.obtainMessage(Consts.TOAST_MSG, getString(R.string.insert_sd)));
		} else {
						
			if(S.prefStorageState.equals(Consts.STORAGE_STATE_DEFAULT)) {
				mDBAdapter.fill(Consts.PREF_DEFAULT_STORAGE);
			} else {
				mDBAdapter.fill(FileUtils.getStorageDir(getApplicationContext()));
			}
			
			drawList();
		}
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Closes the cursor from the last drawList; drawList closes the current one again before
		// it replaces it.
		mCursor.close();
		
		
		// The database stays open while the service flag is set; the activity flag is cleared
		// either way.
		if(!DBAdapter.isLockedByService) {
			mDBAdapter.close();
		}
		DBAdapter.isLockedByActivity = false;
	}
	
	
	private void drawList() {
		// onPause closes the cursor of the last resume; a redraw closes the one it replaces
		if(mCursor!=null) mCursor.close();
		// The handlers below read the date, time, track and video columns from these rows.
		mCursor = mDBAdapter.getTracksFromFolder(date);
		
		
		if(mCursor.getCount()>0)
			mError.setVisibility(View.GONE);
		else
			mError.setVisibility(View.VISIBLE);
		
		// Binds the "time" column to the item's name view.
		mAdapter = new TracksAdapter(this, R.layout.item_view_tracks, mCursor, new String[]{"time"}, new int[]{R.id.view_tracks_item_name});
		mListView = (ListView)findViewById(R.id.view_tracks_lw);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mProgressDialog.show();
				mCursor.moveToPosition(position);
				// This local date shadows the field and comes from the tapped row.
				String date = mCursor.getString(mCursor.getColumnIndex("date"));
				String time = mCursor.getString(mCursor.getColumnIndex("time"));
				// The video column is read as text and parsed: 0 opens WatchTrackActivity, and any
				// other number, such as 1, opens WatchVideoActivity.
				int is_video = Integer.valueOf(mCursor.getString(mCursor.getColumnIndex("video")));
				Intent intent = new Intent();
				
				if(is_video==0)
					intent.setClass(ViewTracksActivity.this, WatchTrackActivity.class);
				else
					intent.setClass(ViewTracksActivity.this, WatchVideoActivity.class);
				
				intent.putExtra(Consts.EXT_DATE, date);
				intent.putExtra(Consts.EXT_TIME, time);
				startActivity(intent);
			}
		});

		registerForContextMenu(mListView);
	}
	

	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    mCursor.moveToPosition(info.position);
	    
	    Calendar date = Calendar.getInstance();
    	// The time column holds epoch milliseconds, and the header shows them as 24-hour H:M:S in
    	// the default time zone, so 3723000 gives 01:02:03 when that zone is UTC.
    	date.setTimeInMillis(Long.parseLong(mCursor.getString(mCursor.getColumnIndex("time"))));
    	menu.setHeaderTitle(String.format("%1$tH:%1$tM:%1$tS", date));
	    
	    // Other ids fall through to super in onContextItemSelected.
	    menu.add(Menu.NONE, Consts.MENU_DELETE, Menu.NONE, getString(R.string.delete));
	    menu.add(Menu.NONE, Consts.MENU_IMPORTANT, Menu.NONE, getString(R.string.important_menu));
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		mCursor.moveToPosition(info.position);
		String date = mCursor.getString(mCursor.getColumnIndex("date"));
		String time = mCursor.getString(mCursor.getColumnIndex("time"));
		
		int track = mCursor.getInt(mCursor.getColumnIndex("track"));
		int video = mCursor.getInt(mCursor.getColumnIndex("video"));
		
		// Only a value of exactly 1 counts as true, so 0 and 2 both give false.
		Boolean isTrack = (track==1) ? true : false;
		Boolean isVideo = (video==1) ? true : false;
		
		
	    switch (item.getItemId()) {
		    case Consts.MENU_DELETE:
		        callDeleteDialog(date, time, isTrack, isVideo);
		        break;
		        
		    case Consts.MENU_IMPORTANT:
		    	
		    	// The root follows the storage preference. The folder is created first if it is absent.
		    	File dir = new File((S.prefStorageState.equals(Consts.STORAGE_STATE_DEFAULT) ? Consts.PREF_DEFAULT_STORAGE : FileUtils.getStorageDir(this))+date+"/");
				if (!dir.exists()) {
				  dir.mkdirs();
				}
		    	
		    	// setFileImportant takes the time as a long, and the toast and list rebuild happen
		    	// only when it returns true.
		    	if(FileUtils.setFileImportant(Long.parseLong(time), dir)) {
		    		Toast.makeText(getApplicationContext(), getString(R.string.important), Toast.LENGTH_SHORT).show();
					recreateList();
		    	}
		    	
		        break;
		        
		    default:
		    	// Ids other than delete and important go to the superclass; the handled ones
		    	// return true below.
		    	return super.onContextItemSelected(item);
	    }
	    
	    return true;
	}
	
	
	private void callDeleteDialog(final String date, final String time, final Boolean isTrack, final Boolean isVideo) {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getString(R.string.are_you_sure));

		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
			  // Paths are root + date + "/" + time + extension. For example, date "d" and time
			  // "100" give root + "d/100.txt" with "d/100.srt", and root + "d/100.mp4".
			  if(isTrack) {
				  File file;
				  if(S.prefStorageState.equals(Consts.STORAGE_STATE_DEFAULT)) {
					  file = new File(Consts.PREF_DEFAULT_STORAGE+date+"/"+time+".txt");
				  } else {
					  file = new File(FileUtils.getStorageDir(ViewTracksActivity.this)+date+"/"+time+".txt");
				  }
				  file.delete();
				  // The .srt file sits beside the .txt in the same folder and is removed with it.
				  new File(file.getParent(), time+".srt").delete();
			  }
			  // Checked separately from isTrack, so a row with both flags set loses all three
			  // files.
			  if(isVideo) {
				  File file;
				  if(S.prefStorageState.equals(Consts.STORAGE_STATE_DEFAULT)) {
					  file = new File(Consts.PREF_DEFAULT_STORAGE+date+"/"+time+".mp4");
				  } else {
					  file = new File(FileUtils.getStorageDir(ViewTracksActivity.this)+date+"/"+time+".mp4");
				  }
				  file.delete();
			  }
			  
			  // The database row is removed whatever File.delete returned, then drawList
			  // re-queries the date.
			  mDBAdapter.deleteTrack(date, time);
			  drawList();
		  }
		  
		});

		alert.setNegativeButton(getString(R.string.cancel),
		  new DialogInterface.OnClickListener() {
		    // Cancel only dismisses the dialog.
		    public void onClick(DialogInterface dialog, int whichButton) {
		    }
		  });

		alert.show();
		
	}
	

	@Override
	public void onStart() {
	   super.onStart();
	   // Starts an analytics session and logs an event named after the class, as
	   // ViewFoldersActivity does; onStop ends the session.
	   FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	   FlurryAgent.logEvent(this.getClass().getSimpleName());
	}

	@Override
	public void onStop() {
	   super.onStop();
	   FlurryAgent.onEndSession(this);
	}
	

}
