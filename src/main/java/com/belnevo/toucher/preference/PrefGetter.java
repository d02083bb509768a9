/*
 * Keeps one in-memory copy of the stick and hint settings stored with TrayAppPreferences and keeps
 * it current through broadcasts. Each cached field starts as null; checkLoadPlain fills every null
 * field from the tray or a default, and every getter calls it first. Once registered, the
 * settingUpdate receiver clears the field named by an incoming update's subtype, queues that name,
 * and starts a background reload, which also sends the oldest queued name back out as a
 * settings-updated notice. The class also saves and loads the per-sector operation lists as one
 * Base64 text block and runs the reset actions that rewrite stored settings.
 */
package com.belnevo.toucher.preference;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import com.belnevo.toucher.Constants;
import com.belnevo.toucher.Rchooser;
import com.belnevo.toucher.StickService;
import com.belnevo.toucher.StickSettings;
import com.belnevo.toucher.Utilities;
import com.belnevo.toucher.fragments.Fragmenter;

import java.util.ArrayList;
import java.util.Arrays;

import net.grandcentrix.tray.TrayAppPreferences;

/**
 * Process-wide cache of stick and hint settings kept in TrayAppPreferences. Boxed fields use null
 * to mean "not loaded"; getters load on demand. Change notices arrive and leave as
 * "com.belnevo.toucher.command" broadcasts.
 */
public class PrefGetter
{
    //singleton
    private static PrefGetter thisInstance = null;

    //Preferences
    private Integer hintBgColor = null;
    /**
     * The hint colours, like the stick colours below, default to colour resources looked up
     * through Rchooser when the tray has no value.
     */
    private Integer hintHlColor = null;
    private Integer hintIconColor = null;

    private Integer stickCenterColor = null;
    private Integer stickBgColor = null;
    private Integer stickIconColor = null;

    /**
     * These sizes default to 100 when unset, and stickSize is also subtracted as is from the
     * default X positions in checkLoadPlain.
     */
    private Integer hintIconSize = null;
    private Integer stickSize = null;
    private Integer hintSize = null;

    /**
     * activeLevels defaults to 1; hintDelay is not a stored number but the position of the stored
     * string in the preference_hint_type_array resource.
     */
    private Integer activeLevels = null;
    private Integer hintDelay = null;

    /**
     * Defaults to 50 when the tray holds no value.
     */
    private Integer vibroPower = null;

    /**
     * Position of the stored icon string within preference_stick_icon_array, or -1 if the stored
     * string is not in that array.
     */
    private Integer showIcon = null;

    /**
     * Switches read with getBoolean; sound and vibration, notification and lock-screen display
     * default to true, hint animation and autostart to false.
     */
    private Boolean vibroMove = null;
    private Boolean vibroTap = null;
    private Boolean soundMove = null;
    private Boolean soundTap = null;
    private Boolean animHint = null;
    private Boolean startOnBoot = null;
    private Boolean showNotif = null;
    private Boolean showOnLock = null;

    //Common settings
    private Float posX = null;
    /**
     * posX/posY hold the portrait position and posXland/posYland the landscape one; they are
     * loaded as a group whenever any of the four is null.
     */
    private Float posY = null;
    private Float posXland = null;
    private Float posYland = null;

    //Threaded update list
    private ArrayList<String> toUpdate = new ArrayList<>();
    /**
     * Guards toUpdate, which the receiver fills on the main thread and checkLoadPlain drains on a
     * pool thread or in a getter's caller thread.
     */
    final Object updateSync = new Object();

    /**
     * The context from the first getInstance call, kept for every later tray read, receiver
     * registration and broadcast.
     */
    private Context thisContext;

    /**
     * Private so instances come only from getInstance; reset fills the tap operations at once and
     * starts the first background load.
     */
    private PrefGetter(Context context)
    {
        this.thisContext = context;
        reset(context);
    }

    public static PrefGetter getInstance(Context context)
    {
        // Only the first call's context is used; later calls return the same object and ignore
        // their argument.
        if (thisInstance == null)
        {
            thisInstance = new PrefGetter(context);
        }
        return thisInstance;
    }

