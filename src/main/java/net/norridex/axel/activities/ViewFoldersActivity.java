/*
 * Lists the dates that have saved recordings and lets the user open or delete one. onResume
 * rebuilds the layout and opens the database. It sets the shared activity lock and, when external
 * storage is readable, calls fill with the chosen storage root before drawList queries the dates
 * into mCursor. Tapping a row passes its date to ViewTracksActivity. A long press moves mCursor to
 * that row so the delete path reads the same date, removes the folder on disk and its database
 * rows, then redraws. onPause closes the cursor and releases the database unless isLockedByService
 * is set.
 */
package net.norridex.axel.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.flurry.android.FlurryAgent;

import java.io.File;

import net.norridex.axel.R;
import net.norridex.axel.adapters.FoldersAdapter;
import net.norridex.axel.database.DBAdapter;
import net.norridex.axel.utils.Consts;
import net.norridex.axel.utils.FileUtils;
import net.norridex.axel.utils.S;

public class ViewFoldersActivity extends BaseActivity {

	protected TextView mError;
	protected FoldersAdapter mAdapter;
	protected ListView mListView;
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The layout is set on every resume, so views are looked up again and drawList binds the
		// fresh ListView.
		setContentView(R.layout.activity_view_folders);
		
		mDBAdapter.open();
		// Static flag shared with other DBAdapter users; onPause clears it, and it closes the
		// database only when isLockedByService is false.
		DBAdapter.isLockedByActivity = true;
		
		
		mError = (TextView)findViewById(R.id.view_folders_error);
		mError.setText(getString(R.string.no_saved_tracks));
		// Visible by default, and it stays visible when storage is unreadable because drawList is
		// then skipped.
		mError.setVisibility(View.VISIBLE);
		
		if(!Environment.getExternalStorageDirectory().canRead()) {
			mToastHandler.sendMessage(mToastHandler.obtainMessage(Consts.TOAST_MSG, getString(R.string.insert_sd)));
		} else {
						
			// The root path comes from the storage preference: either the fixed default location
			// or the directory FileUtils returns.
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
		
		if(mCursor!=null) {
		  mCursor.close();
		}
		
		
		if(!DBAdapter.isLockedByService) {
			mDBAdapter.close();
		}
		DBAdapter.isLockedByActivity = false;
	}
	

	private void drawList() {
		// onPause closes the cursor of the last resume; a redraw closes the one it replaces
		if(mCursor!=null) mCursor.close();
		mCursor = mDBAdapter.getDates();
		
		// The "no saved tracks" text is shown unless the query returns at least one row.
		if(mCursor.getCount()>0)
			mError.setVisibility(View.GONE);
		else
			mError.setVisibility(View.VISIBLE);
		
		// Binds the cursor's "date" column to each row's text1 view.
		mAdapter = new FoldersAdapter(this, R.layout.item_view_folders, mCursor, new String[]{"date"}, new int[]{android.R.id.text1});
		mListView = (ListView)findViewById(R.id.view_folders_lw);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The date is read from mCursor after moving it to the tapped position, so mCursor
				// must still be the cursor this adapter shows.
				mProgressDialog.show();
				mCursor.moveToPosition(position);
				Intent intent = new Intent();
				intent.setClass(ViewFoldersActivity.this, ViewTracksActivity.class);
				// The EXT_DATE key must match what ViewTracksActivity reads in onCreate.
				intent.putExtra(Consts.EXT_DATE, mCursor.getString(mCursor.getColumnIndex("date")));
				startActivity(intent);
			}
		});
		
		registerForContextMenu(mListView);
	}
	
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    // Positions mCursor on the long-pressed row; onContextItemSelected moves it again from the
	    // item's own menu info.
	    mCursor.moveToPosition(info.position);
	    menu.add(Menu.NONE, Consts.MENU_DELETE, Menu.NONE, getString(R.string.delete));
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		mCursor.moveToPosition(info.position);
		// Read before the switch, so any selected id moves the cursor, not only delete.
		String date = mCursor.getString(mCursor.getColumnIndex("date"));
		
	    switch (item.getItemId()) {
		    case Consts.MENU_DELETE:
		        callDeleteDialog(date);
		        return true;
	    }
	    
	    return super.onContextItemSelected(item);
	}
	
	
	private void callDeleteDialog(final String date) {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getString(R.string.are_you_sure));

		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
			  deleteDirectory(date);
			  // Files go first, then the database rows for the date, and drawList re-queries so
			  // the deleted date disappears.
			  mDBAdapter.deleteFolderDate(date);
			  drawList();
		  }
		  
		  // The path is root + date + "/", where date may carry subfolders: a subfolder x under
		  // date d is visited as "d/x", giving root + "d/x/".
		  private void deleteDirectory(String date) {
			  File directory = null;
			  if(S.prefStorageState.equals(Consts.STORAGE_STATE_DEFAULT)) {
				  directory = new File(Consts.PREF_DEFAULT_STORAGE+date+"/");
			  } else {
				  directory = new File(FileUtils.getStorageDir(ViewFoldersActivity.this)+date+"/");
			  }
			  
			  File[] files = directory.listFiles();
			  if (files != null) { // null if the directory can't be listed
			    for(int i=0; i<files.length; i++) {
			        if(files[i].isFile()) {
			        	files[i].delete();
			        }
			        else if(files[i].isDirectory()) {
			            deleteDirectory(date+"/"+files[i].getName());
			        }
			    }
			  }

			  // Runs after the contents are removed, because File.delete fails on a non-empty
			  // directory.
			  directory.delete();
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
	   // Starts an analytics session and logs an event named after the runtime class, here
	   // "ViewFoldersActivity"; onStop ends the session.
	   FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	   FlurryAgent.logEvent(this.getClass().getSimpleName());
	}

	@Override
	public void onStop() {
	   super.onStop();
	   FlurryAgent.onEndSession(this);
	}
	
	
}
