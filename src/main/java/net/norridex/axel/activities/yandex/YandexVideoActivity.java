package net.norridex.axel.activities.yandex;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import net.norridex.axel.R;
import net.norridex.axel.utils.Consts;
import net.norridex.axel.utils.VideoRecorder;

import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * The Class YandexVideoActivity is a videorecorder for Yandex maps.
 * 
 * It uses the {@link VideoRecorder} class to perform actual recording. The
 * camera preview and the recording are shown in a separate {@link SurfaceView}
 * placed next to the map.
 * 
 * Initial screen state is a SurfaceView and a MapView. When a user wants to
 * change it, he can either tap the state switch, or make a double-tap on the
 * screen: in the video-only state it returns to the two-screen state, otherwise
 * a double-tap on the left half switches to the video-only state.
 * 
 * screen state is persisted between onPause() / onResume().
 * 
 */

public class YandexVideoActivity extends YandexMapActivity implements
		OnItemSelectedListener {
	
    /** The video surface view. */
    private SurfaceView video_surfaceView; // Расположение для вывода изображения с камеры
    
    /**
     * Left true by surfaceDestroyed, so a recording cut off when the surface is lost restarts in
     * surfaceCreated on the next surface. It is flipped only at the end of the record button
     * branch.
     */
    private Boolean isRecording = false; // Записываем ли видео?
    private SurfaceHolder surfaceHolder; // The SurfaceHolder 
    private ArrayAdapter<String> arrayAdapter;
    private Camera camera;
    private VideoRecorder recorder; // Implementation class

    /**
     * Width/height ratio of the frame, 4/3 ≈ 1.333 until surfaceCreated reads the preview size.
     * Starting a recording replaces it with videoWidth / videoHeight.
     */
    private float aspect = 4f/3f; // current preview aspect - used to resize SurfaceView
    /**
     * Set once in onCreate from the default display, and used by every layout computation below.
     */
    int globalwidth = 0; // Таким образом мы получаем значение ширины экрана в пикселах
    int globalheight = 0; // Таким образом мы получаем значение высоты экрана в пикселах
    /**
     * Also the spinner position, so values outside 0..2 match no layout branch.
     */
    private int state; // (0) Карта и видео, (1) Видео, (2) Карта.
    private int videoBitrate; // Видео битрейт
    private int videoFramerate; // Кадры в секунду
    private int videoWidth;   // Ширина видео
    private int videoHeight;  // Высота видео
    private int audioBitrate; //  Аудио битрейт
    private int audioSamplingrate; // Аудио частота дискретизации
    private int audioChannels; // Количество каналов аудио.
    private int videoMaxDuration; // Максимальное время записи видео.
    private int videoMaxFileSize; // Максимальный размер файла

    /** Set until the first onItemSelected() call, which restores the saved
     * state in the switch instead of applying the selected position. */
    private boolean firststart=true;
	SurfaceHolderCallback shc = new SurfaceHolderCallback();
    
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * net.norridex.axel.activities.yandex.YandexMapActivity#onCreate(android
	 * .os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final WindowManager win = getWindowManager();
		final Display disp = win.getDefaultDisplay();
		globalwidth = disp.getWidth(); // Таким образом мы получаем значение ширины экрана в пикселах
		globalheight = disp.getHeight(); // Таким образом мы получаем значение высоты экрана в пикселах
		video_surfaceView = new SurfaceView(this);
		// The map is removed and added again so that the video surface comes first (left or top)
		// in the layout. The double-tap rule in GestureListener relies on this order.
		map_linearLayout.removeView(mapView);
		map_linearLayout.addView(video_surfaceView);
		map_linearLayout.addView(mapView);
		video_changeView.setOnItemSelectedListener(this);		
		video_changeView.setVisibility(View.VISIBLE);
	    arrayAdapter = new ArrayAdapter<String>(this, 
	    		android.R.layout.simple_spinner_item, Consts.States(this));
	    arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    video_changeView.setAdapter(arrayAdapter);
	    surfaceHolder = video_surfaceView.getHolder();
	    surfaceHolder.addCallback(shc);
		// Push buffers are required for camera preview surfaces on older platform versions.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		recorder = new VideoRecorder(); // Our video recorder implementation 
		gestureDetector = new GestureDetector(this, new GestureListener());
	}

	@Override
	protected void onResume() {
		super.onResume();
		state = settings.getInt("state", 0);  // (0) Карта и видео, (1) Видео, (2) Карта.
		// Считываем настройки записи видео из настроек
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Stored values are in kbit/s, kHz, seconds and megabytes, so they are scaled here. For
        // example "150" gives 150000 bit/s and "8" kHz gives 8000 Hz. A stored string that is not
        // a number makes parseInt throw here.
        videoBitrate = Integer.parseInt(prefs.getString(getString(R.string.video_br_key), "150")) * 1000;
        videoFramerate = Integer.parseInt(prefs.getString(getString(R.string.video_fr_key), "30"));
        audioBitrate = Integer.parseInt(prefs.getString(getString(R.string.audio_br_key), "8")) * 1000;
        audioSamplingrate = Integer.parseInt(prefs.getString(getString(R.string.audio_sr_key), "8")) * 1000;
        audioChannels = Integer.parseInt(prefs.getString(getString(R.string.audio_ch_key), "1"));
        videoWidth = Integer.parseInt(prefs.getString(getString(R.string.video_sz_w_key1), "320"));
        videoHeight = Integer.parseInt(prefs.getString(getString(R.string.video_sz_h_key1), "240"));
        videoMaxDuration = Integer.parseInt(prefs.getString(getString(R.string.max_duration_key), "0")) * 1000;
        // For example 10 MB gives 10 * 1024 * 1024 = 10485760 bytes. A value of 2048 or more
        // exceeds int and wraps.
        videoMaxFileSize = Integer.parseInt(prefs.getString(getString(R.string.max_filesize_key), "0")) * 1024 * 1024;
// Если телефон в первом режиме (На карте - видео)
		if (state == 0) {
			final ViewGroup.LayoutParams lp1 = video_surfaceView.getLayoutParams();
			// The screen is wider than the frame. The surface takes half the width. For example,
			// 800x480 at 4/3 gives height 800 / 2.667 = 300 and width 400.
			if (((float) globalwidth / globalheight) > aspect) { // landscape
				lp1.height = (int) ((globalwidth / (2 * aspect)));
				lp1.width = (int) (lp1.height * aspect);
			} else { // portrait
				// On 480x800 this gives width 240 and height 240 / 1.333 = 180.
				lp1.width = globalwidth / 2;
				lp1.height = (int) (lp1.width / aspect);
			}
			video_surfaceView.setLayoutParams(lp1); 
			mapView.setLayoutParams(new LinearLayout.LayoutParams(globalwidth / 2, globalheight));
// Если телефон во втором режиме (Видео)
		} else if (state == 1) {
			final ViewGroup.LayoutParams lp2 = video_surfaceView.getLayoutParams();
			// On 800x480 this gives 640x480, letterboxed to the frame ratio.
			if (((float) globalwidth / globalheight) > aspect) { // landscape
				lp2.height = globalheight;
				lp2.width = (int) (lp2.height * aspect);
			} else { // portrait
				lp2.width = globalwidth;
				lp2.height = (int) (lp2.width / aspect);
			}
			video_surfaceView.setLayoutParams(lp2);
			// The map is shrunk to 1x1 rather than removed, so switching back only needs new
			// layout params.
			mapView.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
// Если телефон во третьем режиме (Карта)
		} else if (state == 2) {
			// Shrinking instead of hiding keeps the surface created, so the camera and any
			// recording are not torn down.
			video_surfaceView.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
			mapView.setLayoutParams(new LinearLayout.LayoutParams(globalwidth, globalheight));
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
        // Сохраняем режим экрана
        settings = getPreferences(MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putInt("state", state);
        editor.commit();
	}
	
	/**
	 * Gesture detection (used to process double-tap events).
	 */
	GestureDetector gestureDetector;
	
    /**
     * Gesture Detection.
     */
    private class GestureListener extends SimpleOnGestureListener {
            @Override
            public boolean onDown(final MotionEvent e) {
                    // Returning true from onDown lets the detector see the rest of the gesture, so
                    // double-taps are recognised.
                    return true;
            }

            @Override
            public boolean onDoubleTap(final MotionEvent e) {
        		// In states 0 and 2, only a double-tap on the left half, where the video sits,
        		// switches to video only. The right half does nothing.
        		if (state != 1) { // (0) Карта и видео, (1) Видео, (2) Карта.
        			if (e.getX() < globalwidth / 2)
        				// Меняем режим на 1(видео)
        				video_changeView.setSelection(1); // onItemSelected
        		} else
        			// Меняем режим на 0(карта и видео), из 1(видео.)
        			video_changeView.setSelection(0); // onItemSelected
            	return true;
            }
    }; // gesture listener end
 
    /**
     * Receives only touches that no child view consumed.
     */
    public boolean onTouchEvent(final MotionEvent e) {
            return gestureDetector.onTouchEvent(e);
    } 
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view,
			int position, long id) {
		// The spinner reports its initial position 0 once the adapter is set. That first call is
		// used to show the saved state instead. If state is not 0, setSelection triggers a second
		// call that applies the layout again.
		if (firststart) { // Выход если первый запуск
			firststart = false; // значение первый старт-фалшь.
			video_changeView.setSelection(state); // (0) Карта и видео, (1) Видео, (2) Карта.
			return;
		}
		// The position is stored directly as state, so the order of Consts.States entries must
		// match 0, 1 and 2. The layouts here must stay in step with onResume.
		switch (position) {
		case Consts.PREF_SPINNER_DEFAULT_STATE: // Карта и видео
			final ViewGroup.LayoutParams lp1 = video_surfaceView.getLayoutParams();
			if (((float) globalwidth / globalheight) > aspect) { // landscape
				lp1.height = (int) ((globalwidth / (2 * aspect)));
				lp1.width = (int) (lp1.height * aspect);
			} else { // portrait
				lp1.width = globalwidth / 2;
				lp1.height = (int) (lp1.width / aspect);
			}
			video_surfaceView.setLayoutParams(lp1);
			mapView.setLayoutParams(new LinearLayout.LayoutParams(globalwidth / 2, globalheight));
			state = 0;
			break;
		case Consts.PREF_SPINNER_ONLY_VIDEO_STATE: // Видео
			ViewGroup.LayoutParams lp2 = video_surfaceView.getLayoutParams();
			if (((float) globalwidth / globalheight) > aspect) { //Если кадр в ландшафтной.
				lp2.height = globalheight;
				lp2.width = (int) (lp2.height * aspect);
			} else { // Если кадр НЕ в ландшафтной.
				lp2.width = globalwidth;
				lp2.height = (int) (lp2.width / aspect);
			}
			video_surfaceView.setLayoutParams(lp2);
			mapView.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
			state = 1;
			break;
		case Consts.PREF_SPINNER_ONLY_MAP_STATE: // Карта
			video_surfaceView.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
			mapView.setLayoutParams(new LinearLayout.LayoutParams(globalwidth, globalheight));
			state = 2;
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {	
	}

	/**
	 * Owns the camera. It is opened when the surface appears and released when the surface goes.
	 */
	class SurfaceHolderCallback implements Callback, PreviewCallback {
// Выполняется если появилось изображение. Использовуется для запуска камеры и видеосъемки.
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Reuses an already open camera instead of opening it again.
			if (camera == null) {
		        try {
		        	camera = Camera.open(); // Запускаем камеру
		        } catch (Exception e) {
		            finish() ;
		        	Toast.makeText(YandexVideoActivity.this,
							"Camera.open() error: " + e.getLocalizedMessage() + " Перезапустите устройство!",
							Toast.LENGTH_LONG).show();
		            return;
		        }
				// Opened only together with a freshly opened camera. surfaceDestroyed closes it
				// every time.
				recorder.open();			
				try {
					camera.setPreviewDisplay(holder);
					camera.setPreviewCallback(this);
				} catch (IOException e) {
					Toast.makeText(
							YandexVideoActivity.this,
							"Set preview error. " + e.getLocalizedMessage(),
							Toast.LENGTH_SHORT).show();
					// Leaves camera null, so surfaceDestroyed skips the release.
					camera.release();
					camera = null;
					return;
				}
			}		
			// Вычисляем и устанавливаем размер preview
			final Size previewSize = camera.getParameters().getPreviewSize();
			// For example, a 640x480 preview gives 1.333.
			aspect = (float) previewSize.width / previewSize.height;

			final ViewGroup.LayoutParams lp = video_surfaceView.getLayoutParams();
			// In portrait the frame is shown turned by 90 degrees. The width is therefore derived
			// from the height: 400 / 1.333 = 300.
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
				// portrait
				camera.setDisplayOrientation(90); // Поворот кадра на 90
				lp.height = video_surfaceView.getHeight();
				lp.width = (int) (lp.height / aspect);
			} else {
				// landscape
				camera.setDisplayOrientation(0); // Поворот кадра на 0
				lp.width = video_surfaceView.getWidth();
				lp.height = (int) (lp.width / aspect);
			}
			video_surfaceView.setLayoutParams(lp);
			camera.startPreview();
			// Restarts an interrupted recording into a new file named by a new start time.
			if (isRecording)
// пробуем продолжить запись для новой поверхности
				{
					try {
						// Preview stops and the camera is unlocked before it is handed to the
						// recorder. Each setting below has its own try block, so one failing
						// setting shows a toast and the rest still apply.
						camera.stopPreview();
						camera.unlock();
						recorder.setCamera(camera);
// пробуем сохранить настройки.
						try {
							recorder.setOutputFormat();
						} catch (Exception e) {
							Toast.makeText(YandexVideoActivity.this,
									getString(R.string.params_error1),
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
						try {
							recorder.setVideoSize(videoWidth, videoHeight);
						} catch (Exception e) {
							Toast.makeText(YandexVideoActivity.this,
									getString(R.string.params_error2),
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
						try {
							recorder.setEncoder();
						} catch (Exception e) {
							Toast.makeText(YandexVideoActivity.this,
									getString(R.string.params_error1),
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
						try {
// Установка времени видео, и размера файла.
							recorder.setMax(videoMaxDuration, videoMaxFileSize);
						} catch (Exception e) {
							Toast.makeText(YandexVideoActivity.this,
									getString(R.string.params_error3),
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
						recorder.setPreview(surfaceHolder.getSurface()); // Находим объект для показа поверхности.
						// The surface now follows the recorded size, for example 320x240 gives
						// 1.333.
						aspect = (float) videoWidth / videoHeight;
						final ViewGroup.LayoutParams lp1 = video_surfaceView.getLayoutParams();
						if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) { // portrait
							lp1.height = video_surfaceView.getHeight();
							lp1.width = (int) (lp1.height / aspect);
						}
						else { // landscape
							lp1.width = video_surfaceView.getWidth();
							lp1.height = (int) (lp1.width / aspect);
						}
						video_surfaceView.setLayoutParams(lp1);
// Создание названия папки, и название файла
						storagedir = Consts.storagedir + String.format("%1$tY.%1$tm.%1$td", Calendar.getInstance());
						final File saveDir = new File(storagedir);
						// если папка не существует, создаем её
						if (!saveDir.exists())
							saveDir.mkdirs();
						// The same startTime names the file and later goes into the JSON file, so
						// the two stay matched.
						startTime = System.currentTimeMillis();
						recorder.start(storagedir + "/" + String.valueOf(startTime) + ".mp4"); // Начало записи штатной камеры.
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(YandexVideoActivity.this,
								"Recorder error: " + e.getLocalizedMessage(),
								Toast.LENGTH_SHORT).show();
					}
				}
		}		
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // While recording, the recorder holds the camera, so the preview is restarted only
            // when idle.
            if (!isRecording) {
               try { 
                   camera.stopPreview();
               } catch (Exception e) {
                   Toast.makeText(YandexVideoActivity.this,
                        "Cannot stop preview: " + e.getLocalizedMessage(),
                        Toast.LENGTH_SHORT).show();
                   e.printStackTrace();
               }
               try {
                   camera.startPreview();
               } catch (Exception e) {
                    Toast.makeText(YandexVideoActivity.this,
                        "Cannot start preview: " + e.getLocalizedMessage(),
                        Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
               }
            }
        }
 // Поверхность уничтожена: завершаем запись и освобождаем камеру
		public void surfaceDestroyed(SurfaceHolder holder) {
			if (isRecording) {
				// Stops recording and takes the camera back from the recorder, then writes the
				// JSON file for startTime..stopTime. isRecording stays set.
				recorder.stop();
				stopTime = System.currentTimeMillis();
				try {
					camera.reconnect(); // Попытка запустить камеру по новой.
				} catch (IOException e) {
					Toast.makeText(YandexVideoActivity.this,
							"camera.reconnect() error: " + e.getLocalizedMessage(),
							Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				camera.startPreview();
		    	createJSONFile(fullRoute, startTime, stopTime); // Создаем JSON файл				
			}
			// Runs whether or not a recording was active.
			recorder.close(); // Отключем устанвку записи видео с камеры.
			// camera is null if opening it or setting the preview failed.
			if (camera != null) {
				camera.stopPreview();
				// The callback is cleared before release so no frames reach a released camera.
				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
			}
		}

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
/* Нажатие на кнопки */
		case R.id.map_ImHere:
			// Turning following on also jumps to the last known location, if there is one.
			if (goTo) {
				goTo = false;
			} else {
				goTo = true;
				if (mLocation != null) {
	                p = new GeoPoint(mLocation.getLat(), mLocation.getLon());
	                mMapController.setPositionAnimationTo(p);
				}
			}
			break;
			
		case R.id.map_recordView:  // Нажатие на картиночку включение-отключение записи видео
			// Both starting and stopping require writable external storage. Otherwise only a toast
			// is shown.
			if (!Environment.getExternalStorageDirectory().canWrite()) {
				Toast.makeText(this, getString(R.string.insert_sd), Toast.LENGTH_SHORT).show();
			} else {
				if (isRecording) {
/* Если запись уже идет то завершаем запись		 */
					map_recordView.setEnabled(false);
					recorder.stop(); // Отключаем запись
					stopTime = System.currentTimeMillis();
					try {
						// reconnect takes the camera back after the recorder used it. Without it,
						// preview and the next recording cannot use the camera.
						camera.reconnect(); // Необходимо перезагрузить камеру иначе она не работает в штатном режиме.
					} catch (IOException e) { // Ошибка перезапуска камеры
						e.printStackTrace();
					}
					camera.startPreview(); // Неволшебная палочка :) подключаем обратно камеру после записи.					
					createJSONFile(fullRoute, startTime, stopTime); // Создаем JSON файл.
					map_recordView.setEnabled(true);
					map_recordView.setImageResource(R.drawable.record_off); // делаем видной черную картинку
				} else { // Начинаем запись камеры
/* Начинаем запись по настроеному формату			*/		
					map_recordView.setEnabled(false);
					// Same order as in surfaceCreated: stop preview, unlock, then hand the camera
					// to the recorder.
					camera.stopPreview(); // Отключаем preview
					camera.unlock(); // Разблокируем камеру для рекордера.
					recorder.setCamera(camera); // Передаём камеру рекордеру.
					try {
						recorder.setOutputFormat();
					} catch (Exception e) {
						Toast.makeText(YandexVideoActivity.this,
								getString(R.string.params_error1),
								Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
					try {
						recorder.setVideoSize(videoWidth, videoHeight);
					} catch (Exception e) {
						Toast.makeText(YandexVideoActivity.this, 
								getString(R.string.params_error2),
								Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
					try {
						recorder.setEncoder();
					} catch (Exception e) {
						Toast.makeText(YandexVideoActivity.this, 
								getString(R.string.params_error1),
								Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
					try {
						// Установка времени видео, и размера файла.
						recorder.setMax(videoMaxDuration, videoMaxFileSize);
					} catch (Exception e) {
						Toast.makeText(YandexVideoActivity.this, 
								getString(R.string.params_error3),
								Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
// Находим объект для показа поверхности.
					recorder.setPreview(surfaceHolder.getSurface());
					aspect = (float) videoWidth / videoHeight;	
					final ViewGroup.LayoutParams lp = video_surfaceView.getLayoutParams();
					if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) { // portrait
						lp.height = video_surfaceView.getHeight();
						lp.width = (int) (lp.height / aspect);
					} else { // landscape
						lp.width = video_surfaceView.getWidth();
						lp.height = (int) (lp.width / aspect);
					}
					video_surfaceView.setLayoutParams(lp);
					// Создание папки для сохранения видео. 
					storagedir = Consts.storagedir + String.format("%1$tY.%1$tm.%1$td", Calendar.getInstance());
					final File saveDir = new File(storagedir);
					// если папка не существует, мы её создаем!
					if (!saveDir.exists())
						saveDir.mkdirs();
					startTime = System.currentTimeMillis();
					// Начинаем запись камеры
					recorder.start(storagedir + "/" + String.valueOf(startTime) + ".mp4");
					map_recordView.setEnabled(true); // подключили кнопку
					map_recordView.setImageResource(R.drawable.record_on); // делаем видной красную кнопку
				}
				// Flipped after the branch, so the branch above always sees the previous value.
				isRecording = !isRecording;
			}
		}
	}
}
