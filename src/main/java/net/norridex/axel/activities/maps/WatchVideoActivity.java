/*
 * Plays the video recorded with a track beside its route, keeping the map position, clock, speed
 * and optional coordinates in step with playback. It reuses WatchTrackActivity's loading, then
 * onResume rebuilds the layout with a new video view and the chosen map and wires the seek bar,
 * spinner and gestures. While playing, a Timer runs MyTask every 250 ms to advance playTime, pick
 * the last GPS fix at or before firstTime + playTime and move the seek bar; when paused, seek bar
 * changes do the same lookup, and progress 100 resets everything. The spinner picks one of three
 * layouts through correctPreview, and its position is saved on pause.
 */
package net.norridex.axel.activities.maps;

import android.location.Location;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import net.norridex.axel.R;
import net.norridex.axel.utils.Consts;
import net.norridex.axel.utils.FileUtils;
import net.norridex.axel.utils.S;

import ru.yandex.yandexmapkit.overlay.OverlayItem;

// Open video and watch the track route and video together
public class WatchVideoActivity extends WatchTrackActivity implements AdapterView.OnItemSelectedListener {

	protected VideoView watch_videoView;
	protected TextView watch_fakeView;
	/**
	 * Read by runnables posted for later, so they show whichever fix is newest when they actually
	 * run.
	 */
	protected Location lastPoint;
	
	protected ArrayAdapter<String> mArrayAdapter;

    /**
     * The first onItemSelected after a resume comes from setting the adapter, so it restores the
     * saved selection instead of applying position 0.
     */
    protected boolean mIsVideoFirstStart = true;
    protected Timer timer = null;
    protected TimerTask task = null;
    /**
     * Playback position in milliseconds, counted in 250 ms timer ticks and set directly on a user
     * seek.
     */
    protected long playTime = 0;
    
    protected GestureDetector mGestureDetector;

    /**
     * After a scan, the index of the first fix later than the current time, so fullRouteCount - 1
     * is the fix shown.
     */
    protected int fullRouteCount = 0;
    /**
     * Video duration in ms; the seek bar is not moved while it is still 0.
     */
    protected int fullTime = 0;
    
    /**
     * touch is true only while the user drags, so only drags seek the video; play tells whether
     * the timer is running.
     */
    protected boolean touch = false;
    protected boolean play = false;
    
    @Override
    protected void onResume() {
        super.onResume();       
        
        // Video View image start layout
        map_linearLayout.removeView(watch_fakeView);
        map_linearLayout.removeView(watch_videoView);
        map_linearLayout.removeView(googleMapView);
        map_linearLayout.removeView(yandexMapView);
        watch_videoView = new VideoView(this);
        watch_fakeView = new TextView(this);
        map_linearLayout.addView(watch_fakeView);
        map_linearLayout.addView(watch_videoView);
        
    	if(S.prefMapState.equals(Consts.MAP_STATE_GOOGLE)) map_linearLayout.addView(googleMapView);
    	else map_linearLayout.addView(yandexMapView);
        
        // Show the video controls
        video_changeView.setOnItemSelectedListener(this);
        video_changeView.setVisibility(View.VISIBLE);
        watch_seekBar.setVisibility(View.VISIBLE);
        watch_playButton.setVisibility(View.VISIBLE);
       
        // Change layout
        map_speedView.setText("N/A");
        map_speedView.measure(0, 0);
        watch_timeView.measure(0, 0);
        watch_playButton.measure(0, 0);
        // Seek bar width is the screen width minus the three measured neighbours and a 20 px
        // margin, e.g. 800 - 100 - 100 - 80 - 20 = 500. The time view is still empty here, so the
        // bar is also held left of the speed view, which then sets its width.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(S.width - map_speedView.getMeasuredWidth() - watch_timeView.getMeasuredWidth() - watch_playButton.getMeasuredWidth() - 20, watch_playButton.getMeasuredHeight() - 10);
        lp.addRule(RelativeLayout.RIGHT_OF, watch_timeView.getId());
        lp.addRule(RelativeLayout.LEFT_OF, map_speedView.getId());
        watch_seekBar.setLayoutParams(lp);
        // Setting the adapter fires onItemSelected, which mIsVideoFirstStart uses to restore the
        // saved layout.
        mArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Consts.States(this));
		mArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		video_changeView.setAdapter(mArrayAdapter);		
		S.prefSpinnerState = mSharedPreferences.getInt(Consts.EXT_STATE, Consts.PREF_SPINNER_DEFAULT_STATE);
		
