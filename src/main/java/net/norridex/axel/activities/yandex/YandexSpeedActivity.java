/*
 * Measures the device's live speed and the time taken to accelerate from near standstill to a
 * chosen target speed, and shows the best results in dialogs, including a Yandex map of where a
 * top speed was reached. GPS fixes and status codes arrive as messages on mHandler. Two
 * java.util.Timer instances post back to the same handler: one ticks the stopwatch display every
 * 77 ms, and one fires after 3 s without a fix. A fix at or below 3.6 km/h restarts the stopwatch,
 * and the first later fix at or above the target stops it and stores the elapsed time through
 * mDBHelper. onResume starts both timers and onPause cancels them.
 */
package net.norridex.axel.activities.yandex;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import net.norridex.axel.R;
import net.norridex.axel.activities.AboutActivity;
import net.norridex.axel.activities.BaseActivity;
import net.norridex.axel.activities.CompareActivity;
import net.norridex.axel.utils.Consts;
import net.norridex.axel.utils.SpeedInputFilter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Clicks on the three display panels are handled here, and each panel opens the same dialog as the
 * matching menu item.
 */
public class YandexSpeedActivity extends BaseActivity implements OnClickListener {
	protected TextView mSpeed;
	protected TextView mTimer;
	protected TextView mValue;
	protected TextView mStatus;

	protected RelativeLayout speed_speed_rl;
	protected RelativeLayout speed_timer_rl;
	protected RelativeLayout speed_change_speed_rl;

	protected Calendar calendar;

	protected long millis;
	protected long starttime;
	/**
	 * False while a run is being timed and not yet recorded; true when no run is armed or the
	 * current run has already been stored, so that a run is recorded at most once.
	 */
	protected boolean flagRazgon;

