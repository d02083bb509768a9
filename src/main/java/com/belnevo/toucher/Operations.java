/*
 * Turns string operation codes into Android actions and supplies the catalog data that surrounds
 * them. runOpByCode is the dispatcher: it switches on the code and calls the matching helper, and
 * any string it does not recognise is launched as a package name. For actions that bring up a
 * screen, it also schedules a delayed keyguard check that can start UnlockActivity. opList,
 * operationOverlay, getAllowanceByRunOn, getDescriptionByOpCode and getIconByOperation describe
 * the codes: which gesture events each may be bound to, alternative codes for long presses, labels
 * and icon names. The flashlight helpers keep camera and flash objects in static fields shared
 * across calls, and closeFlash releases whatever they hold.
 */
package com.belnevo.toucher;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;

import com.belnevo.toucher.permissions.AccessibilityAdmin;
import com.belnevo.toucher.permissions.AskPermissionActivity;
import com.belnevo.toucher.standout.DeviceAdminSample;
import com.belnevo.toucher.standout.StandOutWindow;
import com.belnevo.toucher.standout.StickWindow;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class Operations {
    private static final String LOG_TAG = Operations.class.getSimpleName();
    /**
     * The ALLOW_* values are distinct bits, so one allowance can combine several with |. For
     * example, LOCK's ALLOW_SHORT_RELEASE | ALLOW_LONG_HOLD is 0x03, and a test for a single event
     * is (allowance & flag) != 0.
     */
    public static final int ALLOW_SHORT_RELEASE = 0x01;
    public static final int ALLOW_LONG_HOLD = 0x02;
    public static final int ALLOW_LONG_RELEASE = 0x04;
    public static final int ALLOW_SECTOR_ENTER = 0x08;
    public static final int ALLOW_SECTOR_EXIT = 0x10;

    // Maps a gesture run-on mode to the allowance flag it requires
    public static int getAllowanceByRunOn(int runOn) {
        // Any run-on value outside 0..4 leaves result at 0, which matches no ALLOW_* bit. Example:
        // runOn 3 returns ALLOW_LONG_HOLD (0x02), and runOn 1 returns ALLOW_SECTOR_EXIT (0x10);
        // the order of the cases has no effect.
        int result = 0;
        switch (runOn) {
            case 1:
                result = ALLOW_SECTOR_EXIT;
                break;
            case 2:
                result = ALLOW_SHORT_RELEASE;
                break;
            case 4:
                result = ALLOW_LONG_RELEASE;
                break;
            case 3:
                result = ALLOW_LONG_HOLD;
                break;
            case 0:
                result = ALLOW_SECTOR_ENTER;
                break;
        }
        return result;
    }

    /**
     * op must not be null, because startsWith is called on it before anything else. The
     * description field holds a resource name; Rchooser.getStringR turns it into an id, and
     * context.getString loads the localized text.
     */
    public static String getDescriptionByOpCode(Context context, String op) {
        String result = "unknown";
        // Only codes with the prefix are looked up in opList; anything else is taken as a package
        // name and shown by its app label. A prefixed code missing from opList, such as
        // STATUS_COLLAPSE or GET_PROCESSES, stays "unknown".
        if (op.startsWith(Operations.OPERATION_PREFIX)) {
            for (ArrayList<Operation> list : opList) {
                for (Operation item : list) {
                    if (item.operation.equals(op)) {
                        result = context.getString(Rchooser.getStringR(item.description));
                        // This break leaves only the inner loop, so the outer loop keeps scanning
                        // the remaining lists; if a code appeared in more than one list, the last
                        // match would win.
                        break;
                    }
                }
            }
        } else {
            PackageManager pm = context.getPackageManager();
            try {
                // Any failure here, such as NameNotFoundException for a package that is not
                // installed, is caught, and op itself is returned as the label.
                result = pm.getApplicationInfo(op, 0).loadLabel(pm).toString();
            } catch (Exception e) {
                result = op;
            }
        }
        return result;
    }

    /**
     * Each built-in code is this prefix plus a suffix, so OPERATION_BACK is the string
     * "operation:back"; stored bindings and the switches below compare these full strings.
     */
    public static final String OPERATION_PREFIX = "operation:";
    public static final String OPERATION_DUMMY = OPERATION_PREFIX + "dummy";
    public static final String OPERATION_NOP = OPERATION_PREFIX + "nop";
    public static final String OPERATION_BACK = OPERATION_PREFIX + "back";
    public static final String OPERATION_HOME = OPERATION_PREFIX + "home";
    public static final String OPERATION_LOCK = OPERATION_PREFIX + "lock";
    public static final String OPERATION_RECENT = OPERATION_PREFIX + "recent";
    public static final String OPERATION_STATUS_EXPAND = OPERATION_PREFIX + "status_expand";
    public static final String OPERATION_STATUS_COLLAPSE = OPERATION_PREFIX + "status_collapse";
    public static final String OPERATION_PLAYER_PREV = OPERATION_PREFIX + "player_prev";
    public static final String OPERATION_PLAYER_NEXT = OPERATION_PREFIX + "player_next";
    public static final String OPERATION_PLAYER_PLAY_PAUSE = OPERATION_PREFIX + "player_play_pause";
    public static final String OPERATION_PLAYER_PLAY = OPERATION_PREFIX + "player_play";
    public static final String OPERATION_PLAYER_PAUSE = OPERATION_PREFIX + "player_pause";
    public static final String OPERATION_PLAYER_FFWD_START = OPERATION_PREFIX + "player_ffwd_start";
    public static final String OPERATION_PLAYER_FFWD_STOP = OPERATION_PREFIX + "player_ffwd_stop";
    public static final String OPERATION_PLAYER_REW_START = OPERATION_PREFIX + "player_rew_start";
    public static final String OPERATION_PLAYER_REW_STOP = OPERATION_PREFIX + "player_rew_stop";
    public static final String OPERATION_SWITCH_WIFI = OPERATION_PREFIX + "switch_wifi";
    public static final String OPERATION_SWITCH_BT = OPERATION_PREFIX + "switch_bt";
    public static final String OPERATION_SWITCH_SILENT = OPERATION_PREFIX + "switch_silent";
    public static final String OPERATION_SWITCH_SILENT_VIBRO = OPERATION_PREFIX + "switch_silent_vibro";
    public static final String OPERATION_FLASHLIGHT_SWITCH = OPERATION_PREFIX + "flashlight_switch";
    public static final String OPERATION_FLASHLIGHT_ON = OPERATION_PREFIX + "flashlight_on";
    public static final String OPERATION_FLASHLIGHT_OFF = OPERATION_PREFIX + "flashlight_off";
    public static final String OPERATION_SWITCH_ROTATE = OPERATION_PREFIX + "switch_rotate";
    public static final String OPERATION_TOUCH_MOVE = OPERATION_PREFIX + "touch_move";
    public static final String OPERATION_OPEN_LAST_APP = OPERATION_PREFIX + "open_last_app";
    public static final String OPERATION_SWITCH_NEXT_APP = OPERATION_PREFIX + "switch_next_app";
    public static final String OPERATION_SWITCH_PREV_APP = OPERATION_PREFIX + "switch_prev_app";
    public static final String OPERATION_OPEN_UI = OPERATION_PREFIX + "open_ui";
    public static final String OPERATION_DIALER = OPERATION_PREFIX + "dialer";
    public static final String OPERATION_MESSENGER = OPERATION_PREFIX + "messenger";
    public static final String OPERATION_CAMERA = OPERATION_PREFIX + "camera";
    public static final String OPERATION_MUSIX = OPERATION_PREFIX + "musix";
    public static final String OPERATION_BROWSER = OPERATION_PREFIX + "browser";
    public static final String OPERATION_WIFI_SETTINGS = OPERATION_PREFIX + "wifi_settings";
    public static final String OPERATION_BT_SETTINGS = OPERATION_PREFIX + "bt_settings";

    /**
     * The string value ends in "open_get_processes" even though the constant name does not; only
     * the value takes part in comparisons.
     */
    public static final String OPERATION_GET_PROCESSES = OPERATION_PREFIX + "open_get_processes";

    /**
     * A catalog entry that pairs a code with the name of its description string resource and with
     * an ALLOW_* bit mask of the gesture events it may be bound to.
     */
    public static class Operation {
        public String operation;
        public String description;
        public int allowance;

        public Operation(String op, String desc, int allowance) {
            operation = op;
            description = desc;
            this.allowance = allowance;
        }
    }

    /**
     * getDescriptionByOpCode scans every list here, so a code absent from all of them has no
     * description. NOP and MUSIX have 0, which sets no ALLOW_* bit.
     */
    public static final ArrayList<Operation>[] opList = new ArrayList[]{
            new ArrayList<>(Arrays.asList(
                    new Operation(Operations.OPERATION_DUMMY, "operation_description_dummy", ALLOW_SHORT_RELEASE)
                    , new Operation(Operations.OPERATION_BACK, "operation_description_back_button", ALLOW_SHORT_RELEASE)
                    , new Operation(Operations.OPERATION_HOME, "operation_description_home_button", ALLOW_SHORT_RELEASE)
                    , new Operation(Operations.OPERATION_LOCK, "operation_description_lock_screen", ALLOW_SHORT_RELEASE | ALLOW_LONG_HOLD)
                    , new Operation(Operations.OPERATION_RECENT, "operation_description_recent_apps", ALLOW_SHORT_RELEASE)
                    , new Operation(Operations.OPERATION_STATUS_EXPAND, "operation_description_expand_status", ALLOW_SHORT_RELEASE)
                    , new Operation(Operations.OPERATION_PLAYER_PREV, "operation_description_media_prev", ALLOW_SHORT_RELEASE)
                    , new Operation(Operations.OPERATION_PLAYER_NEXT, "operation_description_media_next", ALLOW_SHORT_RELEASE)
                    , new Operation(Operations.OPERATION_PLAYER_PLAY_PAUSE, "operation_description_media_play_pause", ALLOW_SHORT_RELEASE)
                    , new Operation(Operations.OPERATION_FLASHLIGHT_SWITCH, "operation_description_flashlight", ALLOW_SHORT_RELEASE)
                    , new Operation(Operations.OPERATION_TOUCH_MOVE, "operation_description_move_stick", ALLOW_SHORT_RELEASE)
                    , new Operation(Operations.OPERATION_OPEN_LAST_APP, "operation_description_last_app", ALLOW_SHORT_RELEASE)
                    , new Operation(Operations.OPERATION_SWITCH_PREV_APP, "operation_description_prev_app", ALLOW_SHORT_RELEASE)
                    , new Operation(Operations.OPERATION_SWITCH_NEXT_APP, "operation_description_next_app", ALLOW_SHORT_RELEASE)
                    , new Operation(Operations.OPERATION_DIALER, "operation_description_dialer", ALLOW_SHORT_RELEASE)
                    , new Operation(Operations.OPERATION_MESSENGER, "operation_description_messenger", ALLOW_SHORT_RELEASE)
                    , new Operation(Operations.OPERATION_CAMERA, "operation_description_camera", ALLOW_SHORT_RELEASE)
                    , new Operation(Operations.OPERATION_OPEN_UI, "operation_description_open_ui", ALLOW_SHORT_RELEASE)
                    , new Operation(Operations.OPERATION_BROWSER, "operation_description_browser", ALLOW_SHORT_RELEASE)
                    , new Operation(Operations.OPERATION_PLAYER_FFWD_START, "operation_description_ffwd_start", ALLOW_LONG_HOLD)
                    , new Operation(Operations.OPERATION_PLAYER_FFWD_STOP, "operation_description_ffwd_stop", ALLOW_LONG_RELEASE)
                    , new Operation(Operations.OPERATION_PLAYER_REW_START, "operation_description_rew_start", ALLOW_LONG_HOLD)
                    , new Operation(Operations.OPERATION_PLAYER_REW_STOP, "operation_description_rew_stop", ALLOW_LONG_RELEASE)
                    , new Operation(Operations.OPERATION_FLASHLIGHT_ON, "operation_description_flash_on", ALLOW_LONG_HOLD)
                    , new Operation(Operations.OPERATION_FLASHLIGHT_OFF, "operation_description_flash_off", ALLOW_LONG_RELEASE)
                    , new Operation(Operations.OPERATION_NOP, "operation_description_nop", 0)
                    , new Operation(Operations.OPERATION_MUSIX, "operation_description_musix", 0)
            ))
            , new ArrayList<>(Arrays.asList(
            new Operation(Operations.OPERATION_SWITCH_SILENT, "operation_description_silent", ALLOW_SHORT_RELEASE)
            , new Operation(Operations.OPERATION_SWITCH_SILENT_VIBRO, "operation_description_silent_vibro", ALLOW_SHORT_RELEASE)
            , new Operation(Operations.OPERATION_SWITCH_WIFI, "operation_description_switch_wifi", ALLOW_SHORT_RELEASE)
            , new Operation(Operations.OPERATION_SWITCH_BT, "operation_description_switch_bt", ALLOW_SHORT_RELEASE)
            , new Operation(Operations.OPERATION_SWITCH_ROTATE, "operation_description_switch_rotate", ALLOW_SHORT_RELEASE)
            , new Operation(Operations.OPERATION_WIFI_SETTINGS, "operation_description_wifi_settings", ALLOW_LONG_HOLD)
            , new Operation(Operations.OPERATION_BT_SETTINGS, "operation_description_bt_settings", ALLOW_LONG_HOLD)
    ))
    };

    // Alternative operations keyed by run-on mode (3 = long hold, 4 = long release)
    public static final HashMap<String, SparseArray<String>> operationOverlay = new HashMap<String, SparseArray<String>>() {
        {
            // For PLAYER_NEXT, a long hold (3) maps to FFWD_START and a long release (4) maps to
            // FFWD_STOP. This matches getAllowanceByRunOn, which gives 3 as ALLOW_LONG_HOLD and 4
            // as ALLOW_LONG_RELEASE, and the bits those two codes carry in opList.
            put(OPERATION_PLAYER_NEXT, new SparseArray<String>() {
                {
                    put(3, OPERATION_PLAYER_FFWD_START);
                    put(4, OPERATION_PLAYER_FFWD_STOP);
                }
            });
            put(OPERATION_PLAYER_PREV, new SparseArray<String>() {
                {
                    put(3, OPERATION_PLAYER_REW_START);
                    put(4, OPERATION_PLAYER_REW_STOP);
                }
            });
            // SWITCH_BT and SWITCH_WIFI have only a long-hold entry, so get(4) on their
            // SparseArray returns null, and a key absent from the outer map gives null from get.
            put(OPERATION_SWITCH_BT, new SparseArray<String>() {
                {
                    put(3, OPERATION_BT_SETTINGS);
                }
            });
            put(OPERATION_SWITCH_WIFI, new SparseArray<String>() {
                {
                    put(3, OPERATION_WIFI_SETTINGS);
                }
            });
        }
    };

    /**
     * camera is used only on the pre-LOLLIPOP path and flash only on LOLLIPOP and later;
     * oldFlashState records the last state chosen by the argument-free toggle on the newer path.
     */
    private static Camera camera;
    private static FlashClass flash;
    private static boolean oldFlashState = false;

    /**
     * Null, empty, NOP and DUMMY codes are only logged. Every other string reaches the switch, and
     * one that matches no case is treated as a package name in the default branch.
     */
    public static void runOpByCode(final Context context, final String operation) {
        if ((null == operation) || (operation.length() == 0) || operation.equals(Operations.OPERATION_NOP) || operation.equals(Operations.OPERATION_DUMMY))
            Log.d(LOG_TAG, operation);
        else {
            Log.d(LOG_TAG, operation);
            // A switch on a String matches with equals, so codes must match exactly, case
            // included; null cannot reach this point because the check above filters it out.
            switch (operation) {
                case Operations.OPERATION_BACK:
                    Operations.pressBack(context);
                    break;
                case Operations.OPERATION_HOME:
                    Operations.goHome(context);
                    break;
                case Operations.OPERATION_LOCK:
                    Operations.screenLock(context);
                    break;
                case Operations.OPERATION_RECENT:
                    Operations.callRecent();
                    // unlockIfLocked follows each action that brings up an activity or screen,
                    // such as recent apps, app launches, settings pages, dialer and camera.
                    // Toggles such as WiFi, silent mode or flashlight do not call it.
                    unlockIfLocked(context);
                    break;
                case Operations.OPERATION_STATUS_EXPAND:
                    Operations.expandStatusBar(context);
                    break;
                case Operations.OPERATION_STATUS_COLLAPSE:
                    Operations.collapseStatusBar(context);
                    break;
                case Operations.OPERATION_PLAYER_PREV:
                    Operations.emulButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS, context);
                    break;
                case Operations.OPERATION_PLAYER_NEXT:
                    Operations.emulButton(KeyEvent.KEYCODE_MEDIA_NEXT, context);
                    break;
                case Operations.OPERATION_PLAYER_PLAY:
                    Operations.emulButton(KeyEvent.KEYCODE_MEDIA_PLAY, context);
                    break;
                case Operations.OPERATION_PLAYER_PAUSE:
                    Operations.emulButton(KeyEvent.KEYCODE_MEDIA_PAUSE, context);
                    break;
                case Operations.OPERATION_PLAYER_PLAY_PAUSE:
                    Operations.emulButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, context);
                    break;
                case Operations.OPERATION_PLAYER_FFWD_START:
                    Operations.emulPressButton(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, context);
                    break;
                case Operations.OPERATION_PLAYER_FFWD_STOP:
                    Operations.emulReleaseButton(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, context);
                    break;
                case Operations.OPERATION_PLAYER_REW_START:
                    Operations.emulPressButton(KeyEvent.KEYCODE_MEDIA_REWIND, context);
                    break;
                case Operations.OPERATION_PLAYER_REW_STOP:
                    Operations.emulReleaseButton(KeyEvent.KEYCODE_MEDIA_REWIND, context);
                    break;
                case Operations.OPERATION_FLASHLIGHT_SWITCH:
                    // The argument-free toggle is posted to the main looper and runs 100 ms later
                    // on the UI thread, whatever thread called this. The explicit ON and OFF codes
                    // below run at once on the caller's thread.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            Operations.switchFlashLight(context);
                                                                        }
                                                                    }, 100
                    );
                    break;
                case Operations.OPERATION_FLASHLIGHT_ON:
                    Operations.switchFlashLight(context, 1);
                    break;
                case Operations.OPERATION_FLASHLIGHT_OFF:
                    Operations.switchFlashLight(context, 0);
                    break;
                case Operations.OPERATION_TOUCH_MOVE: {
                    // The braces give data its own scope inside this case; the Bundle carries
                    // SERVICE_COMMAND_MOVE under SERVICE_EXTRA_COMMAND to StickWindow.
                    Bundle data = new Bundle();
                    data.putInt(Constants.SERVICE_EXTRA_COMMAND, Constants.SERVICE_COMMAND_MOVE);
                    StandOutWindow.sendData(context, StickWindow.class, 5451, 1564, data, StickWindow.class, 5451);
                }
                break;
                case Operations.OPERATION_OPEN_UI:
                    Operations.openUI(context);
                    unlockIfLocked(context);
                    break;
                case Operations.OPERATION_OPEN_LAST_APP:
                    Operations.switchLastApp(context);
                    unlockIfLocked(context);
                    break;
                case Operations.OPERATION_SWITCH_NEXT_APP:
                    Operations.switchApp(context, true);
                    unlockIfLocked(context);
                    break;
                case Operations.OPERATION_SWITCH_PREV_APP:
                    Operations.switchApp(context, false);
                    unlockIfLocked(context);
                    break;
                case Operations.OPERATION_GET_PROCESSES:
                    Operations.getProcList(context);
                    break;
                case Operations.OPERATION_SWITCH_SILENT:
                    Operations.switchSilent(context);
                    break;
                case Operations.OPERATION_SWITCH_SILENT_VIBRO:
                    Operations.switchVibro(context);
                    break;
                case Operations.OPERATION_SWITCH_WIFI:
                    Operations.switchWiFi(context);
                    break;
                case Operations.OPERATION_WIFI_SETTINGS:
                    Operations.settingsWiFi(context);
                    unlockIfLocked(context);
                    break;
                case Operations.OPERATION_SWITCH_BT:
                    Operations.switchBt(context);
                    break;
                case Operations.OPERATION_BT_SETTINGS:
                    Operations.settingsBt(context);
                    unlockIfLocked(context);
                    break;
                case Operations.OPERATION_SWITCH_ROTATE:
                    Operations.switchOrientation(context);
                    break;
                case Operations.OPERATION_DIALER:
                    Operations.openDialer(context);
                    unlockIfLocked(context);
                    break;
                case Operations.OPERATION_MESSENGER:
                    Operations.openMessenger(context);
                    unlockIfLocked(context);
                    break;
                case Operations.OPERATION_CAMERA:
                    Operations.openCamera(context);
                    unlockIfLocked(context);
                    break;
                case Operations.OPERATION_MUSIX:
                    Operations.openMusix(context);
                    unlockIfLocked(context);
                    break;
                case Operations.OPERATION_BROWSER:
                    Operations.openBrowser(context);
                    unlockIfLocked(context);
                    break;
                default:
                    // getLaunchIntentForPackage returns null when the package is missing or has no
                    // launcher activity; then nothing starts, but unlockIfLocked is still
                    // scheduled. Exceptions from startActivity are printed, and the method returns
                    // normally.
                    PackageManager manager = context.getPackageManager();
                    try {
                        Intent i = manager.getLaunchIntentForPackage(operation);
                        if (i != null) {
                            i.addCategory(Intent.CATEGORY_LAUNCHER);
                            context.startActivity(i);
                        }
                        unlockIfLocked(context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * The keyguard state is read when the runnable fires on the main thread, 500 ms after this
     * call, not at call time; several calls in a row each post their own check.
     */
    private static void unlockIfLocked(final Context context) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (Operations.isLock(context))
                                                                    Operations.unLock(context);
                                                            }
                                                        }, 500
        );

    }

    public static boolean isLock(final Context context) {
        KeyguardManager kgMgr = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Reads the keyguard state afresh on every call; nothing is cached between calls.
        boolean isLocked = kgMgr.inKeyguardRestrictedInputMode();
        return isLocked;
    }

    public static void unLock(final Context context) {
        Intent intent = new Intent(context.getApplicationContext(), UnlockActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because context may be a service or the application
        // rather than an Activity, and starting an activity from such a context requires it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Returns a drawable name, not an id. It returns null for null or empty input, for
     * STATUS_COLLAPSE and for any unlisted string, package names included. Several codes share one
     * icon, for example all three flashlight codes map to "ic_flashlight".
     */
    public static String getIconByOperation(String operation) {
        String result = null;
        if ((null == operation) || (operation.length() == 0)) ;
        else
            switch (operation) {
                case Operations.OPERATION_DUMMY:
                    result = "ic_null";
                    break;
                case Operations.OPERATION_NOP:
                    result = "ic_null";
                    break;
                case Operations.OPERATION_BACK:
                    result = "ic_back";
                    break;
                case Operations.OPERATION_HOME:
                    result = "ic_home";
                    break;
                case Operations.OPERATION_LOCK:
                    result = "ic_lock";
                    break;
                case Operations.OPERATION_RECENT:
                    result = "ic_recent";
                    break;
                case Operations.OPERATION_STATUS_EXPAND:
                    result = "ic_notification";
                    break;
                case Operations.OPERATION_PLAYER_PREV:
                    result = "ic_player_prev";
                    break;
                case Operations.OPERATION_PLAYER_NEXT:
                    result = "ic_player_next";
                    break;
                case Operations.OPERATION_PLAYER_PLAY:
                    result = "ic_player_play";
                    break;
                case Operations.OPERATION_PLAYER_PAUSE:
                    result = "ic_player_play";
                    break;
                case Operations.OPERATION_PLAYER_PLAY_PAUSE:
                    result = "ic_player_play";
                    break;
                case Operations.OPERATION_PLAYER_FFWD_START:
                    result = "ic_player_next";
                    break;
                case Operations.OPERATION_PLAYER_FFWD_STOP:
                    result = "ic_player_next";
                    break;
                case Operations.OPERATION_PLAYER_REW_START:
                    result = "ic_player_prev";
                    break;
                case Operations.OPERATION_PLAYER_REW_STOP:
                    result = "ic_player_prev";
                    break;
                case Operations.OPERATION_FLASHLIGHT_SWITCH:
                    result = "ic_flashlight";
                    break;
                case Operations.OPERATION_FLASHLIGHT_ON:
                    result = "ic_flashlight";
                    break;
                case Operations.OPERATION_FLASHLIGHT_OFF:
                    result = "ic_flashlight";
                    break;
                case Operations.OPERATION_TOUCH_MOVE:
                    result = "ic_move";
                    break;
                case Operations.OPERATION_OPEN_UI:
                    result = "ic_settings";
                    break;
                case Operations.OPERATION_OPEN_LAST_APP:
                    result = "ic_prev_app";
                    break;
                case Operations.OPERATION_SWITCH_NEXT_APP:
                    result = "ic_recent_next";
                    break;
                case Operations.OPERATION_SWITCH_PREV_APP:
                    result = "ic_recent_prev";
                    break;
                case Operations.OPERATION_GET_PROCESSES:
                    result = "ic_notification_settings";
                    break;
                case Operations.OPERATION_SWITCH_SILENT:
                    result = "ic_toggle_silent_on";
                    break;
                case Operations.OPERATION_SWITCH_SILENT_VIBRO:
                    result = "ic_toggle_vibro_on";
                    break;
                case Operations.OPERATION_SWITCH_WIFI:
                    result = "ic_toggle_wifi_on";
                    break;
                case Operations.OPERATION_WIFI_SETTINGS:
                    result = "ic_toggle_wifi_on";
                    break;
                case Operations.OPERATION_SWITCH_BT:
                    result = "ic_toggle_bluetooth_on";
                    break;
                case Operations.OPERATION_BT_SETTINGS:
                    result = "ic_toggle_bluetooth_on";
                    break;
                case Operations.OPERATION_SWITCH_ROTATE:
                    result = "ic_toggle_screen_rotation_on";
                    break;
                case Operations.OPERATION_DIALER:
                    result = "ic_phone";
                    break;
                case Operations.OPERATION_MESSENGER:
                    result = "ic_sms";
                    break;
                case Operations.OPERATION_CAMERA:
                    result = "ic_camera";
                    break;
                case Operations.OPERATION_MUSIX:
                    result = "ic_musix";
                    break;
                case Operations.OPERATION_BROWSER:
                    result = "ic_browser";
                    break;
                case Operations.OPERATION_STATUS_COLLAPSE:
                    break;
            }
        return result;
    }

    public static void openBrowser(Context context) {
        // Resolves the default handler for a plain http VIEW intent. When no default browser is
        // set, resolution yields the system chooser, whose package is "android"; the package of
        // the last matching activity is then used instead. Example: with two browsers and no
        // default, the second entry in the list is opened. The browser is started through its
        // launcher intent, so no page is passed to it.
        Uri webpage = Uri.parse("http://");
        Intent i = new Intent(Intent.ACTION_VIEW, webpage);
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
        String browserPackage = resolveInfo.activityInfo.packageName;
        if (browserPackage.equals("android")) {
            List<ResolveInfo> resolveInfoList = context.getPackageManager()
                    .queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfoList.size() > 0) {
                browserPackage = resolveInfoList.get(resolveInfoList.size() - 1).activityInfo.packageName;
            }
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(browserPackage);
        if (intent != null) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(intent);
        }
    }

    /**
     * Scans the installed applications for one fixed package name. If it is present, its launcher
     * activity is started; otherwise a store details page is opened through a market URI. An
     * ActivityNotFoundException, raised when nothing handles that URI, is printed and ignored.
     */
    public static void openMusix(Context context) {
        boolean isInstalled = false;
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> allAppsList = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo tempApp : allAppsList) {
            if (tempApp.packageName.equals("com.belnevo.musix")) {
                isInstalled = true;
                break;
            }
        }
        if (isInstalled) {
            Intent intent = pm.getLaunchIntentForPackage("com.belnevo.musix");
            if (intent != null) {
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                context.startActivity(intent);
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belnevo.musix"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {anfe.printStackTrace();}
        }
    }

    public static void openDialer(Context context) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openMessenger(Context context) {
        // Before KITKAT, the messaging app is opened by MIME type. From KITKAT on, the default SMS
        // package is read from the secure setting "sms_default_application" and started through
        // its launch intent, and nothing happens if that intent is null.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setType("vnd.android-dir/mms-sms");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            String defaultApp = android.provider.Settings.Secure.getString(context.getContentResolver(), "sms_default_application");
            PackageManager pm = context.getPackageManager();
            Intent smsAppIntent = pm.getLaunchIntentForPackage(defaultApp);
            if (smsAppIntent != null) {
                smsAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(smsAppIntent);
            }
        }
    }

    public static void openCamera(Context context) {
        Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Writes one screencap command to the standard input of a root shell, which saves a PNG into
     * the public DCIM directory named from the current time in yyyyMMddHHmmss form. Closing the
     * stream ends the shell's input, and waitFor then blocks until the shell process exits.
     */
    public static void makeScreenShot(Context context) {
        try {
            Process sh = Runtime.getRuntime().exec("su", null, null);
            OutputStream os = sh.getOutputStream();
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
            String formattedDate = df.format(c.getTime());
            os.write(("/system/bin/screencap -p " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/" + formattedDate + ".png").getBytes("ASCII"));
            os.flush();
            os.close();
            sh.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void switchOrientation(Context context) {
        try {
            // Flips ACCELEROMETER_ROTATION between 1 and 0. Writing system settings needs the
            // WRITE_SETTINGS permission, and if the setting is missing, SettingNotFoundException
            // is printed and nothing is written.
            boolean autoRotateOn = (Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1);
            Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, !autoRotateOn ? 1 : 0);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void switchWiFi(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Sets the opposite of the current WiFi state; the change happens asynchronously, so
        // reading the state right afterwards may still show the old value.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        } else {
            wifiManager.setWifiEnabled(false);
        }
    }

    public static void settingsWiFi(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void switchBt(Context context) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // enable and disable start an asynchronous state change, so isEnabled may keep its old
        // value for a moment after this call.
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        } else {
            bluetoothAdapter.disable();
        }
    }

    public static void settingsBt(Context context) {
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void switchGps(Context context) {
        //not implemented yet
    }

    public static void settingsGps(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Below JELLY_BEAN_MR1 the flag lives in Settings.System, from then on in Settings.Global.
     * Both branches flip it and broadcast ACTION_AIRPLANE_MODE_CHANGED with "state" set to the new
     * value; for example, a stored 1 becomes 0 and the broadcast carries false. A
     * SecurityException from either write is printed.
     */
    public static void switchAirplane(Context context) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                boolean isEnabled = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
                Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, isEnabled ? 0 : 1);
                Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                intent.putExtra("state", !isEnabled);
                context.sendBroadcast(intent);
            } else {
                boolean isEnabled = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
                Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, isEnabled ? 0 : 1);
                Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                intent.putExtra("state", !isEnabled);
                context.sendBroadcast(intent);
            }
        } catch (SecurityException se) {
            se.printStackTrace();
        }
    }

    public static void switchSilent(Context context) {
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Only RINGER_MODE_SILENT counts as silent, so from VIBRATE this switches to SILENT, and
        // from SILENT it goes back to NORMAL.
        boolean isSilent = (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT);
        if (isSilent) {
            mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        } else {
            mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        }
    }

    public static void switchVibro(Context context) {
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Only RINGER_MODE_VIBRATE counts here, so from SILENT this switches to VIBRATE, and from
        // VIBRATE it goes back to NORMAL.
        boolean isVibrate = (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);
        if (isVibrate) {
            mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        } else {
            mAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        }
    }

    public static void switchLastApp(Context context) {
        // From LOLLIPOP on, the switch needs usage-stats access as reported by
        // UStats.isUStatsGranted. Without it, AskPermissionActivity opens with
        // ASK_PERMISSION_USTATS and the switch itself is not attempted or retried here. Older
        // versions go straight to runLastAppOld.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!UStats.isUStatsGranted(context)) {
                Intent intent = new Intent(context, AskPermissionActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Constants.ASK_PERMISSION_COMMAND, Constants.ASK_PERMISSION_USTATS);
                context.startActivity(intent);
            } else {
                UStats.runLastApp(context);
            }
        } else {
            UStats.runLastAppOld(context);
        }
    }

    public static void switchApp(Context context, boolean forward) {
        // This uses the same usage-stats gate as switchLastApp; below LOLLIPOP the same
        // switchNextApp and switchPrevApp calls run without any check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!UStats.isUStatsGranted(context)) {
                Intent intent = new Intent(context, AskPermissionActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Constants.ASK_PERMISSION_COMMAND, Constants.ASK_PERMISSION_USTATS);
                context.startActivity(intent);
            } else {
                if (forward)
                    UStats.switchNextApp(context);
                else
                    UStats.switchPrevApp(context);
            }
        } else {
            if (forward)
                UStats.switchNextApp(context);
            else
                UStats.switchPrevApp(context);
        }
    }

    public static void getProcList(Context context) {
        // Runs ps on an AsyncTask background thread and writes each output line to the log under
        // PS_LOGS; nothing is returned to the caller.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Process ps = Runtime.getRuntime().exec("ps");
                    BufferedReader bufferedReader = new BufferedReader(
                            new InputStreamReader(ps.getInputStream()));
                    long time = System.currentTimeMillis();
                    String str;
                    str = bufferedReader.readLine();
                    // keeps polling for at least one second even after the output ends
                    while ((str != null) || (System.currentTimeMillis() - time < 1000)) {
                        if (str != null) Log.d("PS_LOGS", str);
                        str = bufferedReader.readLine();
                    }
                    // The reader is closed before destroy ends the ps process; an IOException from
                    // reading or from exec is printed, and the task returns null.
                    bufferedReader.close();
                    ps.destroy();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    public static void goHome(Context context) {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        // setFlags replaces every flag on the intent with NEW_TASK, which a non-Activity context
        // needs in order to start the home screen.
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startMain);
    }

    public static void pressBack(Context context) {
        AccessibilityAdmin accessibilityAdmin = new AccessibilityAdmin();
        // Back is delivered by BackService with the action "action_back_button" only when
        // AccessibilityAdmin reports accessibility enabled. Otherwise the user is sent to grant
        // accessibility access, and no back press occurs.
        if (accessibilityAdmin.isAccessibilityEnabled(context)) {
            Intent service = new Intent(context, BackService.class);
            service.setAction("action_back_button");
            context.startService(service);
        } else {
            Intent intent = new Intent(context, AskPermissionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Constants.ASK_PERMISSION_COMMAND, Constants.ASK_PERMISSION_ACCESSIBILITY);
            context.startActivity(intent);
        }
    }

    public static void screenLock(Context context) {
        try {
            DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            AccessibilityAdmin admin = new AccessibilityAdmin();
            // lockNow runs only while DeviceAdminSample is an active device admin; otherwise
            // AskPermissionActivity is started with ASK_PERMISSION_ADMIN. A SecurityException from
            // either path is caught and dropped without a log.
            if (admin.isActiveAdmin(mDPM, new ComponentName(context, DeviceAdminSample.class)))
                mDPM.lockNow();
            else {
                Intent intent = new Intent(context, AskPermissionActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Constants.ASK_PERMISSION_COMMAND, Constants.ASK_PERMISSION_ADMIN);
                context.startActivity(intent);
            }
        } catch (SecurityException e) {
        }
    }

    public static boolean switchFlashLight(Context context) {
        // -1 selects toggle mode in the overload below.
        return switchFlashLight(context, -1);
    }

    /**
     * state -1 toggles, 1 turns the light on, and 0 or any other non-negative value turns it off.
     * It returns true only if the light ends up on: on older versions when torch mode was set, on
     * newer ones when flash exists and reports getFlashState true.
     */
    public static boolean switchFlashLight(Context context, int state) {
        boolean result = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // On the old camera path, the Camera stays open in the static field while the torch is
            // lit; switching off releases it and sets the field to null, so the next call opens it
            // again. If getFlashMode returns null, neither branch runs and false is returned.
            if (null == camera)
                camera = Camera.open();
            Camera.Parameters p = camera.getParameters();
            String mode = p.getFlashMode();
            if (mode != null) {
                // Trace: state -1 with a mode other than TORCH turns it on; state 1 turns it on
                // whatever the mode; state 0 turns it off; state -1 with TORCH already set turns
                // it off.
                if ((!mode.equals(Camera.Parameters.FLASH_MODE_TORCH) && (state < 0)) || (1 == state)) {
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(p);
                    camera.startPreview();
                    result = true;
                } else {
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(p);
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
            }
        } else {
            if (state < 0) {
                // The toggle flips oldFlashState first and closes any previous FlashClass before
                // creating a new one, so only one is held at a time. If the new instance is not
                // permitted, the flag is flipped back, and the next toggle tries to turn the light
                // on again.
                oldFlashState = !oldFlashState;
                if (null != flash)
                    flash.close();
                if (oldFlashState) {
                    flash = new FlashClass(context, 1);
                    if (flash.isPermitted()) {
                        Log.d("FLashLight", "toggle on");
                    } else {
                        Log.d("FLashLight", "not permitted, asking");
                        oldFlashState = !oldFlashState;
                    }
                } else {
                    flash = null;
                    Log.d("FLashLight", "toggle off");
                }
            } else {
                // The explicit path closes any current instance as the toggle does, but never
                // reads or writes oldFlashState; only the toggle path uses that flag.
                if (null != flash)
                    flash.close();
                if (1 == state) {
                    flash = new FlashClass(context, state);
                    Log.d("FLashLight", "switch on");
                } else {
                    flash = null;
                    Log.d("FLashLight", "switch off");
                }
            }
            if ((null != flash) && (flash.getFlashState()))
                result = true;
        }
        return result;
    }

    /**
     * Exceptions from release or close are printed, not rethrown. On the old path the camera field
     * is also cleared, so a later switchFlashLight opens a fresh Camera.
     */
    public static void closeFlash() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (null != camera) {
                try {
                    camera.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                camera = null;
            }
        } else {
            if (null != flash) {
                try {
                    flash.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void openAppSettings(Context context) {
        try {
            // Opens this app's own details page in system settings. If no activity handles that
            // action, it falls back to the general list of applications;
            // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing settings activity forward.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
        }
    }

    public static void openUI(Context context) {
        // Starts this app's own launcher activity, found by its package name; nothing happens if
        // there is no launch intent.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(intent);
        }
    }

    /**
     * Uses reflection on the hidden ServiceManager to fetch the "statusbar" binder and loads the
     * interface class named by its descriptor. It calls static asInterface on that class's first
     * public member class to get a callable object, then invokes toggleRecentApps. Each reflective
     * or remote failure listed is printed, and nothing else happens.
     */
    public static void callRecent() {
        try {
            Class serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method getService = serviceManagerClass.getMethod("getService", String.class);
            IBinder retbinder = (IBinder) getService.invoke(serviceManagerClass, "statusbar");
            Class statusbarClass = Class.forName(retbinder.getInterfaceDescriptor());
            Object statusbarObject = statusbarClass.getClasses()[0].getMethod("asInterface", IBinder.class).invoke(null, new Object[]{retbinder});
            Method toggleRecentApps = statusbarClass.getMethod("toggleRecentApps");
            toggleRecentApps.setAccessible(true);
            toggleRecentApps.invoke(statusbarObject);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public static void expandStatusBar(Context context) {
        AccessibilityAdmin accessibilityAdmin = new AccessibilityAdmin();
        if (accessibilityAdmin.isAccessibilityEnabled(context)) {
            Intent service = new Intent(context, BackService.class);
            service.setAction("action_notif");
            context.startService(service);
        } else {
            Intent intent = new Intent(context, AskPermissionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Constants.ASK_PERMISSION_COMMAND, Constants.ASK_PERMISSION_ACCESSIBILITY);
            context.startActivity(intent);
        }
    }

    public static void collapseStatusBar(Context context) {
        try {
            // The "statusbar" system service is a StatusBarManager. The panel-collapse method is
            // named collapsePanels from JELLY_BEAN_MR1 on and collapse before that, so the name is
            // chosen by SDK level.
            Object sbservice = context.getSystemService("statusbar");
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            Method collapse;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                collapse = statusbarManager.getMethod("collapsePanels");
            else
                collapse = statusbarManager.getMethod("collapse");
            collapse.invoke(sbservice);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an ordered ACTION_MEDIA_BUTTON broadcast carrying a key-down event whose down time and
     * event time are both the current uptime, with repeat count 0. FFWD_START and REW_START use
     * this alone, so the key stays down until the matching release code runs.
     */
    private static void emulPressButton(int keycode, Context context) {
        long eventtime = SystemClock.uptimeMillis();
        Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
        KeyEvent downEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, keycode, 0);
        downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
        context.sendOrderedBroadcast(downIntent, null);
    }

    /**
     * Sends the matching key-up for emulPressButton; the STOP codes call it by itself to end a key
     * pressed earlier.
     */
    private static void emulReleaseButton(int keycode, Context context) {
        long eventtime = SystemClock.uptimeMillis();
        Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
        KeyEvent upEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_UP, keycode, 0);
        upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
        context.sendOrderedBroadcast(upIntent, null);
    }

    private static void emulButton(int keycode, Context context) {
        // A full click: key-down and then key-up broadcasts, sent one right after the other with
        // no delay.
        emulPressButton(keycode, context);
        emulReleaseButton(keycode, context);
    }
}
