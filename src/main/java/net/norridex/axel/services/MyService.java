/*
 * Background service that, once created, listens to GPS and network location, the accelerometer
 * and the magnetic-field sensor, and keeps an ongoing notification up until it is destroyed. Each
 * source has its own anonymous ICallback adapter. The adapter records or derives data (the fix
 * list, a database speed record, the fastest fix, total force) and forwards it to the single
 * client callback set through registerCallback; a client reaches the service through the MyBinder
 * returned by onBind. Static fields hold the shared fix list, the recording state and the
 * recording settings, so the static recording helpers work without a service reference.
 * setRecordingParams must run before setPreviewing or startRecording.
 */
package net.norridex.axel.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.norridex.axel.R;
import net.norridex.axel.activities.MainActivity;
import net.norridex.axel.activities.maps.MyVideoActivity;
import net.norridex.axel.database.DBAdapter;
import net.norridex.axel.utils.Consts;
import net.norridex.axel.utils.FileUtils;
import net.norridex.axel.utils.MyStatus;
import net.norridex.axel.utils.S;
import net.norridex.axel.widgets.MySurfaceView;

@SuppressLint("NewApi")
public class MyService extends Service {

	protected LocationManager mLocationManager;
	protected MyLocationListener gpsListener;
	protected MyLocationListener gsmListener;

	protected SensorManager mSensorManager;
	protected Sensor mAccelerometerSensor;
	protected Sensor mMagneticFieldSensor;
	protected MySensorEventListener mMySensorEventListener;

	/**
	 * Every GPS and network fix since the service was created, each stamped with the device clock.
	 * The list goes to clients and, when recording stops, to the track saver.
	 */
	public static List<Location> mLocationList;
	public static boolean mRecordingStatus;
	public static long startTime = 0;
	public static long stopTime = 0;
	/**
	 * Set before stopRecording to have the recorded file marked important; a whole-second
	 * startTime is the marker that startRecording and stopRecording rely on.
	 */
	public static boolean mIsFileImportant = false;

	/**
	 * Set in onCreate; the static recording methods read it, so they only work after the service
	 * has been created.
	 */
	protected static Context mContext;
	protected static SharedPreferences mSharedPreferences;
	public static MyVideoRecorder mServiceRecorder;
	public static MySurfaceView mServiceSurfaceView;

	public static int videoBitrate;
	public static int audioBitrate;
	public static int audioSamplingrate;
	public static int audioChannels;
	public static int videoFramerate;
	public static int videoWidth;
	public static int videoHeight;
	public static long videoMaxDuration;
	public static long videoMaxFileSize;
	public static long videoMaxDirSize;

	public static boolean videoAdvanced;
	public static int videoQuality;
	public static int videoCodec;
	public static int audioCodec;
	public static int outputFormat;	
	public static String prefStorageDir;
	public static String prefStorageState;

	protected NotificationManager mNotificationManager;
	protected Notification mNotification;
	protected PendingIntent mContentIntent;
	private static final int NOTIFY_ID = 1;

	public interface ICallback {
		void statusChanged(MyStatus newStatus);
		void speedChanged(Location newSpeed);
		void sensorChanged(double totalForce);
		void sendLocationList(final List<Location> list);
		void locationChanged(Location location);

	}

	protected ICallback mCallback;

	public class MyBinder extends Binder {
		public MyService getService() {
			return MyService.this;
		}
	}

	/**
	 * A new client at once gets a starting status (waiting for a signal if the GPS provider is
	 * enabled, otherwise unavailable), the current fix list and the fastest fix so far, which is
	 * null before any GPS fix. Passing null just stops the forwarding.
	 */
	public void registerCallback(ICallback cb){
		mCallback = cb;
		if(mCallback != null){
			mCallback.statusChanged(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
					? new MyStatus(MyStatus.GPS_SIGNAL_WAIT_ID, 0) 
					: new MyStatus(MyStatus.GPS_UNAVAILABLE_ID, 0));
			mCallback.sendLocationList(mLocationList);
			mCallback.speedChanged(speedLocation);
		}
	}

	@Override
	public void onCreate(){
		super.onCreate();
		mContext = getBaseContext();	
		startService();
	}

	@Override
	public IBinder onBind(Intent intent){
		return mBinder;
	}

