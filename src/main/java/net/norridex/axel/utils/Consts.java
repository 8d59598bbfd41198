/*
 * Constants shared across the app: integer message codes for messages between the service and the
 * main screens, menu item ids, spinner and map choices, and default settings. Most settings and
 * on/off flags are strings, with "1" and "0" as the flag pair, and code checks a flag by comparing
 * it with equals against the matching TRUE constant, as MySurfaceView does for auto-rotation. S
 * takes its starting values from these defaults. PREF_DEFAULT_STORAGE is computed once, when the
 * class is loaded, from the external storage directory. States builds localized state labels from
 * string resources.
 */
package net.norridex.axel.utils;

import android.content.Context;
import android.os.Environment;

import net.norridex.axel.R;

public class Consts {

	// Коды для связи с основной частью - работа с сервисом
	public static final int STATUS_MSG = 1;
	/**
	 * Message codes 1 through 8 are all distinct, so a handler switching on the message type can
	 * tell them apart; a new code must not reuse one of them.
	 */
	public static final int LOCATION_MSG = 2;
	public static final int LAST_GPS_LOCATION_MSG = 3;
	public static final int MAX_SESSION_SPEED_MSG = 4;
	public static final int SENSOR_CHANGED_MSG = 5;
	public static final int TIMER_MSG = 6;
	public static final int NULL_SPEED_MSG = 7;
	public static final int TOAST_MSG = 8;

	// Идентификаторы пунктов меню
	public static final int MENU_EXIT = 102;
	/**
	 * Menu ids 102 through 115 are each distinct; a new item needs an unused value or it will be
	 * handled as an existing one.
	 */
	public static final int MENU_SAT_OFF = 103;
	public static final int MENU_SAT_ON = 104;
	public static final int MENU_TRAF_ON = 105;
	public static final int MENU_TRAF_OFF = 106;
	public static final int MENU_SPEED = 107;
	public static final int MENU_TIMER = 108;
	public static final int MENU_CHANGE = 109;
	public static final int MENU_UPDATE = 110;
	public static final int MENU_PREF = 111;
	public static final int MENU_DELETE = 112;
	public static final int MENU_IMPORTANT = 113;
	public static final int MENU_HELP = 114;
	public static final int MENU_SHARE = 115;

	// Состояние предпочтений состояния спиннера
	public static final int PREF_SPINNER_DEFAULT_STATE = 0;
	/**
	 * Values for S.prefSpinnerState, which starts at the default 0; MySurfaceView passes the
	 * current value to MyVideoActivity.correctPreview when it sizes the preview.
	 */
	public static final int PREF_SPINNER_ONLY_VIDEO_STATE = 1;
	public static final int PREF_SPINNER_ONLY_MAP_STATE = 2;

	// Значения S.prefMapState
	public static final String MAP_STATE_GOOGLE = "1";
	/**
	 * Map provider choices are stored as strings and compared with S.prefMapState, which starts as
	 * MAP_STATE_GOOGLE.
	 */
	public static final String MAP_STATE_YANDEX = "2";

	// Координаты по умолчанию
	public static final int PREF_DEFAULT_LAT = 56836421;
	public static final int PREF_DEFAULT_LNG = 35905416;

	// Ключ API карт
	public static final String MapAPIkey = "YOUR_MAPS_API_KEY";

	/**
	 * S parses this with Integer.parseInt when the class loads, so it must stay a plain decimal
	 * integer or loading S throws NumberFormatException.
	 */
	public static final String PREF_DEFAULT_TEXT_SIZE = "30";

	/**
	 * These hold the same text as EXT_LAT and EXT_LNG, so keys built from either prefix with the
	 * same suffix are identical.
	 */
	public static final String PREF_LAT = "lat_";
	public static final String PREF_LNG = "lng_";

	public static final String ADVANCED_VIDEO_ENABLE_TRUE = "1";
	public static final String ADVANCED_VIDEO_ENABLE_FALSE = "0";
	/**
	 * The default is defined through the FALSE constant, so it follows any change to the flag
	 * encoding.
	 */
	public static final String PREF_DEFAULT_ADVANCED_VIDEO = ADVANCED_VIDEO_ENABLE_FALSE;

	// Путь хранения видео по умолчанию
	public static final String PREF_DEFAULT_STORAGE = Environment
			.getExternalStorageDirectory().toString() + "/Axel/";


