/*
 * Runs floating overlay windows from a started service. show and sendData only build an intent for
 * the target subclass and call startService; onStartCommand then dispatches on the action, either
 * to showWindow or to the onReceiveData hook. Shown windows are kept in the windows map by id;
 * getWindow reads it, and removeWindows empties it on closeAll and on onDestroy. Subclasses supply
 * content through createAndAttachView, placement through getParams, and behaviour bits through
 * getFlags.
 */
package com.belnevo.toucher.standout;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.belnevo.toucher.standout.constants.StandOutFlags;
import com.belnevo.toucher.standout.ui.Window;

/**
 * A service that shows floating windows over other apps. Each subclass is one service (declared
 * in the manifest) that keeps its own windows by id. Windows are shown and data is delivered
 * through intents to that service, so a service that is not running gets started first.
 */
public abstract class StandOutWindow extends Service {
    private static final String TAG = "StandOutWindow";
    /**
     * The actions and extra keys are the protocol between the static senders and onStartCommand,
     * so both sides must use the same strings.
     */
    private static final String ACTION_SHOW = "com.belnevo.toucher.standout.SHOW";
    private static final String ACTION_SEND_DATA = "com.belnevo.toucher.standout.SEND_DATA";
    private static final String EXTRA_ID = "id";
    private static final String EXTRA_REQUEST_CODE = "requestCode";
    private static final String EXTRA_DATA = "data";
    private static final String EXTRA_FROM_CLS = "fromCls";
    private static final String EXTRA_FROM_ID = "fromId";

    /**
     * Windows of this service instance keyed by the caller's id; while an id is present, a second
     * show for it is ignored.
     */
    private final SparseArray<Window> windows = new SparseArray<Window>();

    /**
     * Shows window id of cls. A window already shown stays as it is.
     */
    public static void show(Context context, Class<? extends StandOutWindow> cls, int id) {
        // The explicit class chooses which subclass receives the intent; a service that is already
        // running gets another onStartCommand and no new instance.
        Intent intent = new Intent(context, cls);
        intent.setAction(ACTION_SHOW);
        intent.putExtra(EXTRA_ID, id);
        context.startService(intent);
    }

    /**
     * Delivers data to onReceiveData of toCls, starting that service if it is not running.
     */
    public static void sendData(Context context, Class<? extends StandOutWindow> toCls, int toId, int requestCode, Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {
        Intent intent = new Intent(context, toCls);
        intent.setAction(ACTION_SEND_DATA);
        intent.putExtra(EXTRA_ID, toId);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        intent.putExtra(EXTRA_DATA, data);
        // The sender class travels as its name and is turned back into a class with Class.forName
        // in onStartCommand.
        intent.putExtra(EXTRA_FROM_CLS, fromCls.getName());
        intent.putExtra(EXTRA_FROM_ID, fromId);
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; windows are driven only through started intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is skipped. START_NOT_STICKY means that, once killed, the service is not
        // restarted without a new intent.
        if (intent != null) {
            // A missing id reads as 0, so an intent without the extra acts on window 0.
            int id = intent.getIntExtra(EXTRA_ID, 0);
            if (ACTION_SHOW.equals(intent.getAction())) {
                showWindow(id);
            } else if (ACTION_SEND_DATA.equals(intent.getAction())) {
                // If the name cannot be resolved, the error is logged and onReceiveData still runs
                // with fromCls null, so receivers must allow a null sender.
                Class<? extends StandOutWindow> fromCls = null;
                try {
                    fromCls = Class.forName(intent.getStringExtra(EXTRA_FROM_CLS)).asSubclass(StandOutWindow.class);
                } catch (ClassNotFoundException e) {
                    Log.e(TAG, "Unknown sender class", e);
                }
                onReceiveData(id, intent.getIntExtra(EXTRA_REQUEST_CODE, 0), intent.getBundleExtra(EXTRA_DATA),
                        fromCls, intent.getIntExtra(EXTRA_FROM_ID, 0));
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Flags are set before createAndAttachView so the subclass can read them. Params are adjusted
     * before addView. The window is put in the map only after addView returns, so a failed add
     * leaves no entry.
     */
    private void showWindow(int id) {
        if (windows.get(id) != null)
            return;
        Window window = new Window(this);
        window.flags = getFlags(id);
        createAndAttachView(id, window);
        StandOutLayoutParams params = getParams(id, window);
        // The bit is added on top of whatever flags getParams returned.
        if (Utils.isSet(window.flags, StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE))
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(window, params);
        windows.put(id, window);
    }

    /**
     * The shown window with this id, or null.
     */
    public Window getWindow(int id) {
        return windows.get(id);
    }

    /**
     * Removes every window of this service and stops it, unless onCloseAll returns true.
     */
    public void closeAll() {
        // onCloseAll is asked first; returning true keeps both the windows and the running
        // service.
        if (onCloseAll())
            return;
        // The windows are removed before stopSelf. The onDestroy that follows calls removeWindows
        // again and finds the map empty.
        removeWindows();
        stopSelf();
    }

    private void removeWindows() {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Each view is removed from the WindowManager before the map is cleared, so the two stay
        // in step.
        for (int i = 0; i < windows.size(); i++)
            wm.removeView(windows.valueAt(i));
        windows.clear();
    }

    @Override
    public void onDestroy() {
        removeWindows();
        super.onDestroy();
    }

    public abstract String getAppName();

    public abstract int getAppIcon();

    /**
     * Puts the window's content into frame.
     */
    public abstract void createAndAttachView(int id, FrameLayout frame);

    public abstract StandOutLayoutParams getParams(int id, Window window);

    /**
     * StandOutFlags bits for the window.
     */
    public int getFlags(int id) {
        // By default no bits are set, so windows can take focus and edge limits are off.
        return 0;
    }

    /**
     * By default the data is ignored.
     */
    public void onReceiveData(int id, int requestCode, Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {
    }

    /**
     * Return true to keep the windows when closeAll is called.
     */
    public boolean onCloseAll() {
        // By default closeAll goes ahead.
        return false;
    }

    /**
     * Like the hooks below, this default does nothing or returns null or false; a subclass
     * overrides only what it uses.
     */
    public Notification getPersistentNotification(int id) {
        return null;
    }

    public String getPersistentNotificationMessage(int id) {
        return null;
    }

    public Intent getPersistentNotificationIntent(int id) {
        return null;
    }

    public boolean moveHandle(MotionEvent ev) {
        return false;
    }

    public void outOfBorders() {
    }

    public void insideBorders() {
    }

    public void savePosition(StandOutLayoutParams params) {
    }

    public void borderClose() {
    }

    public void onSizeChanged() {
    }

    public void onResize(int id, Window window, View view, MotionEvent event) {
    }

    /**
     * Window params at (x, y) from the top-left corner, translucent, a phone-type overlay unless
     * the caller sets another type.
     */
    public class StandOutLayoutParams extends WindowManager.LayoutParams {
        /**
         * The window id these params were created for.
         */
        public final int id;
        public int topPadding;
        public int botPadding;
        public int leftPadding;
        public int rightPadding;

        public StandOutLayoutParams(int id, int w, int h, int x, int y) {
            // TYPE_PHONE puts the window above other apps. FLAG_NOT_TOUCH_MODAL lets touches
            // outside it reach the windows beneath. TRANSLUCENT allows transparent pixels.
            super(w, h, TYPE_PHONE, FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
            this.id = id;
            this.x = x;
            this.y = y;
            // With the default gravity, WindowManager would treat x and y as offsets from the
            // centre.
            gravity = Gravity.TOP | Gravity.LEFT;
        }
    }
}
