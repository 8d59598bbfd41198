/*
 * Shows live GPS speed in km/h and times runs from standstill to a chosen target speed, saving
 * each finished run through mDBAdapter. Messages for location fixes, GPS status and the session's
 * top speed are handled by mServiceHandler, which is built in onResume. Two java.util.Timer tasks
 * post back to that same handler: one ticks the elapsed-time display, and one fires when no fix
 * has come for 3 seconds. A run begins whenever a fix reads at most 3.6 km/h or that watchdog
 * fires, and it ends at the first fix at or above mToSpeed. Tapping a panel or choosing a menu
 * item opens dialogs to change the target or to view best speeds and times. Timers are cancelled
 * in onPause and rebuilt in onResume.
 */
package net.norridex.axel.activities;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.norridex.axel.R;
import net.norridex.axel.activities.maps.BestSpeedActivity;
import net.norridex.axel.utils.Consts;
import net.norridex.axel.utils.MyStatus;
import net.norridex.axel.utils.S;

public class MySpeedActivity extends BaseActivity implements OnClickListener
{
    protected RelativeLayout speed_speed_rl, speed_timer_rl, speed_change_speed_rl;
    protected TextView      mSpeed, mTimer, mValue, mStatus;
    protected Typeface      mTypeface;
    /**
     * True while no run is being timed, and false from the start of a run until the first fix at
     * or above mToSpeed. It starts true, so no time is saved before a run has begun.
     */
    protected boolean       mFlagRazgon;
    /**
     * mTimerAccel drives the elapsed-time ticks and mTimerZero the no-fix watchdog. A cancelled
     * Timer cannot schedule again, so each restart replaces them with new instances.
     */
    protected Timer         mTimerAccel, mTimerZero;
    protected MyTask        mMyTask;
    protected MyTaskZero    mMyTaskZero;
    /**
     * mStartTime is the wall-clock start of the current run in ms. mMillis holds the elapsed time
     * last drawn by a TIMER_MSG tick.
     */
    protected long          mStartTime, mMillis;
    /**
     * Target speed in km/h that ends a run. It is set by the change-speed dialog and used as the
     * key for saved and shown best times.
     */
    protected int           mToSpeed     = 100;
    /**
     * Latest location reported by MAX_SESSION_SPEED_MSG. It stays null until the first one, which
     * the speed dialog treats as no session value.
     */
    protected Location      mMaxSessionSpeed = null;
    protected Calendar      mCalendar;
    /**
     * Duration in ms of the last finished run, held as a string. It stays empty until a run
     * finishes, and the accel dialog then shows N/A.
     */
    protected String        mLastAcceleration = "";

