/*
 * Base map screen that rereads the app's settings from the default shared preferences on every
 * resume. It applies the chosen language and keep-awake behaviour, and builds and creates a dated
 * storage folder. onCreate records the display size and prepares a spinner progress dialog.
 * onClick shows that dialog, and onPause dismisses it and releases any wake lock taken in
 * onResume. Because settings are read in onResume, a changed setting takes effect the next time
 * the activity comes back to the foreground.
 */
package net.norridex.axel.activities;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.google.android.maps.MapActivity;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import net.norridex.axel.R;
import net.norridex.axel.utils.FileUtils;

public class TopActivity extends MapActivity implements View.OnClickListener {

	protected Handler mHandler;

	protected ProgressDialog mProgressDialog;
	protected PowerManager mPowerManager;
	protected PowerManager.WakeLock mWakeLock;

	
	protected SharedPreferences mSharedPreferences;
	protected SharedPreferences.Editor mEditor;



	protected int prefTextSize;
	protected String prefLanguageState;
	protected String prefCoordsState;
	protected String prefWakeLockState;
	/**
	 * Static, so these values belong to the class rather than an instance and stay readable
	 * through it after this activity is gone; onResume overwrites them on each resume.
	 */
	public static String prefStorageState,prefCyclicRecordState;
	protected String prefMapState;
	public static String prefStorageDir;
	protected String prefGsensorState, prefGsensorSensitivity;
	protected String prefImportantRecordState;
	public static int prefSpinnerState;
	protected String prefBatteryState;
	/**
	 * Set in onCreate from the default display, in pixels, so they are filled before any onResume
	 * runs.
	 */
	public static int globalWidth;
	public static int globalHeight;

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		WindowManager win = getWindowManager();
		Display disp = win.getDefaultDisplay();
		globalWidth = disp.getWidth();
		globalHeight = disp.getHeight();
		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.loading));
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				
				switch (msg.what) {
					
				}
				super.handleMessage(msg);
			}	
		};

	}

	@Override
	protected void onResume() {
		String languageToLoad = null;
		super.onResume();
		
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		//LANGUAGE
		prefLanguageState = mSharedPreferences.getString(getString(R.string.language_key), "default");
		// "default" means follow the system language; any other stored value is handed to Locale
		// directly as the language code.
		if(prefLanguageState.equals("default")) {
			languageToLoad = Resources.getSystem().getConfiguration().locale.getLanguage();
		}
		else{
			languageToLoad  = prefLanguageState;
		}
		Locale locale = new Locale(languageToLoad); 
		// Locale.setDefault changes the default locale for the whole process, not only for this
		// activity's resources.
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, 
				getBaseContext().getResources().getDisplayMetrics());
		
		//COORDS STATE
		prefCoordsState = mSharedPreferences.getString(getString(R.string.coords_key2), "1");
			
		
		//WAKE LOCK
		prefWakeLockState = mSharedPreferences.getString(getString(R.string.wakelock_key2), "1");
		// Only "1" keeps the screen on; any other value, including an unknown one, clears the
		// flag. A new wake lock object is made on each such resume and is released again in
		// onPause.
		if(prefWakeLockState.equals("1")) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
			mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getLocalClassName());
			if ((mWakeLock != null) && (mWakeLock.isHeld() == false)) mWakeLock.acquire();
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		//STORAGE STATE
		prefStorageState = mSharedPreferences.getString(getString(R.string.storage_key), "1");
		// "1", "2" and "3" each pick a base directory from FileUtils, and every other value falls
		// through to the last branch. The folder name is the current date as four-digit year,
		// two-digit month and two-digit day joined by dots.
		if(prefStorageState.equals("1")) {
			prefStorageDir = FileUtils.internalstoragedir  + String.format("%1$tY.%1$tm.%1$td", Calendar.getInstance());
		}else if(prefStorageState.equals("2")){
			prefStorageDir = FileUtils.external_sdDir + String.format("%1$tY.%1$tm.%1$td", Calendar.getInstance());
		}else if(prefStorageState.equals("3")){
			prefStorageDir = FileUtils.extStoragesDir + String.format("%1$tY.%1$tm.%1$td", Calendar.getInstance());
		}else{
			prefStorageDir = FileUtils.emmcStoragesDir + String.format("%1$tY.%1$tm.%1$td", Calendar.getInstance());
		}
		
		File saveDir = new File(prefStorageDir);
		// mkdirs also creates missing parent folders; prefStorageDir keeps the path whether or not
		// creation succeeds.
		if (!saveDir.exists()) saveDir.mkdirs();
		
		//MAP STATE
		prefMapState = mSharedPreferences.getString(getString(R.string.map_key), "1");
		
		//TEXT SIZE 
		prefTextSize = Integer.parseInt(mSharedPreferences.getString(getString(R.string.speed_size_key), "30"));
		
		prefGsensorState = mSharedPreferences.getString(getString(R.string.gsensor_key2), "0");
		
		prefGsensorSensitivity = mSharedPreferences.getString(getString(R.string.gsensor_sensitivity_key2), "3");


		//BATTERY STATE
		prefBatteryState = mSharedPreferences.getString(getString(R.string.battery_key2), "1");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The lock is null if the wake-lock setting was off on every resume so far. The isHeld
		// check matters because releasing a lock that is not held throws.
		if (mWakeLock != null)
			if (mWakeLock.isHeld() == true) mWakeLock.release();
		
		// Closes the dialog that onClick may have shown, so it is not left over the screen while
		// the activity is paused.
		mProgressDialog.dismiss();
	}

	@Override
	public void onClick(View v) {
		// Any view that registers this activity as its click listener shows the loading spinner;
		// only onPause hides it again.
		mProgressDialog.show();
	}

	

	/**
	 * Required by MapActivity; returning false reports that no route is drawn on the map.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
}
