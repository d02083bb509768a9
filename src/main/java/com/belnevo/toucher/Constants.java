/*
 * Shared constants for the app. They cover preference file names and keys, command codes sent to
 * the stick service and the activity, permission request codes, and timing and count thresholds.
 */
package com.belnevo.toucher;

public class Constants {
	public final static int DEFAULT_VIBRATION_DURATION_TIME = 50;

    /**
     * Matches the name Android uses for the default SharedPreferences file, which is the package
     * name followed by "_preferences".
     */
    public final static String KEY_PREF = "com.belnevo.toucher_preferences";
    public final static String KEY_RES_PREF = "com.belnevo.toucher_reserve_preferences";
    public final static String KEY_PREF_RUN_COUNT = "reserv_pref_run_count";
    public final static String KEY_PREF_RATE_SHOW_DATE = "reserv_pref_rate_show_date";

    public final static String PREFERENCE_KEY_HINT_STICK_SIZE = "preference_key_stick_size";

    public final static String PREFERENCE_KEY_HINT_TYPE_NEVER = "pref_key_hint_never";
    public final static String PREFERENCE_KEY_HINT_TYPE_ALWAYS = "pref_key_hint_always";
    public final static String PREFERENCE_KEY_HINT_TYPE_ONLY_FOR_3_RD_LEVEL = "pref_key_hint_3rdlevel";
    public final static String PREFERENCE_KEY_HINT_TYPE_TIME_1 = "pref_key_hint_time1";
    public final static String PREFERENCE_KEY_HINT_TYPE_TIME_2 = "pref_key_hint_time2";
    public final static String PREFERENCE_KEY_HINT_TYPE_TIME_3 = "pref_key_hint_time3";

    /**
     * Intent action for service commands. The code travels in the SERVICE_EXTRA_COMMAND extra,
     * with optional detail in SERVICE_EXTRA_SUBTYPE.
     */
    public final static String SERVICE_COMMAND = "com.belnevo.toucher.command";
    public final static String SERVICE_EXTRA_COMMAND = "command";
    public final static String SERVICE_EXTRA_SUBTYPE = "subtype";
    /**
     * Service command codes are distinct powers of two, from 1 to 4096, so no two share a bit.
     * BootComplete sends CREATE_STRICT this way.
     */
    public static final int SERVICE_COMMAND_CLOSE = 1;
    public static final int SERVICE_COMMAND_HIDE = 2;
    public static final int SERVICE_COMMAND_SETTINGS = 4;
    public static final int SERVICE_COMMAND_UPDATE_SETTINGS = 16;
    public static final int SERVICE_COMMAND_CREATE_STRICT = 8;
    public static final int SERVICE_COMMAND_RESET = 32;
    public static final int SERVICE_COMMAND_NOTIF_WORKOUT = 64;
    public static final int SERVICE_COMMAND_MOVE = 256;
    public static final int SERVICE_COMMAND_SETTINGS_UPDATED = 512;
    public static final int SERVICE_COMMAND_SHOW = 128;
    public static final int SERVICE_COMMAND_HIDE_LOCK = 1024;
    public static final int SERVICE_COMMAND_UNHIDE_LOCK = 2048;
    public static final int SERVICE_COMMAND_ICON_WORKOUT = 4096;

    /**
     * Stick states are plain sequential values from 1 to 3, not bit flags. The stored state goes
     * under SHARED_PREF_STICK_STATE.
     */
    public static final int STICK_STATE_SHOWN = 1;
    public static final int STICK_STATE_HIDDEN = 2;
    public static final int STICK_STATE_CLOSED = 3;
    public static final String SHARED_PREF_STICK_STATE = "shared_pref_stick_state";
    /**
     * Position keys are kept separately for portrait and landscape, so each orientation keeps its
     * own coordinates.
     */
    public static final String SHARED_PREF_POSITION_X_PORT = "shared_pref_position_x_port";
    public static final String SHARED_PREF_POSITION_Y_PORT = "shared_pref_position_y_port";
    public static final String SHARED_PREF_POSITION_X_LAND = "shared_pref_position_x_land";
    public static final String SHARED_PREF_POSITION_Y_LAND = "shared_pref_position_y_land";

