/*
 * Puts the camera preview and a map side by side in map_linearLayout and controls video recording
 * through MyService's static state. A spinner or a double tap switches between three layouts:
 * split, video only and map only. correctPreview sizes the views for the chosen layout, and the
 * choice is saved in shared preferences on pause and read back on resume. Two Timer tasks post
 * work to the UI thread. AutoStartTask presses the record button 3 s after a resume that asked for
 * auto-start. MyCyclicTask starts recording and, in cyclic mode, restarts it every
 * videoMaxDuration ms. The timers, the cyclic flag and the surface are static, so they are shared
 * by all instances of this activity.
 */
package net.norridex.axel.activities.maps;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;

import java.util.Timer;
import java.util.TimerTask;

import net.norridex.axel.R;
import net.norridex.axel.services.MyService;
import net.norridex.axel.utils.Consts;
import net.norridex.axel.utils.S;
import net.norridex.axel.widgets.MySurfaceView;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MyVideoActivity extends MyMapActivity implements AdapterView.OnItemSelectedListener
{
	protected static LinearLayout.LayoutParams	mLayoutParams;

	protected ArrayAdapter<String>	mArrayAdapter;

	/**
	 * Non-null only while an auto-start is pending; during that time onClick ignores presses on
	 * the record button.
	 */
	public static Timer				mAutoStartTimer;
	public static AutoStartTask		mAutoStartTask;

	/**
	 * Marks that the first spinner callback after a resume has not come yet. That callback is used
	 * to move the spinner to the saved position instead of resizing the views.
	 */
	protected boolean				mIsVideoFirstStart	= true;

	public static Timer				mCyclicTimer;
	public static MyCyclicTask		mCyclicTask;
	/**
	 * Stops a second cyclic timer from being scheduled while one is still running. It is cleared
	 * when recording is stopped by a button press.
	 */
	public static boolean			mIsCyclicTaskStarted=false;

	/**
	 * 4:3 until correctPreview measures a real surface size.
	 */
	protected static float			mAspect				= (float) 4 / (float) 3;

	protected static MySurfaceView	video_surfaceView;

	protected GestureDetector		mGestureDetector;

	@Override
	protected void onResume()
	{
		super.onResume();

		video_surfaceView = MySurfaceView.getInstanse(this);
		try
		{
			// Passes half the screen size as text; an 800x480 screen gives "(400*240)".
			MyService.setPreviewing("(" + S.width / 2 + "*" + S.height / 2 + ")");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// The views are detached and then added again with the surface first, so the surface
		// always comes before the map in the layout.
		map_linearLayout.removeView(video_surfaceView);
		map_linearLayout.removeView(googleMapView);
		map_linearLayout.removeView(yandexMapView);

		if (S.prefMapState.equals(Consts.MAP_STATE_GOOGLE))
		{
			map_linearLayout.addView(video_surfaceView);
			map_linearLayout.addView(googleMapView);
		}
		else
		{
			map_linearLayout.addView(video_surfaceView);
			map_linearLayout.addView(yandexMapView);
		}

		video_changeView.setOnItemSelectedListener(this);
		video_changeView.setVisibility(View.VISIBLE);
		mArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Consts.States(this));
		mArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		video_changeView.setAdapter(mArrayAdapter);
		mGestureDetector = new GestureDetector(this, new GestureListener());
		// Reads the saved layout mode before correctPreview applies it to the surface's current
		// size.
		S.prefSpinnerState = mSharedPreferences.getInt(Consts.EXT_STATE, Consts.PREF_SPINNER_DEFAULT_STATE);
		mLayoutParams = (LinearLayout.LayoutParams) video_surfaceView.getLayoutParams();
		correctPreview(mLayoutParams.width, mLayoutParams.height, S.prefSpinnerState);

		S.prefCyclicRecordState = mSharedPreferences.getString(getString(R.string.cyclicrecord_key2), Consts.CYCLIC_RECORD_STATE_FALSE);
		S.prefImportantRecordState = mSharedPreferences.getString(getString(R.string.importantrecord_key2), Consts.IMPORTANT_RECORD_STATE_TRUE);

		if (MyService.mRecordingStatus)
			setImageButton(R.drawable.record_stop, true);
		else
			setImageButton(R.drawable.record_start, true);

		// After resuming during a cyclic recording, a new timer is scheduled unless one is already
		// running. Its task is built with firstStart false, so the first tick, 3 s later, already
		// stops the current file and starts a new one.
		if (MyService.mRecordingStatus && S.prefCyclicRecordState.equals(Consts.CYCLIC_RECORD_STATE_TRUE) && (MyService.videoMaxDuration >= 10000))
		{
			if (!mIsCyclicTaskStarted)
			{
				mCyclicTimer = new Timer();
				mCyclicTask = new MyCyclicTask(false);
				mCyclicTimer.schedule(mCyclicTask, 3000, MyService.videoMaxDuration);
				mIsCyclicTaskStarted = true;
			}
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			Bundle bundle = intent.getExtras();
			if (bundle != null)
			{
				// Auto-start happens only when the extra is present and true, and recording is not
				// already on.
				if (bundle.containsKey(Consts.EXT_START))
				{
					if (bundle.getBoolean(Consts.EXT_START))
					{
						if (!MyService.mRecordingStatus)
						{
							mAutoStartTimer = new Timer();
							mAutoStartTask = new AutoStartTask();
							mAutoStartTimer.schedule(mAutoStartTask, 3000);
						}
					}
				}
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Cancels a pending auto-start so that leaving the screen within 3 s does not press record
		// later.
		if (mAutoStartTimer != null)
		{
			mAutoStartTimer.cancel();
			mAutoStartTimer = null;
		}

		// Saves the mode that correctPreview last applied, so the next onResume can restore it.
		mEditor = mSharedPreferences.edit();
		mEditor.putInt(Consts.EXT_STATE, S.prefSpinnerState);
		mEditor.commit();

		map_linearLayout.removeAllViews();

		// Resetting the flag lets the next resume restore the saved spinner position again.
		mIsVideoFirstStart = true;
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		return mGestureDetector.onTouchEvent(event);
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		if (mIsVideoFirstStart)
		{
			mIsVideoFirstStart = false;
			// onResume has already applied the saved mode, so this only syncs the spinner. If the
			// position changes, the next callback takes the else branch and resizes.
			video_changeView.setSelection(S.prefSpinnerState);
		}
		else
		{
			mLayoutParams = (LinearLayout.LayoutParams) video_surfaceView.getLayoutParams();
			correctPreview(mLayoutParams.width, mLayoutParams.height, position);
		}
	}

	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	/**
	 * The aspect comes from the surface's current size, unless the surface is hidden. In mode 0
	 * the video fits half the width: on an 800x480 screen at 4:3, 1.67 > 1.33, so height ≈
	 * 800/(2·1.33) ≈ 300 and width ≈ 400, with a 50 dp top margin. In mode 1 the video fits the whole screen. Hidden views shrink to
	 * 1x1 but stay attached. Other positions change only mAspect.
	 */
	public static void correctPreview(int camera_width, int camera_height, int spinner_position)
	{
		// A surface hidden at 1x1 keeps the aspect it had.
		if (camera_width > 1 || camera_height > 1)
			mAspect = (float) camera_width / (float) camera_height;

		switch (spinner_position)
		{
			case Consts.PREF_SPINNER_DEFAULT_STATE:
				mLayoutParams = (LinearLayout.LayoutParams) video_surfaceView.getLayoutParams();
				if (((float) S.width / (float) S.height) > mAspect)
				{
					// Gives the video half the screen width: height = W/(2a), so width = height·a
					// = W/2.
					mLayoutParams.height = (int) ((float) S.width / (2 * mAspect));
					mLayoutParams.width = (int) (mLayoutParams.height * mAspect);
				}
				else
				{
					// On a screen narrower than the video, such as 480x800 at 4:3 (0.6 < 1.33),
					// the width is 240 and the height is 180.
					mLayoutParams.width = S.width / 2;
					mLayoutParams.height = (int) ((float) mLayoutParams.width / mAspect);
				}
				// 50 dp in pixels; at a density of 1.5 this is 75 px.
				mLayoutParams.topMargin = (int) (50 * S.density);
				video_surfaceView.setLayoutParams(mLayoutParams);

				if (S.prefMapState.equals(Consts.MAP_STATE_GOOGLE))
					googleMapView.setLayoutParams(new LinearLayout.LayoutParams(S.width / 2, S.height));
				else
					yandexMapView.setLayoutParams(new LinearLayout.LayoutParams(S.width / 2, S.height));
				// Stored so that onPause saves it and onDoubleTap can read it.
				S.prefSpinnerState = 0;
				break;
			case Consts.PREF_SPINNER_ONLY_VIDEO_STATE:
				mLayoutParams = (LinearLayout.LayoutParams) video_surfaceView.getLayoutParams();
				if (((float) S.width / (float) S.height) > mAspect)
				{
					// For example, 800x480 at 4:3 gives a height of 480 and a width of 640.
					mLayoutParams.height = S.height;
					mLayoutParams.width = (int) (mLayoutParams.height * mAspect);
				}
				else
				{
					mLayoutParams.width = S.width;
					mLayoutParams.height = (int) ((float) mLayoutParams.width / mAspect);
				}
				mLayoutParams.topMargin = 0;
				video_surfaceView.setLayoutParams(mLayoutParams);
				if (S.prefMapState.equals(Consts.MAP_STATE_GOOGLE))
					googleMapView.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
				else
					yandexMapView.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
				S.prefSpinnerState = 1;
				break;
			case Consts.PREF_SPINNER_ONLY_MAP_STATE:
				video_surfaceView.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
				if (S.prefMapState.equals(Consts.MAP_STATE_GOOGLE))
					googleMapView.setLayoutParams(new LinearLayout.LayoutParams(S.width, S.height));
				else
					yandexMapView.setLayoutParams(new LinearLayout.LayoutParams(S.width, S.height));
				S.prefSpinnerState = 2;
				break;
		}
	}

	protected class GestureListener extends GestureDetector.SimpleOnGestureListener
	{

		public boolean onDown(MotionEvent e)
		{
			return true;
		}

		/**
		 * From split or map only, a double tap on the left half switches to video only; from video
		 * only, any double tap returns to split. setSelection triggers onItemSelected, which
		 * resizes the views.
		 */
		public boolean onDoubleTap(MotionEvent e)
		{
			if (S.prefSpinnerState != 1)
			{
				if (e.getX() < S.width / 2)
					video_changeView.setSelection(1);
			}
			else
				video_changeView.setSelection(0);
			return true;
		}

		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			// A single tap during recording marks the current file as important, but only when
			// that option is on.
			if (S.prefImportantRecordState.equals(Consts.IMPORTANT_RECORD_STATE_TRUE) && MyService.mRecordingStatus)
			{
				MyService.mIsFileImportant = true;
				mToastHandler.sendMessage(mToastHandler.obtainMessage(Consts.TOAST_MSG, getString(R.string.important)));
			}
			return true;
		}
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.map_recordView:
				// Record presses are ignored while an auto-start is still pending.
				if (mAutoStartTimer == null)
				{
					// Recording needs writable external storage; otherwise only a toast is shown.
					if (Environment.getExternalStorageDirectory().canWrite())
					{
						// Toggled first: the task scheduled below starts recording only while the
						// status is on.
						MyService.mRecordingStatus = !MyService.mRecordingStatus;
						if (!MyService.mRecordingStatus)
						{
							if (mCyclicTimer != null)
								mCyclicTimer.cancel();
							mIsCyclicTaskStarted = false;

							// Shows the text returned by stopRecording as a toast.
							mToastHandler.sendMessage(mToastHandler.obtainMessage(Consts.TOAST_MSG, MyService.stopRecording()));
						}
						else
						{
							// The parameters are set before any task starts recording.
							MyService.setRecordingParams();

							// In cyclic mode, the task is built with firstStart true and a delay
							// of 0, so recording starts at once and then restarts every
							// videoMaxDuration ms. For example, 600000 gives 10-minute files.
							// Limits under 10 s fall through to a single start.
							if (S.prefCyclicRecordState.equals(Consts.CYCLIC_RECORD_STATE_TRUE) && (MyService.videoMaxDuration >= 10000))
							{
								if (!mIsCyclicTaskStarted)
								{
									mCyclicTimer = new Timer();
									mCyclicTask = new MyCyclicTask(true);
									mCyclicTimer.schedule(mCyclicTask, 0, MyService.videoMaxDuration);
									mIsCyclicTaskStarted = true;
								}
							}
							else
							{
								// A one-shot task that starts recording once from the timer
								// thread.
								mCyclicTimer = new Timer();
								mCyclicTask = new MyCyclicTask(true);
								mCyclicTimer.schedule(mCyclicTask, 0);
							}
						}
					}
					else
					{
						mToastHandler.sendMessage(mToastHandler.obtainMessage(Consts.TOAST_MSG, getString(R.string.insert_sd)));
					}
				}
				break;

			case R.id.map_ImHere:
				// Each press flips the flag, and the map is centred on the last location only on
				// the press that turns it on.
				if (mIsGoToPressed)
				{
					mIsGoToPressed = false;
				}
				else
				{
					mIsGoToPressed = true;
					if (S.prefMapState.equals(Consts.MAP_STATE_GOOGLE))
					{
						if (googleLocation != null)
							googleMapController.animateTo(googleLocation);
					}
					else
					{
						if (yandexLocation != null)
						{
							yandexGeoPoint = new GeoPoint(yandexLocation.getLat(), yandexLocation.getLon());
							yandexMapController.setPositionAnimationTo(yandexGeoPoint);
						}
					}
				}
				break;
			default:
				break;
		}
	}

	public static void setImageButton(int resourse, boolean enabled)
	{
		map_recordView.setImageResource(resourse);
		map_recordView.setEnabled(enabled);
	}

	/**
	 * Each run while recording first stops the current file, except on the first run of a task
	 * built with firstStart true, and then starts a new file. Both steps are posted to the UI
	 * thread in order, so the stop always runs before the start. When recording is off, a run does
	 * nothing.
	 */
	public class MyCyclicTask extends TimerTask
	{
		private boolean	firstStart	= true;

		public MyCyclicTask(boolean _firstStart)
		{
			firstStart = _firstStart;
		}

		@Override
		public void run()
		{
			if (MyService.mRecordingStatus)
			{
				if (!firstStart)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							mToastHandler.sendMessage(mToastHandler.obtainMessage(Consts.TOAST_MSG, MyService.stopRecording()));
						}
					});
				}
				else
					firstStart = false;

				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						mToastHandler.sendMessage(mToastHandler.obtainMessage(Consts.TOAST_MSG, MyService.startRecording()));
					}
				});
			}

		}
	}

	/**
	 * onClick accepts the posted click only once mAutoStartTimer is null, so the timer is cleared
	 * before the click is posted.
	 */
	public class AutoStartTask extends TimerTask
	{
		@Override
		public void run()
		{
			if (mAutoStartTimer != null)
			{
				mAutoStartTimer.cancel();
				mAutoStartTimer = null;
			}
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					map_recordView.performClick();
				}
			});
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Opens an analytics session and logs this class's name; onStop closes the session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent(this.getClass().getSimpleName());
	}

	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

}
