/*
 * Shows a live camera preview next to the map inherited from GoogleMapActivity and records video
 * from it while the map keeps its location handling. A spinner picks one of three layouts (split,
 * video only, map only); the chosen position is kept in state, written to activity preferences in
 * onPause and reapplied in onResume. Recording settings are read from the default shared
 * preferences in onResume and pushed into VideoRecorder each time a recording starts, either from
 * the record button or when the preview surface is created again while isRecording is still set.
 * SurfaceHolderCallback owns the Camera: it opens it when the surface appears, and when the
 * surface goes it ends any recording, passes fullRoute with startTime and stopTime to
 * createJSONFile, and releases the camera.
 */
package net.norridex.axel.activities.google;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import net.norridex.axel.R;
import net.norridex.axel.utils.Consts;
import net.norridex.axel.utils.VideoRecorder;

public class GoogleVideoActivity extends GoogleMapActivity implements
        AdapterView.OnItemSelectedListener {
    private VideoRecorder recorder;
    /**
     * Spinner position of the current layout; onItemSelected and onResume switch on it against the
     * Consts spinner constants.
     */
    private int state;
    private Camera camera;
    private Boolean isRecording = false;
    private SurfaceHolder surfaceHolder;
    private SurfaceView video_surfaceView;
    private ArrayAdapter<String> arrayAdapter;
    /**
     * Width-to-height ratio used by every layout calculation; it starts at 4:3 and is overwritten
     * by the camera preview size in surfaceCreated and by the recording size when recording
     * starts, so later spinner changes use whichever was set last.
     */
    private float aspect = 4.0f / 3.0f;
    private int videoHeight;
    private int videoWidth;
    private int videoBitrate;
    private int videoFramerate;
    private int videoMaxDuration;
    private int videoMaxFileSize;
    private int audioBitrate;
    private int audioSamplingrate;
    private int audioChannels;
    /**
     * Display size read once in onCreate; all layout sizes are derived from it.
     */
    int globalwidth = 0, globalheight = 0;
    /**
     * Lets onItemSelected treat its first callback as the spinner's initial report rather than a
     * user choice.
     */
    private boolean firststart = true;
    GestureDetector gestureDetector;
    SurfaceHolderCallback shc = new SurfaceHolderCallback();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager win = getWindowManager();
        Display disp = win.getDefaultDisplay();
        globalwidth = disp.getWidth();
        globalheight = disp.getHeight();
        video_surfaceView = new SurfaceView(this);
        // Removing and re-adding mapView puts the preview surface before the map in
        // map_linearLayout.
        map_linearLayout.removeView(mapView);
        map_linearLayout.addView(video_surfaceView);
        map_linearLayout.addView(mapView);
        video_changeView.setOnItemSelectedListener(this);
        video_changeView.setVisibility(View.VISIBLE);

        arrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, Consts.States(this));

        arrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        video_changeView.setAdapter(arrayAdapter);

        surfaceHolder = video_surfaceView.getHolder();
        surfaceHolder.addCallback(shc);
        // Push-buffer surfaces are required for camera preview on older platform versions and
        // ignored on newer ones.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        recorder = new VideoRecorder();
        gestureDetector = new GestureDetector(this, new GestureListener());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause reassigns settings to the activity's private preferences before writing the
        // index, so after a pause this reads back the last layout.
        state = settings.getInt("state", 0);

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Preference strings are parsed with Integer.parseInt, so a non-numeric entry throws here;
        // the multipliers turn kbit/s into bit/s, kHz into Hz (default 8 gives 8000), seconds into
        // milliseconds and megabytes into bytes (1 gives 1048576). Zero is the default for both
        // limits.
        videoBitrate = Integer.parseInt(prefs.getString(
                this.getString(R.string.video_br_key), "150")) * 1000;
        videoFramerate = Integer.parseInt(prefs.getString(
                this.getString(R.string.video_fr_key), "30"));
        audioBitrate = Integer.parseInt(prefs.getString(
                this.getString(R.string.audio_br_key), "8")) * 1000;
        audioSamplingrate = Integer.parseInt(prefs.getString(
                this.getString(R.string.audio_sr_key), "8")) * 1000;
        audioChannels = Integer.parseInt(prefs.getString(
                this.getString(R.string.audio_ch_key), "1"));
        videoWidth = Integer.parseInt(prefs.getString(
                this.getString(R.string.video_sz_w_key1), "320"));
        videoHeight = Integer.parseInt(prefs.getString(
                this.getString(R.string.video_sz_h_key1), "240"));
        videoMaxDuration = Integer.parseInt(prefs.getString(
                this.getString(R.string.max_duration_key), "0")) * 1000;
        videoMaxFileSize = Integer.parseInt(prefs.getString(
                this.getString(R.string.max_filesize_key), "0"))
                * 1024
                * 1024;
        ViewGroup.LayoutParams lp;
        // Same layout rules as onItemSelected, reapplied because state may have been restored from
        // preferences. Hidden views are not removed or made invisible; they are shrunk to 1x1
        // pixels.
        switch (state) {
            case Consts.PREF_SPINNER_DEFAULT_STATE:
                lp = video_surfaceView.getLayoutParams();
                // Split view on a screen wider than the aspect: 800x480 gives 1.67 > 1.33, so
                // height = 800 / 2.67 = 300 and width = 400, half the screen. A narrower 480x800
                // screen takes the else branch: width 240, height 180.
                if (globalwidth / (float) globalheight > aspect) {
                    lp.height = (int) (globalwidth / (2.0f * aspect));
                    lp.width = (int) (lp.height * aspect);
                } else {
                    lp.width = globalwidth / 2;
                    lp.height = (int) (lp.width / aspect);
                }
                video_surfaceView.setLayoutParams(lp);
                mapView.setLayoutParams(new LinearLayout.LayoutParams(globalwidth / 2, globalheight));
                break;
            case Consts.PREF_SPINNER_ONLY_VIDEO_STATE:
                lp = video_surfaceView.getLayoutParams();
                // Video only fills the limiting dimension: on 800x480 the height 480 wins and
                // width becomes 640.
                if (globalwidth / (float) globalheight > aspect) {
                    lp.height = globalheight;
                    lp.width = (int) (lp.height * aspect);
                } else {
                    lp.width = globalwidth;
                    lp.height = (int) (lp.width / aspect);
                }
                video_surfaceView.setLayoutParams(lp);
                mapView.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
                break;
            case Consts.PREF_SPINNER_ONLY_MAP_STATE:
                video_surfaceView.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
                mapView.setLayoutParams(new LinearLayout.LayoutParams(globalwidth, globalheight));
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The layout index goes to this activity's private preferences, where onResume picks it up
        // next time.
        settings = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("state", state);
        editor.commit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Only touches that no child view consumed reach here; they all go to the gesture detector
        // for double-tap handling.
        return gestureDetector.onTouchEvent(e);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        // The first callback only selects the saved state; selecting a different position causes a
        // second callback that applies it below. If the saved position is already selected no
        // second callback comes, and the layout set by onResume stays.
        if (firststart) {
            firststart = false;
            video_changeView.setSelection(state);
        } else
            switch (position) {
                case Consts.PREF_SPINNER_DEFAULT_STATE:
                    ViewGroup.LayoutParams lp = video_surfaceView
                            .getLayoutParams();
                    if (globalwidth / (float) globalheight > aspect) {
                        lp.height = (int) (globalwidth / (2.0f * aspect));
                        lp.width = (int) (lp.height * aspect);
                    } else {
                        lp.width = globalwidth / 2;
                        lp.height = (int) (lp.width / aspect);
                    }
                    video_surfaceView.setLayoutParams(lp);
                    mapView.setLayoutParams(new LinearLayout.LayoutParams(
                            globalwidth / 2, globalheight));
                    // Storing the index here is what onPause saves and what onDoubleTap tests.
                    state = 0;
                    break;
                case Consts.PREF_SPINNER_ONLY_VIDEO_STATE:
                    lp = video_surfaceView.getLayoutParams();
                    if (globalwidth / (float) globalheight > aspect) {
                        lp.height = globalheight;
                        lp.width = (int) (lp.height * aspect);
                    } else {
                        lp.width = globalwidth;
                        lp.height = (int) (lp.width / aspect);
                    }
                    video_surfaceView.setLayoutParams(lp);
                    mapView.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
                    state = 1;
                    break;
                case Consts.PREF_SPINNER_ONLY_MAP_STATE:
                    video_surfaceView.setLayoutParams(new LinearLayout.LayoutParams(
                            1, 1));
                    mapView.setLayoutParams(new LinearLayout.LayoutParams(
                            globalwidth, globalheight));
                    state = 2;
                    break;
            }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.map_recordView:
                // Recording is refused with a toast when external storage cannot be written;
                // isRecording is left unchanged.
                if (!Environment.getExternalStorageDirectory().canWrite()) {
                    Toast.makeText(GoogleVideoActivity.this,
                            getString(R.string.insert_sd),
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                if (isRecording) {
                    // The button is disabled while the recorder and camera change hands and
                    // re-enabled once the switch is done.
                    map_recordView.setEnabled(false);
                    recorder.stop();
					/* time of video end */
                    stopTime = System.currentTimeMillis();
                    try {
                        // Takes the camera back from the recorder after stop; if this fails the
                        // error is only printed and startPreview is still called.
                        camera.reconnect();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    camera.startPreview();
                    /* Create GPS-data file */
                    createJSONFile(fullRoute, startTime, stopTime);
                    map_recordView.setEnabled(true);
                    map_recordView.setImageResource(R.drawable.record_off);
                    // The flag flips only at the end, after the stop sequence finished without an
                    // uncaught exception.
                    isRecording = !isRecording;
                } else {
                    map_recordView.setEnabled(false);

                    // The preview must stop and the camera be unlocked before the recorder can use
                    // it.
                    camera.stopPreview();
                    camera.unlock();
                    recorder.setCamera(camera);
                    /* Set output format */
                    try {
                        // Each recorder setting has its own try block, so a failing setting shows
                        // a toast and the remaining settings and start are still attempted.
                        recorder.setOutputFormat();
                    } catch (Exception e) {
                        Toast.makeText(GoogleVideoActivity.this,
                                getString(R.string.params_error1),
                                Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                    /* Set video size */
                    try {
                        recorder.setVideoSize(videoWidth, videoHeight);
                    } catch (Exception e) {
                        Toast.makeText(GoogleVideoActivity.this,
                                getString(R.string.params_error2),
                                Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }

                    /* Set encoder */
                    try {
                        recorder.setEncoder();
                    } catch (Exception e) {
                        Toast.makeText(GoogleVideoActivity.this,
                                getString(R.string.params_error1),
                                Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }

                    /* Set max duration times and file size */
                    try {
                        recorder.setMax(videoMaxDuration, videoMaxFileSize);
                    } catch (Exception e) {
                        Toast.makeText(GoogleVideoActivity.this,
                                getString(R.string.params_error3),
                                Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                    recorder.setPreview(surfaceHolder.getSurface());
                    /* Set oriented the best video preview */
                    aspect = videoWidth / (float) (videoHeight);
                    ViewGroup.LayoutParams lp = video_surfaceView.getLayoutParams();
                    if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                        lp.height = video_surfaceView.getHeight();
                        lp.width = (int) (lp.height / aspect);
                    } else {
                        lp.width = video_surfaceView.getWidth();
                        lp.height = (int) (lp.width / aspect);
                    }
                    video_surfaceView.setLayoutParams(lp);
                    /* Create dirs for files and video. When start a new day */
                    storagedir = Consts.storagedir
                            + String.format("%1$tY.%1$tm.%1$td",
                            Calendar.getInstance());
                    File saveDir = new File(storagedir);
                    if (!saveDir.exists())
                        saveDir.mkdirs();
					/* Set video save path, start recording, set time */
                    startTime = System.currentTimeMillis();
                    // The file name is the start time in milliseconds, so two recordings in the
                    // same directory do not share a name unless started within the same
                    // millisecond.
                    recorder.start(storagedir + "/"
                            + String.valueOf(startTime) + ".mp4");
                    map_recordView.setEnabled(true);
                    map_recordView.setImageResource(R.drawable.record_on);
                    isRecording = !isRecording.booleanValue();
                }
                break;
            case R.id.map_ImHere:
                // Toggles goTo; only when it is switched on does the map jump to the last known
                // location, and only if mLocation has been set.
                if (goTo) {
                    goTo = false;
                } else if (!goTo) {
                    goTo = true;
                    if (mLocation != null) {
                        mapController.animateTo(mLocation);
                    }
                }
                break;
        }
    }

    /**
     * Ties the camera's lifetime to the preview surface; the instance is also registered as the
     * camera's preview callback.
     */
    class SurfaceHolderCallback implements SurfaceHolder.Callback, Camera.PreviewCallback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // surfaceDestroyed always sets camera to null, so a new surface normally opens the
            // camera again here.
            if (camera == null) {
                try {
                    camera = Camera.open();
                } catch (Exception e) {
                    // On open failure the activity is finished and a long toast shows the error
                    // text.
                    GoogleVideoActivity.this.finish();
                    Toast.makeText(
                            GoogleVideoActivity.this,
                            "Camera.open() error: "
                                    + e.getLocalizedMessage()
                                    + " Перезапустите устройство!",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // The recorder is opened only after the camera opened; surfaceDestroyed closes it.
                recorder.open();
                try {
                    camera.setPreviewDisplay(holder);
                    camera.setPreviewCallback(this);
                } catch (IOException e) {
                    Toast.makeText(GoogleVideoActivity.this,
                            "Set preview error. " + e.getLocalizedMessage(),
                            Toast.LENGTH_SHORT).show();
                    // Without a preview display the camera is released and nulled so the next
                    // surfaceCreated retries the open.
                    camera.release();
                    camera = null;
                    return;
                }
            }
            /* Set oriented the best video preview */
            Camera.Size previewSize = camera.getParameters().getPreviewSize();
            // Preview 640x480 gives aspect 1.33; in portrait the display is turned 90 degrees and
            // the width is derived from the height, in landscape the height from the width.
            aspect = previewSize.width / ((float) previewSize.height);
            ViewGroup.LayoutParams lp = video_surfaceView.getLayoutParams();
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                camera.setDisplayOrientation(90);
                lp.height = video_surfaceView.getHeight();
                lp.width = (int) (lp.height / aspect);
            } else {
                camera.setDisplayOrientation(0);
                lp.width = video_surfaceView.getWidth();
                lp.height = (int) (lp.width / aspect);
            }
            video_surfaceView.setLayoutParams(lp);
            camera.startPreview();

            // surfaceDestroyed stops the recorder but leaves isRecording set, so a new surface on
            // this instance starts a fresh recording in a new file with a new startTime. This
            // repeats the start branch of onClick, and any exception not caught inside is shown as
            // a recorder error.
            if (isRecording) {     // if rotate or if screen is turn off
                try {
                    camera.stopPreview();
                    camera.unlock();
                    recorder.setCamera(camera);
                    /* Set output format */
                    try {
                        recorder.setOutputFormat();
                    } catch (Exception e) {
                        Toast.makeText(GoogleVideoActivity.this,
                                getString(R.string.params_error1),
                                Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                    /* Set video size */
                    try {
                        recorder.setVideoSize(videoWidth, videoHeight);
                    } catch (Exception e) {
                        Toast.makeText(GoogleVideoActivity.this,
                                getString(R.string.params_error2),
                                Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }

                    /* Set encoder */
                    try {
                        recorder.setEncoder();
                    } catch (Exception e) {
                        Toast.makeText(GoogleVideoActivity.this,
                                getString(R.string.params_error1),
                                Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }

                    /* Set max duration times and file size */
                    try {
                        recorder.setMax(videoMaxDuration, videoMaxFileSize);
                    } catch (Exception e) {
                        Toast.makeText(GoogleVideoActivity.this,
                                getString(R.string.params_error3),
                                Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                    recorder.setPreview(surfaceHolder.getSurface());
                    /* Set oriented the best video preview */
                    aspect = videoWidth / (float) (videoHeight);
                    lp = video_surfaceView.getLayoutParams();
                    if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                        lp.height = video_surfaceView.getHeight();
                        lp.width = (int) (lp.height / aspect);
                    } else {
                        lp.width = video_surfaceView.getWidth();
                        lp.height = (int) (lp.width / aspect);
                    }
                    video_surfaceView.setLayoutParams(lp);
                    /* Create dirs for files and video. When start a new day */
                    storagedir = Consts.storagedir
                            + String.format("%1$tY.%1$tm.%1$td",
                            Calendar.getInstance());
                    File saveDir = new File(storagedir);
                    if (!saveDir.exists())
                        saveDir.mkdirs();
					/* Set video save path, start recording, set time */
                    startTime = System.currentTimeMillis();
                    recorder.start(storagedir + "/"
                            + String.valueOf(startTime) + ".mp4");
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(GoogleVideoActivity.this,
                            "Recorder error: " + e.getLocalizedMessage(),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
            // While recording the camera is unlocked and held by the recorder, so the preview is
            // only restarted when idle; stop and start are caught separately so a failed stop does
            // not prevent the start.
            if (!isRecording) {
                try {
                    camera.stopPreview();
                } catch (Exception e) {
                    Toast.makeText(GoogleVideoActivity.this,
                            "Cannot stop preview: " + e.getLocalizedMessage(),
                            Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                try {
                    camera.startPreview();
                } catch (Exception e) {
                    Toast.makeText(GoogleVideoActivity.this,
                            "Cannot start preview: " + e.getLocalizedMessage(),
                            Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // An active recording is ended and its route data written before the camera is
            // released; isRecording is deliberately not cleared.
            if (isRecording) {
                recorder.stop();
                stopTime = System.currentTimeMillis();
                try {
                    camera.reconnect();
                } catch (IOException e) {
                    Toast.makeText(GoogleVideoActivity.this,
                            "camera.reconnect() error: " + e.getLocalizedMessage(),
                            Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                camera.startPreview();
                /* Create GPS-data file */
                createJSONFile(fullRoute, startTime, stopTime);
            }
            // The recorder is closed and the camera released on every destroy, recording or not.
            recorder.close();
            if (camera != null) {
                camera.stopPreview();
                // The callback is cleared before release so no frame is delivered to this object
                // after the camera is gone.
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true makes gestureDetector report ACTION_DOWN as consumed to onTouchEvent.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Outside video-only mode, a double tap on the left half of the screen switches to
            // video only (position 1); in video-only mode any double tap returns to split view
            // (position 0). setSelection triggers onItemSelected, which applies the layout and
            // updates state.
            if (state != 1) {
                if (e.getX() < globalwidth / 2)
                    video_changeView.setSelection(1);
            } else
                video_changeView.setSelection(0);
            return true;
        }
    }
}
