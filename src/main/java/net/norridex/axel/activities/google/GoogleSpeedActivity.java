/*
 * Drives an acceleration timer screen from GPS fixes, plus dialogs for records and the target
 * speed. Messages sent to mHandler carry all state changes: GPS status codes, the session's
 * top-speed location, new fixes, ticks from a repeating stopwatch task and a one-shot 3-second
 * watchdog. A run is armed whenever the speed falls to 3.6 km/h or less, or when the watchdog
 * fires. It ends when a fix reaches the target speed shown in mValue, and the elapsed time is then
 * stored through mDBHelper. The record dialogs read mDBHelper and the session fields, and the map
 * dialog shows one location through a shared MapView and overlay.
 */
package net.norridex.axel.activities.google;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import net.norridex.axel.R;
import net.norridex.axel.activities.AboutActivity;
import net.norridex.axel.activities.BaseActivity;
import net.norridex.axel.activities.CompareActivity;
import net.norridex.axel.utils.Consts;
import net.norridex.axel.utils.SpeedInputFilter;

/**
 * Every UI update, including those caused by timer threads, goes through mHandler, so the view
 * changes below run on the handler's thread rather than on the Timer threads.
 */
public class GoogleSpeedActivity extends BaseActivity implements OnClickListener {
	protected TextView mTimer;
	protected TextView mSpeed;
	protected TextView mValue;
	protected TextView mStatus;

	/**
	 * Wall-clock start of the current run in milliseconds; MyTask sends it with each tick, and the
	 * finish time is measured from it.
	 */
	protected long starttime;
	/**
	 * Last elapsed stopwatch value, recomputed on every tick message.
	 */
	protected long millis;

	/**
	 * Timer and TimerTask objects are replaced rather than reused, because a cancelled Timer
	 * cannot schedule again and a TimerTask cannot be scheduled twice.
	 */
	protected Timer timer;
	protected Timer timerZero;
	protected MyTask task;
	protected MyTaskZero taskZero;

