/*
 * Builds the settings screen from the preferences XML and keeps stored values consistent as they
 * change. Registering as a shared-preference listener in onCreate and unregistering in onDestroy
 * sets the period in which onSharedPreferenceChanged checks numeric text entries and turns list
 * choices into derived width, height and map-state keys. A separate preference-change listener
 * keeps the speed-size summary showing the value being saved, with a dip suffix. The options menu
 * offers an About entry, which shows the spinner dialog and starts AboutActivity, and onPause
 * dismisses that dialog once the screen is left.
 */
package net.norridex.axel.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import java.util.regex.Pattern;

import net.norridex.axel.R;
import net.norridex.axel.utils.Consts;

/**
 * This class represents Application's Settings screen. All settings is presented
 * as Preferences
 */
public class PrefActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {
	
	/**
	 * Spinner shown while AboutActivity starts. It is built once in onCreate so that onPause and
	 * onOptionsItemSelected can use it directly.
	 */
	protected ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.loading));
		
		// The preferences must be inflated before the findPreference calls below, otherwise those
		// lookups return null and the following method calls throw a NullPointerException.
		addPreferencesFromResource(R.xml.preferences);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// From here on, commits to the default preferences go through onSharedPreferenceChanged,
		// including the commits that listener makes itself.
		sp.registerOnSharedPreferenceChangeListener(this);
		
		
		EditTextPreference speed_size = (EditTextPreference) findPreference(getString(R.string.speed_size_key));
		// The first summary is built from the stored text, so a stored "12" shows as "12 dip".
		// Later edits update it through onPreferenceChange.
		speed_size.setSummary(speed_size.getText() + " dip");
		speed_size.setOnPreferenceChangeListener(this);
		// TYPE_CLASS_PHONE brings up a numeric keypad, but that keypad still offers characters
		// such as '+' and '*'. onSharedPreferenceChanged rejects those characters.
		speed_size.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);

		
		EditTextPreference max_duration = (EditTextPreference) findPreference(getString(R.string.max_duration_key));
		// Max duration and max file size get the same keypad, but no summary listener is set for
		// them here.
		max_duration.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
		
		EditTextPreference max_filesize = (EditTextPreference) findPreference(getString(R.string.max_filesize_key));
		max_filesize.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismissing here hides the spinner started by the About item once AboutActivity covers
		// this screen, so the spinner is gone when the user returns.
		mProgressDialog.dismiss();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The other screens keep booleans and ints in the same preferences, which the listener
		// reads as strings: it goes with this screen.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * A value that is not one or more ASCII digits is replaced by a per-key default, and a toast
	 * is shown. The list selectors video_sz_w_h_key and map_key are translated into the derived
	 * keys video_sz_w_key1/video_sz_h_key1 and map_key1, unless the value was replaced. The commit
	 * calls this listener again for each key whose value it changes.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Pattern.matches needs the whole value to be digits. "15" passes, while "", "-5" or "1.5"
		// go to the replacement branch.
		String pattern = "[0-9]+";
		String value = sharedPreferences.getString(key, null);
		SharedPreferences.Editor ed = sharedPreferences.edit();
		if (!Pattern.matches(pattern, value)) {
			if (key.equals(getString(R.string.max_duration_key))) {				
				ed.putString(key, Consts.PREF_DEFAULT_MAX_DURATION);				
			}
			else if (key.equals(getString(R.string.max_filesize_key))) {				
				ed.putString(key, Consts.PREF_DEFAULT_MAX_FILESIZE);				
			}
			else if (key.equals(getString(R.string.speed_size_key))) {				
				ed.putString(key, Consts.PREF_DEFAULT_TEXT_SIZE);				
			}
			else if (key.equals(getString(R.string.video_sz_w_h_key))) {				
				// For a rejected size choice, only the derived width and height are reset to 320 x
				// 240. The selector key keeps the value that was rejected.
				ed.putString(getString(R.string.video_sz_w_key1), "320");
				ed.putString(getString(R.string.video_sz_h_key1), "240");
			}
			else if (key.equals(getString(R.string.map_key))) {				
				// For a rejected map choice, only the derived map key is reset. map_key itself
				// keeps its value.
				ed.putString(getString(R.string.map_key1), Consts.MAP_STATE_GOOGLE);
			}
			
			// The toast appears for every rejected key, including a key that matches none of the
			// branches above. In that case the editor has nothing to write.
			Toast.makeText(PrefActivity.this, getString(R.string.bad_params),
					Toast.LENGTH_SHORT).show();
		}
		else if (key.equals(getString(R.string.video_sz_w_h_key))) {
			// This branch is reached only by values that passed the digit check. The choice number
			// selects a width/height pair: for example, choice 5 stores "640" under
			// video_sz_w_key1 and "480" under video_sz_h_key1.
			int currentValue = Integer.valueOf(value);
			switch (currentValue) {
			case 1:
				ed.putString(getString(R.string.video_sz_w_key1), "320");
				ed.putString(getString(R.string.video_sz_h_key1), "240");
				break;
			case 2:
				ed.putString(getString(R.string.video_sz_w_key1), "352");
				ed.putString(getString(R.string.video_sz_h_key1), "288");
				break;
			case 3:
				ed.putString(getString(R.string.video_sz_w_key1), "400");
				ed.putString(getString(R.string.video_sz_h_key1), "300");
				break;
			case 4:
				ed.putString(getString(R.string.video_sz_w_key1), "480");
				ed.putString(getString(R.string.video_sz_h_key1), "320");
				break;
			case 5:
				ed.putString(getString(R.string.video_sz_w_key1), "640");
				ed.putString(getString(R.string.video_sz_h_key1), "480");
				break;
			case 6:
				ed.putString(getString(R.string.video_sz_w_key1), "704");
				ed.putString(getString(R.string.video_sz_h_key1), "576");
				break;
			case 7:
				ed.putString(getString(R.string.video_sz_w_key1), "800");
				ed.putString(getString(R.string.video_sz_h_key1), "480");
				break;
			case 8:
				ed.putString(getString(R.string.video_sz_w_key1), "800");
				ed.putString(getString(R.string.video_sz_h_key1), "600");
				break;
			case 9:
				ed.putString(getString(R.string.video_sz_w_key1), "1024");
				ed.putString(getString(R.string.video_sz_h_key1), "600");
				break;
			case 10:
				ed.putString(getString(R.string.video_sz_w_key1), "1280");
				ed.putString(getString(R.string.video_sz_h_key1), "720");
				break;
			case 11:
				ed.putString(getString(R.string.video_sz_w_key1), "1920");
				ed.putString(getString(R.string.video_sz_h_key1), "1080");
				break;
			case 12:
				ed.putString(getString(R.string.video_sz_w_key1), "1920");
				ed.putString(getString(R.string.video_sz_h_key1), "1088");
				break;
			// Choice numbers with no case, such as 0 or 13, fall back to the same 320 x 240 pair
			// as choice 1.
			default:
				ed.putString(getString(R.string.video_sz_w_key1), "320");
				ed.putString(getString(R.string.video_sz_h_key1), "240");
			}
		}
		else if (key.equals(getString(R.string.map_key))) {
			// Choice 2 stores MAP_STATE_YANDEX, while 1 and any other number store
			// MAP_STATE_GOOGLE.
			int currentValue = Integer.valueOf(value);
			switch (currentValue) {
			case 1:				
				ed.putString(getString(R.string.map_key1), Consts.MAP_STATE_GOOGLE);
				break;
			case 2:
				ed.putString(getString(R.string.map_key1), Consts.MAP_STATE_YANDEX);
				break;				
			default:
				ed.putString(getString(R.string.map_key1), Consts.MAP_STATE_GOOGLE);
			}
		}
		// All defaults or derived values are written in one commit. When the derived width "640"
		// comes back through this listener, it passes the digit check and matches no branch, so
		// nothing more is written for it.
		ed.commit();
	}


	/**
	 * Returns true so every edit is saved, and only refreshes the speed-size summary. For example,
	 * entering "14" shows "14 dip" before the shared-preference listener checks the stored value.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference.getKey().equals(getString(R.string.speed_size_key))) {
			CharSequence value = (CharSequence) newValue;
			preference.setSummary(value + " dip");
		}
		return true;
	}
	
	
	
	private void callAlertDialog() {
		final Dialog mAlertDialog = new Dialog(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View root = inflater.inflate(R.layout.alert_dialog, null);
		Button btn_Ok = (Button) root.findViewById(R.id.alert_btn_OK);
		btn_Ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mAlertDialog.dismiss();
			}
		});
		Button btn_Cancel = (Button) root.findViewById(R.id.alert_btn_cancel);
		btn_Cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mAlertDialog.dismiss();
				PrefActivity.this.finish();
			}
		});
		mAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mAlertDialog.setCancelable(false);
		mAlertDialog.setContentView(root);
		mAlertDialog.show();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and rebuilt before each display, so the About item (id 101) is never
		// added twice.
		menu.clear();		
		menu.add(0, 101, 0, getString(R.string.about))
    	.setIcon(android.R.drawable.ic_menu_preferences);		
		return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
	        case 101:
	        	// The spinner covers the wait until AboutActivity appears, and onPause dismisses
	        	// it.
	        	mProgressDialog.show();
    			startActivity(new Intent(this, AboutActivity.class));
	            result = true;
	            break;	        
	        default:
	            result = super.onOptionsItemSelected(item);
        }
		return result;		
	}
}
