/*
 * Serves as the common base for the app's map screens. onCreate sets the orientation, starts
 * billing setup, records display size into the static holder S, builds the handlers, and starts
 * and binds MyService. Each onResume reloads preferences into S and applies the chosen locale,
 * screen wake lock and dated storage folder. The service, its running flag and the database
 * adapter are static, so every subclass shares them. Service callbacks arrive as Messages on
 * mServiceHandler. Exit stops the service and broadcasts an intent that each open screen's
 * KillReceiver answers by finishing.
 */
package net.norridex.axel.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.maps.MapActivity;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.norridex.axel.R;
import net.norridex.axel.database.DBAdapter;
import net.norridex.axel.purchase.IabHelper;
import net.norridex.axel.purchase.IabResult;
import net.norridex.axel.purchase.Inventory;
import net.norridex.axel.purchase.Purchase;
import net.norridex.axel.services.MyService;
import net.norridex.axel.utils.Consts;
import net.norridex.axel.utils.FileUtils;
import net.norridex.axel.utils.MyStatus;
import net.norridex.axel.utils.S;

/**
 * Implements OnClickListener so subclasses can pass this to their views; the base onClick only
 * shows the progress dialog.
 */
public class BaseActivity extends MapActivity implements View.OnClickListener {

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected or stopMyService; static, so
	 * a newly opened screen can use a service bound by an earlier one.
	 */
	protected static MyService mService;
	/**
	 * Lets startMyService issue startService once until stopMyService resets it; static, so later
	 * screens see the flag set by the first one.
	 */
	protected static boolean mIsServiceRunning;
	protected static DBAdapter mDBAdapter;

	protected SharedPreferences mSharedPreferences;
	protected SharedPreferences.Editor mEditor;
	protected ProgressDialog mProgressDialog;
	protected Cursor mCursor;

	protected PowerManager.WakeLock mWakeLock;
	protected PowerManager mPowerManager;

	protected Handler mToastHandler;
	protected Handler mServiceHandler;
	private KillReceiver mKillReceiver;
	protected ServiceConnection mServiceConnection;

	

	

	/**
	 * MyService may call these on any thread, so each one only wraps its value in a Message tagged
	 * with a Consts code and posts it to mServiceHandler, which was created on the UI thread in
	 * onCreate.
	 */
	protected MyService.ICallback mCallback = new MyService.ICallback() {
		public void statusChanged(MyStatus status) {
			mServiceHandler.sendMessage(mServiceHandler.obtainMessage(Consts.STATUS_MSG, status));
		}

		public void sendLocationList(List<Location> list) {
			mServiceHandler.sendMessage(mServiceHandler.obtainMessage(Consts.LOCATION_MSG, list));
		}

		public void locationChanged(Location location) {
			mServiceHandler.sendMessage(mServiceHandler.obtainMessage(Consts.LAST_GPS_LOCATION_MSG, location));
		}

		public void speedChanged(Location coordinate) {
			
			mServiceHandler.sendMessage(mServiceHandler.obtainMessage(Consts.MAX_SESSION_SPEED_MSG, coordinate));
		}


		public void sensorChanged(double totalForce) {
			// The primitive double is autoboxed to a Double to serve as the message object.
			mServiceHandler.sendMessage(mServiceHandler.obtainMessage(Consts.SENSOR_CHANGED_MSG, totalForce));
		}
	};

	
    /**
     * Looked up in the queried inventory and compared with the SKU of a finished purchase.
     */
    static final String SKU_PREMIUM = "axel_premium";
    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;
    IabHelper mHelper;
    /**
     * Stays false until the inventory query or a finished purchase reports the premium SKU.
     */
    boolean mIsPremium = false;
    
	boolean getPremium(){
		return mIsPremium;
	}
	
	
	/**
	 * Keeps the field and the "buy_ads" entry in default shared preferences in step; commit writes
	 * synchronously before returning.
	 */
	void setPremium(boolean isPremium){
		mIsPremium = isPremium;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(BaseActivity.this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("buy_ads", isPremium);
		editor.commit();
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// set initial auto-rotation state
		if (S.prefAutoRotationState.equals(Consts.AUTOROTATION_STATE_TRUE)) {
			// S.prefAutoRotationState is filled by onResume, which runs after onCreate, so this
			// reads the value left by an earlier screen's resume. Sensor landscape (either way up)
			// exists only from Gingerbread, so older releases get fixed landscape.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			else
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		String base64EncodedPublicKey = new String("YOUR_BASE64_PUBLIC_KEY");
		


		// Setup runs asynchronously; on success the inventory query's listener decides mIsPremium.
		// The null checks matter because setup can finish after onDestroy has set mHelper to null.
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		mHelper.enableDebugLogging(true);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess()) {
					if (mGotInventoryListener != null && mHelper != null)
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			}
		});
		
		WindowManager win = getWindowManager();
		Display disp = win.getDefaultDisplay();
		// Width and height are in pixels for the current orientation and stored statically for
		// other classes to read.
		S.width = disp.getWidth();
		S.height = disp.getHeight();
		