    /*
     * (non-Javadoc)
     * 
     * @see net.norridex.axel.activities.BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The font is loaded once here and applied to the three numeric views each time onResume
        // rebuilds the layout.
        mTypeface = Typeface.createFromAsset(getAssets(), "fonts/lcdnova.ttf");
        mFlagRazgon = true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        // The layout and every view reference are rebuilt on each resume, so nothing here may rely
        // on views from an earlier resume.
        setContentView(R.layout.activity_speed);

        mSpeed = (TextView) findViewById(R.id.speed_speed_tv);
        mSpeed.setTypeface(mTypeface);
        mTimer = (TextView) findViewById(R.id.speed_timer_tv);
        mTimer.setTypeface(mTypeface);
        mValue = (TextView) findViewById(R.id.speed_change_speed_tv);
        mValue.setTypeface(mTypeface);
        // Shows the current target, which survives pause and resume since mToSpeed is a field.
        mValue.setText(String.valueOf(mToSpeed));
        mStatus = (TextView) findViewById(R.id.speed_status_bar);

        speed_speed_rl = (RelativeLayout) findViewById(R.id.speed_speed_rl);
        speed_timer_rl = (RelativeLayout) findViewById(R.id.speed_timer_rl);
        speed_change_speed_rl = (RelativeLayout) findViewById(R.id.speed_change_speed_rl);

        speed_speed_rl.setOnClickListener(this);
        speed_timer_rl.setOnClickListener(this);
        speed_change_speed_rl.setOnClickListener(this);

        // Each panel is made square from S.height: the speed panel at full size, the timer at two
        // thirds and the target at one half. With S.height of 480 that gives 480, 320 and 240, and
        // integer division drops any remainder.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) speed_speed_rl.getLayoutParams();
        lp.width = S.height;
        lp.height = S.height;
        speed_speed_rl.setLayoutParams(lp);

        lp = (RelativeLayout.LayoutParams) speed_timer_rl.getLayoutParams();
        lp.width = S.height * 2 / 3;
        lp.height = S.height * 2 / 3;
        speed_timer_rl.setLayoutParams(lp);

        lp = (RelativeLayout.LayoutParams) speed_change_speed_rl.getLayoutParams();
        lp.width = S.height * 1 / 2;
        lp.height = S.height * 1 / 2;
        speed_change_speed_rl.setLayoutParams(lp);

        mCalendar = Calendar.getInstance();
        // Fresh timers and tasks are needed because onPause cancelled the previous ones, and
        // neither a cancelled Timer nor an already scheduled TimerTask can be scheduled again.
        mTimerAccel = new Timer();
        mMyTask = new MyTask();
        mTimerZero = new Timer();
        mMyTaskZero = new MyTaskZero();

        // TIMER_MSG is a tick from MyTask, and NULL_SPEED_MSG is the watchdog from MyTaskZero.
        mServiceHandler = new Handler()
        {

            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case Consts.LAST_GPS_LOCATION_MSG:
                        // Any fix cancels the no-fix watchdog. It is re-armed below only while the
                        // speed stays at or under 3.6 km/h, so a moving car never gets the reset
                        // from NULL_SPEED_MSG.
                        mTimerZero.cancel();
                        Location location = (Location) msg.obj;
                        double speed = 0;
                        if (location.hasSpeed())
                        {
                            // getSpeed is in m/s, and times 3.6 gives km/h, so 27.8 m/s reads as
                            // 100.08 and already meets the default target of 100. A fix without
                            // speed counts as 0, which restarts the run below.
                            speed = location.getSpeed() * 3.6f;
                        }

                        // Compared in km/h against the integer target, so reaching exactly the
                        // target counts.
                        if (speed >= mToSpeed)
                        {
                            // The flag makes each run record at most one time. After the first fix
                            // at or over the target, later fast fixes leave the stored result and
                            // the red display alone.
                            if (!mFlagRazgon)
                            {
                                long time = System.currentTimeMillis() - mStartTime;
                                // The saved time runs from mStartTime, which is the last standing
                                // fix or watchdog reset, not the first moving fix.
                                mDBAdapter.addAcceleration(mToSpeed, time);
                                mFlagRazgon = true;
                                mTimerAccel.cancel();
                                mLastAcceleration = String.valueOf(time);
                                mTimer.setTextColor(Color.RED);
                                // Milliseconds are zero-padded to three digits by hand: 7045 ms
                                // gives d = 45, ms = 045 and the text 0:7.045. Unlike the
                                // TIMER_MSG display, seconds are not padded here.
                                double d = time % 1000;
                                String ms;
                                if (d < 10)
                                    ms = "00" + String.format("%.0f", d);
                                else if (d < 100)
                                    ms = "0" + String.format("%.0f", d);
                                else
                                    ms = String.format("%.0f", d);
                                String timeset = String.format("%d:%d." + ms, time / 60000, time / 1000 % 60);
                                mTimer.setText(timeset);
                            }
                        }

                        mSpeed.setText(String.format("%.1f", speed));

                        // Replaced on every fix because the watchdog was cancelled above. It is
                        // only scheduled in the standing branch, so no watchdog runs while moving.
                        mTimerZero = new Timer();
                        mMyTaskZero = new MyTaskZero();
                        if (speed <= 3.6f)
                        {
                            // Each standing fix restarts the run, cancelling the running ticks and
                            // moving mStartTime to now. The measured run therefore starts at the
                            // last fix at or under 3.6 km/h.
                            mTimerAccel.cancel();
                            mTimerAccel = new Timer();
                            mMyTask = new MyTask();
                            // The timer text turns from red back to the speed text's color for the
                            // new run.
                            mTimer.setTextColor(mSpeed.getCurrentTextColor());
                            mFlagRazgon = false;
                            mStartTime = System.currentTimeMillis();
                            // First tick after 100 ms, then every 77 ms; each tick posts TIMER_MSG
                            // to redraw the elapsed time.
                            mTimerAccel.schedule(mMyTask, 100, 77);
                            // If no new fix arrives within 3000 ms, MyTaskZero posts
                            // NULL_SPEED_MSG, which shows zero speed and restarts the run.
                            mTimerZero.schedule(mMyTaskZero, 3000);
                        }
                        break;

                    case Consts.STATUS_MSG:
                        // Picks the status-bar text by status id; unknown ids leave the previous
                        // text in place.
                        MyStatus GPS_STATUS = (MyStatus) msg.obj;
                        switch (GPS_STATUS.status)
                        {
                            case MyStatus.GPS_SIGNAL_WAIT_ID:
                                mStatus.setText(getString(R.string.gps_signal_wait));
                                break;
                            case MyStatus.GPS_UNAVAILABLE_ID:
                                mStatus.setText(getString(R.string.gps_unavailable));
                                break;
                            case MyStatus.GPS_AVAILABLE_ID:
                                mStatus.setText(getString(R.string.gps_available));
                                break;
                            case MyStatus.GPS_OUT_OF_SERVICE_ID:
                                mStatus.setText(getString(R.string.gps_out_of_service));
                                break;
                            case MyStatus.GPS_TEMPORARILY_UNAVAILABLE_ID:
                                mStatus.setText(getString(R.string.gps_temporarily_unavailable));
                                break;
                            case MyStatus.GPS_CONNECTED_ID:
                                // Only the connected state appends the satellite count in
                                // parentheses.
                                mStatus.setText(getString(R.string.gps_connected) + " (" + GPS_STATUS.satellites + " "
                                        + getString(R.string.sats) + ")");
                                break;
                            default:
                                break;
                        }
                        break;

                    case Consts.MAX_SESSION_SPEED_MSG:
                        // Stored only; it is read later when the speed dialog opens.
                        mMaxSessionSpeed = (Location) msg.obj;
                        break;

                    case Consts.TIMER_MSG:
                        // msg.obj carries mStartTime as read on the timer thread. An elapsed 65432
                        // ms shows as 1:05.432, with seconds padded to two digits and milliseconds
                        // to three.
                        mMillis = System.currentTimeMillis() - (Long) msg.obj;
                        mTimer.setText(String.format("%d:%02d.%03d", (int) (mMillis / 1000) / 60,
                                (int) (mMillis / 1000) % 60, mMillis % 1000));
                        break;

                    // Same reset as the standing-still branch of LAST_GPS_LOCATION_MSG, but it also
                    // cancels the running timers first, since it fires when no fix has come for 3
                    // seconds.
                    case Consts.NULL_SPEED_MSG:
                        // Shows zero speed because no fix arrived in time.
                        mSpeed.setText(String.format("%.0f°", 0f));
                        mTimerAccel.cancel();
                        mTimerZero.cancel();
                        mTimerAccel = new Timer();
                        mMyTask = new MyTask();
                        mTimerZero = new Timer();
                        mMyTaskZero = new MyTaskZero();
                        mTimer.setTextColor(mSpeed.getCurrentTextColor());
                        mFlagRazgon = false;
                        mStartTime = System.currentTimeMillis();
                        mTimerAccel.schedule(mMyTask, 100, 77);
                        mTimerZero.schedule(mMyTaskZero, 3000);
                        break;

                    default:
                        super.handleMessage(msg);
                        break;
                }
            }

        };

        // Only the watchdog is armed on resume. The elapsed-time timer starts once a standing fix
        // or NULL_SPEED_MSG begins a run.
        mStartTime = System.currentTimeMillis();
        mTimerZero.schedule(mMyTaskZero, 3000);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        // Both timers are cancelled so no ticks or watchdog resets reach the handler while paused;
        // onResume creates new ones.
        mTimerAccel.cancel();
        mTimerZero.cancel();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View v)
    {
        // Each of the three panels opens the dialog for its value: speed records, acceleration
        // times, or the target speed.
        switch (v.getId())
        {
            case R.id.speed_speed_rl:
                callBestSpeedDialog();
                break;

            case R.id.speed_timer_rl:
                callBestAccelDialog();
                break;

            case R.id.speed_change_speed_rl:
                callChangeSpeedDialog();
                break;

            default:
                break;
        }
    }

    /**
     * Call dialog for changing speed
     */
    private void callChangeSpeedDialog()
    {
        // Builds a fresh dialog on each call. The plus and minus buttons only edit the text field,
        // and only OK writes mToSpeed.
        final Dialog mEditDialog = new Dialog(this);
        LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View root = factory.inflate(R.layout.dialog_speed, null);

        final EditText et_speed = (EditText) root.findViewById(R.id.speed_et);
        // A phone keypad input type lets non-digit characters through, so each button parses the
        // text with the leading-digits pattern below.
        et_speed.setInputType(InputType.TYPE_CLASS_PHONE);
        et_speed.setText(String.valueOf(mToSpeed));

        Button btn_Plus = (Button) root.findViewById(R.id.speed_btn_plus);
        btn_Plus.setOnClickListener(new OnClickListener()
        {

            public void onClick(View v)
            {
                int t = 0;
                // find on \d* matches only the digits at the very start: 120 kmh gives 120, while
                // text starting with a non-digit gives an empty match, which the length check
                // rejects.
                Pattern intsOnly = Pattern.compile("\\d*");
                Matcher makeMatch = intsOnly.matcher(et_speed.getText().toString());
                makeMatch.find();
                String value = makeMatch.group();

                // Allowing at most nine digits keeps Integer.valueOf within int range, since
                // 999999999 plus 10 still fits. On rejection t stays 0, so the field is reset to 0
                // after the toast.
                if (value.length() < 10 && value.length() > 0)
                    t = Integer.valueOf(value) + 10;
                else
                    mToastHandler.sendMessage(mToastHandler.obtainMessage(Consts.TOAST_MSG, getString(R.string.bad_speed)));
                et_speed.setText(String.valueOf(t));
            }

        });

        Button btn_Minus = (Button) root.findViewById(R.id.speed_btn_minus);
        btn_Minus.setOnClickListener(new OnClickListener()
        {

            public void onClick(View v)
            {
                int t = 0;
                Pattern intsOnly = Pattern.compile("\\d*");
                Matcher makeMatch = intsOnly.matcher(et_speed.getText().toString());
                makeMatch.find();
                String value = makeMatch.group();

                // Needs at least two digits, so 15 becomes 5. A single digit such as 5 gives the
                // toast and resets the field to 0.
                if (value.length() < 10 && value.length() > 1)
                    t = Integer.valueOf(value) - 10;
                else
                    mToastHandler.sendMessage(mToastHandler.obtainMessage(Consts.TOAST_MSG, getString(R.string.bad_speed)));
                et_speed.setText(String.valueOf(t));
            }

        });

        Button btn_Ok = (Button) root.findViewById(R.id.speed_btn_OK);
        btn_Ok.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                Pattern intsOnly = Pattern.compile("\\d*");
                Matcher makeMatch = intsOnly.matcher(et_speed.getText().toString());
                makeMatch.find();
                String value = makeMatch.group();

                // Uses the same leading-digits rule as plus. A valid value updates the target and
                // its panel, an invalid one keeps the old target, and either way the dialog
                // closes.
                if (value.length() < 10 && value.length() > 0)
                {
                    mToSpeed = Integer.valueOf(value);
                    et_speed.setText(value);
                    mValue.setText(value);
                }

                else
                    Toast.makeText(MySpeedActivity.this, getString(R.string.bad_speed), Toast.LENGTH_SHORT).show();

                mEditDialog.dismiss();
            }

        });

        Button btn_Cancel = (Button) root.findViewById(R.id.speed_btn_cancel);
        btn_Cancel.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                mEditDialog.dismiss();
            }
        });

        // The title feature must be requested before setContentView, or Android throws.
        mEditDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mEditDialog.setContentView(root);
        mEditDialog.show();
    }

    /**
     * Call dialog for best accelerations
     */
    private void callBestAccelDialog()
    {
        final Dialog mBestAccDialog = new Dialog(this);
        LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View root = factory.inflate(R.layout.dialog_acceler, null);

        Button btn_back = (Button) root.findViewById(R.id.acceler_dialog_back);
        btn_back.setOnClickListener(new OnClickListener()
        {

            public void onClick(View v)
            {
                mBestAccDialog.dismiss();
            }
        });

        Button btn_compare = (Button) root.findViewById(R.id.acceler_dialog_compare);
        btn_compare.setOnClickListener(new OnClickListener()
        {

            public void onClick(View v)
            {
                mProgressDialog.show();
                // Opens the compare screen without closing this dialog.
                startActivity(new Intent(MySpeedActivity.this, CompareActivity.class));
            }
        });

        TextView titleS = (TextView) root.findViewById(R.id.acceler_dialog_title_session);
        titleS.setText(getString(R.string.last_accel));
        TextView valueS = (TextView) root.findViewById(R.id.acceler_dialog_value_session);

        // The session line shows the last run finished in this activity, formatted the same way as
        // the live result.
        if (mLastAcceleration.equals(""))
            valueS.setText("N/A");
        else
        {
            long time = Long.valueOf(mLastAcceleration);
            double d = time % 1000;
            String ms;
            if (d < 10)
                ms = "00" + String.format("%.0f", d);
            else if (d < 100)
                ms = "0" + String.format("%.0f", d);
            else
                ms = String.format("%.0f", d);
            String timeset = String.format("%d:%d." + ms, time / 60000, time / 1000 % 60);
            valueS.setText(timeset);
        }

        TextView title = (TextView) root.findViewById(R.id.acceler_dialog_title);
        // The title names the current target, since best times are looked up per target speed.
        title.setText(getString(R.string.best_accel_for) + " " + mToSpeed + " " + getString(R.string.km_h) + " "
                + getString(R.string.is));

        TextView value = (TextView) root.findViewById(R.id.acceler_dialog_value);
        // Null means no stored time for this target, shown as N/A. Otherwise the stored time field
        // is parsed as ms and formatted, so 12003 gives 0:12.003.
        ContentValues cv = mDBAdapter.getRecordAcceleration(mToSpeed);

        if (cv != null)
        {
            long time = Long.valueOf(cv.get("time").toString());
            double d = time % 1000;
            String ms;
            if (d < 10)
                ms = "00" + String.format("%.0f", d);
            else if (d < 100)
                ms = "0" + String.format("%.0f", d);
            else
                ms = String.format("%.0f", d);
            String timeset = String.format("%d:%d." + ms, time / 60000, time / 1000 % 60);
            value.setText(timeset);
        }
        else
            value.setText("N/A");
        mBestAccDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mBestAccDialog.setContentView(root);
        mBestAccDialog.show();
    }

    /**
     * Call dialog for best speeds
     */
    private void callBestSpeedDialog()
    {
        // Shows the all-time best from the database and the session best. Each show button opens
        // BestSpeedActivity with position, speed and time, and EXT_ISSESSION tells which source
        // they came from.
        final Dialog mBestSpeedDialog = new Dialog(this);
        LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View root = factory.inflate(R.layout.dialog_max_speed, null);

        Button btn_back = (Button) root.findViewById(R.id.max_speed_dialog_btn);
        btn_back.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                mBestSpeedDialog.dismiss();
            }
        });

        Button btn_show_best = (Button) root.findViewById(R.id.max_speed_dialog_show_best);
        btn_show_best.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // Looks up the stored record matching the best speed value; null gives a toast
                // instead of opening the map.
                ContentValues cv = mDBAdapter.getRecordSpeed(mDBAdapter.getMaxSpeed(true));
                if (cv != null)
                {
                    Intent intent = new Intent();
                    intent.setClass(MySpeedActivity.this, BestSpeedActivity.class);
                    intent.putExtra(Consts.EXT_ISSESSION, false);
                    intent.putExtra(Consts.EXT_LAT, cv.getAsInteger("lat"));
                    intent.putExtra(Consts.EXT_LNG, cv.getAsInteger("lng"));
                    intent.putExtra(Consts.EXT_SPEED, cv.getAsFloat("value"));
                    intent.putExtra(Consts.EXT_TIME, cv.getAsLong("time"));
                    startActivity(intent);
                }
                else
                    mToastHandler.sendMessage(mToastHandler.obtainMessage(Consts.TOAST_MSG, getString(R.string.no_value_max_speed)));
            }
        });

        Button btn_show_best_session = (Button) root.findViewById(R.id.max_speed_dialog_show_best_session);
        btn_show_best_session.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                if (mMaxSessionSpeed != null)
                {
                    Intent intent = new Intent();
                    intent.setClass(MySpeedActivity.this, BestSpeedActivity.class);
                    intent.putExtra(Consts.EXT_ISSESSION, true);
                    // Degrees times 1E6 are truncated to int, so 55.751244 becomes 55751244, the
                    // same integer form the stored record supplies as lat and lng.
                    intent.putExtra(Consts.EXT_LAT, (int) (mMaxSessionSpeed.getLatitude() * 1E6));
                    intent.putExtra(Consts.EXT_LNG, (int) (mMaxSessionSpeed.getLongitude() * 1E6));
                    // Speed is converted from m/s to km/h, as on the live display, and sent as
                    // the float that BestSpeedActivity reads.
                    intent.putExtra(Consts.EXT_SPEED, (float) (mMaxSessionSpeed.getSpeed() * 3.6));
                    intent.putExtra(Consts.EXT_TIME, mMaxSessionSpeed.getTime());
                    startActivity(intent);
                }
                else
                    mToastHandler.sendMessage(mToastHandler.obtainMessage(Consts.TOAST_MSG, getString(R.string.no_value_max_speed_session)));
            }
        });

        TextView best_speed = (TextView) root.findViewById(R.id.max_speed_dialog_best_speed);
        // Live and stored speeds both show one decimal. The session field keeps its layout text
        // when there is no session value yet.
        best_speed.setText(String.format("%.1f", mDBAdapter.getMaxSpeed(true)));

        TextView best_speed_session = (TextView) root.findViewById(R.id.max_speed_dialog_best_speed_session);

        if (mMaxSessionSpeed != null)
            best_speed_session.setText(String.format("%.1f", mMaxSessionSpeed.getSpeed() * 3.6));

        mBestSpeedDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mBestSpeedDialog.setContentView(root);
        mBestSpeedDialog.show();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {

        // The menu is cleared and rebuilt each time it is prepared, so items are not added twice.
        menu.clear();
        menu.add(0, Consts.MENU_SPEED, 0, getString(R.string.max_speed)).setIcon(android.R.drawable.ic_menu_myplaces);
        menu.add(0, Consts.MENU_TIMER, 0, getString(R.string.max_acceleration)).setIcon(android.R.drawable.ic_menu_sort_by_size);
        menu.add(0, Consts.MENU_CHANGE, 0, getString(R.string.acc_for)).setIcon(android.R.drawable.ic_menu_edit);
        menu.add(0, Consts.MENU_PREF, 0, getString(R.string.settings)).setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(0, Consts.MENU_EXIT, 0, getString(R.string.exit)).setIcon(android.R.drawable.ic_lock_power_off);

        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The first three items reuse the panel dialogs, and every selection returns true as
        // handled.
        switch (item.getItemId())
        {
            case Consts.MENU_SPEED:
                callBestSpeedDialog();
                break;

            case Consts.MENU_TIMER:
                callBestAccelDialog();
                break;

            case Consts.MENU_CHANGE:
                callChangeSpeedDialog();
                break;

            case Consts.MENU_PREF:
                mProgressDialog.show();
                startActivity(new Intent(this, PrefActivity.class));
                break;

            case Consts.MENU_EXIT:
                stopMyService();
                // After the service is stopped, a broadcast with action kill and MIME type
                // content/ plus the package name reaches receivers that filter on both.
                Intent intent = new Intent("kill");
                intent.setType("content/" + getPackageName());
                sendBroadcast(intent);
                break;

            default:
                break;
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The analytics session opened here is closed in onStop, and each start logs the class
        // name as an event.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.logEvent(getClass().getSimpleName());
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop()
    {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }

    /**
     * Periodically posts the start time so the handler can refresh the elapsed time display
     */
    protected class MyTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Runs on the Timer thread, so it only posts a message and the handler updates views
            // on the main thread. mStartTime is read at tick time, so after a restart the display
            // counts from the new start.
            Message msg = new Message();
            msg.what = Consts.TIMER_MSG;
            msg.obj = mStartTime;
            mServiceHandler.sendMessage(msg);
        }

    }

    /**
     * Call if time "GPS start work and return speed" more of 3 seconds
     */
    protected class MyTaskZero extends TimerTask
    {
        @Override
        public void run()
        {
            // Sent from the Timer thread 3000 ms after scheduling; the handler's NULL_SPEED_MSG
            // case does the reset on the main thread.
            mServiceHandler.sendEmptyMessage(Consts.NULL_SPEED_MSG);
        }

    }

}