	@Override
	public void onDestroy(){
		mLocationManager.removeUpdates(gpsListener);
		mLocationManager.removeUpdates(gsmListener);
		mLocationManager = null;
		mSensorManager.unregisterListener(mMySensorEventListener);
		mSensorManager = null;
		// A recording that is still running is stopped so that its file and track get saved, and
		// its result text is shown.
		if(mRecordingStatus){
			Toast.makeText(this,	stopRecording(), Toast.LENGTH_SHORT).show();
			mRecordingStatus = false;
			mServiceRecorder = null;
			mServiceSurfaceView = null;
		}
		// Uses the same NOTIFY_ID as startService, so this removes the ongoing notification.
		mNotificationManager.cancel(NOTIFY_ID);
		Toast.makeText(this, getString(R.string.speedy_off), Toast.LENGTH_LONG).show();
	}

	private final IBinder mBinder = new MyBinder();

	private void startService()
	{
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mLocationList = new ArrayList<Location>();
		gpsListener = new MyLocationListener();
		gpsListener.registerCallback(new MyService.ICallback() {

			protected DBAdapter mDBAdapter = new DBAdapter(MyService.this);
			// Best speed in km/h known to this adapter. 0 means not loaded yet, so the database is
			// read again on each fix until a nonzero record exists.
			protected double savedMaxSpeed = 0;

			@Override
			public void statusChanged(MyStatus mMyStatus) {
				if(mCallback != null){
					mCallback.statusChanged(mMyStatus);
				}
			}

			@Override
			public void speedChanged(Location location) {}

			@Override
			public void sendLocationList(List<Location> list) {}

			@Override
			public void sensorChanged(double totalForce) {}

			@Override
			public void locationChanged(Location location) {
				// The fix time is replaced with the device clock, so list entries and database
				// records use phone time, not provider time.
				location.setTime(System.currentTimeMillis());
				mLocationList.add(location);
				double currentSpeed = 0;
				double maxSpeed = 0;
				if(location.hasSpeed()){
					// getSpeed is in metres per second, and times 3.6 gives km/h; e.g. 25 m/s
					// becomes 90 km/h.
					currentSpeed = location.getSpeed()*3.6f;
				}
				if(savedMaxSpeed == 0){
					savedMaxSpeed = mDBAdapter.getMaxSpeed(false);
				}
				// Only a new record is written. Coordinates are stored as ints in millionths of a
				// degree; e.g. 52.123456 becomes 52123456.
				if(currentSpeed > savedMaxSpeed){
					maxSpeed = currentSpeed;
					mDBAdapter.addMaxSpeed(maxSpeed, location.getTime(), (int)(location.getLatitude()*1E6), (int)(location.getLongitude()*1E6));
					savedMaxSpeed = maxSpeed;
				}

				// Compares raw m/s values. An equal speed also replaces the stored fix, so the
				// latest of equally fast fixes is kept.
				if(speedLocation != null){
					if(location.getSpeed() >= speedLocation.getSpeed()){
						speedLocation = location;
						if(mCallback != null){
							mCallback.speedChanged(speedLocation);
						}
					}
				}else{
					speedLocation = location;
					if(mCallback != null){
						mCallback.speedChanged(speedLocation);
					}
				}
				if(mCallback != null){
					mCallback.sendLocationList(mLocationList);
					mCallback.locationChanged(location);
				}
			}			
		});

		// Asks for GPS updates at most every 250 ms and after at least 0.25 m of movement. A
		// failure here is only logged, and the service carries on without GPS fixes.
		try{
			mLocationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 
					250L,
					0.25F, 
					gpsListener);
		}catch(Exception e){
			e.printStackTrace();
		}