	protected MapController mc = null;
	protected Bitmap bmpMarker;
	protected MapView dialog_mapView; // dialog's map view
	protected MyLocationOverlay myLocationOverlay;
	/**
	 * Location, speed and time of the point shown in the map dialog; MyLocationOverlay reads them
	 * when it draws.
	 */
	protected GeoPoint mLocation = null;
	protected double maxSpeed = 0;
	protected long mTime = 0;
	protected Calendar calendar;
	/**
	 * Set from MAX_SESSION_SPEED_MSG and stays null until the first such message arrives; the
	 * speed dialogs check for null.
	 */
	protected Location maxSessionSpeed = null;
	/**
	 * Holds the last finished run's duration in milliseconds as decimal text, and stays empty
	 * until a run has finished.
	 */
	protected String lastAcceleration = "";
	/**
	 * True while no run is armed: set at creation and when a run finishes, cleared when the
	 * stopwatch restarts, so each run records at most once.
	 */
	protected boolean flagRazgon;
	protected RelativeLayout speed_speed_rl, speed_timer_rl,
			speed_change_speed_rl;
	/**
	 * Display size in pixels, read once in onCreate and used to size the three tappable panels.
	 */
	int globalwidth = 0;
	int globalheight = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.speed);

		WindowManager win = getWindowManager();
		Display disp = win.getDefaultDisplay();
		globalwidth = disp.getWidth();
		globalheight = disp.getHeight();

		flagRazgon = true;
		Typeface face = Typeface.createFromAsset(getAssets(),
				"fonts/lcdnova.ttf");
		mSpeed = (TextView) findViewById(R.id.speed_speed_tv);
		mSpeed.setTypeface(face);
		mTimer = (TextView) findViewById(R.id.speed_timer_tv);
		mTimer.setTypeface(face);
		mValue = (TextView) findViewById(R.id.speed_change_speed_tv);
		mValue.setTypeface(face);

		mStatus = (TextView) findViewById(R.id.speed_status_bar);

		speed_speed_rl = (RelativeLayout) findViewById(R.id.speed_speed_rl);
		speed_timer_rl = (RelativeLayout) findViewById(R.id.speed_timer_rl);
		speed_change_speed_rl = (RelativeLayout) findViewById(R.id.speed_change_speed_rl);
		speed_speed_rl.setOnClickListener(this);
		speed_timer_rl.setOnClickListener(this);
		speed_change_speed_rl.setOnClickListener(this);

		// All three panels are square and scaled from the display height: 480 px gives 480, 320
		// and 240 px sides.
		LayoutParams lp = (LayoutParams) speed_speed_rl.getLayoutParams();
		lp.width = globalheight;
		lp.height = globalheight;
		speed_speed_rl.setLayoutParams(lp);

		LayoutParams lp1 = (LayoutParams) speed_timer_rl.getLayoutParams();
		lp1.width = globalheight * 2 / 3;
		lp1.height = globalheight * 2 / 3;
		speed_timer_rl.setLayoutParams(lp1);

		LayoutParams lp2 = (LayoutParams) speed_change_speed_rl
				.getLayoutParams();
		lp2.width = globalheight * 1 / 2;
		lp2.height = globalheight * 1 / 2;
		speed_change_speed_rl.setLayoutParams(lp2);

		// One MapView is made up front and reused by every map dialog.
		dialog_mapView = new MapView(this, "YOUR_GOOGLE_MAPS_API_KEY");
		bmpMarker = BitmapFactory.decodeResource(getResources(),
				R.drawable.marker);
		myLocationOverlay = new MyLocationOverlay();

		calendar = Calendar.getInstance();

		// These timers are only created here, not scheduled; onResume replaces and schedules them.
		timer = new Timer();
		task = new MyTask();
		timerZero = new Timer();
		taskZero = new MyTaskZero();

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case Consts.STATUS_MSG: {
					// Status of GPS
					int GPS_STATUS = Integer.valueOf(msg.obj.toString());
					// Known codes set the matching status string, and any other code leaves the
					// status text as it was.
					switch (GPS_STATUS) {
					case 203:
						mStatus.setText(getString(R.string.gps_unavailable));
						break;
					case 204:
						mStatus.setText(getString(R.string.gps_available));
						break;
					case 205:
						mStatus.setText(getString(R.string.gps_out_of_service));
						break;
					case 206:
						mStatus.setText(getString(R.string.gps_temporarily_unavailable));
						break;
					case 201:
						mStatus.setText(getString(R.string.satellite_signal_wait));
						break;
					case 202:
						mStatus.setText(getString(R.string.satellite_signal_find));
						break;
					case 208:
						mStatus.setText(getString(R.string.gps_wait));
						break;
					case 207:
						mStatus.setText(getString(R.string.gps_connected));
						break;
					}
					break;
				}

				// Only the reference is kept; the speed dialogs convert its m/s speed to km/h when
				// they show it.
				case Consts.MAX_SESSION_SPEED_MSG: {
					maxSessionSpeed = (Location) msg.obj;
					break;
				}

				// Each fix first stops the pending watchdog, so the zero display in case 78 shows
				// only when fixes stop coming.
				case Consts.LAST_GPS_LOCATION_MSG: {
					timerZero.cancel();
					Location location = (Location) msg.obj;
					double speed = 0;
					if (location.hasSpeed()) {
						// Speeds are in m/s and are multiplied by 3.6 for km/h, so 10 m/s shows as
						// 36.0; a fix without speed counts as 0.
						speed = location.getSpeed() * (float) 3.6;
					}
					// The target is parsed from mValue's text as a double, so that text must be
					// numeric.
					double targetSpeed = Double.valueOf(mValue.getText()
							.toString());

					// A run finishes only once: when an armed run first reaches the target, its
					// elapsed time is saved, the stopwatch stops and the flag disarms.
					if ((speed >= targetSpeed) && (flagRazgon == false)) {
						long tmpTime = System.currentTimeMillis() - starttime;
						mDBHelper.addAcceleration(targetSpeed, tmpTime);
						flagRazgon = true;
						timer.cancel();
						lastAcceleration = String.valueOf(tmpTime);

						// Red marks a finished time; the colour is reset to the speed text's
						// colours when the next run arms.
						mTimer.setTextColor(Color.RED);
						long time = Long.valueOf(lastAcceleration);
						String ms;
						// The millisecond part is zero-padded to three digits: 5007 ms gives d = 7
						// and ms = "007".
						double d = time % 1000;
						if (d < 10)
							ms = "00" + String.format("%.0f", d);
						else if (d < 100)
							ms = "0" + String.format("%.0f", d);
						else
							ms = String.format("%.0f", d);
						// Minutes and seconds are printed without padding, so 65007 ms becomes
						// "1:5.007" and 12345 ms becomes "0:12.345".
						String timeset = String.format("%d:%d." + ms, (long) time
								/ 60000, (time / 1000) % 60);
						mTimer.setText(timeset);
					}
					mSpeed.setText(String.format("%.1f", speed));

					// A fresh watchdog pair is needed because the old timer was cancelled above,
					// but it is only scheduled in the slow branch below.
					timerZero = new Timer();
					taskZero = new MyTaskZero();
					// At 3.6 km/h (1 m/s) or less the car counts as stopped, so the stopwatch
					// restarts from zero and a run is armed, on every such fix.
					if (speed <= 3.6) {
						timer.cancel();
						timer = new Timer();
						task = new MyTask();
						// Ticks start after 100 ms and repeat every 77 ms, each sending starttime
						// back as a case 77 message.
						timer.schedule(task, 100, 77);

						mTimer.setTextColor(mSpeed.getTextColors());

						flagRazgon = false;

						starttime = System.currentTimeMillis();

						// If no further fix arrives within 3 s, the watchdog posts message 78.
						timerZero.schedule(taskZero, 3000);
					}

					break;
				}
				// Stopwatch tick from MyTask: 65007 ms elapsed shows as "1:05.007".
				case 77: {
					// The start time comes from the message rather than the field, so it is the
					// value MyTask read when it ran.
					millis = System.currentTimeMillis() - (Long) msg.obj;
					mTimer.setText(String.format("%d:%02d.%03d",
							(int) (millis / 1000) / 60,
							(int) (millis / 1000) % 60, millis % 1000));
					break;
				}
				// Watchdog expiry from MyTaskZero: shows 0 with a star, then rearms a run and
				// schedules another watchdog. The loop repeats every 3 s until a fix cancels it.
				case 78: {
					mSpeed.setText(String.format("%.0f*", 0f));

					// Both timers are cancelled and rebuilt so that only one stopwatch and one
					// watchdog are ever scheduled.
					timer.cancel();
					timerZero.cancel();
					timer = new Timer();
					task = new MyTask();
					timerZero = new Timer();
					taskZero = new MyTaskZero();

					mTimer.setTextColor(mSpeed.getTextColors());

					flagRazgon = false;

					starttime = System.currentTimeMillis();
					timer.schedule(task, 100, 77);
					timerZero.schedule(taskZero, 3000);
					break;
				}
				default:
					super.handleMessage(msg);
					break;
				}
			}
		};
	}

	/**
	 * Each resume starts a fresh stopwatch and watchdog; onPause cancels them both, so no timer
	 * posts messages while the screen is paused.
	 */
	@Override
	public void onResume() {
		super.onResume();

		starttime = System.currentTimeMillis();
		timer = new Timer();
		task = new MyTask();
		timerZero = new Timer();
		taskZero = new MyTaskZero();

		timer.schedule(task, 100, 77);
		timerZero.schedule(taskZero, 3000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		timer.cancel();
		timerZero.cancel();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.speed_speed_rl: {
			callBestSpeedDialog();
			break;
		}
		case R.id.speed_timer_rl: {
			// The target text must parse as an int here, unlike the double parse in the fix
			// handler.
			callBestAccelDialog(Integer.valueOf(mValue.getText().toString()));
			break;
		}
		case R.id.speed_change_speed_rl: {
			callChangeSpeedDialog();
			break;
		}
		}
	}

	/**
	 * Edits the target speed in a copy of mValue's text; only OK writes the result back, and
	 * Cancel discards it.
	 */
	private void callChangeSpeedDialog() {
		final Dialog mEditDialog = new Dialog(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View root = inflater.inflate(R.layout.speed_dialog, null);

		final EditText et_speed = (EditText) root.findViewById(R.id.speed_et);
		et_speed.setInputType(InputType.TYPE_CLASS_PHONE);
		et_speed.setFilters(new InputFilter[] { new SpeedInputFilter() });
		et_speed.setText(mValue.getText());

		Button btn_Plus = (Button) root.findViewById(R.id.speed_btn_plus);
		btn_Plus.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Plus adds 10 with no upper limit: 40 becomes 50.
				int t = Integer.valueOf(et_speed.getText().toString()) + 10;
				et_speed.setText(String.valueOf(t));
			}
		});

		Button btn_Minus = (Button) root.findViewById(R.id.speed_btn_minus);
		btn_Minus.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				int t = Integer.valueOf(et_speed.getText().toString());
				// Minus subtracts 10 but stops at zero: 7 becomes 0, 25 becomes 15.
				if (t < 10)
					et_speed.setText(String.valueOf("0"));
				else {
					t -= 10;
					et_speed.setText(String.valueOf(t));
				}
			}
		});

		Button btn_Ok = (Button) root.findViewById(R.id.speed_btn_OK);
		btn_Ok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The edited text becomes the target used by the next fixes and by the
				// acceleration dialog.
				mValue.setText(et_speed.getText());
				mEditDialog.dismiss();
			}
		});

		Button btn_Cancel = (Button) root.findViewById(R.id.speed_btn_cancel);
		btn_Cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mEditDialog.dismiss();
			}
		});

		mEditDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mEditDialog.setContentView(root);
		mEditDialog.show();
	}

	/**
	 * Shows the session's last run time and the stored record for the given target speed, both in
	 * the same m:s.mmm format as the finished run display.
	 */
	private void callBestAccelDialog(int speed) {
		final Dialog mBestAccDialog = new Dialog(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(
				Activity.LAYOUT_INFLATER_SERVICE);
		View root = inflater.inflate(R.layout.acceler_dialog, null);

		Button btn_back = (Button) root.findViewById(R.id.acceler_dialog_back);
		btn_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mBestAccDialog.dismiss();
			}
		});

		Button btn_compare = (Button) root
				.findViewById(R.id.acceler_dialog_compare);
		btn_compare.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mProgressDialog.show();
				startActivity(new Intent(GoogleSpeedActivity.this,
						CompareActivity.class));
			}
		});

		TextView titleS = (TextView) root
				.findViewById(R.id.acceler_dialog_title_session);
		titleS.setText(getString(R.string.last_accel));
		TextView valueS = (TextView) root
				.findViewById(R.id.acceler_dialog_value_session);

		// An empty lastAcceleration means no run has finished yet in this activity.
		if (lastAcceleration.equals("")) {
			valueS.setText("N/A");
		} else {
			String ms;
			long time = Long.valueOf(lastAcceleration);
			double d = time % 1000;
			if (d < 10)
				ms = "00" + String.format("%.0f", d);
			else if (d < 100)
				ms = "0" + String.format("%.0f", d);
			else
				ms = String.format("%.0f", d);
			String timeset = String.format("%d:%d." + ms, (long) time / 60000,
					(time / 1000) % 60);
			valueS.setText(timeset);
		}

		TextView title = (TextView) root.findViewById(R.id.acceler_dialog_title);
		title.setText(new StringBuilder(getString(R.string.best_accel_for))
				.append(" ").append(speed).append(" ")
				.append(getString(R.string.km_h)).append(" ")
				.append(getString(R.string.is)).toString());

		TextView value = (TextView) root.findViewById(R.id.acceler_dialog_value);

		// A null result means there is no stored record for this target; otherwise its "time"
		// field holds milliseconds.
		ContentValues cv = mDBHelper.getRecordAcceleration(speed);
		if (cv != null) {
			String ms;
			long time = Long.valueOf(cv.get("time").toString());
			double d = time % 1000;
			if (d < 10)
				ms = "00" + String.format("%.0f", d);
			else if (d < 100)
				ms = "0" + String.format("%.0f", d);
			else
				ms = String.format("%.0f", d);
			String timeset = String.format("%d:%d." + ms, (long) time / 60000,
					(time / 1000) % 60);
			value.setText(timeset);
		} else {
			value.setText("N/A");
		}

		mBestAccDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mBestAccDialog.setContentView(root);
		mBestAccDialog.show();
	}

	/**
	 * Shows the all-time and session top speeds, with buttons that open the map dialog for either
	 * one.
	 */
	private void callBestSpeedDialog() {
		final Dialog mBestSpeedDialog = new Dialog(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View root = inflater.inflate(R.layout.max_speed_dialog_lay, null);

		Button btn_back = (Button) root
				.findViewById(R.id.max_speed_dialog_btn);
		btn_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mBestSpeedDialog.dismiss();
			}
		});

		Button btn_show_best = (Button) root.findViewById(R.id.max_speed_dialog_show_best);
		btn_show_best.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Looks up the stored record matching the highest stored speed, passed as a float.
				ContentValues cv = mDBHelper.getRecordSpeed(mDBHelper.getMaxSpeed().floatValue());
				if (cv != null) {
					// Stored coordinates are already integer microdegrees, the unit GeoPoint
					// takes.
					int lng = cv.getAsInteger("lng");
					int lat = cv.getAsInteger("lat");
					double speed = cv.getAsDouble("value");
					long time = cv.getAsLong("time");
					callBestSpeedMapDialog(false, lat, lng, speed, time);
				} else {
					Toast.makeText(GoogleSpeedActivity.this,
							getString(R.string.no_value_max_speed),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		Button btn_show_best_session = (Button) root.findViewById(R.id.max_speed_dialog_show_best_session);
		btn_show_best_session.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (maxSessionSpeed != null) {
					// Session coordinates are degrees, so they are scaled by 1E6 to microdegrees:
					// 55.75 gives 55750000. Speed goes from m/s to km/h.
					callBestSpeedMapDialog(true,
							(int) (maxSessionSpeed.getLatitude() * 1E6),
							(int) (maxSessionSpeed.getLongitude() * 1E6),
							maxSessionSpeed.getSpeed() * 3.6,
							maxSessionSpeed.getTime());
				} else {
					Toast.makeText(GoogleSpeedActivity.this,
							getString(R.string.no_value_max_speed_session),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		TextView best_speed = (TextView) root.findViewById(R.id.max_speed_dialog_best_speed);
		// The text view keeps its layout default when mDBHelper is null.
		if (mDBHelper != null) {
			best_speed.setText(String.format("%.1f", mDBHelper.getMaxSpeed()));
		}

		TextView best_speed_session = (TextView) root.findViewById(R.id.max_speed_dialog_best_speed_session);
		if (maxSessionSpeed != null) {
			best_speed_session.setText(String.format("%.1f", maxSessionSpeed.getSpeed() * 3.6));
		}

		mBestSpeedDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mBestSpeedDialog.setContentView(root);
		mBestSpeedDialog.show();
	}

	/**
	 * Centres the shared map on one point at zoom 14, and publishes the point, speed and time for
	 * the overlay to draw.
	 */
	private void callBestSpeedMapDialog(final boolean isSession, int lat,
			int lng, double speed, long time) {
		final Dialog mBestSpeedMapDialog = new Dialog(this);
		View root = getLayoutInflater().inflate(R.layout.dialog, null);
		final RelativeLayout dialog_layout = (RelativeLayout) root
				.findViewById(R.id.dialog_layout);
		// The MapView is reused across dialogs, so it is added to each new layout here and removed
		// again on close.
		dialog_mapView.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		dialog_mapView.setClickable(true);

		mc = dialog_mapView.getController();
		ZoomControls dialog_zoomcontrols = new ZoomControls(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		dialog_zoomcontrols.setLayoutParams(lp);

		dialog_zoomcontrols
				.setOnZoomInClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mc.zoomIn();
					}
				});
		dialog_zoomcontrols
				.setOnZoomOutClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mc.zoomOut();
					}
				});

		Button dialog_backbutton = new Button(this);
		dialog_backbutton.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		dialog_backbutton.setText(getString(R.string.back));
		// Back is the only way out, because the dialog is not cancelable; removing the views frees
		// the shared MapView to be added to the next dialog's layout.
		dialog_backbutton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog_layout.removeAllViews();
				mBestSpeedMapDialog.dismiss();
			}
		});

		dialog_layout.addView(dialog_mapView);
		dialog_layout.addView(dialog_zoomcontrols);
		dialog_layout.addView(dialog_backbutton);

		// These three fields are what MyLocationOverlay reads on every draw.
		mLocation = new GeoPoint(lat, lng);
		maxSpeed = speed;
		mTime = time;
		mc.setCenter(mLocation);
		mc.setZoom(14);
		// Clearing first keeps exactly one overlay even though the same MapView and overlay are
		// reused on each call.
		dialog_mapView.getOverlays().clear();
		dialog_mapView.getOverlays().add(myLocationOverlay);

		// Without this, dismissing the dialog another way would leave the MapView attached to the
		// old layout.
		mBestSpeedMapDialog.setCancelable(false);
		StringBuilder title = new StringBuilder();
		title.append(getString(R.string.best_speed));
		title.append(" ");
		title.append(!isSession ? getString(R.string.all_time)
				: getString(R.string.this_session));
		title.append(" ");
		title.append(String.format("%.1f", speed));
		title.append(" ");
		title.append(getString(R.string.km_h));
		mBestSpeedMapDialog.setTitle(title.toString());
		mBestSpeedMapDialog.setContentView(root);
		mBestSpeedMapDialog.show();
	}

	/**
	 * Posts the current starttime to the handler as message 77 on each run; scheduled at a fixed
	 * rate while a run is timed.
	 */
	class MyTask extends TimerTask {
		public void run() {
			Message msg = new Message();
			msg.what = 77;
			msg.obj = starttime;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * One-shot watchdog that posts message 78 when 3 s pass without a fix cancelling it.
	 */
	class MyTaskZero extends TimerTask {
		@Override
		public void run() {
			mHandler.sendEmptyMessage(78);
		}
	}

	/**
	 * Draws the marker and labels for the point in mLocation; it draws nothing while mLocation is
	 * null.
	 */
	protected class MyLocationOverlay extends Overlay {
		@Override
		public boolean draw(final Canvas canvas, MapView mapView,
				boolean shadow, long when) {
			super.draw(canvas, mapView, shadow);

			final Paint paint = new Paint();
			paint.setColor(Color.BLACK);
			paint.setTextSize(20);

			Point p = new Point();
			// The point is projected to screen pixels on every draw, so the marker follows panning
			// and zoom.
			if (mLocation != null) {
				mapView.getProjection().toPixels(mLocation, p);
				// The bitmap is centred horizontally with its bottom edge on the point, so the
				// marker's tip sits on the location.
				canvas.drawBitmap(bmpMarker, p.x - bmpMarker.getWidth() / 2,
						p.y - bmpMarker.getHeight(), paint);
				canvas.drawText(String.format("%.1f " + getString(R.string.km_h), maxSpeed), p.x
						+ bmpMarker.getWidth(), p.y - bmpMarker.getHeight(),
						paint);
				// A time of zero skips the date and time lines; otherwise they are drawn as
				// day.month.year and hour:minute:second below the speed.
				if (mTime != 0) {
					calendar.setTimeInMillis(mTime);
					canvas.drawText(String.format("%1$te.%1$tm.%1$tY",
									calendar.getTimeInMillis()), p.x
							+ bmpMarker.getWidth(), p.y, paint);
					canvas.drawText(String.format("%1$tH:%1$tM:%1$tS",
									calendar.getTimeInMillis()), p.x
							+ bmpMarker.getWidth(), p.y + bmpMarker.getHeight(),
							paint);
				}
			}
			Paint route = new Paint();
			route.setAntiAlias(true);
			route.setARGB(30, 255, 0, 0);
			route.setStrokeWidth(3f);
			// Returning true asks the map to keep redrawing the overlay.
			return true;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and rebuilt each time it opens, so items are never duplicated.
		menu.clear();
		menu.add(0, Consts.MENU_SPEED, 0, getString(R.string.max_speed))
				.setIcon(android.R.drawable.ic_menu_myplaces);
		menu.add(0, Consts.MENU_TIMER, 0, getString(R.string.max_acceleration))
				.setIcon(android.R.drawable.ic_menu_sort_by_size);
		menu.add(0, Consts.MENU_CHANGE, 0, getString(R.string.acc_for))
				.setIcon(android.R.drawable.ic_menu_edit);
		// Item 101 opens the About screen and is handled by that id in onOptionsItemSelected.
		menu.add(0, 101, 0, getString(R.string.about)).setIcon(
				android.R.drawable.ic_menu_preferences);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 101: {
			mProgressDialog.show();
			startActivity(new Intent(this, AboutActivity.class));
			break;
		}
		case Consts.MENU_TIMER: {
			callBestAccelDialog(Integer.valueOf(mValue.getText().toString()));
			break;
		}
		case Consts.MENU_CHANGE: {
			callChangeSpeedDialog();
			break;
		}
		case Consts.MENU_SPEED: {
			callBestSpeedDialog();
			break;
		}
		}
		return true;
	}
}
