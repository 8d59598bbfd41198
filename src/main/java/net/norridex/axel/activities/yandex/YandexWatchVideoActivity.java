/*
 * Plays back a trip's recorded video beside its map route and keeps the map position, the time
 * label and the speed label in step with the video position. onCreate puts a VideoView into the
 * map layout, loads the mp4 named after savedate and savetime, and wires up the seek bar, whose
 * progress is a percentage of the video duration. The play button or a single tap starts a 250 ms
 * Timer. Its MyTask advances playTime and moves the map to the last route point at or before
 * firstTime + playTime. The layout choice (split, video only, map only) is kept in preferences
 * under "state".
 */
package net.norridex.axel.activities.yandex;

import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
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

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import net.norridex.axel.R;
import net.norridex.axel.utils.Consts;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class YandexWatchVideoActivity extends YandexWatchTrackActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener {

	private VideoView watch_videoView;
	/**
	 * Sized 1x1 or 0x0 in every layout; it only sits ahead of the video in the layout order.
	 */
	private TextView watch_fakeView;
	private ArrayAdapter<String> arrayAdapter;
	/**
	 * Screen size is read once in onCreate, and every layout size below is derived from it.
	 */
	int globalwidth = 0, globalheight = 0;
	/**
	 * Layout index: onItemSelected stores 0 for split, 1 for video only and 2 for map only.
	 */
	private int state = 0;
	/**
	 * Lets onItemSelected treat the spinner's first callback differently from later ones.
	 */
	private boolean firststart = true;
	protected Location lastPoint;
	protected Timer timer = null;
	protected TimerTask task = null;
	/**
	 * Milliseconds into the video; firstTime + playTime is the route timestamp the map should
	 * show.
	 */
	protected long playTime = 0;
	/**
	 * iii is the scan index into fullRoute; fullTime is the video duration in ms and is the
	 * divisor for seek bar progress.
	 */
	int iii = 0, fullTime = 0;
	/**
	 * touch is true while the user drags the seek bar; play is true while the timer runs.
	 */
	boolean touch = false, play = false;
	GestureDetector gestureDetector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Display disp = this.getWindowManager().getDefaultDisplay();
		this.globalwidth = disp.getWidth();
		this.globalheight = disp.getHeight();
		this.watch_videoView = new VideoView(this);
		// The map view is removed and re-added so the order becomes fake view, video, map.
		this.map_linearLayout.removeView(this.mapView);
		this.watch_fakeView = new TextView(this);
		this.map_linearLayout.addView(this.watch_fakeView);
		this.map_linearLayout.addView(this.watch_videoView);
		this.map_linearLayout.addView(this.mapView);

		this.video_changeView.setOnItemSelectedListener(this);
		this.video_changeView.setVisibility(View.VISIBLE);
		this.watch_seekBar.setVisibility(View.VISIBLE);
		this.watch_playButton.setVisibility(View.VISIBLE);

		this.map_speedView.setText("N/A");

		this.map_speedView.measure(0, 0);
		this.watch_timeView.measure(0, 0);
		this.watch_playButton.measure(0, 0);

		// Seek bar width is what is left after the speed, time and button widths plus a 20 px
		// margin, e.g. 800 - 80 - 100 - 60 - 20 = 540.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(this.globalwidth - this.map_speedView.getMeasuredWidth() - this.watch_timeView.getMeasuredWidth() - this.watch_playButton.getMeasuredWidth() - 20, this.watch_playButton.getMeasuredHeight() - 10);
		lp.addRule(RelativeLayout.RIGHT_OF, this.watch_timeView.getId());
		this.watch_seekBar.setLayoutParams(lp);

		this.arrayAdapter = new ArrayAdapter<String>(YandexWatchVideoActivity.this, android.R.layout.simple_spinner_item, Consts.States(this));
		this.arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.video_changeView.setAdapter(this.arrayAdapter);
		this.watch_videoView.setVideoURI(Uri.parse("file://" + Consts.storagedir + YandexWatchVideoActivity.this.savedate + "/" + YandexWatchVideoActivity.this.savetime + ".mp4"));
		this.watch_videoView.requestFocus();

		this.watch_playButton.setOnClickListener(this);

		this.watch_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The duration is re-read on every callback so fullTime follows the loaded video.
				fullTime = YandexWatchVideoActivity.this.watch_videoView.getDuration();
				touch = false;
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				fullTime = YandexWatchVideoActivity.this.watch_videoView.getDuration();
				touch = true;
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				fullTime = YandexWatchVideoActivity.this.watch_videoView.getDuration();
				// Only user drags seek the video; the progress that MyTask sets does not re-seek.
				// E.g. duration 120000 and progress 25 give seekTo(30000) and playTime 30000.
				if (touch) {
					YandexWatchVideoActivity.this.watch_videoView.seekTo((YandexWatchVideoActivity.this.watch_videoView.getDuration() * progress) / 100);
					playTime = (YandexWatchVideoActivity.this.watch_videoView.getDuration() * progress) / 100;
				}
				// While paused, the map follows the bar here; during playback MyTask does the same
				// work.
				if (!play) {
					// Find the last route point recorded at or before the current video position
					boolean change = false;
					iii = 0;
					// The scan starts from index 0 each time and stops at the first point later
					// than the target, so fullRoute must be in time order. E.g. points at +0,
					// +1000, +2000 and playTime 1500 end with iii = 2, which selects index 1.
					while (iii < fullRoute.size() && fullRoute.elementAt(iii).getTime() <= firstTime + playTime) {
						change = true;
						iii++;
					}
					// change stays false when even the first point is later than the target, and
					// then nothing is updated.
					if (change && fullRoute.size() > 0) {
						lastPoint = fullRoute.elementAt(iii - 1);
						mLocation = new GeoPoint(lastPoint.getLatitude(), lastPoint.getLongitude());
						YandexWatchVideoActivity.this.watch_timeView.post(new Runnable() {
							public void run() {
								Calendar cs = Calendar.getInstance();
								cs.setTimeInMillis(lastPoint.getTime());
								YandexWatchVideoActivity.this.watch_timeView.setText(String.format("%1$tH:%1$tM:%1$tS", cs));
							}
						});
						YandexWatchVideoActivity.this.map_speedView.post(new Runnable() {
							public void run() {
								// Location speed is in m/s, and times 3.6 it gives km/h, e.g. 10
								// m/s shows "36.0".
								YandexWatchVideoActivity.this.map_speedView.setText(String.format("%.1f", lastPoint.getSpeed() * 3.6f));
							}
						});
						mMapController.setPositionNoAnimationTo(new GeoPoint(mLocation.getLat(), mLocation.getLon()));
					}
				}
				// Progress 100 is the end of the video: playback state is reset and the video is
				// rewound and paused. setProgress(0) calls this listener again with progress 0.
				if (progress == 100) {
					if (timer != null)
						timer.cancel();
					playTime = 0;
					iii = 0;
					mLocation = null;
					play = false;
					YandexWatchVideoActivity.this.watch_videoView.seekTo(0);
					YandexWatchVideoActivity.this.watch_seekBar.setProgress(0);
					YandexWatchVideoActivity.this.watch_playButton.post(new Runnable() {
						public void run() {
							YandexWatchVideoActivity.this.watch_playButton.setImageResource(R.drawable.play);
						}
					});
					YandexWatchVideoActivity.this.watch_videoView.pause();
				}
			}
		});
		this.gestureDetector = new GestureDetector(this, new GestureListener());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restores the layout index saved in onPause, with 0 (split) as the default.
		this.state = this.settings.getInt("state", 0);
		switch (this.state) {
		case Consts.PREF_SPINNER_DEFAULT_STATE:
			this.watch_fakeView.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
			this.mapView.setLayoutParams(new LinearLayout.LayoutParams(this.globalwidth / 2, this.globalheight));
			this.watch_videoView.setLayoutParams(new LinearLayout.LayoutParams(this.globalwidth / 2, this.globalheight));
			break;
		case Consts.PREF_SPINNER_ONLY_VIDEO_STATE:
			this.watch_fakeView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			this.mapView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			this.watch_videoView.setLayoutParams(new LinearLayout.LayoutParams(this.globalwidth, this.globalheight));
			break;
		case Consts.PREF_SPINNER_ONLY_MAP_STATE:
			this.watch_fakeView.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
			this.mapView.setLayoutParams(new LinearLayout.LayoutParams(this.globalwidth, this.globalheight));
			this.watch_videoView.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.watch_videoView.pause();
		if (this.timer != null)
			this.timer.cancel();
		this.play = false;
		this.watch_playButton.setImageResource(R.drawable.play);
		// Writes the current layout index to this activity's private preferences so the next
		// onResume can restore it.
		this.settings = this.getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = this.settings.edit();
		editor.putInt("state", this.state);
		editor.commit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch on the activity goes through the gesture detector, which handles single and
		// double taps.
		return this.gestureDetector.onTouchEvent(event);
	}

	/**
	 * Toggles playback; a single tap calls this too.
	 */
	public void onClick(View v) {
		if (!this.play) {
			this.play = true;
			this.watch_playButton.setImageResource(R.drawable.pause);
			// A new Timer is needed for each start, because a cancelled java.util.Timer cannot
			// schedule tasks again.
			this.timer = new Timer();
			this.task = new MyTask();
			this.fullTime = this.watch_videoView.getDuration();
			// Playback resumes from the bar position, and playTime is left unchanged so the map
			// clock continues from where it stopped.
			this.watch_videoView.seekTo((this.watch_videoView.getDuration() * this.watch_seekBar.getProgress()) / 100);
			this.timer.schedule(this.task, 0, 250);
			this.watch_videoView.start();
		} else {
			this.watch_videoView.pause();
			if (this.timer != null)
				this.timer.cancel();
			this.play = false;
			this.watch_playButton.setImageResource(R.drawable.play);
		}
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The first callback comes from attaching the adapter and is replaced by selecting the
		// saved index. onResume has already applied that layout.
		if (this.firststart) {
			this.firststart = false;
			this.video_changeView.setSelection(this.state);
		} else {
			switch (position) {
			case Consts.PREF_SPINNER_DEFAULT_STATE:
				this.watch_fakeView.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
				this.mapView.setLayoutParams(new LinearLayout.LayoutParams(this.globalwidth / 2, this.globalheight));
				this.watch_videoView.setLayoutParams(new LinearLayout.LayoutParams(this.globalwidth / 2, this.globalheight));
				this.state = 0;
				break;
			case Consts.PREF_SPINNER_ONLY_VIDEO_STATE:
				this.watch_fakeView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
				this.mapView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
				this.watch_videoView.setLayoutParams(new LinearLayout.LayoutParams(this.globalwidth, this.globalheight));
				this.state = 1;
				break;
			case Consts.PREF_SPINNER_ONLY_MAP_STATE:
				this.watch_fakeView.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
				this.mapView.setLayoutParams(new LinearLayout.LayoutParams(this.globalwidth, this.globalheight));
				this.watch_videoView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
				this.state = 2;
				break;
			}
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Runs on the Timer thread every 250 ms, so view changes are posted to the UI thread. playTime
	 * grows by a fixed 250 ms per tick and is not read from the video.
	 */
	protected class MyTask extends TimerTask {
		@Override
		public void run() {
			boolean change = false;
			iii = 0;
			while (iii < fullRoute.size() && fullRoute.elementAt(iii).getTime() <= firstTime + playTime) {
				change = true;
				iii++;
			}
			if (change) {
				// iii - 1 is the last point at or before the current position.
				lastPoint = fullRoute.elementAt(iii - 1);
				mLocation = new GeoPoint(lastPoint.getLatitude(), lastPoint.getLongitude());
				YandexWatchVideoActivity.this.watch_timeView.post(new Runnable() {
					public void run() {
						Calendar cs = Calendar.getInstance();
						cs.setTimeInMillis(lastPoint.getTime());
						YandexWatchVideoActivity.this.watch_timeView.setText(String.format("%1$tH:%1$tM:%1$tS", cs));
					}
				});
				YandexWatchVideoActivity.this.map_speedView.post(new Runnable() {
					public void run() {
						YandexWatchVideoActivity.this.map_speedView.setText(String.format("%.1f", lastPoint.getSpeed() * 3.6f));
					}
				});
				YandexWatchVideoActivity.this.map_speedView.post(new Runnable() {
					public void run() {
						mMapController.setPositionNoAnimationTo(new GeoPoint(mLocation.getLat(), mLocation.getLon()));
						showObject();
					}
				});
			}
			playTime += 250;
			// Progress is a percentage, e.g. playTime 30000 of fullTime 120000 gives 25. Reaching
			// 100 triggers the rewind in the seek bar listener.
			YandexWatchVideoActivity.this.watch_seekBar.setProgress((int) ((playTime * 100) / fullTime));
		}
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Outside video-only mode, a double tap on the left half of the screen switches to
			// video only. In video-only mode, a double tap anywhere returns to the split layout.
			if (YandexWatchVideoActivity.this.state != 1) {
				if (e.getX() < YandexWatchVideoActivity.this.globalwidth / 2) {
					YandexWatchVideoActivity.this.video_changeView.setSelection(1);
				}
			} else {
				YandexWatchVideoActivity.this.video_changeView.setSelection(0);
			}
			return true;
		}
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// A confirmed single tap acts like pressing the play button.
			YandexWatchVideoActivity.this.onClick(YandexWatchVideoActivity.this.watch_playButton);
			return true;
		}

	}
}