	/**
	 * A cancelled Timer cannot schedule again and a TimerTask cannot be scheduled twice, so every
	 * restart below builds a new Timer and task pair.
	 */
	protected Timer timer;
	protected Timer timerZero;
	protected MyTask task;
	protected MyTaskZero taskZero;
	protected double maxSpeed = 0.0f;
	protected long mTime = 0l;
	/**
	 * Fastest fix of this session, replaced whenever a MAX_SESSION_SPEED_MSG arrives; it stays
	 * null until then, and the session dialogs show nothing or a toast in that case.
	 */
	protected Location maxSessionSpeed = null;
	/**
	 * Elapsed milliseconds of the last recorded run, kept as a string; the empty string means no
	 * run has finished yet.
	 */
	protected String lastAcceleration = "";
	int globalwidth = 0;
	int globalheight = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.speed);

		WindowManager win = (WindowManager) getWindowManager();
		Display disp = win.getDefaultDisplay();
		globalwidth = disp.getWidth();
		globalheight = disp.getHeight();
		// Starting true means nothing is recorded until a slow fix or the no-fix message 78 arms
		// the first run.
		flagRazgon = true;

		Typeface face = Typeface.createFromAsset(getAssets(), "fonts/lcdnova.ttf");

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

		// All three panels are made square and sized from the display height, so a 480-pixel-high
		// display gives sides of 480, 320 and 240.
		RelativeLayout.LayoutParams lp = (LayoutParams) speed_speed_rl.getLayoutParams();
		lp.width = globalheight;
		lp.height = globalheight;
		speed_speed_rl.setLayoutParams(lp);

		RelativeLayout.LayoutParams lp1 = (LayoutParams) speed_timer_rl.getLayoutParams();
		lp1.width = globalheight * 2 / 3;
		lp1.height = globalheight * 2 / 3;
		speed_timer_rl.setLayoutParams(lp1);

		RelativeLayout.LayoutParams lp2 = (LayoutParams) speed_change_speed_rl.getLayoutParams();
		lp2.width = globalheight * 1 / 2;
		lp2.height = globalheight * 1 / 2;
		speed_change_speed_rl.setLayoutParams(lp2);

		calendar = Calendar.getInstance();

		// These timers are never scheduled, because onResume replaces both pairs before starting
		// them.
		timer = new Timer();
		task = new MyTask();

		timerZero = new Timer();
		taskZero = new MyTaskZero();

		// The timer tasks run on their own threads and only post messages, so all view updates
		// happen on the thread that created this handler.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case Consts.STATUS_MSG:
						// Known status codes pick a status string; any other code leaves the
						// status bar unchanged.
						int GPS_STATUS = Integer.valueOf(msg.obj.toString());
						switch (GPS_STATUS) {
							case 201:
								mStatus.setText(getString(R.string.satellite_signal_wait));
								break;
							case 202:
								mStatus.setText(getString(R.string.satellite_signal_find));
								break;
							case 203:
								mStatus.setText(getString(R.string.gps_unavailable));
								break;
							case 205:
								mStatus.setText(getString(R.string.gps_out_of_service));
								break;
							case 206:
								mStatus.setText(getString(R.string.gps_temporarily_unavailable));
								break;
							case 204:
								mStatus.setText(getString(R.string.gps_available));
								break;
							case 207:
								mStatus.setText(getString(R.string.gps_connected));
								break;
							case 208:
								mStatus.setText(getString(R.string.gps_wait));
								break;
						}
						break;
					case Consts.LAST_GPS_LOCATION_MSG:
						// A fix has arrived, so the pending 3-second no-fix message is called off.
						timerZero.cancel();
						Location location = (Location) msg.obj;
						double speed = 0.0f;
						if (location.hasSpeed()) {
							// Converts metres per second to km/h, so 10 m/s shows as 36.0; a fix
							// without speed counts as 0.
							speed = location.getSpeed() * 3.6f;
						}
						// The target is read from the display at every fix, so a value changed in
						// the dialog applies from the next fix on.
						double targetSpeed = Double.valueOf(mValue.getText().toString());
						if (speed >= targetSpeed) {
							// Only an armed run is stored. Setting the flag back to true stops
							// later fast fixes from recording the same run again.
							if (!flagRazgon) {
								long tmpTime = System.currentTimeMillis() - starttime;
								mDBHelper.addAcceleration(targetSpeed, tmpTime);
								flagRazgon = true;
								timer.cancel();
								lastAcceleration = String.valueOf(tmpTime);
								mTimer.setTextColor(Color.RED);
								String ms;
								long time = Long.valueOf(lastAcceleration);
								// Milliseconds are padded to three digits, so 7 becomes "007" and
								// 43 becomes "043".
								double d = time % 1000;
								if (d < 10) {
									ms = "00" + String.format("%.0f", d);
								} else {
									if (d < 100) {
										ms = "0" + String.format("%.0f", d);
									} else {
										ms = String.format("%.0f", d);
									}
								}
								// Minutes and seconds are not padded, so 65043 ms shows as
								// "1:5.043" and 125500 ms shows as "2:5.500".
								String timeset = String.format("%d:%d." + ms, time / (60000), time / (1000) % 60);
								mTimer.setText(timeset);
							}
						}
						mSpeed.setText(String.format("%.1f", speed));
						// A fresh watchdog pair is built for every fix but scheduled only in the
						// slow branch, so no no-fix message is pending while the speed stays above
						// 3.6 km/h.
						timerZero = new Timer();
						taskZero = new MyTaskZero();
						// 3.6 km/h equals 1 m/s. Every fix at or below it restarts the stopwatch,
						// so a run is timed from the last slow fix before the car pulls away.
						if (speed <= 3.6f) {
							timer.cancel();
							timer = new Timer();
							task = new MyTask();
							// The first tick comes after 100 ms and then one every 77 ms, each
							// posting message 77.
							timer.schedule(task, 100, 77);
							mTimer.setTextColor(mSpeed.getTextColors());
							flagRazgon = false;
							starttime = System.currentTimeMillis();
							timerZero.schedule(taskZero, 3000);
						}
						break;
					case Consts.MAX_SESSION_SPEED_MSG:
						maxSessionSpeed = (Location) msg.obj;
						break;
					// Stopwatch tick showing m:ss.mmm, so 65432 ms elapsed shows as "1:05.432".
					case 77:
						millis = System.currentTimeMillis() - ((Long) msg.obj);
						mTimer.setText(String.format("%d:%02d.%03d", (int) (millis / 1000) / 60, (int) (millis / 1000) % 60,
								millis % 1000));
						break;
					// No fix arrived for 3 s. The speed is shown as zero with a marker, and the
					// stopwatch restarts with a run armed, as for a slow fix.
					case 78:
						mSpeed.setText(String.format("%.0f*", 0.0f));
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
						// Rearming here makes the message repeat every 3 s for as long as no fix
						// arrives.
						timerZero.schedule(taskZero, 3000);
						break;
					default:
						super.handleMessage(msg);
				}
			}
		};

	}

	@Override
	public void onResume() {
		super.onResume();

		// Resuming restarts the stopwatch from now. flagRazgon is not changed, so an already
		// recorded run stays unarmed until the next slow fix or no-fix message.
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
		// Both timers stop while the activity is paused. onResume builds new ones, because
		// cancelled timers cannot be reused.
		timer.cancel();
		timerZero.cancel();

	}

	/**
	 * The task reads starttime at every run, so a restart in the handler takes effect from the
	 * next tick.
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
	 * One-shot task posting message 78 when no fix has cancelled it within its delay.
	 */
	class MyTaskZero extends TimerTask {
		public void run() {
			mHandler.sendEmptyMessage(78);
		}
	}

	public void onClick(View src) {
		switch (src.getId()) {
			case R.id.speed_speed_rl:
				callBestSpeedDialog();
				break;
			case R.id.speed_timer_rl:
				callBestAccelDialog(Integer.valueOf(mValue.getText().toString()));
				break;
			case R.id.speed_change_speed_rl:
				callChangeSpeedDialog();
				break;
		}
	}

	private void callChangeSpeedDialog() {
		final Dialog mEditDialog = new Dialog(this);
		LayoutInflater factory = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View root = factory.inflate(R.layout.speed_dialog, null);


		final EditText et_speed = (EditText) root.findViewById(R.id.speed_et);
		// The phone input type brings up a numeric keypad for entering the target speed.
		et_speed.setInputType(InputType.TYPE_CLASS_PHONE);
		InputFilter filter = new SpeedInputFilter();
		et_speed.setFilters(new InputFilter[] { filter });
		et_speed.setText(mValue.getText());

		Button btn_Plus = (Button) root.findViewById(R.id.speed_btn_plus);
		btn_Plus.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Raises the target in steps of 10, so 60 becomes 70.
				int t = Integer.valueOf(et_speed.getText().toString()) + 10;
				et_speed.setText(String.valueOf(t));
			}
		});
		Button btn_Minus = (Button) root.findViewById(R.id.speed_btn_minus);
		btn_Minus.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				int t = Integer.valueOf(et_speed.getText().toString());
				// Lowers the target in steps of 10 without going below zero, so 25 becomes 15 and
				// 7 becomes 0.
				if (t < 10) {
					et_speed.setText("0");
				} else {
					t = t - 10;
					et_speed.setText(String.valueOf(t));
				}

			}
		});
		Button btn_Ok = (Button) root.findViewById(R.id.speed_btn_OK);
		btn_Ok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Only OK copies the edited value to the display; Cancel leaves the target
				// unchanged.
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

	private void callBestAccelDialog(int speed) {
		final Dialog mBestAccDialog = new Dialog(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View root = inflater.inflate(R.layout.acceler_dialog, null);

		Button btn_back = (Button) root.findViewById(R.id.acceler_dialog_back);
		btn_back.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				mBestAccDialog.dismiss();
			}
		});

		Button btn_compare = (Button) root.findViewById(R.id.acceler_dialog_compare);
		btn_compare.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				mProgressDialog.show();
				Intent intent = new Intent(YandexSpeedActivity.this, CompareActivity.class);
				startActivity(intent);
			}
		});

		String ms;
		TextView titleS = (TextView) root.findViewById(R.id.acceler_dialog_title_session);
		titleS.setText(getString(R.string.last_accel));
		TextView valueS = (TextView) root.findViewById(R.id.acceler_dialog_value_session);
		// The last-run line shows N/A until a run has been recorded in this activity instance.
		if (lastAcceleration.equals("")) {
			valueS.setText("N/A");
		} else {
			long time = Long.valueOf(lastAcceleration);
			double d = time % 1000;

			if (d < 10) {
				ms = "00" + String.format("%.0f", d);
			} else {
				if (d < 100) {
					ms = "0" + String.format("%.0f", d);
				} else {
					ms = String.format("%.0f", d);
				}
			}
			String timeset = String.format("%d:%d." + ms, time / (60000), time / (1000) % 60);
			valueS.setText(timeset);
		}

		TextView title = (TextView) root.findViewById(R.id.acceler_dialog_title);
		title.setText(getString(R.string.best_accel_for) + " " + speed + " " + getString(R.string.km_h) + " " + getString(R.string.is));
		TextView value = (TextView) root.findViewById(R.id.acceler_dialog_value);
		// The stored best time for the chosen target speed is looked up and its "time" column is
		// formatted like the last run; no record shows N/A.
		ContentValues cv = this.mDBHelper.getRecordAcceleration(speed);
		if (cv != null) {
			long time = Long.valueOf(cv.get("time").toString());
			double d = time % 1000;

			if (d < 10) {
				ms = "00" + String.format("%.0f", d);
			} else {
				if (d < 100) {
					ms = "0" + String.format("%.0f", d);
				} else {
					ms = String.format("%.0f", d);
				}
			}
			String timeset = String.format("%d:%d." + ms, time / (60000), time / (1000) % 60);
			value.setText(timeset);
		} else {
			value.setText("N/A");
		}

		mBestAccDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mBestAccDialog.setContentView(root);
		mBestAccDialog.show();

	}

	private void callBestSpeedDialog() {
		final Dialog mBestSpeedDialog = new Dialog(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View root = inflater.inflate(R.layout.max_speed_dialog_lay, null);

		Button btn_back = (Button) root.findViewById(R.id.max_speed_dialog_btn);
		btn_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mBestSpeedDialog.dismiss();
			}
		});

		Button btn_show_best = (Button) root.findViewById(R.id.max_speed_dialog_show_best);
		btn_show_best.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Fetches the stored record whose speed matches the all-time maximum, then opens
				// the map dialog at its position.
				ContentValues cv = mDBHelper.getRecordSpeed(mDBHelper.getMaxSpeed().floatValue());
				if (cv != null) {
					// Stored positions are integer microdegrees, the same form the session branch
					// builds below.
					int lng = cv.getAsInteger("lng");
					int lat = cv.getAsInteger("lat");
					double speed = cv.getAsDouble("value");
					long time = cv.getAsLong("time");
					callBestSpeedMapDialog(false, lat, lng, speed, time);
				} else {
					Toast.makeText(YandexSpeedActivity.this, getString(R.string.no_value_max_speed), Toast.LENGTH_SHORT).show();
				}
			}
		});

		Button btn_show_best_session = (Button) root.findViewById(R.id.max_speed_dialog_show_best_session);
		btn_show_best_session.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (maxSessionSpeed != null) {
					// Latitude and longitude are scaled by 1E6 to integer microdegrees, and speed
					// is converted from m/s to km/h, to match the stored records.
					callBestSpeedMapDialog(true, (int) (maxSessionSpeed.getLatitude() * 1E6), (int) (maxSessionSpeed.getLongitude() * 1E6),
							maxSessionSpeed.getSpeed() * 3.6, maxSessionSpeed.getTime());
				} else {
					Toast.makeText(YandexSpeedActivity.this, getString(R.string.no_value_max_speed_session), Toast.LENGTH_SHORT).show();
				}
			}
		});

		TextView best_speed = (TextView) root.findViewById(R.id.max_speed_dialog_best_speed);
		// The all-time best is filled in only when the helper exists; the session best only once a
		// session maximum has been received.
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

	private void callBestSpeedMapDialog(boolean isSession, int lat, int lng, double speed, long time) {
		final Dialog mBestSpeedMapDialog = new Dialog(this);

		LayoutInflater inflater = getLayoutInflater();
		View root = inflater.inflate(R.layout.dialog, null);

		final RelativeLayout dialog_layout = (RelativeLayout) root.findViewById(R.id.dialog_layout);

		Resources res = getResources();
		Bitmap innerBitmap = BitmapFactory.decodeResource(res, R.drawable.user_location_lbs);
		// Take the MapView attributes from the yandexmap layout
		XmlResourceParser parser = res.getXml(R.layout.yandexmap);
		AttributeSet as = null;
		int asstate = 0;
		do {
			try {
				asstate = parser.next();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Walks the layout XML until the MapView start tag is found. If it is missing, the
			// loop ends at END_DOCUMENT and the MapView gets a null attribute set.
			if (asstate == XmlPullParser.START_TAG) {
				if (parser.getName().equals("ru.yandex.yandexmapkit.MapView")) {
					as = Xml.asAttributeSet(parser);
					break;
				}
			}
		} while (asstate != XmlPullParser.END_DOCUMENT);
		// The attribute set reads from the parser, so the MapView is built before the parser is
		// closed.
		final MapView dialog_mapView = new MapView(this, as);
		parser.close();
		dialog_mapView.showZoomButtons(true);
		dialog_mapView.showJamsButton(false);
		dialog_mapView.showFindMeButton(false);
		MapController mMapController = dialog_mapView.getMapController();
		OverlayManager mOverlayManager = mMapController.getOverlayManager();
		// The own-location marker is switched off so that only the record position is drawn.
		mOverlayManager.getMyLocation().setEnabled(false);
		Overlay overlay = new Overlay(mMapController);
		Button dialog_backbutton = new Button(this);
		dialog_backbutton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		dialog_backbutton.setText(getString(R.string.back));
		dialog_backbutton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Views are removed from the layout before dismissing, which detaches the MapView
				// from this dialog.
				dialog_layout.removeAllViews();
				mBestSpeedMapDialog.dismiss();
			}
		});

		dialog_layout.addView(dialog_mapView);
		dialog_layout.addView(dialog_backbutton);

		// Microdegrees are turned back into degrees, so 55750000 becomes 55.75.
		GeoPoint mLocation = new GeoPoint(lat / 1E6, lng / 1E6);

		// These fields are written only here, and the balloon text below reads them.
		this.maxSpeed = speed;
		this.mTime = time;

		mMapController.setPositionAnimationTo(mLocation);
		mMapController.setZoomCurrent(15.0f);

		OverlayItem point = new OverlayItem(mLocation, innerBitmap);
		BalloonItem balloon = new BalloonItem(point.getGeoPoint(), innerBitmap);
		StringBuilder sb = new StringBuilder();
		calendar.setTimeInMillis(mTime);
		sb.append(String.format("%.1f " + getString(R.string.km_h), maxSpeed));
		sb.append(" (");
		// The balloon shows the speed with one decimal, then the day, month and year and then
		// hours, minutes and seconds of the fix time.
		sb.append(String.format("%1$te.%1$tm.%1$tY", calendar.getTimeInMillis()));
		sb.append(" ");
		sb.append(String.format("%1$tH:%1$tM:%1$tS", calendar.getTimeInMillis()));
		sb.append(")");
		balloon.setText(sb.toString());
		balloon.setOffsetY(10);
		point.setBalloonItem(balloon);
		overlay.addOverlayItem(point);
		mOverlayManager.addOverlay(overlay);

		StringBuilder title = new StringBuilder();
		title.append(this.getString(R.string.best_speed));
		title.append(" ");
		// The title names the scope of the record, all time or this session, followed by its
		// speed.
		title.append(isSession == false ? getString(R.string.all_time) : getString(R.string.this_session));
		title.append(" ");
		title.append(String.format("%.1f", speed));
		title.append(" ");
		title.append(this.getString(R.string.km_h));
		mBestSpeedMapDialog.setTitle(title.toString());
		mBestSpeedMapDialog.setContentView(root);

		mBestSpeedMapDialog.show();

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and rebuilt each time it is shown, so items are never added twice.
		menu.clear();
		menu.add(0, Consts.MENU_SPEED, 0, this.getString(R.string.max_speed)).setIcon(android.R.drawable.ic_menu_myplaces);
		menu.add(0, Consts.MENU_TIMER, 0, this.getString(R.string.max_acceleration)).setIcon(android.R.drawable.ic_menu_sort_by_size);
		menu.add(0, Consts.MENU_CHANGE, 0, this.getString(R.string.acc_for)).setIcon(android.R.drawable.ic_menu_edit);
		// The About item uses the plain id 101, which onOptionsItemSelected checks.
		menu.add(0, 101, 0, this.getString(R.string.about)).setIcon(android.R.drawable.ic_menu_preferences);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 101:
				// The progress dialog is shown before the About screen is launched, as the compare
				// button also does.
				mProgressDialog.show();
				Intent intent = new Intent(YandexSpeedActivity.this, AboutActivity.class);
				startActivity(intent);
				break;
			case Consts.MENU_SPEED:
				callBestSpeedDialog();
				break;
			case Consts.MENU_TIMER:
				callBestAccelDialog(Integer.valueOf(mValue.getText().toString()));
				break;
			case Consts.MENU_CHANGE:
				callChangeSpeedDialog();
				break;
		}
		return true;
	}
}