	/**
	 * Recording defaults are decimal strings like the other settings; 352 by 288 is the default
	 * frame width and height.
	 */
	public static final String PREF_DEFAULT_AUDIO_BR = "128";
	public static final String PREF_DEFAULT_VIDEO_BR = "2000";
	public static final String PREF_DEFAULT_VIDEO_FR = "30";
	public static final String PREF_DEFAULT_AUDIO_SR = "8";
	public static final String PREF_DEFAULT_AUDIO_CH = "1";
	public static final String PREF_DEFAULT_VIDEO_CODEC = "0";
	public static final String PREF_DEFAULT_AUDIO_CODEC = "0";
	public static final String PREF_DEFAULT_WIDTH = "352";
	public static final String PREF_DEFAULT_HEIGHT = "288";
	public static final String PREF_DEFAULT_QUALITY = "1";
	public static final String PREF_DEFAULT_OUTPUT_FORMAT = "0";
	public static final String PREF_DEFAULT_MAX_DURATION = "0";
	public static final String PREF_DEFAULT_MAX_FILESIZE = "0";
	public static final String PREF_DEFAULT_MAX_DIRSIZE = "0";

	/**
	 * Starting value of S.prefStorageState.
	 */
	public static final String STORAGE_STATE_DEFAULT = "1";


	// Регулярки  - для проверки корректности ввода
	public static final String PATTERN_INT = "(0{1}|[1-9]{1}[0-9]{0,8})"; // 0 или не ноль + 0-8 цифр

	// Массив строк состояний из ресурсов
	public static final String[] States(Context c) {
		// Builds a new array on each call, in resource order, so index 0 is state1 and index 2 is
		// state3; the Context must be able to reach the app resources.
		return new String[]{
				c.getResources().getString(R.string.state1),
				c.getResources().getString(R.string.state2),
				c.getResources().getString(R.string.state3),
		};
	}


	// Языковые настройки
	public static final String PREF_DEFAULT_LANGUAGE = "default";

	// Ключ для преференс
	public static final String PREF_SATELLITE = "satellite_";
	/**
	 * Key prefixes for the satellite and traffic map-layer settings.
	 */
	public static final String PREF_TRAFFIC = "traffic_";

	// Префиксы ключей полей
	public static final String EXT_DATE = "date_";
	/**
	 * Key prefixes for stored fields; EXT_LAT and EXT_LNG share their text with PREF_LAT and
	 * PREF_LNG.
	 */
	public static final String EXT_TIME = "time_";

	public static final String EXT_START = "start_";
	public static final String EXT_SPEED = "speed_";
	public static final String EXT_STATE = "state_";
	public static final String EXT_LAT = "lat_";
	public static final String EXT_LNG = "lng_";
	public static final String EXT_ISSESSION = "issession_";

	/**
	 * Each on/off setting uses a "1"/"0" pair; code that compares with equals against the TRUE
	 * string treats any other stored text as off.
	 */
	public static final String COORDS_STATE_TRUE = "1";
	public static final String COORDS_STATE_FALSE = "0";

	public static final String WAKELOCK_STATE_TRUE = "1";
	public static final String WAKELOCK_STATE_FALSE = "0";

	public static final String CYCLIC_RECORD_STATE_TRUE = "1";
	public static final String CYCLIC_RECORD_STATE_FALSE = "0";

	public static final String IMPORTANT_RECORD_STATE_TRUE = "1";
	public static final String IMPORTANT_RECORD_STATE_FALSE = "0";

	public static final String GSENSOR_STATE_TRUE = "1";
	public static final String GSENSOR_STATE_FALSE = "0";

	/**
	 * Default G-sensor sensitivity, kept as a string like the other settings.
	 */
	public static final String PREF_DEFAULT_GSENSOR_SENSITIVITY = "3";

	public static final String AUTOFOCUS_STATE_TRUE = "1";
	public static final String AUTOFOCUS_STATE_FALSE = "0";

	public static final String BATTERY_STATE_TRUE = "1";
	public static final String BATTERY_STATE_FALSE = "0";

	public static final String AUTOSTART_STATE_TRUE = "1";
	public static final String AUTOSTART_STATE_FALSE = "0";

	/**
	 * MySurfaceView.getInstanse checks S.prefAutoRotationState against AUTOROTATION_STATE_TRUE to
	 * decide whether to listen for orientation changes.
	 */
	public static final String AUTOROTATION_STATE_TRUE = "1";
	public static final String AUTOROTATION_STATE_FALSE = "0";

}