		watch_playButton.setOnClickListener(this);
		watch_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {				
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				fullTime = watch_videoView.getDuration();
				touch = false;  
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				fullTime = watch_videoView.getDuration();
				touch = true;  
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				fullTime = watch_videoView.getDuration();
				if(touch) {
					// Progress is a percentage of the duration, e.g. 40 of 120000 ms seeks to
					// 48000.
					watch_videoView.seekTo(watch_videoView.getDuration() * progress / 100);		
					playTime = watch_videoView.getDuration() * progress / 100;  
				}
				
				// While paused, seek bar changes drive the map; during playback MyTask does it.
				if(!play) {
					boolean set = false;
					// Linear scan that needs fixes in ascending time: with firstTime 1000000,
					// playTime 5000 and fixes at 1003000, 1004900, 1006000, it stops at index 2
					// and shows index 1.
					for(fullRouteCount = 0; fullRouteCount < fullRouteList.size(); fullRouteCount++) {
						if(fullRouteList.get(fullRouteCount).getTime() <= firstTime + playTime) {
							set = true; 
						} else break;
					}
					
					if(set) {
						if(fullRouteList.size() > 0) {
							lastPoint = fullRouteList.get(fullRouteCount - 1);
							
							// Change the current position
							if(S.prefMapState.equals(Consts.MAP_STATE_GOOGLE)) googleLocation = new GeoPoint((int)(lastPoint.getLatitude() * 1E6), (int)(lastPoint.getLongitude() * 1E6));
							else yandexLocation = new ru.yandex.yandexmapkit.utils.GeoPoint(lastPoint.getLatitude(), lastPoint.getLongitude());
								  
							watch_timeView.post(new Runnable() {
								public void run() {
									Calendar cs = Calendar.getInstance();
									cs.setTimeInMillis(lastPoint.getTime());
									watch_timeView.setText(String.format("%1$tH:%1$tM:%1$tS", cs));
								}  
							});	
							
							map_speedView.post(new Runnable() {
								public void run() {
									// Speed in m/s times 3.6 gives km/h, e.g. 10 m/s shows "36.0".
									map_speedView.setText(String.format("%.1f", (float)(lastPoint.getSpeed() * 3.6f)));
								}  
							});	
							
							// Set focus
							if(S.prefMapState.equals(Consts.MAP_STATE_GOOGLE)) {
								googleRadius = googleLocation;
								googleMapController.setCenter(googleLocation);
							}
							else {
								yandexMapController.setPositionAnimationTo(new ru.yandex.yandexmapkit.utils.GeoPoint(yandexLocation.getLat(), yandexLocation.getLon()));
							}
						}
					}
				}
				  
				// End of video: cancels the timer, rewinds video and bar and clears the position;
				// setProgress(0) calls back here with progress 0.
				if(progress == 100) {
					if(timer != null) timer.cancel();
					playTime = 0;
					fullRouteCount = 0;
					googleLocation = null;
					yandexLocation = null;
					play = false;
					
					
					watch_videoView.seekTo(0);
					watch_seekBar.setProgress(0);
					watch_playButton.post(new Runnable() {
						public void run() {
							watch_playButton.setImageResource(R.drawable.play);
						}  
					});	
					watch_videoView.pause();
				}
			}
		});
    	
		// This detector can set the spinner selection
		mGestureDetector = new GestureDetector(this, new GestureListener());
		
		// Layout
		correctPreview(S.prefSpinnerState);
	
        // Video source
        if(S.prefStorageState.equals(Consts.STORAGE_STATE_DEFAULT)) watch_videoView.setVideoURI(Uri.parse("file://" + Consts.PREF_DEFAULT_STORAGE+savedate+"/"+savetime+".mp4"));
        else watch_videoView.setVideoURI(Uri.parse("file://" + FileUtils.getStorageDir(this)+savedate+"/"+savetime+".mp4"));
        watch_videoView.requestFocus();    
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Stops playback, saves the spinner layout and rearms mIsVideoFirstStart so the next
        // resume restores that layout again.
        watch_videoView.pause();
        if(timer != null) timer.cancel();
        play = false;
        watch_playButton.setImageResource(R.drawable.play);
        mEditor = mSharedPreferences.edit();
        mEditor.putInt(Consts.EXT_STATE, S.prefSpinnerState);
        mEditor.commit();
        mIsVideoFirstStart = true;
    }
    
    public boolean onTouchEvent(MotionEvent e) {
        // Every touch the activity receives goes to the gesture detector.
        return mGestureDetector.onTouchEvent(e);
	}
    
    protected class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
		    // Returning true on down lets the detector see the rest of the gesture, without which
		    // taps would not be recognised.
		    return true;
		}

    	@Override
    	public boolean onDoubleTap(MotionEvent e) {
    		// Outside video-only, a double tap on the left half (where the video sits in the split
    		// layout) selects video-only; in video-only it returns to the split. setSelection
    		// calls onItemSelected, which applies the layout.
    		if(S.prefSpinnerState != 1) {
    			if(e.getX() < S.width / 2) video_changeView.setSelection(1);
    		} else {
    			video_changeView.setSelection(0);
    		}
    		return true;   
    	}
    	
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// A single tap acts like pressing the play button.
			onClick(watch_playButton);
			return true;
		}
    }

	@Override
	public void onClick(View v) {
		// Start and pause
		if(!play) {
			play = true;
			
			watch_playButton.setImageResource(R.drawable.pause);

			// A new Timer is made on each start because a cancelled java.util.Timer cannot
			// schedule again.
			timer = new Timer();
			task = new MyTask();
			fullTime = watch_videoView.getDuration();
			// Seeks the video to the bar's percentage so playback resumes where the bar shows.
			watch_videoView.seekTo(watch_videoView.getDuration() * watch_seekBar.getProgress() / 100);		
			// First tick at once, then every 250 ms on the timer thread.
			timer.schedule(task, 0, 250);
			
			watch_videoView.start();
		} else {
			watch_videoView.pause();
			if(timer != null) timer.cancel();
			play = false;
			watch_playButton.setImageResource(R.drawable.play);
		}
	}
		
	/**
	 * Runs on the timer thread; text and map changes are posted to the views' own threads.
	 */
	protected class MyTask extends TimerTask {
		public void run() {
			boolean set = false;
			// Same fix lookup as in onProgressChanged, against the tick-counted playTime.
			for(fullRouteCount = 0; fullRouteCount < fullRouteList.size(); fullRouteCount++) {
				if(fullRouteList.get(fullRouteCount).getTime() <= firstTime + playTime) {
					set = true;
				} else break;
			}
			
			if(set) {
				lastPoint = fullRouteList.get(fullRouteCount - 1);
				
				// Change the current position
				if(S.prefMapState.equals(Consts.MAP_STATE_GOOGLE)) googleLocation = new GeoPoint((int)(lastPoint.getLatitude() * 1E6), (int)(lastPoint.getLongitude() * 1E6));
				else yandexLocation = new ru.yandex.yandexmapkit.utils.GeoPoint(lastPoint.getLatitude(), lastPoint.getLongitude());
					  
				watch_timeView.post(new Runnable() {
					public void run() {
						Calendar cs = Calendar.getInstance();
						cs.setTimeInMillis(lastPoint.getTime());
						watch_timeView.setText(String.format("%1$tH:%1$tM:%1$tS", cs));
					}  
				});	
				
				map_speedView.post(new Runnable() {
					public void run() {
						map_speedView.setText(String.format("%.1f", (float)(lastPoint.getSpeed() * 3.6f)));
					}  
				});	
				
				// Coordinates appear with six decimals only when the coordinates preference is on,
				// otherwise the view is cleared.
				if(S.prefCoordsState.equals(Consts.COORDS_STATE_TRUE)) {
					map_coordsView.post(new Runnable() {
						public void run() {
							map_coordsView.setText(String.format("%.6f\n%.6f", lastPoint.getLatitude(), lastPoint.getLongitude()));
						}  
					});	
		  		}
		  		else {
		  			map_coordsView.post(new Runnable() {
						public void run() {
							map_coordsView.setText("");
						}  
					});	
		  		}
				
				// Set focus, on the UI thread that owns the map
				map_speedView.post(new Runnable() {
					public void run() {
						if(S.prefMapState.equals(Consts.MAP_STATE_GOOGLE)) {
							googleRadius = googleLocation;
							googleMapController.setCenter(googleLocation);
						}
						else {
							yandexMapController.setPositionAnimationTo(yandexLocation);
							
							// The Yandex marker is made once, when the location and overlay exist,
							// and then only moved.
							if(yandexMyOverlayItem == null && yandexLocation != null && yandexOverlay != null) {
								yandexMyOverlayItem = new OverlayItem(yandexLocation, bmpYandex);
								yandexOverlay.addOverlayItem(yandexMyOverlayItem);
							}
							
							if(yandexMyOverlayItem != null && yandexLocation != null) yandexMyOverlayItem.setGeoPoint(yandexLocation);
						}
					}
				});
			}

			// Advances by the tick period whether or not a fix was found; progress is playTime *
			// 100 / fullTime, e.g. 30000 * 100 / 120000 gives 25, and it reaches onProgressChanged
			// with touch false.
			playTime += 250;
			if(fullTime > 0) watch_seekBar.setProgress((int)(playTime * 100 / fullTime));
		}
	}	

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
 		// First callback after a resume only restores the saved position; later ones change the
 		// layout.
 		if(mIsVideoFirstStart) {
			mIsVideoFirstStart = false;
			video_changeView.setSelection(S.prefSpinnerState);
		} else {
			correctPreview(position);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	public void correctPreview(int position) {
		// Sizes the hidden spacer, map and video for the chosen layout and records the position in
		// S.prefSpinnerState; other positions change nothing.
		switch (position) {
	        case Consts.PREF_SPINNER_DEFAULT_STATE: // Map & video
	        	// Split layout: map and video each take half the screen width at full height.
	        	watch_fakeView.setLayoutParams(new LinearLayout.LayoutParams(1, 1));	
	        	
	        	if(S.prefMapState.equals(Consts.MAP_STATE_GOOGLE)) googleMapView.setLayoutParams(new LinearLayout.LayoutParams(S.width / 2, S.height));
	        	else yandexMapView.setLayoutParams(new LinearLayout.LayoutParams(S.width / 2, S.height));
	        	
	        	watch_videoView.setLayoutParams(new LinearLayout.LayoutParams(S.width / 2, S.height));	        	
	        	S.prefSpinnerState = 0;
	            break;
	        case Consts.PREF_SPINNER_ONLY_VIDEO_STATE: // Video full screen
	        	watch_fakeView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
	        	
	        	if(S.prefMapState.equals(Consts.MAP_STATE_GOOGLE)) googleMapView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
	        	else yandexMapView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
	        	
	        	watch_videoView.setLayoutParams(new LinearLayout.LayoutParams(S.width, S.height));
	        	S.prefSpinnerState = 1;
	            break;
	        case Consts.PREF_SPINNER_ONLY_MAP_STATE: // Map full screen
	        	watch_fakeView.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
	        	
	        	if(S.prefMapState.equals(Consts.MAP_STATE_GOOGLE)) googleMapView.setLayoutParams(new LinearLayout.LayoutParams(S.width, S.height));
	        	else yandexMapView.setLayoutParams(new LinearLayout.LayoutParams(S.width, S.height));
	        	
	        	watch_videoView.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
	        	S.prefSpinnerState = 2;
	        	break;
		}
	}
	
    @Override
    public void onStart() {
        super.onStart();
        // Each onStart opens an analytics session that onStop closes, and logs the concrete class
        // name as the event.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.logEvent(this.getClass().getSimpleName());
    }
    
    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