    /**
     * Activity command codes are distinct powers of two, from 1 to 512. They are carried with the
     * ACTIVITY_COMMAND action below.
     */
    public static final int ACTIVITY_COMMAND_SHOW_RATING = 1;
    public static final int ACTIVITY_COMMAND_SHOW_SUPPORT = 2;
    public static final int ACTIVITY_COMMAND_CLOSE_RATING = 4;
    public static final int ACTIVITY_COMMAND_SHOW_LACK_OF_INTERNET = 8;
    public static final int ACTIVITY_COMMAND_CLOSE_LACK_OF_INTERNET = 16;
    public static final int ACTIVITY_COMMAND_SHOW_THANKS_BUYING = 32;
    public static final int ACTIVITY_COMMAND_CLOSE_THANKS_BUYING = 64;
    public static final int ACTIVITY_COMMAND_SHOW_THANKS_DONATING = 128;
    public static final int ACTIVITY_COMMAND_SHOW_THANKS_RATE = 256;
    public static final int ACTIVITY_COMMAND_SHOW_AAARGH = 512;
    public final static String ACTIVITY_COMMAND = "com.belnevo.toucher.activity_command";
    public final static String ACTIVITY_COMMAND_OPEN_FRAGMENT = "com.belnevo.toucher.activity_command_open_fragment";

    public static final String ASK_PERMISSION_COMMAND = "ask_permission_command";
    /**
     * Permission request codes are distinct powers of two, from 1 to 64, under
     * ASK_PERMISSION_COMMAND.
     */
    public static final int ASK_PERMISSION_ACCESSIBILITY = 1;
    public static final int ASK_PERMISSION_ADMIN = 2;
    public static final int ASK_PERMISSION_USTATS = 4;
    public static final int ASK_PERMISSION_OVERLAY = 8;
    public static final int ASK_PERMISSION_MIUI_OVERLAY = 16;
    public static final int ASK_PERMISSION_HELP_SCREEN = 32;
    public static final int ASK_PERMISSION_FLASH = 64;

    public final static String BROADCAST_FROM_ACTIVITY_RESULT = "com.belnevo.toucher.broadcast_from_activivity_result";
    public final static String EXTRA_ACTIVITY_REQUEST_CODE = "extra_activivity_request_code";
    public final static String EXTRA_ACTIVITY_RESULT_CODE = "extra_activivity_result_code";

    public final static String KEY_PREF_SETUP_OK = "reserv_pref_setup_ok";
    public final static String KEY_PREF_SETUP_ERROR_COUNT = "reserv_pref_setup_error_count";

    public final static int MAX_SETUP_ERROR_COUNT = 100;

    public static final String PREFERENCE_SETTING_ELEMENT_SEPARATOR = "elementSeparator";

    public static final int UPDATE_UI_CHECK_PASSED = 1;
    public static final int UPDATE_UI_CHECK_NOT_PASSED = 2;

    public static final String EVENT_PURCHASED="purchased";

    public static final int FIRST_SHOW_PLEASE_RATE_COUNT = 5;
    /**
     * 172800000 ms is 48 hours, since 172800000 / 3600000 = 48.
     */
    public static final long PLEASE_RATE_REMIND_DELAY_MS = 172800000L;
    /**
     * 10000 ms is ten seconds; TIME_TO_USER_RATE_MS below is five seconds.
     */
    public static final int PLEASE_RATE_SHOW_DELAY_MS = 10000;
    public static final int TIME_TO_USER_RATE_MS = 5000;
    public static final int INTERSTITIAL_SHOW_COUNT_THRESHOLD = 5;

}