    public void reset(Context context)
    {
        // Tap operations live in StickSettings statics rather than in this cache, so they are
        // refreshed directly before the cache is cleared.
        updateTaps(context);

        hintBgColor = null;
        hintHlColor = null;
        hintIconColor = null;

        stickCenterColor = null;
        stickBgColor = null;
        stickIconColor = null;

        hintIconSize = null;
        stickSize = null;
        hintSize = null;

        activeLevels = null;
        hintDelay = null;

        showIcon = null;

        vibroPower = null;
        vibroMove = null;
        vibroTap = null;
        soundMove = null;
        soundTap = null;
        animHint = null;
        startOnBoot = null;
        showNotif = null;
        showOnLock = null;

        posX = null;
        posY = null;
        posXland = null;
        posYland = null;


        // Loading runs in the background, so the caller does not wait on tray reads; a getter
        // called before it finishes loads the fields itself.
        checkLoad();
    }

    public void unregisterReceiver()
    {
        try
        {
            // Android throws IllegalArgumentException when the receiver is not registered;
            // catching it lets this be called in any state.
            thisContext.unregisterReceiver(settingUpdate);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void registerReceiver()
    {
        // Unregistering first means a repeated call leaves one registration rather than two.
        unregisterReceiver();
        try
        {
            IntentFilter settingIntentFilter = new IntentFilter("com.belnevo.toucher.command");
            thisContext.registerReceiver(settingUpdate, settingIntentFilter);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    BroadcastReceiver settingUpdate = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Holds the same action that registerReceiver filters on; compareTo returning 0 is an
            // exact string match.
            if (intent.getAction().compareTo("com.belnevo.toucher.command") == 0)
            {
                if (intent.hasExtra("command"))
                {
                    // Only update-settings commands that name a subtype are handled; any other
                    // command on this action is ignored.
                    if ((intent.getIntExtra("command", -1) == Constants.SERVICE_COMMAND_UPDATE_SETTINGS) && (intent.hasExtra("subtype")))
                    {
                        // Each key gets its own if rather than an else-if chain, so a subtype
                        // equal to several keys clears each matching field and is queued once per
                        // match.
                        if (intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext,"preference_key_active_levels")))
                        {
                            activeLevels = null;
                            addToUpdate(intent.getStringExtra("subtype"));
                        }
                        if (intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext,"preference_key_hint_bg_color")))
                        {
                            hintBgColor = null;
                            addToUpdate(intent.getStringExtra("subtype"));
                        }
                        if (intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext,"preference_key_hint_highlight_color")))
                        {
                            hintHlColor = null;
                            addToUpdate(intent.getStringExtra("subtype"));
                        }
                        if (intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext,"preference_key_hint_icon_color")))
                        {
                            hintIconColor = null;
                            addToUpdate(intent.getStringExtra("subtype"));
                        }
                        if (intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext,"preference_key_hint_icon_size")))
                        {
                            hintIconSize = null;
                            addToUpdate(intent.getStringExtra("subtype"));
                        }
                        if (intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext,"preference_key_stick_size")))
                        {
                            stickSize = null;
                            addToUpdate(intent.getStringExtra("subtype"));
                        }
                        if (intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext,"preference_key_hint_size")))
                        {
                            hintSize = null;
                            addToUpdate(intent.getStringExtra("subtype"));
                        }
                        if (intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext,"preference_key_hint_show_trigger")))
                        {
                            hintDelay = null;
                            addToUpdate(intent.getStringExtra("subtype"));
                        }
                        if (intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext,"preference_key_stick_center_color")))
                        {
                            stickCenterColor = null;
                            addToUpdate(intent.getStringExtra("subtype"));
                        }
                        if (intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext,"preference_key_stick_bg_color")))
                        {
                            stickBgColor = null;
                            addToUpdate(intent.getStringExtra("subtype"));
                        }
                        if (intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext,"preference_key_stick_icon_color")))
                        {
                            stickIconColor = null;
                            addToUpdate(intent.getStringExtra("subtype"));
                        }
                        if (intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext,"preference_key_use_vibration")))
                        {
                            vibroMove = null;
                            addToUpdate(intent.getStringExtra("subtype"));
                        }
                        if (intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext,"preference_key_use_vibration_tap")))
                        {
                            vibroTap = null;
                            addToUpdate(intent.getStringExtra("subtype"));
                        }
                        if (intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext,"preference_key_use_sound")))
                        {
                            soundMove = null;
                            addToUpdate(intent.getStringExtra("subtype"));
                        }
                        if (intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext,"preference_key_use_sound_tap")))
                        {
                            soundTap = null;
                            addToUpdate(intent.getStringExtra("subtype"));
                        }
                        if (intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext,"preference_key_vibration_power")))
                        {
                            vibroPower = null;
                            addToUpdate(intent.getStringExtra("subtype"));
                        }
                        if (intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext,"preference_key_animation_for_hint")))
                        {
                            animHint = null;
                            addToUpdate(intent.getStringExtra("subtype"));
                        }
                        if (intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext,"preference_key_autostart")))
                        {
                            startOnBoot = null;
                            addToUpdate(intent.getStringExtra("subtype"));
                        }
                        if (intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext,"preference_key_show_notification")))
                        {
                            showNotif = null;
                            addToUpdate(intent.getStringExtra("subtype"));
                        }
                        if (intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext,"preference_key_show_on_lock")))
                        {
                            showOnLock = null;
                            addToUpdate(intent.getStringExtra("subtype"));
                        }
                        if (intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext,"preference_key_show_icon")))
                        {
                            showIcon = null;
                            addToUpdate(intent.getStringExtra("subtype"));
                        }
                        // A literal, not a resource key: all four coordinates are cleared together
                        // because checkLoadPlain reloads them as a group.
                        if (intent.getStringExtra("subtype").equals("repositioning"))
                        {
                            posX = null;
                            posY = null;
                            posXland = null;
                            posYland = null;
                            //interprocess update
                            addToUpdate(intent.getStringExtra("subtype"));
                        }
                        // No cached field holds the operations list, so this subtype is only
                        // queued and passed on as a notice.
                        if (intent.getStringExtra("subtype").equals("preference_key_stick_all_commands"))
                        {
                            //interprocess update
                            addToUpdate(intent.getStringExtra("subtype"));
                        }

                        // The notification key matches twice: above to clear showNotif and queue
                        // it, and here to start StickService with the notification command.
                        if (intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext,"preference_key_show_notification")))
                        {
                            Intent cmdInt = new Intent(context, StickService.class);
                            cmdInt.setAction("com.belnevo.toucher.command");
                            cmdInt.putExtra("command", Constants.SERVICE_COMMAND_NOTIF_WORKOUT);
                            context.startService(cmdInt);
                        }
                        // These four keys have no cached field; updateTaps rereads all four tap
                        // operations into StickSettings before the name is queued.
                        if (intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext,"preference_key_stick_click")) ||
                                intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext,"preference_key_stick_dblclick")) ||
                                intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext,"preference_key_stick_hold")) ||
                                intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext,"preference_key_stick_click_lock"))
                                )
                        {
                            updateTaps(context);
                            addToUpdate(intent.getStringExtra("subtype"));
                        }
                        // Reloads whatever was cleared above and sends at most one queued name,
                        // even if this intent queued several.
                        checkLoad();
                    }

                }
            }
        }
    };

    //Loads values from preferences in background
    //Also sends broadcast request to update pref stored in threaded processes like service
    private void checkLoad()
    {
        // Runs on the thread pool so that this load can overlap with others and with the main
        // thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                checkLoadPlain();
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void checkLoadPlain()
    {
        // Each field is read only while null, so a call after a full load does no tray reads and
        // at most sends one queued notice.
        if (hintBgColor == null)
        {
            hintBgColor = new TrayAppPreferences(thisContext).getInt(thisContext.getString(Rchooser.getStringR("preference_key_hint_bg_color")), thisContext.getResources().getColor(Rchooser.getColorR("unselectedSectorFillColor")));
        }
        if (hintHlColor == null)
        {
            hintHlColor = new TrayAppPreferences(thisContext).getInt(thisContext.getString(Rchooser.getStringR("preference_key_hint_highlight_color")), thisContext.getResources().getColor(Rchooser.getColorR("selectedSectorFillColor")));
        }
        if (hintIconColor == null)
        {
            hintIconColor = new TrayAppPreferences(thisContext).getInt(thisContext.getString(Rchooser.getStringR("preference_key_hint_icon_color")), thisContext.getResources().getColor(Rchooser.getColorR("sectorIconColor")));
        }

        if (hintIconSize == null)
        {
            hintIconSize = new TrayAppPreferences(thisContext).getInt(thisContext.getString(Rchooser.getStringR("preference_key_hint_icon_size")), 100);
        }
        if (stickSize == null)
        {
            stickSize = new TrayAppPreferences(thisContext).getInt(thisContext.getString(Rchooser.getStringR("preference_key_stick_size")), 100);
        }
        if (hintSize == null)
        {
            hintSize = new TrayAppPreferences(thisContext).getInt(thisContext.getString(Rchooser.getStringR("preference_key_hint_size")), 100);
        }

        if (activeLevels == null)
        {
            activeLevels = new TrayAppPreferences(thisContext).getInt(thisContext.getString(Rchooser.getStringR("preference_key_active_levels")), 1);
        }

        if (stickCenterColor == null)
        {
            stickCenterColor = new TrayAppPreferences(thisContext).getInt(thisContext.getString(Rchooser.getStringR("preference_key_stick_center_color")), thisContext.getResources().getColor(Rchooser.getColorR("stick_inline")));
        }
        if (stickBgColor == null)
        {
            stickBgColor = new TrayAppPreferences(thisContext).getInt(thisContext.getString(Rchooser.getStringR("preference_key_stick_bg_color")), thisContext.getResources().getColor(Rchooser.getColorR("stick_outline")));
        }
        if (stickIconColor == null)
        {
            stickIconColor = new TrayAppPreferences(thisContext).getInt(thisContext.getString(Rchooser.getStringR("preference_key_stick_icon_color")), thisContext.getResources().getColor(Rchooser.getColorR("stick_icon")));
        }

        if (vibroMove == null)
        {
            vibroMove = new TrayAppPreferences(thisContext).getBoolean( (thisContext.getResources().getString(Rchooser.getStringR("preference_key_use_vibration"))), true);
        }
        if (vibroTap == null)
        {
            vibroTap = new TrayAppPreferences(thisContext).getBoolean( (thisContext.getResources().getString(Rchooser.getStringR("preference_key_use_vibration_tap"))), true);
        }
        if (soundMove == null)
        {
            soundMove = new TrayAppPreferences(thisContext).getBoolean( (thisContext.getResources().getString(Rchooser.getStringR("preference_key_use_sound"))), true);
        }
        if (soundTap == null)
        {
            soundTap = new TrayAppPreferences(thisContext).getBoolean( (thisContext.getResources().getString(Rchooser.getStringR("preference_key_use_sound_tap"))), true);
        }
        if (vibroPower == null)
        {
            vibroPower = new TrayAppPreferences(thisContext).getInt((thisContext.getResources().getString(Rchooser.getStringR("preference_key_vibration_power"))), 50);
        }
        if (animHint == null)
        {
            animHint = new TrayAppPreferences(thisContext).getBoolean( (thisContext.getResources().getString(Rchooser.getStringR("preference_key_animation_for_hint"))), false);
        }
        if (startOnBoot == null)
        {
            startOnBoot = new TrayAppPreferences(thisContext).getBoolean( (thisContext.getResources().getString(Rchooser.getStringR("preference_key_autostart"))), false);
        }
        if (showNotif == null)
        {
            showNotif = new TrayAppPreferences(thisContext).getBoolean( (thisContext.getResources().getString(Rchooser.getStringR("preference_key_show_notification"))), true);
        }
        if (showOnLock == null)
        {
            showOnLock = new TrayAppPreferences(thisContext).getBoolean( (thisContext.getResources().getString(Rchooser.getStringR("preference_key_show_on_lock"))), true);
        }
        if (showIcon == null)
        {
            // The default stored value is the array's second entry, so with nothing stored
            // showIcon becomes 1.
            String[] arr = thisContext.getResources().getStringArray(Rchooser.getArrayR("preference_stick_icon_array"));
            String tmp = new TrayAppPreferences(thisContext).getString((thisContext.getResources().getString(Rchooser.getStringR("preference_key_show_icon"))), arr[1]);
            showIcon = Arrays.asList(arr).indexOf(tmp);
        }
        // The fallback positions are derived from the screen, so the display is queried only if
        // one coordinate is missing.
        if (posX == null || posXland == null || posY == null || posYland == null)
        {
            WindowManager wm = (WindowManager) thisContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point screenSize = new Point();
            display.getSize(screenSize);

            int portX, portY;
            // portX is always the shorter side and portY the longer, whatever the current
            // rotation: a 1920x1080 reading gives portX 1080 and portY 1920.
            if (screenSize.x < screenSize.y)
            {
                portX = screenSize.x;
                portY = screenSize.y;
            } else
            {
                portX = screenSize.y;
                portY = screenSize.x;
            }

            if (posX == null)
            {
                // stickSize must already be loaded here, since unboxing a null would throw; it is,
                // because it is read earlier in this method. If convertDpToPixel(25) returned 75
                // and stickSize were 100, a 1080-wide screen gives 1080 - 75 - 100 = 905.
                posX = new TrayAppPreferences(thisContext).getFloat("shared_pref_position_x_port", portX - Utilities.convertDpToPixel(25, thisContext) - stickSize);
            }
            if (posY == null)
            {
                // Integer division before widening to float: a long side of 1921 gives 960.
                posY = new TrayAppPreferences(thisContext).getFloat("shared_pref_position_y_port", portY / 2);
            }

            if (posXland == null)
            {
                // Landscape width is the long side, so with the numbers above the default is 1920
                // - 75 - 100 = 1745.
                posXland = new TrayAppPreferences(thisContext).getFloat("shared_pref_position_x_land", portY - Utilities.convertDpToPixel(25, thisContext) - stickSize);
            }
            if (posYland == null)
            {
                // Landscape height is the short side, so a portX of 1080 gives 540.
                posYland = new TrayAppPreferences(thisContext).getFloat("shared_pref_position_y_land", portX / 2);
            }
        }
        if (hintDelay == null)
        {
            // The default is the array's second entry, so hintDelay is 1 with nothing stored, or
            // -1 if the stored string is not in the array.
            ArrayList<String> showHintArr = new ArrayList<String>(Arrays.asList(thisContext.getResources().getStringArray(Rchooser.getArrayR("preference_hint_type_array"))));
            String showHint = new TrayAppPreferences(thisContext).getString((thisContext.getResources().getString(Rchooser.getStringR("preference_key_hint_show_trigger"))), showHintArr.get(1));
            hintDelay = showHintArr.indexOf(showHint);
        }

        synchronized (updateSync)
        {
            // Only the oldest queued name is sent and removed per call; later names wait for the
            // next call of this method from any getter, receiver or reset.
            if (toUpdate.size() > 0)
            {
                // Sent as a plain broadcast on the same action the receiver listens to, so other
                // components registered for that action can reread the named setting.
                Intent cmdInt = new Intent("com.belnevo.toucher.command");
                cmdInt.setAction("com.belnevo.toucher.command");
                cmdInt.putExtra("command", Constants.SERVICE_COMMAND_SETTINGS_UPDATED);
                cmdInt.putExtra("subtype", toUpdate.get(0));
                toUpdate.remove(0);
                thisContext.sendBroadcast(cmdInt);
            }
        }
    }

    //Getters
    public float getPosX()
    {
        // Each getter runs checkLoadPlain on the caller's thread before unboxing, so a getter may
        // read the tray and may also send one queued notice.
        checkLoadPlain();
        return posX;
    }

    public float getPosY()
    {
        checkLoadPlain();
        return posY;
    }

    public float getPosXland()
    {
        checkLoadPlain();
        return posXland;
    }

    public float getPosYland()
    {
        checkLoadPlain();
        return posYland;
    }

    public boolean getAnimHint()
    {
        checkLoadPlain();
        return animHint;
    }

    public boolean getVibroMove()
    {
        checkLoadPlain();
        return vibroMove;
    }

    public boolean getVibroTap()
    {
        checkLoadPlain();
        return vibroTap;
    }

    public boolean getSoundMove()
    {
        checkLoadPlain();
        return soundMove;
    }

    public boolean getSoundTap()
    {
        checkLoadPlain();
        return soundTap;
    }

    public int getVibroPower()
    {
        checkLoadPlain();
        return vibroPower;
    }

    public int getStickCenterColor()
    {
        checkLoadPlain();
        return stickCenterColor;
    }

    public int getStickBgColor()
    {
        checkLoadPlain();
        return stickBgColor;
    }

    public int getStickIconColor()
    {
        checkLoadPlain();
        return stickIconColor;
    }

    public int getHintBgColor()
    {
        checkLoadPlain();
        return hintBgColor;
    }

    public int getHintDelay()
    {
        checkLoadPlain();
        return hintDelay;
    }

    public int getHintHlColor()
    {
        checkLoadPlain();
        return hintHlColor;
    }

    public int getHintIconColor()
    {
        checkLoadPlain();
        return hintIconColor;
    }

    public int getHintIconSize()
    {
        checkLoadPlain();
        return hintIconSize;
    }

    public int getStickSize()
    {
        checkLoadPlain();
        return stickSize;
    }

    public int getHintSize()
    {
        checkLoadPlain();
        return hintSize;
    }

    public int getActiveLevels()
    {
        checkLoadPlain();
        return activeLevels;
    }

    public boolean getStartOnBoot()
    {
        checkLoadPlain();
        return startOnBoot;
    }

    public boolean getShowNotif()
    {
        checkLoadPlain();
        return showNotif;
    }

    public boolean getShowOnLock()
    {
        checkLoadPlain();
        return showOnLock;
    }

    public int getShowIcon()
    {
        checkLoadPlain();
        return showIcon;
    }

    //add preference name for sending change notification
    private void addToUpdate(String upd)
    {
        synchronized (updateSync)
        {
            // Names are appended in arrival order and sent oldest first by checkLoadPlain; a
            // duplicate name is queued again.
            toUpdate.add(upd);
        }
    }

    //Utilities called by other objects to perform some tasks required by many components

    //update what operations need to be done when user tap or tap and hold sticker
    public void updateTaps(Context context)
    {
        // The tray is opened with the stored context while the key strings come from the argument;
        // each missing key falls back to its own default operation string.
        StickSettings.tapOperation = new TrayAppPreferences(thisContext).getString(context.getString(Rchooser.getStringR("preference_key_stick_click")), "operation:back");
        StickSettings.tapOperationLock = new TrayAppPreferences(thisContext).getString(context.getString(Rchooser.getStringR("preference_key_stick_click_lock")), "operation:flashlight_switch");
        StickSettings.doubleTapOperation = new TrayAppPreferences(thisContext).getString(context.getString(Rchooser.getStringR("preference_key_stick_dblclick")), "operation:lock");
        StickSettings.longDoubleTapOperation = new TrayAppPreferences(thisContext).getString(context.getString(Rchooser.getStringR("preference_key_stick_hold")), "operation:open_ui");
    }

    public boolean isOperationsSaved(Context context)
    {
        // Only checks that the key is present; an empty stored string still counts as saved.
        String base64 = new TrayAppPreferences(context).getString(Utilities.getPreferenceKey(context,"preference_key_stick_all_commands"), null);
        return (base64 == null) ? false : true;
    }

    //load sector list and operations from tray
    public void plainLoadState(Context context, StickSettings.Sector[][] to)
    {
        // The whole load and write-back hold the shared sector lock so other users of
        // StickSettings.sectorListSync do not see half-loaded sectors.
        synchronized (StickSettings.sectorListSync)
        {
            ArrayList<ArrayList<StickSettings.Sector>> load = new ArrayList<>();
            for (StickSettings.Sector[] sectorCol : to)
            {
                // The lists hold the same Sector objects as the array, so the list-based load
                // below fills them in place.
                load.add(new ArrayList<StickSettings.Sector>(Arrays.asList(sectorCol)));
            }
            plainLoadState(context, load);
            for (ArrayList<StickSettings.Sector> direction : load)
            {
                for (StickSettings.Sector sector : direction)
                {
                    // Each sector is written back by its own direction and level, so every
                    // sector's pair must be a valid index into the array.
                    to[sector.direction][sector.level].operations  = new ArrayList<>(sector.operations);
                }
            }
        }
    }


    public void plainLoadState(Context context, ArrayList<ArrayList<StickSettings.Sector>>  to)
    {
        synchronized (StickSettings.sectorListSync)
        {
            // Left empty when the key is missing, the value is not valid Base64, or decoding
            // fails, and then no sector is touched.
            String state = "";
            try
            {
                byte[] data = Base64.decode(new TrayAppPreferences(context).getString(Utilities.getPreferenceKey(context,"preference_key_stick_all_commands"), ""), Base64.DEFAULT);
                state = new String(data, "UTF-8");
            } catch (Exception e) { }

            if (state.length() != 0)
            {
                // Java's split drops trailing empty strings, so the final newline written by
                // plainSave adds no empty entry.
                String[] states = state.split("\n");

                int c = 0;
                // Sectors are filled in list order, column by column, matching the order plainSave
                // writes them.
                for (ArrayList<StickSettings.Sector> sectorCol : to)
                {
                    for (StickSettings.Sector sector : sectorCol)
                    {
                        // Once the stored lines run out, this and every remaining sector keep
                        // their current operations and icons.
                        if (c < states.length)
                        {
                            sector.operations.clear();
                            sector.iconBitmap.clear();
                            while (c < states.length)
                            {
                                // The separator ends this sector's groups and is consumed so the
                                // next sector starts on its first group.
                                if (states[c].compareTo("elementSeparator") == 0)
                                {
                                    c++;
                                    break;
                                }
                                ArrayList<String> ops = new ArrayList<>();
                                // Each group is exactly five lines, so the stored text must hold
                                // whole groups; lines a..e followed by elementSeparator give this
                                // sector one array {a,b,c,d,e}.
                                for (int i = 0; i < 5; i++)
                                {
                                    ops.add(states[c++]);
                                }

                                String[] opsArray = new String[ops.size()];
                                opsArray = ops.toArray(opsArray);
                                sector.operations.add(opsArray);
                            }
                            if (sector.operations.size() == 0)
                            {
                                // A sector stored with no groups, just a separator, gets one group
                                // of five no-op operations so it is never empty.
                                sector.operations.add(new String[]{"operation:nop", "operation:nop", "operation:nop", "operation:nop", "operation:nop"});
                            }
                        }
                        else
                            break;
                    }
                }
            }
        }
    }


    //save sector list and operations to tray
    public void plainSave(Context context, StickSettings.Sector[][] from)
    {
        ArrayList<ArrayList<StickSettings.Sector>> save = new ArrayList<>();
        for (StickSettings.Sector[] sectorCol : from)
        {
            // Wraps each column in a list of the same Sector objects so both overloads share one
            // writer.
            save.add(new ArrayList<>(Arrays.asList(sectorCol)));
        }

        plainSave(context, save);
    }


    public void plainSave(Context context, ArrayList<ArrayList<StickSettings.Sector>> from)
    {
        String state = "";
        for (ArrayList<StickSettings.Sector> sectorCol : from)
        {
            for (StickSettings.Sector sector : sectorCol)
            {
                for (String[] operations : sector.operations)
                {
                    for (String command : operations)
                    {
                        // Writes every entry of each operations array; reading back by
                        // plainLoadState stays aligned only when every array has exactly five
                        // entries.
                        state += command + "\n";
                    }
                }
                // Written after every sector, even one with no operations, so the reader can tell
                // where each sector ends.
                state += "elementSeparator\n";
            }
        }

        try
        {
            // If encoding throws, the catch below skips both the tray write and the broadcast,
            // leaving the old stored value.
            String base64 = Base64.encodeToString(state.getBytes("UTF-8"), Base64.DEFAULT);

            new TrayAppPreferences(context).put(Utilities.getPreferenceKey(context,"preference_key_stick_all_commands"), base64);
            //let service reread new values
            Intent cmdInt = new Intent("com.belnevo.toucher.command");
            cmdInt.setAction("com.belnevo.toucher.command");
            // The subtype is the literal key name, not Utilities.getPreferenceKey. It matches the
            // literal check in settingUpdate, which queues the name so other processes get a 512
            // notice.
            cmdInt.putExtra("command", Constants.SERVICE_COMMAND_UPDATE_SETTINGS);
            cmdInt.putExtra("subtype", "preference_key_stick_all_commands");
            context.sendBroadcast(cmdInt);
        } catch (Exception e) { }
    }

    //set state of stick
    public void setStickState(Context context, int state)
    {
        // Stored directly in the tray and not cached, so getStickState always reads the current
        // value; its default is 1.
        new TrayAppPreferences(context).put("shared_pref_stick_state", state);
    }

    public int getStickState(Context context)
    {
        return new TrayAppPreferences(context).getInt("shared_pref_stick_state", 1);
    }

    public void resetState(Activity activity)
    {
        // Both values are read before clear because clear erases them; they are written back
        // afterwards.
        boolean checked = new TrayAppPreferences(activity).getBoolean("miui_checked", false);
        int state = PrefGetter.getInstance(activity).getStickState(activity);
        new TrayAppPreferences(activity).clear();

        // Writes the default sector layout after the clear so the operations key exists again
        // before the cache is reloaded.
        plainSave(activity, StickSettings.sectorListDefault);
        new Defaulter(activity);
        // Clears and reloads this cache and rereads the tap operations, so values from before the
        // clear are not kept.
        PrefGetter.getInstance(activity).reset(activity);
        PrefGetter.getInstance(activity).setStickState(activity, state);

        new TrayAppPreferences(activity).put("miui_checked", checked);

        Intent cmdInt = new Intent(activity, StickService.class);
        cmdInt.setAction("com.belnevo.toucher.command");
        // Tells the running service to reset after the tray holds the restored state and defaults.
        cmdInt.putExtra("command", Constants.SERVICE_COMMAND_RESET);
        activity.startService(cmdInt);

        Fragmenter.getInstance().updateFragmentViews(activity);
    }

    public void resetActions(Activity activity)
    {
        // The tap-on-lock key is not removed here, so only the other three tap operations return
        // to defaults.
        plainSave(activity, StickSettings.sectorListDefault);

        new TrayAppPreferences(activity).remove(Utilities.getPreferenceKey(activity,"preference_key_stick_dblclick"));
        new TrayAppPreferences(activity).remove(Utilities.getPreferenceKey(activity,"preference_key_stick_click"));
        new TrayAppPreferences(activity).remove(Utilities.getPreferenceKey(activity,"preference_key_stick_hold"));

        Intent cmdInt = new Intent("com.belnevo.toucher.command");
        cmdInt.setAction("com.belnevo.toucher.command");
        cmdInt.putExtra("command", Constants.SERVICE_COMMAND_UPDATE_SETTINGS);
        cmdInt.putExtra("subtype", "preference_key_stick_hold");
        // The hold subtype makes a registered receiver run updateTaps, which rereads all four tap
        // keys; the three removed keys fall back to updateTaps' defaults.
        activity.sendBroadcast(cmdInt);

        Fragmenter.getInstance().updateFragmentViews(activity);
    }

    public void resetOptions(Activity activity)
    {
        // plainLoadState fills only the sectors it is given: a fresh default layout, which stays
        // as it is when nothing is stored.
        StickSettings.Sector[][] tmp = StickSettings.buildDefault();
        plainLoadState(activity, tmp);
        // These come from the StickSettings statics, last set by updateTaps; the tap-on-lock
        // operation is not captured and takes its default after resetState.
        String tap = StickSettings.tapOperation;
        String dblTap = StickSettings.doubleTapOperation;
        String longTap = StickSettings.longDoubleTapOperation;
        // Must run after the values above are read and before they are written back, since it
        // clears the whole tray.
        resetState(activity);
        // Saves the sector operations read before the reset over the defaults that resetState just
        // stored.
        plainSave(activity, tmp);
        new TrayAppPreferences(activity).put(Utilities.getPreferenceKey(activity,"preference_key_stick_dblclick"), dblTap);
        new TrayAppPreferences(activity).put(Utilities.getPreferenceKey(activity,"preference_key_stick_click"), tap);
        new TrayAppPreferences(activity).put(Utilities.getPreferenceKey(activity,"preference_key_stick_hold"), longTap);

        Intent cmdInt = new Intent("com.belnevo.toucher.command");
        cmdInt.setAction("com.belnevo.toucher.command");
        cmdInt.putExtra("command", Constants.SERVICE_COMMAND_UPDATE_SETTINGS);
        // As in resetActions, the hold subtype makes a registered receiver reread the restored tap
        // operations through updateTaps.
        cmdInt.putExtra("subtype", "preference_key_stick_hold");
        activity.sendBroadcast(cmdInt);
    }
}