		// Network fixes join the same list but never affect speed, max-speed records or client
		// status.
		gsmListener = new MyLocationListener();
		gsmListener.registerCallback(new MyService.ICallback() {

			@Override
			public void statusChanged(MyStatus mMyStatus) {}

			@Override
			public void speedChanged(Location location) {}

			@Override
			public void sensorChanged(double totalForce) {}

			@Override
			public void sendLocationList(List<Location> list) {}

			@Override
			public void locationChanged(Location location) {
				location.setTime(System.currentTimeMillis());
				mLocationList.add(location);
				if(mCallback != null){
					mCallback.sendLocationList(mLocationList);
				}
			}			
		});
		// Zero time and zero distance ask for every network update.
		try{
			mLocationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER,
					0L,
					0.0F,
					gsmListener);
		}catch(Exception e){
			e.printStackTrace();
		}

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);
		if(sensors.size() > 0)
		{
			// Only the first sensor of each type in the list is kept.
			for(Sensor sensor : sensors)
			{
				switch(sensor.getType())
				{
				case Sensor.TYPE_ACCELEROMETER:
					if(mAccelerometerSensor == null)
						mAccelerometerSensor = sensor;
					break;
				case Sensor.TYPE_MAGNETIC_FIELD:
					if(mMagneticFieldSensor == null)
						mMagneticFieldSensor = sensor;
					break;
				}
			}
		}
		// The singleton is shared, so this registration replaces any callback set on it earlier.
		mMySensorEventListener = MySensorEventListener.getInstance();
		mMySensorEventListener.registerCallback(new MyService.ICallback() {

			@Override
			public void statusChanged(MyStatus newStatus) {

			}

			@Override
			public void speedChanged(Location newSpeed) {

			}

			@Override
			public void sendLocationList(List<Location> event) {
			}

			@Override
			public void sensorChanged(double totalForce) {
				if(mCallback != null){
					mCallback.sensorChanged(totalForce);
				}
			}

			@Override
			public void locationChanged(Location location) {
			}
		});

		// Both sensors feed the same listener, which tells their events apart by sensor type.
		mSensorManager.registerListener(
				mMySensorEventListener,
				mAccelerometerSensor,
				SensorManager.SENSOR_DELAY_GAME);

		mSensorManager.registerListener(
				mMySensorEventListener,
				mMagneticFieldSensor,
				SensorManager.SENSOR_DELAY_GAME);

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotification = new Notification(R.drawable.icon, 
				getString(R.string.speedy_on), 
				System.currentTimeMillis());
		// The ongoing flag keeps the user from clearing the notification while the service runs.
		mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		// Tapping the notification opens MainActivity.
		mContentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
		mNotification.setLatestEventInfo(
				mContext,
				getString(R.string.speedy_on),
				getString(R.string.speedy_on),
				mContentIntent);
		mNotificationManager.notify(NOTIFY_ID, mNotification);
		Toast.makeText(this, getString(R.string.speedy_on), Toast.LENGTH_LONG).show();
	}

	/**
	 * Fastest GPS fix since the service started; it is sent to clients through speedChanged.
	 */
	protected Location speedLocation = null;

	public static void setRecordingParams()
	{
		// Needs mContext, so this only works after onCreate. It opens the recorder and reads every
		// recording preference into the static fields.
		mServiceSurfaceView = MySurfaceView.getInstanse(mContext);

		mServiceRecorder = MyVideoRecorder.getInstanse();
		mServiceRecorder.open();

		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

		// Preferences are stored as strings, and a non-numeric value makes Integer.valueOf throw
		// NumberFormatException out of this method. Bit rates and the sampling rate are scaled by
		// 1000; e.g. a stored 512 becomes 512000.
		videoBitrate = 
				Integer.valueOf(mSharedPreferences.getString(mContext.getString(R.string.video_br_key),
						Consts.PREF_DEFAULT_VIDEO_BR)) * 1000;
		videoFramerate =  
				Integer.valueOf(mSharedPreferences.getString(mContext.getString(R.string.video_fr_key),
						Consts.PREF_DEFAULT_VIDEO_FR));
		audioBitrate =  
				Integer.valueOf(mSharedPreferences.getString(mContext.getString(R.string.audio_br_key),
						Consts.PREF_DEFAULT_AUDIO_BR)) * 1000;
		audioSamplingrate =  
				Integer.valueOf(mSharedPreferences.getString(mContext.getString(R.string.audio_sr_key),
						Consts.PREF_DEFAULT_AUDIO_SR)) * 1000;
		audioChannels =  
				Integer.valueOf(mSharedPreferences.getString(mContext.getString(R.string.audio_ch_key),
						Consts.PREF_DEFAULT_AUDIO_CH));		

		videoWidth = Integer.valueOf(
				mSharedPreferences.getString(mContext.getString(R.string.video_sz_w_key1),Consts.PREF_DEFAULT_WIDTH));
		videoHeight = Integer.valueOf(
				mSharedPreferences.getString(mContext.getString(R.string.video_sz_h_key1),Consts.PREF_DEFAULT_HEIGHT));

		// The long cast makes the products long. Duration is scaled by 1000; for the file size, a
		// stored 4096 gives 4096 * 1024 * 1024 = 4294967296, which would overflow an int.
		videoMaxDuration =  								
				Integer.valueOf(mSharedPreferences.getString(mContext.getString(R.string.max_duration_key), 
						Consts.PREF_DEFAULT_MAX_DURATION)) * (long) 1000;

		videoMaxFileSize =  
				Integer.valueOf(mSharedPreferences.getString(mContext.getString(R.string.max_filesize_key),
						Consts.PREF_DEFAULT_MAX_FILESIZE)) * (long) 1024 * (long) 1024;

		videoMaxDirSize = Integer.valueOf(mSharedPreferences.getString(
				mContext.getString(R.string.max_dirsize_key), 
				Consts.PREF_DEFAULT_MAX_DIRSIZE)) * (long) 1024 * (long) 1024;

		// Advanced mode is on only when the stored string equals ADVANCED_VIDEO_ENABLE_TRUE; any
		// other value turns it off.
		if(mSharedPreferences.getString(
				mContext.getString(R.string.advanced_video_enable_key2), Consts.PREF_DEFAULT_ADVANCED_VIDEO)
				.equals(Consts.ADVANCED_VIDEO_ENABLE_TRUE))
			videoAdvanced = true; 
		else
			videoAdvanced = false;

		videoQuality = Integer.valueOf(mSharedPreferences.getString(
				mContext.getString(R.string.quality_key2),
				Consts.PREF_DEFAULT_QUALITY));

		videoCodec = Integer.valueOf(mSharedPreferences.getString(
				mContext.getString(R.string.video_codec_key2), 
				Consts.PREF_DEFAULT_VIDEO_CODEC));
		audioCodec = Integer.valueOf(mSharedPreferences.getString(
				mContext.getString(R.string.audio_codec_key2), 
				Consts.PREF_DEFAULT_AUDIO_CODEC));
		outputFormat = Integer.valueOf(mSharedPreferences.getString(
				mContext.getString(R.string.output_format_key2), 
				Consts.PREF_DEFAULT_OUTPUT_FORMAT));
	}

	/**
	 * Picks the preview size in three steps, each able to override the one before. It starts from
	 * the preference size, then takes a fixed size per quality code when advanced mode is off on
	 * API levels above FROYO, and last takes a size found in the recorder's result text.
	 */
	public static void setPreviewing(String res)
	{
		mServiceRecorder.setPreview(mServiceSurfaceView.getHolder().getSurface());
		int mVideoWidth = videoWidth;
		int mVideoHeight = videoHeight;
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO){

			// Quality codes outside 1 to 7 keep the preference size.
			if(!videoAdvanced){
				switch(videoQuality)
				{
				case 1:          
					mVideoWidth = 1280;
					mVideoHeight = 720;
					break;
				case 2:
					mVideoWidth = 176;
					mVideoHeight = 144;
					break;
				case 3:
					mVideoWidth = 1920;
					mVideoHeight = 1088;
					break;
				case 4: 
					mVideoWidth = 1280;
					mVideoHeight = 720;
					break;
				case 5:
					mVideoWidth = 720;
					mVideoHeight = 480;
					break;
				case 6:
					mVideoWidth = 352;
					mVideoHeight = 288;
					break;  
				case 7:
					mVideoWidth = 176;
					mVideoHeight = 144;
					break;  
				}
			}
		}
		try
		{				
			// The recorder reports the real size as "(width*height)"
			int ifirst = res.indexOf("(");
			int isecond = res.indexOf(")");

			if((ifirst >= 0) && (isecond >= 0))
			{
				// For text that contains "(640*480)", this takes "640*480" and splits it at the
				// star into width 640 and height 480.
				String mBuff = res.substring(ifirst+1, isecond);
				int mVideoWidthPos = mBuff.indexOf("*");
				mVideoWidth = Integer.parseInt(mBuff.substring(0, mVideoWidthPos));
				mVideoHeight = Integer.parseInt(mBuff.substring(mVideoWidthPos+1));				
			}
		}
		catch(NumberFormatException nfe)
		{
			// A bad number is only logged; the size keeps the values set before it, which may
			// include a width that was already parsed.
			nfe.printStackTrace();
		}
		// Reached on every path, so the preview is resized even when parsing failed.
		MyVideoActivity.correctPreview(mVideoWidth, mVideoHeight, S.prefSpinnerState);
	}	

	/**
	 * Returns the text to show the user: the recorder's parameter report, followed by a start
	 * message or error details.
	 */
	public static String startRecording()
	{
		String mRecordingStatusToast = "";
		try
		{
			MyVideoActivity.setImageButton(R.drawable.record_start, false);
			if(Consts.AUTOFOCUS_STATE_FALSE.equals(S.prefAutoFocusState)) mServiceSurfaceView.getCamera().cancelAutoFocus();

			// The camera must leave preview and be unlocked before the recorder can take it, and
			// it must be handed over before the parameters are set.
			mServiceSurfaceView.getCamera().stopPreview();
			mServiceSurfaceView.getCamera().unlock();
			mServiceRecorder.setCamera(mServiceSurfaceView.getCamera());				

			mRecordingStatusToast += mServiceRecorder.setRecorderParams(videoBitrate, audioBitrate, audioSamplingrate, 
					audioChannels, videoFramerate, videoWidth, videoHeight, videoMaxDuration, videoMaxFileSize, videoAdvanced, 
					videoQuality, videoCodec, audioCodec, outputFormat);
			// The parameter report also carries the real frame size, which setPreviewing parses.
			setPreviewing(mRecordingStatusToast);		

			// A size limit of 0 or less turns cleanup off. The Runnable is invoked through run(),
			// so cleanup finishes on the calling thread before recording starts.
			if(videoMaxDirSize > 0){
				// Delete the oldest files until the storage directory fits the size limit
				new Runnable() {
					public void run() {	
						File dirlist;
						// The default storage setting uses the fixed default path; any other
						// setting asks FileUtils for the configured directory.
						if(S.prefStorageState.equals(Consts.STORAGE_STATE_DEFAULT)){
							dirlist = new File(Consts.PREF_DEFAULT_STORAGE);
						}else{
							dirlist = new File(FileUtils.getStorageDir(mContext));
						}

						if(!dirlist.exists())dirlist.mkdirs();
						long dirsize = FileUtils.dirSize(dirlist);
						while(dirsize > videoMaxDirSize) {
							// Important files are kept, so the loop ends when nothing else can go.
							if(!FileUtils.deleteOldestFile(dirlist)) break;
							if(!dirlist.exists())dirlist.mkdirs();
							dirsize = FileUtils.dirSize(dirlist);
						}	
					}			
				}.run();				
			}
			startTime = System.currentTimeMillis();
			// A whole-second start time marks an important file, so ordinary files avoid it
			if(!mIsFileImportant){
				// E.g. a start time of 5000 ms becomes 4999.
				if (startTime % 1000L == 0) startTime--;
			}
			File savedir = new File(S.prefStorageDir + "/");
			if(!savedir.exists())savedir.mkdirs();
			// The file is named after the start time, e.g. 4999.mp4, inside the storage directory
			// from S, which is created if missing.
			mServiceRecorder.start(savedir, startTime + ".mp4");

			MyVideoActivity.setImageButton(R.drawable.record_stop, true);			
			mRecordingStatusToast += "\n" + mContext.getString(R.string.record_start);
		}
		catch (IllegalStateException e)
		{
			// The three catches append different error texts and each one clears mRecordingStatus.
			// IllegalStateException and IOException are caught before the general RuntimeException
			// handler.
			if(mContext != null)
				mRecordingStatusToast += "Recorder error 1: " + e.getLocalizedMessage() + " " +  mContext.getString(R.string.recorder_error_1);
			MyVideoActivity.setImageButton(R.drawable.record_error, false);
			mRecordingStatus = false;
			e.printStackTrace();
			Log.e("TAG", "startRecording error 1");
		} 
		catch (IOException e)
		{
			if(mContext != null)
				mRecordingStatusToast += "\nRecorder error 2: " + e.getLocalizedMessage() + " " + mContext.getString(R.string.recorder_error_2);
			MyVideoActivity.setImageButton(R.drawable.record_error, false);
			mRecordingStatus = false;
			e.printStackTrace();	
			Log.e("TAG", "startRecording error 2");
		}
		catch (RuntimeException e)
		{
			if(mContext != null)
				mRecordingStatusToast += "\nRecorder error 3: " + e.getLocalizedMessage() + " " + mContext.getString(R.string.recorder_error_3);
			MyVideoActivity.setImageButton(R.drawable.record_error, false);
			mRecordingStatus = false;
			e.printStackTrace();
			Log.e("TAG", "startRecording error 3");
		} 
		// A failed start gives the camera back to the preview, as stopRecording does.
		if(!mRecordingStatus){
			try {
				mServiceSurfaceView.getCamera().reconnect();
				mServiceSurfaceView.getCamera().setPreviewDisplay(mServiceSurfaceView.getHolder());
				mServiceSurfaceView.getCamera().startPreview();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mRecordingStatusToast;
	}

	public static String stopRecording()
	{
		// Returns the stop message, with error details appended if stopping fails.
		String mRecordingStatusToast = mContext.getString(R.string.record_stop);
		try
		{			
			MyVideoActivity.setImageButton(R.drawable.record_stop, false);
			// Taken before the recorder stops, and passed to the track saver together with the fix
			// list.
			stopTime = System.currentTimeMillis();
			mServiceRecorder.stop();			

			// Skipped when startTime is already a whole second, as it can be when the flag was set
			// before recording started. Otherwise FileUtils marks the file, startTime is rounded
			// down (e.g. 4999 becomes 4000), and the flag is cleared for the next recording.
			if(mIsFileImportant && startTime % 1000L != 0){
				File savedir = new File(S.prefStorageDir + "/");
				if(!savedir.exists())savedir.mkdirs();
				FileUtils.setFileImportant(startTime, savedir);
				startTime = startTime - (startTime % 1000L);
				mIsFileImportant = false;
			}			

			// The saver gets the shared fix list and the stop time, and runs through execute.
			NewTrackSaver ts = new NewTrackSaver(mContext, mLocationList, stopTime);
			ts.execute();

			MyVideoActivity.setImageButton(R.drawable.record_start, true);

			// An IOException from reconnect goes to the outer catch below. Only preview errors are
			// caught here, and after one of them the stop still counts as done.
			mServiceSurfaceView.getCamera().reconnect();
			try {
				mServiceSurfaceView.getCamera().setPreviewDisplay(mServiceSurfaceView.getHolder());
				mServiceSurfaceView.getCamera().startPreview();
			} catch (RuntimeException ex) {
				ex.printStackTrace();
			}

		} 
		catch (IllegalStateException e)
		{
			try{
				if(mContext != null)
					mRecordingStatusToast += "\nRecorder error 1: " + e.getLocalizedMessage() + " " + mContext.getString(R.string.recorder_error_1);
				MyVideoActivity.setImageButton(R.drawable.record_error, false);
			}catch(Exception ex){
				ex.printStackTrace();
				Log.e("TAG", "stopRecording error 1-1");
			}
			e.printStackTrace();
			Log.e("TAG", "stopRecording error 1");
		} 
		catch (IOException e)
		{
			// the camera could not be taken back from the recorder
			mRecordingStatusToast += "\nRecorder error 2: " + e.getLocalizedMessage() + " " + mContext.getString(R.string.recorder_error_3);
			e.printStackTrace();	
			Log.e("TAG", "stopRecording error 2");
		}
		catch (RuntimeException e)
		{
			try{
				if(mContext != null)
					mRecordingStatusToast += "\nRecorder error 3: " + e.getLocalizedMessage() + " " + mContext.getString(R.string.recorder_error_3);
				MyVideoActivity.setImageButton(R.drawable.record_error, false);
			}catch(Exception ex){
				ex.printStackTrace();
				Log.e("TAG", "stopRecording error 3-1");
			}
			e.printStackTrace();
			Log.e("TAG", "stopRecording error 3");
		}
		return mRecordingStatusToast;
	}
}
