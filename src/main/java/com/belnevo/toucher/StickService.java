package com.belnevo.toucher;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.belnevo.toucher.fragments.FragmentPreferenceMain;
import com.belnevo.toucher.preference.PrefGetter;
import com.belnevo.toucher.standout.StandOutWindow;
import com.belnevo.toucher.standout.StickDecorationsWindow;
import com.belnevo.toucher.standout.StickWindow;

/**
 * Runs the stick's commands, sent as Constants.SERVICE_COMMAND with an int Constants.SERVICE_EXTRA_COMMAND:
 * 8 show, 1 close, 2 hide/show toggle, 4 settings screen, 64 notification setting, 32 settings
 * reset, 1024/2048 hide on screen off and show on unlock. The stick state is stored before the
 * matching bits go to StickWindow 5451, which acts on them by that state.
 */
public class StickService extends Service {
    public final String LOG_TAG = getClass().getSimpleName();
    /**
     * True while the stick is hidden because the screen went off, so only then does unlocking
     * show it again.
     */
    private boolean hiddenOnLock = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PrefGetter.getInstance(getApplicationContext()).registerReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            UStats.init(getApplicationContext());
        else
            UStats.initOld(getApplicationContext());

        IntentFilter lockFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        lockFilter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(lockReceiver, lockFilter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(lockReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && Constants.SERVICE_COMMAND.equals(intent.getAction()))
            runCommand(intent.getIntExtra(Constants.SERVICE_EXTRA_COMMAND, -1));
        return START_STICKY;
    }

    private void runCommand(int command) {
        Log.d(LOG_TAG, "Command " + command);
        PrefGetter prefs = PrefGetter.getInstance(getApplicationContext());
        int state = prefs.getStickState(this);
        switch (command) {
            case Constants.SERVICE_COMMAND_CREATE_STRICT:
                hiddenOnLock = false;
                showStick();
                break;
            case Constants.SERVICE_COMMAND_CLOSE:
                hiddenOnLock = false;
                prefs.setStickState(this, Constants.STICK_STATE_CLOSED);
                sendToStick(Constants.SERVICE_COMMAND_CLOSE, false);
                stopHint();
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
                stopSelf();
                break;
            case Constants.SERVICE_COMMAND_HIDE:
                hiddenOnLock = false;
                if (state == Constants.STICK_STATE_SHOWN)
                    hideStick();
                else if (state == Constants.STICK_STATE_HIDDEN)
                    showStick();
                break;
            case Constants.SERVICE_COMMAND_SETTINGS:
                Operations.collapseStatusBar(this);
                Intent settings = new Intent(this, MainActivity.class);
                settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                settings.setAction(Constants.ACTIVITY_COMMAND);
                settings.putExtra(Constants.ACTIVITY_COMMAND_OPEN_FRAGMENT, FragmentPreferenceMain.class.getName());
                startActivity(settings);
                break;
            case Constants.SERVICE_COMMAND_NOTIF_WORKOUT:
                // A hidden stick has no running window to take the notification off, so it is
                // cancelled here; StickWindow posts it again when the setting is on.
                boolean notif = prefs.getShowNotif();
                if (!notif)
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
                if (state == Constants.STICK_STATE_SHOWN || (state == Constants.STICK_STATE_HIDDEN && notif))
                    sendToStick(Constants.SERVICE_COMMAND_NOTIF_WORKOUT, false);
                break;
            case Constants.SERVICE_COMMAND_RESET:
                prefs.reset(this);
                break;
            case Constants.SERVICE_COMMAND_HIDE_LOCK:
                if (state == Constants.STICK_STATE_SHOWN) {
                    if (prefs.getShowOnLock()) {
                        // The keyguard may not be up yet, so the lock-screen tap icon is forced.
                        sendToStick(Constants.SERVICE_COMMAND_ICON_WORKOUT, true);
                    } else {
                        hideStick();
                        hiddenOnLock = true;
                    }
                }
                break;
            case Constants.SERVICE_COMMAND_UNHIDE_LOCK:
                if (hiddenOnLock) {
                    hiddenOnLock = false;
                    if (state == Constants.STICK_STATE_HIDDEN)
                        showStick();
                } else if (state == Constants.STICK_STATE_SHOWN)
                    sendToStick(Constants.SERVICE_COMMAND_ICON_WORKOUT, false);
                break;
        }
    }

    private void showStick() {
        PrefGetter.getInstance(getApplicationContext()).setStickState(this, Constants.STICK_STATE_SHOWN);
        sendToStick(Constants.SERVICE_COMMAND_SHOW | Constants.SERVICE_COMMAND_NOTIF_WORKOUT, false);
    }

    private void hideStick() {
        PrefGetter.getInstance(getApplicationContext()).setStickState(this, Constants.STICK_STATE_HIDDEN);
        sendToStick(Constants.SERVICE_COMMAND_HIDE | Constants.SERVICE_COMMAND_NOTIF_WORKOUT, false);
        stopHint();
    }

    /**
     * The bits go to StickWindow 5451 as data from StickWindow 5451, the only sender it accepts.
     */
    private void sendToStick(int command, boolean strict) {
        Bundle data = new Bundle();
        data.putInt(Constants.SERVICE_EXTRA_COMMAND, command);
        data.putBoolean("strict", strict);
        StandOutWindow.sendData(this, StickWindow.class, 5451, 1564, data, StickWindow.class, 5451);
    }

    private void stopHint() {
        Bundle data = new Bundle();
        data.putBoolean("stopSelf", true);
        StandOutWindow.sendData(this, StickDecorationsWindow.class, 5452, 1564, data, StickWindow.class, 5451);
    }

    private final BroadcastReceiver lockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
                runCommand(Constants.SERVICE_COMMAND_HIDE_LOCK);
            else
                runCommand(Constants.SERVICE_COMMAND_UNHIDE_LOCK);
        }
    };
}
