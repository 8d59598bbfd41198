/*
 * Shows the camera preview in a single app-wide view that owns a static Camera. The surface
 * callbacks run the camera's life: surfaceCreated opens it, surfaceChanged attaches the holder,
 * sets the preview size and focus once for each opened camera and starts the preview, and
 * surfaceDestroyed stops and releases it. Each callback checks MyService.mRecordingStatus: while a
 * recording runs, the camera is left open and untouched, and surfaceDestroyed only stops
 * MyVideoActivity's cyclic timer. Orientation changes come from MySensorEventListener through
 * MyOrientationListener, and getInstanse registers for them only while auto-rotation is on. The
 * inPreview and cameraConfigured flags carry preview state from one callback to the next.
 */
package net.norridex.axel.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.IOException;

import net.norridex.axel.activities.maps.MyVideoActivity;
import net.norridex.axel.services.MyOrientationListener;
import net.norridex.axel.services.MySensorEventListener;
import net.norridex.axel.services.MyService;
import net.norridex.axel.utils.Consts;
import net.norridex.axel.utils.S;

/**
 * Calls that need a newer API are guarded by Build.VERSION checks at runtime, so the lint warning
 * is suppressed.
 */
@SuppressLint("NewApi")
public class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback, MyOrientationListener {

    /**
     * Created on the first getInstanse call; later calls reuse it and ignore the context they pass
     * for construction.
     */
    private static MySurfaceView instance;
    /**
     * Static and set only in the constructor, so it keeps the context from the first getInstanse
     * call; used for toasts and the window service.
     */
    private static Context mContext;

	/**
	 * True only between a successful startPreview and the next stopPreview; it keeps stopPreview
	 * from being called on a preview that is not running.
	 */
	private boolean inPreview = false;
    /**
     * Reset whenever a camera is opened and set once its parameters are applied; surfaceChanged
     * starts the preview only while it is true.
     */
    private boolean cameraConfigured = false;
    private SurfaceHolder mHolder;

    /**
     * Static, so the camera outlives the surface while a recording runs; it is null when no camera
     * is open or after a failed open or release, and getCamera can return null.
     */
    private static Camera mCamera;
    /**
     * Last display rotation in degrees. It starts at 0, so a first orientation callback at
     * ROTATION_0 changes nothing.
     */
    private int mRotation;
    /**
     * Preview size last applied; below API 14 onOrientationChanged swaps width and height for
     * portrait rotations.
     */
    private int mHeight;
    private int mWidth;
    private static MySensorEventListener mMySensorEventListener;

    private MySurfaceView(Context context) {
        super(context);

        mContext = context;

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);

