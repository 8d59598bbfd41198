/*
 * Plays a recorded video beside the route map and keeps the map centre, clock and speed readouts
 * in step with playback. A spinner or a double tap switches between split, video-only and map-only
 * layouts. The chosen mode is saved to preferences on pause and reapplied on resume. Play starts
 * the video and a Timer task that advances playTime, finds the matching route point and moves the
 * seek bar. The seek bar listener seeks the video, updates the map while paused, and rewinds
 * everything when progress reaches 100.
 */
package net.norridex.axel.activities.google;

import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.maps.GeoPoint;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import net.norridex.axel.R;
import net.norridex.axel.utils.Consts;

public class GoogleWatchVideoActivity extends GoogleWatchTrackActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener {	
	/**
	 * Display size in pixels, used to size the split and full-screen layouts.
	 */
	int globalwidth=0,globalheight=0;
	private VideoView watch_videoView;
	private TextView watch_fakeView;
	private ArrayAdapter<String> arrayAdapter;
	/**
	 * Layout mode as stored by onItemSelected: 0 split, 1 video only, 2 map only; persisted under
	 * the key "state".
	 */
	private int state=0;
	/**
	 * Lets the first onItemSelected callback restore the saved mode instead of applying the
	 * spinner's initial position.
	 */
	private boolean firststart=true;
	protected Timer timer = null;
	protected TimerTask task = null;
	/**
	 * Milliseconds of playback since the recording began; each timer tick adds 250 and a user seek
	 * sets it directly.
	 */
	protected long playTime = 0;
	/**
	 * Index just past the last route point reached; written by both the timer task and the seek
	 * listener.
	 */
	int iii =0;
	/**
	 * Video duration in milliseconds, which the timer task treats as the seek bar's 100 percent.
	 */
	int fullTime=0;
	/**
	 * True while the user drags the seek bar, so only progress changes made during a drag seek the
	 * video.
	 */
	boolean touch=false;
	boolean play =false;
	GestureDetector gestureDetector;
	protected Location lastPoint;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Check max window size
		WindowManager win =  getWindowManager();
		Display disp = win.getDefaultDisplay();
		globalwidth=disp.getWidth();
		globalheight=disp.getHeight();
		// Init video player
		watch_videoView = new VideoView(this);
		// The map is removed and added back last, so the children are ordered fake view, video,
		// map.
		map_linearLayout.removeView(mapView);	
		watch_fakeView = new TextView(this);
		map_linearLayout.addView(watch_fakeView);
		map_linearLayout.addView(watch_videoView);
		map_linearLayout.addView(mapView);	
		// Change picture
		video_changeView.setOnItemSelectedListener(this);
		video_changeView.setVisibility(View.VISIBLE);
		watch_seekBar.setVisibility(View.VISIBLE);
		watch_playButton.setVisibility(View.VISIBLE);
		// Change button
		map_speedView.setText("N/A");
		map_speedView.measure(0,0);
		watch_timeView.measure(0,0);
		watch_playButton.measure(0,0);
		// The seek bar fills what remains of the row. For example, with an 800 px screen and
		// speed, time and button widths of 100, 120 and 60, the width is 800-100-120-60-20 = 500.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(globalwidth-map_speedView.getMeasuredWidth()-watch_timeView.getMeasuredWidth()-watch_playButton.getMeasuredWidth()-20, watch_playButton.getMeasuredHeight()-10);
		lp.addRule(RelativeLayout.RIGHT_OF, watch_timeView.getId());	
		watch_seekBar.setLayoutParams(lp);
    	// Set data adapter
		arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Consts.States(this));
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		video_changeView.setAdapter(arrayAdapter);
		// The video is read from the storage directory under the save date folder, with the save
		// time as its file name.
		watch_videoView.setVideoURI(Uri.parse("file://"+Consts.storagedir+savedate+"/"+savetime+".mp4"));
		watch_videoView.requestFocus();
		watch_playButton.setOnClickListener(this);
		// Seeking moves the video and, while paused, the map position to the matching route point
		watch_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			public void onStopTrackingTouch(SeekBar seekBar) {
				fullTime = watch_videoView.getDuration();
				touch=false;
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
				fullTime = watch_videoView.getDuration();
				touch=true;
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				fullTime = watch_videoView.getDuration();
				if(touch) {
					// Progress is a percentage of the duration. For example, at a duration of
					// 120000 ms and progress 25, both the video position and playTime become
					// 30000.
					watch_videoView.seekTo(watch_videoView.getDuration()*progress/100);
					playTime = watch_videoView.getDuration()*progress/100;
				}
				if(!play) {
					boolean flag=false;
					iii=0;
					// Walks the route until the first point later than firstTime+playTime, so the
					// route must be in time order. With firstTime 1000, playTime 2000 and point
					// times 1000, 2500, 3500, the loop stops at 2 and point 1 is used.
					while (iii < fullRoute.size() && fullRoute.elementAt(iii).getTime() <= firstTime + (playTime  )  ) {
						flag=true;
						iii++;
					}
					if(flag && fullRoute.size() > 0) {
						lastPoint = fullRoute.elementAt(iii -1);
						mLocation = new GeoPoint((int) (lastPoint.getLatitude()  * 1E6), (int) (lastPoint.getLongitude() * 1E6));
						watch_timeView.post(new Runnable() {
							public void run() {
								Calendar cs = Calendar.getInstance();
								cs.setTimeInMillis(lastPoint.getTime() );
								watch_timeView.setText(String.format("%1$tH:%1$tM:%1$tS" ,cs));
							}
						});						
						map_speedView.post(new Runnable() {
							public void run() {		
								// Location speed is in metres per second; times 3.6 gives km/h, so
								// 10 m/s shows as 36.0.
								map_speedView.setText(String.format("%.1f" ,lastPoint.getSpeed()*3.6F));
							}
						});
						mRadius=mLocation;
						mapController.setCenter(mLocation);	
					}
				}
				// The end of the bar stops the timer, rewinds the video and bar to zero, clears
				// the map marker and shows the play icon again.
				if (progress==100) {
					if(timer != null) {
						timer.cancel();
					}
					playTime = 0;
					iii=0;
					mLocation=null;
					play=false;				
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
		gestureDetector = new GestureDetector(this, new GestureListener());
	}
	@Override
	protected void onResume() {
		super.onResume();
		state=settings.getInt("state", 0);
		switch (state) {
		case Consts.PREF_SPINNER_DEFAULT_STATE:
			// Applies the restored mode before any spinner event. The fake view stays at 1x1
			// except in video-only mode, where every view but the video is collapsed.
			watch_fakeView.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
			mapView.setLayoutParams(new LinearLayout.LayoutParams(globalwidth/2, globalheight));
			watch_videoView.setLayoutParams(new LinearLayout.LayoutParams(globalwidth/2, globalheight));
			break;	
		case Consts.PREF_SPINNER_ONLY_VIDEO_STATE:
			watch_fakeView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			mapView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			watch_videoView.setLayoutParams(new LinearLayout.LayoutParams(globalwidth, globalheight));
			break;			
		case Consts.PREF_SPINNER_ONLY_MAP_STATE:
			watch_fakeView.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
			mapView.setLayoutParams(new LinearLayout.LayoutParams(globalwidth, globalheight));
			watch_videoView.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
			break;
		}
	}	
	@Override
	protected void onPause() {
		super.onPause();
		watch_videoView.pause();
		if(timer != null) {
			timer.cancel();
		}
		play=false;
		watch_playButton.setImageResource(R.drawable.play);
    	// The mode is saved in this activity's own preferences, so the next onResume restores it.
    	settings =this.getPreferences(MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putInt("state", state);
        editor.commit();
	}
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    mLocation=null;
	    // Overlays are cleared and the map reference dropped when the activity is destroyed.
	    mapView.getOverlays().clear();
	    mapView=null;
	}
    /**
     * Runs on the Timer thread, so text and map changes are posted to the views.
     */
    protected class MyTask extends TimerTask {
        public void run() {
        	boolean flag=false;
			iii=0;
			// Same lookup as the seek listener; the results are posted to the views because this
			// runs off the UI thread.
			while (iii < fullRoute.size() && fullRoute.elementAt(iii).getTime() <= firstTime + (playTime  )  ) {
				flag=true;
				iii++;
			}
			if(flag ) {
				lastPoint = fullRoute.elementAt(iii -1);
				mLocation = new GeoPoint((int) (lastPoint.getLatitude()  * 1E6), (int) (lastPoint.getLongitude() * 1E6));
				watch_timeView.post(new Runnable() {
					public void run() {
						Calendar cs = Calendar.getInstance();
						cs.setTimeInMillis(lastPoint.getTime() );
						watch_timeView.setText(String.format("%1$tH:%1$tM:%1$tS" ,cs));
					}
				});						
				map_speedView.post(new Runnable() {
					public void run() {		
						map_speedView.setText(String.format("%.1f" ,lastPoint.getSpeed()*3.6F));
					}
				});
				map_speedView.post(new Runnable() {
					public void run() {
						mRadius=mLocation;
						mapController.setCenter(mLocation);
					}
				});
			}
			// The 250 ms step matches the schedule period in onClick.
			playTime = playTime + 250;
			// For example, with playTime 60000 and fullTime 120000, the bar is set to 50. At 100
			// the seek listener stops playback.
			watch_seekBar.setProgress((int) ( playTime * 100  / fullTime ) );
        }
    }
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
		@Override
        public boolean onDoubleTap(MotionEvent e) {
			// Outside video-only mode, a double tap on the left half switches to video only. In
			// video-only mode, a double tap anywhere returns to the split layout.
			if(state !=1 ) {
				if (e.getX() < globalwidth/2) {
					video_changeView.setSelection(1);				
				}
			}
			else {
				video_changeView.setSelection(0);				
			}
            return true;
        }	
		@Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
			// A tap that is not part of a double tap toggles play and pause, just as the button
			// does.
			onClick(watch_playButton);
			return true;
		}
    }
	public void onClick(View v) {
			if(!play) {
				play=true;
				watch_playButton.setImageResource(R.drawable.pause);
				// A cancelled java.util.Timer cannot schedule again, so each play creates a new
				// Timer and task.
				timer = new Timer();
				task = new MyTask();
				fullTime = watch_videoView.getDuration();
				// Playback resumes from the seek bar's percentage of the duration.
				watch_videoView.seekTo(watch_videoView.getDuration()*watch_seekBar.getProgress()/100);
				// The first tick runs at once, then every 250 ms.
				timer.schedule(task,0,250);
				watch_videoView.start();
			}
			else {
				watch_videoView.pause();
				if(timer != null) {
					 timer.cancel();
					 }
				play = false;
				watch_playButton.setImageResource(R.drawable.play);
			}
	}
	public void onItemSelected(AdapterView<?> parent, View v, int position,long id) {
	// The first callback only selects the saved mode. The layout itself is applied when that
	// selection fires this method again, or by onResume.
	if(firststart) { 
			firststart=false;
			video_changeView.setSelection(state);}
	else {
		switch (position) {
		case Consts.PREF_SPINNER_DEFAULT_STATE:
			watch_fakeView.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
			mapView.setLayoutParams(new LinearLayout.LayoutParams(globalwidth/2, globalheight));
			watch_videoView.setLayoutParams(new LinearLayout.LayoutParams(globalwidth/2, globalheight));	
			state=0;
			break;	
		case Consts.PREF_SPINNER_ONLY_VIDEO_STATE:
			watch_fakeView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			mapView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			watch_videoView.setLayoutParams(new LinearLayout.LayoutParams(globalwidth, globalheight));	
			state=1;
			break;	
		case Consts.PREF_SPINNER_ONLY_MAP_STATE:
			watch_fakeView.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
			mapView.setLayoutParams(new LinearLayout.LayoutParams(globalwidth, globalheight));
			watch_videoView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			state=2;
			break;
		}}
	}
	public void onNothingSelected(AdapterView<?> parent) {}
}
