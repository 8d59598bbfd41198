package net.norridex.axel.utils;

/*
	Хранилище данных для использования в проекте в любой части кода.

 */

public class S {

	// Text cостояние Shared Preferences настроек.
	public static String prefLanguageState = Consts.PREF_DEFAULT_LANGUAGE;

	// boolean cостояние Shared Preferences настроек для координат.
	public static String prefCoordsState = Consts.COORDS_STATE_TRUE;

	// boolean cостояние Shared Preferences настроек для WakeLOck.
	public static String prefWakeLockState = Consts.WAKELOCK_STATE_TRUE;

	// boolean cостояние Shared Preferences настроек хранения записи.
	public static String prefStorageState = Consts.STORAGE_STATE_DEFAULT;

	// Путь к файлам сохранения видео.
	public static String prefStorageDir = Consts.PREF_DEFAULT_STORAGE;

	// String cостояние Shared Preferences настроек для карт.
	public static String prefMapState = Consts.MAP_STATE_GOOGLE;

	// Text cостояние Shared Preferences настроек.
	public static int prefTextSize = Integer.parseInt(Consts.PREF_DEFAULT_TEXT_SIZE);

	/**
	 * Holds one of Consts.PREF_SPINNER_* (0, 1 or 2) as an int, unlike the text flags around it.
	 */
	public static int prefSpinnerState = Consts.PREF_SPINNER_DEFAULT_STATE;

	// Цикличная запись видео (true - вкл, false - выкл)
	public static String prefCyclicRecordState = Consts.CYCLIC_RECORD_STATE_FALSE;

	// Импортантная запись видео (true - вкл, false - выкл)
	public static String prefImportantRecordState = Consts.IMPORTANT_RECORD_STATE_TRUE;

	// Сенсор (true - вкл, false - выкл)
	public static String prefGsensorState = Consts.GSENSOR_STATE_FALSE;

	// Чувствительность сенсора
	public static String prefGsensorSensitivity = Consts.PREF_DEFAULT_GSENSOR_SENSITIVITY;

	// Контроль батареи
	public static String prefBatteryState = Consts.BATTERY_STATE_TRUE;

	// Автозапуск (true - вкл, false - выкл)
	public static String prefAutoStartState = Consts.AUTOSTART_STATE_FALSE;

	// Автофокус
	public static String prefAutoFocusState = Consts.AUTOFOCUS_STATE_FALSE;

	// зависимость окна от поворота экрана (0-недоступно, 1-доступно)
	public static String prefAutoRotationState = Consts.AUTOROTATION_STATE_FALSE;

	/**
	 * No default is set here. density, width and height stay zero until some code assigns them.
	 */
	public static float density;

	public static int width;
	public static int height;


}