		DisplayMetrics metrics = new DisplayMetrics();
		disp.getMetrics(metrics);
		// Density is the scale from dp to pixels, for example 1.5 where 1 dp is 1.5 pixels.
		S.density = metrics.density;

		
		// One spinner dialog per screen: shown by onClick and some menu items, dismissed in
		// onPause, so it covers the wait until the next screen covers this one.
		mProgressDialog = new ProgressDialog(this);
		

		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.loading));

		// Lets any thread request a toast by sending TOAST_MSG with the text as msg.obj; other
		// codes fall to Handler's default, which does nothing.
		mToastHandler = new Handler() {
			public void handleMessage(Message msg) {

				switch (msg.what) {
					case Consts.TOAST_MSG:
						Toast.makeText(BaseActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
						break;
					default:
						super.handleMessage(msg);
				}

			}
		};

		// Its switch has only a default branch, so in this class the callback messages are
		// received but not acted on.
		mServiceHandler = new Handler() {
			public void handleMessage(Message msg) {

				switch (msg.what) {
					
					default:
						super.handleMessage(msg);
				}
			}
		};

		// register KillReceiver for killing activity
		mKillReceiver = new KillReceiver();
		// Matches action "kill" with MIME type "content/" plus the package name, the same pair the
		// Exit item broadcasts; it is unregistered in onDestroy.
		registerReceiver(mKillReceiver, IntentFilter.create("kill", "content/" + getPackageName()));

		// The binder is cast to MyService.MyBinder, so the service runs in this process.
		// Registering mCallback on connect routes service events to this screen.
		mServiceConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder binder) {
				mService = ((MyService.MyBinder) binder).getService();
				mService.registerCallback(mCallback);
			}

			public void onServiceDisconnected(ComponentName className) {
				mService = null;
			}
		};

		// Starting before binding keeps the service alive after the unbind in onDestroy, because a
		// started service runs until stopService is called.
		startMyService();
		bindMyService();

	}

	
	

	/**
	 * Rereads every preference on each resume, so changes made in PrefActivity take effect when
	 * the user comes back.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// get language preference
		
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The default sentinel means follow the system language; any other stored value is used as
		// a language code.
		S.prefLanguageState = mSharedPreferences.getString(getString(R.string.language_key), Consts.PREF_DEFAULT_LANGUAGE);
		String languageToLoad;
		if (S.prefLanguageState.equals(Consts.PREF_DEFAULT_LANGUAGE))
			languageToLoad = Resources.getSystem().getConfiguration().locale.getLanguage();
		else
			languageToLoad = S.prefLanguageState;
		
		// Setting both the JVM default and the resource configuration makes later getString and
		// layout inflation use the chosen language.
		Locale locale = new Locale(languageToLoad);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;

		BaseActivity.this.getBaseContext().getResources()
				.updateConfiguration(config, BaseActivity.this.getBaseContext().getResources().getDisplayMetrics());

		// get coords preference
		S.prefCoordsState = mSharedPreferences.getString(getString(R.string.coords_key2), Consts.COORDS_STATE_TRUE);

		// wake lock
		S.prefWakeLockState = mSharedPreferences.getString(getString(R.string.wakelock_key2), Consts.WAKELOCK_STATE_TRUE);
		// Keeps the screen on with the window flag and a bright-screen wake lock tagged with the
		// class name; the isHeld check avoids a second acquire. onPause releases the lock.
		if (S.prefWakeLockState.equals(Consts.WAKELOCK_STATE_TRUE)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getLocalClassName());
			if ((mWakeLock != null) && !mWakeLock.isHeld()) {
				mWakeLock.acquire();
			}
		} else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// storage preference
		S.prefStorageState = mSharedPreferences.getString(getString(R.string.storage_key), Consts.STORAGE_STATE_DEFAULT);
		
		// The format string gives today's four-digit year, two-digit month and two-digit day
		// joined by dots; it is appended to the base path with no separator added.
		if(S.prefStorageState.equals(Consts.STORAGE_STATE_DEFAULT))
			S.prefStorageDir = Consts.PREF_DEFAULT_STORAGE + String.format("%1$tY.%1$tm.%1$td", Calendar.getInstance());
		else
			S.prefStorageDir = FileUtils.getStorageDir(BaseActivity.this) + String.format("%1$tY.%1$tm.%1$td", Calendar.getInstance());

		// mkdirs also creates missing parent folders; its boolean result is not checked.
		File saveDir = new File(S.prefStorageDir);
		if (!saveDir.exists())
			saveDir.mkdirs();

		// get Map Type preference

		S.prefMapState = mSharedPreferences.getString(getString(R.string.map_key), Consts.MAP_STATE_GOOGLE);

		// get speed text size preference
		S.prefTextSize= Integer.parseInt(mSharedPreferences.getString(getString(R.string.speed_size_key),Consts.PREF_DEFAULT_TEXT_SIZE));
		
		// vibrate or sound gsensor shocks
		S.prefGsensorState = mSharedPreferences.getString(getString(R.string.gsensor_key2), Consts.GSENSOR_STATE_FALSE);
		// Sensitivity is kept as the stored string, unlike text size, which is parsed to an int.
		S.prefGsensorSensitivity = mSharedPreferences.getString(getString(R.string.gsensor_sensitivity_key2), Consts.PREF_DEFAULT_GSENSOR_SENSITIVITY);

		// show charging status
		S.prefBatteryState = mSharedPreferences.getString(getString(R.string.battery_key2), Consts.BATTERY_STATE_TRUE);

		// auto focus
		S.prefAutoFocusState = mSharedPreferences.getString(getString(R.string.autofocus_key2), Consts.AUTOFOCUS_STATE_FALSE);

		// auto-rotation for all
		S.prefAutoRotationState = mSharedPreferences.getString(getString(R.string.autorotation_key2), Consts.AUTOROTATION_STATE_FALSE);

		// Replaces the shared static adapter on every resume; subclasses open it after calling
		// super.onResume.
		mDBAdapter = new DBAdapter(getApplicationContext());

		// The service calls back one screen: a screen that comes back to the front takes the
		// callback again from the screen it opened.
		if (mService != null)
			mService.registerCallback(mCallback);
	}

	
	/**
	 * Releasing the wake lock here lets the screen sleep while another app is in front; onResume
	 * acquires a fresh one.
	 */
	protected void onPause() {
		super.onPause();

		if (mWakeLock != null && mWakeLock.isHeld())
			mWakeLock.release();

		mProgressDialog.dismiss();

	}

	/**
	 * The receiver must be unregistered before the activity goes away, or Android reports a leaked
	 * receiver.
	 */
	protected void onDestroy() {
		super.onDestroy();

		unregisterReceiver(mKillReceiver);

		
		if (mHelper != null){
			try{
				// An IllegalArgumentException from dispose is only printed, so the unbind below
				// still runs.
				mHelper.dispose();
			}
			catch(IllegalArgumentException ex){
				ex.printStackTrace();
			}
		}
		mHelper = null;
		// Unbinding does not end the service, because it was also started; only stopMyService ends
		// it.
		unbindMyService();
	}

	/**
	 * MapActivity requires this; these screens never show a route.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	public void onClick(View v) {
		mProgressDialog.show();
	}

	protected void startMyService() {
		if (!mIsServiceRunning) {
			mIsServiceRunning = true;
			startService(new Intent(this, MyService.class));
		}
	}

	/**
	 * Each screen binds with its own connection; BIND_AUTO_CREATE creates the service if it is not
	 * already running.
	 */
	protected void bindMyService() {
		bindService(new Intent(this, MyService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	protected void unbindMyService() {
		unbindService(mServiceConnection);
	}

	protected void stopMyService() {
		if (mService != null)
			stopService(new Intent(this, MyService.class));
		// Android calls no onServiceDisconnected on unbind: the stopped service is forgotten here
		mService = null;
		mIsServiceRunning = false;

	}


	

	/**
	 * Android calls this before every menu display, so the menu is cleared first to stop items
	 * piling up; it returns the result of super.onCreateOptionsMenu.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		
			menu.clear();
		menu.add(0, Consts.MENU_PREF, 0, getString(R.string.settings)).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, Consts.MENU_EXIT, 0, getString(R.string.exit)).setIcon(android.R.drawable.ic_lock_power_off);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// Shows the spinner until this screen pauses; PrefActivity's changes are read back in
		// onResume.
		case Consts.MENU_PREF:
			mProgressDialog.show();
			startActivity(new Intent(this, PrefActivity.class));
			break;
		

		

		case Consts.MENU_EXIT:

			

			// The service is stopped first, then the broadcast makes every screen with a
			// registered KillReceiver, this one included, finish.
			stopMyService();

			Intent i = new Intent("kill");
			i.setType("content/" + getPackageName());
			sendBroadcast(i);

			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	

	private final class KillReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	}
	
	/**
	 * On a failed query the premium flag is left as it was; otherwise it becomes true only when
	 * the premium SKU is owned and verifyDeveloperPayload accepts it.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result,
			                                  Inventory inventory) {

			if (result.isFailure()) {
			return;
			}

			// does the user have the premium upgrade?
			Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
			setPremium((premiumPurchase != null && verifyDeveloperPayload(premiumPurchase)));
		}
	};
	
	
	/**
	 * A successful purchase only ever sets premium to true; purchases of any other SKU change
	 * nothing.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				return;
			}
			if (purchase.getSku().equals(SKU_PREMIUM)) {
				// bought the premium upgrade!
				setPremium(true);
			}
		}
	};
	
	/**
	 * The helper consumes the result of the purchase flow it started (request code RC_REQUEST);
	 * any other result goes to the normal handling.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();

		// the developer payload is not checked; every purchase is accepted
		return true;
	}

}