        // SURFACE_TYPE_PUSH_BUFFERS (obsolete since API 11)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        else
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

    }

    /**
     * On every call, not only the first, the listener registration is brought in line with the
     * current auto-rotation setting, so calling this again after the setting changes applies it.
     */
    public static MySurfaceView getInstanse(Context context){
        if (instance == null){
            instance = new MySurfaceView(context);
        }

        // Если Автоповорот - регистрируемся
        if (S.prefAutoRotationState.equals(Consts.AUTOROTATION_STATE_TRUE)) {
            mMySensorEventListener = MySensorEventListener.getInstance();
            mMySensorEventListener.startListening(instance);
            // Иначе - отключаемся (независимо от того, включались ли мы ранее)
        } else {
            // The listener is fetched only while auto-rotation is on; if it never was, there is
            // nothing to stop.
            if (mMySensorEventListener != null) {
                mMySensorEventListener.stopListening(instance);
            }
        }

        return instance;
    }

    public Camera getCamera(){
        return mCamera;
    }

    /**
     * Picks the supported preview size with the largest area that fits in both dimensions.
     * Example: for a 800x480 surface with 640x480, 1280x720 and 320x240 supported, 1280x720 is too
     * large, and 640x480 (area 307200) beats 320x240 (76800).
     */
    private Camera.Size getBestPreviewSize(int width, int height,
                                           Camera.Parameters parameters) {
        Camera.Size result = null;

        // Проверяем версию (2.0+) и наличие параметров
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR && parameters != null) {
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                if (size.width <= width && size.height <= height) {
                    if (result == null) {
                        result = size;
                    } else {
                        int resultArea = result.width * result.height;
                        int newArea = size.width * size.height;

                        // The comparison is strict, so of two fitting sizes with equal area the
                        // one listed first is kept.
                        if (newArea > resultArea) result = size;
                    }
                }
            }
        }

        // Если ни один из поддерживаемых размеров не подошёл, то применяем установленный
        if (result == null) {
            // Falls back to the camera's current preview size, which needs mCamera to be open.
            result = mCamera.getParameters().getPreviewSize();
        }

        return result;
    }

    // Этот блок вызывается до SurfaceChanged
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // Если видео не записывается и камера не открыта - открываем
        if (!MyService.mRecordingStatus && mCamera == null) {
            try {
                // Camera.open() opens the default back-facing camera; if it throws, mCamera stays
                // null and the toast asks for a restart.
                mCamera = Camera.open();
                // a new camera gets its size and focus at the next surfaceChanged
                cameraConfigured = false;

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(mContext,
                        "Camera.open() error: "+e.getLocalizedMessage() +" Restart the device!", Toast.LENGTH_LONG).show();
            }
        }
    }

    // Вызывается при удалении Surface: освобождаем камеру, если видео не записывается
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        // Если мы записываем видео - камеру не трогаем, только останавливаем цикличную задачу
        if (MyService.mRecordingStatus) {
            // stop cyclic task
            if (MyVideoActivity.mCyclicTimer != null) {
                // The recorder keeps the camera, but the cyclic task is cancelled and its flag
                // cleared so it can be started again later.
                MyVideoActivity.mCyclicTimer.cancel();

            }

            MyVideoActivity.mIsCyclicTaskStarted = false;
        }

        // Если мы не записываем видео, то
        if (!MyService.mRecordingStatus && mCamera != null) {
            if (inPreview) {
                mCamera.stopPreview();
                inPreview = false;
            }

            // The preview callback is cleared before release, and mCamera is set to null so the
            // next surfaceCreated opens a new camera.
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    // вызывается после SurfaceCreated и при каждом изменении Surface
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        // Во время записи изменения ни на что не влияют
        if (mHolder.getSurface() != null && !MyService.mRecordingStatus) {
            // stop preview before making changes
            try {
                // The preview must stop before the display or parameters change; a failure here is
                // ignored so the steps below still run.
                if (inPreview) {
                    mCamera.stopPreview();
                    inPreview = false;
                }
            } catch (Exception e) {}

            try {
                // If the display cannot be attached, the camera is released and set to null and no
                // preview starts; the next surfaceCreated opens it again.
                mCamera.setPreviewDisplay(mHolder);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(mContext, "Set preview error. (IOException) "+ e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                mCamera.release();
                mCamera = null;
                return;
            } catch (RuntimeException e) {
                e.printStackTrace();
                Toast.makeText(mContext, "Set preview error. (RuntimeException) "+ e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                if (mCamera != null) {
                    mCamera.release();
                    mCamera = null;
                }
                return;
            }

            // Size and focus are set only once per opened camera. Later surface changes just
            // reattach the display and restart the preview.
            if (!cameraConfigured) {
                // Runs once for each opened camera; later surface changes skip straight to
                // restarting the preview.
                Camera.Parameters parameters = mCamera.getParameters();
                Camera.Size size = getBestPreviewSize(width, height, parameters);
                // The chosen size and S.prefSpinnerState are passed to
                // MyVideoActivity.correctPreview before the parameters are applied.
                MyVideoActivity.correctPreview(size.width, size.height,
                        S.prefSpinnerState);

                if (size != null) {
                    parameters.setPreviewSize(size.width, size.height);
                    // onOrientationChanged swaps these below API 14
                    mWidth = size.width;
                    mHeight = size.height;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR && parameters != null) {
                        // Infinity focus is set only if the camera lists it; otherwise the focus
                        // mode is left as it is.
                        if ( parameters.getSupportedFocusModes().contains(
                                Camera.Parameters.FOCUS_MODE_INFINITY)) {
                            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                        }
                    }

                    // Parameters are applied before cameraConfigured is set, so the preview below
                    // starts at the chosen size.
                    mCamera.setParameters(parameters);
                    cameraConfigured = true;
                }
            }

            // If startPreview throws, inPreview stays false and only a toast is shown.
            if (cameraConfigured) {
                if (mCamera != null) {
                    try {
                        mCamera.startPreview();
                        inPreview = true;
                    } catch (Exception e) {
                        Toast.makeText(mContext, "Cannot start preview: (Exception) "+ e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    // Работает только для версии 2.2 и выше.
    @Override
    public void onOrientationChanged() {
        // setDisplayOrientation needs API 8 (FROYO), so older devices and a closed camera return
        // at once.
        if (mCamera == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) return;

        // Locking on the camera object keeps overlapping orientation callbacks from changing the
        // preview at the same time.
        synchronized (mCamera) {
            WindowManager windowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();

            // Определяем текущий угол поворота экрана (0, 90, 180 или 270)
            int rotation = 0;
            // Turns the display rotation constant into degrees; an unknown value leaves 0.
            switch (display.getRotation()) {
                case Surface.ROTATION_0: //0
                    rotation = 0;
                    break;
                case Surface.ROTATION_90: // 1
                    rotation = 90;
                    break;
                case Surface.ROTATION_180: // 2
                    rotation = 180;
                    break;
                case Surface.ROTATION_270: // 3
                    rotation = 270;
                    break;
                default:
                    break;
            }

            // Если поворот изменился относительно предыдущего - перестраиваем превью
            if (mRotation != rotation ) {
                // Nothing happens unless the rotation differs from the last one seen.
                mRotation = rotation;

                // Начиная с Android 4.0
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    // Системная ф-я - установить
                    mCamera.setDisplayOrientation(rotation);
                } else if (!MyService.mRecordingStatus) {
                    // Иначе перезапускаем превью вручную

                    try {
                        if (inPreview) {
                            mCamera.stopPreview();
                            inPreview = false;
                        }
                    } catch (Exception e) {
                        Toast.makeText(mContext, "Cannot stop preview: (Exception) "+ e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }

                    try {
                        Camera.Parameters parameters = mCamera.getParameters();
                        // Portrait rotations 0 and 180 swap width and height and use display
                        // orientations 90 and 270, while landscape 90 and 270 keep the size and
                        // use 0 and 180. Example: a 640x480 preview at ROTATION_0 becomes 480x640,
                        // and a later ROTATION_180 swaps it back to 640x480.
                        switch (display.getRotation()) {
                            case Surface.ROTATION_0:
                                int tmp1 = mWidth;
                                mWidth = mHeight;
                                mHeight = tmp1;
                                mCamera.setDisplayOrientation(90);
                                break;
                            case Surface.ROTATION_90:
                                mCamera.setDisplayOrientation(0);
                                break;
                            case Surface.ROTATION_180:
                                int tmp2 = mWidth;
                                mWidth = mHeight;
                                mHeight = tmp2;
                                mCamera.setDisplayOrientation(270);
                                break;
                            case Surface.ROTATION_270:
                                mCamera.setDisplayOrientation(180);
                                break;
                        }
                        // set preview size and make any resize, rotate or
                        // reformatting changes here
                        parameters.setPreviewSize(mWidth, mHeight);
                        // assign parameters and start preview
                        mCamera.setParameters(parameters);
                    } catch (Exception e) {
                        // Failures here are only printed; the preview is still reattached and
                        // restarted below.
                        e.printStackTrace();
                    }

                    try {
                        // The holder is attached again before startPreview so the rebuilt preview
                        // draws on this surface.
                        mCamera.setPreviewDisplay(mHolder);
                        mCamera.startPreview();
                        inPreview = true;
                    } catch (Exception e) {
                        Toast.makeText(mContext, "Cannot start preview: (Exception) "+ e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }

            }
        }
    }
}
