/*
 * Shows the sector decorations around the stick in a system overlay window that takes no touches
 * and is resized between full screen and 1x1. createAndAttachView copies the shared sector table
 * from StickSettings into sectorList. It then inflates the subclass layout, places a sector
 * container with getDimensions and has Hint build the sector views into it. StickWindow drives the
 * window through onReceiveData, which shows or hides the sectors or marks the selected sub-sector.
 * The settingUpdate receiver rebuilds icons, levels, colours, sizes and position when settings
 * change, working on the same sectorList and sectorContainer.
 */
package com.belnevo.toucher.standout;

import android.animation.ValueAnimator;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.belnevo.toucher.Constants;
import com.belnevo.toucher.Hint;
import com.belnevo.toucher.Rchooser;
import com.belnevo.toucher.StickSettings;
import com.belnevo.toucher.UStats;
import com.belnevo.toucher.Utilities;
import com.belnevo.toucher.preference.PrefGetter;
import com.belnevo.toucher.standout.constants.StandOutFlags;
import com.belnevo.toucher.standout.ui.Window;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The base class for all {@link FloatBaseDecorationsWindow}. Any class extending this class should be
 * declared in your AndroidManifest.xml file. For example,
 * 
 * <pre>
 * {@code
 * <service android:name=".MyFloatingWindow" />
 * }
 * </pre>
 * 
 * If you intend to add multiple window subclasses to your application, then
 * be sure to declare each of them in the manifest.
 * 
 */
public abstract class FloatBaseDecorationsWindow extends StandOutWindow {
	public final String LOG_TAG = getClass().getSimpleName();

	public static final int INITIAL_ANIM_SMALL_DELAY = 1000;
	public static final int INITIAL_ANIM_NORMAL_DELAY = 2000;
	public static final int INITIAL_ANIM_LONG_DELAY = 3000;
	
	/**
	 * Context used for preferences and resources; createAndAttachView assigns it again to this
	 * service.
	 */
	Context thisContext = this;
	FloatBaseDecorationsWindow thisInstance = this;
	/**
	 * Id of the window this service built; stays -1 until createAndAttachView runs, and
	 * getWindow(thisId) in onReceiveData depends on it.
	 */
	int thisId = -1;
    /**
     * Local copy of the sector table, one inner list per row of StickSettings.sectorList; the
     * Sector objects are shared with that table, only the lists are new.
     */
    ArrayList<ArrayList<StickSettings.Sector>> sectorList;

    Runnable updateRun;
    /**
     * Parent view for every sector view; its size and margins come from getDimensions.
     */
    RelativeLayout sectorContainer;

    class FloatPoint {
        public FloatPoint(float x, float y) {
		    this.x = x;
		    this.y = y;
	    }

	    public float x;
	    public float y;
    }

    private float[][] sectors = new float[0][];
    
    // the identifier for this app
    @Override
	public String getAppName() {
        return null;
	}

	// the icon for this app
    @Override
	public int getAppIcon() {
		return android.R.drawable.ic_menu_close_clear_cancel;
	}

    /**
     * Layout resource id inflated into the window frame by createAndAttachView.
     */
    abstract int getLayout();

    public abstract void setWindowParams(Window window);

    /**
     * Rebuilds the sector views inside sectorContainer at scale 1.0.
     */
    private void updateSectors() {
        Hint.getInstance(this).updateSectors(thisContext, sectorList, sectorContainer, false, 1.0f);
    }

    /**
     * Refreshes the sub-icons of each sector at scale 1.0; called when the window is shown, once
     * UStats reports packages ready.
     */
    private void updateSectorSubIcon() {
        Hint.getInstance(this).updateSectorSubIcon(thisContext, sectorList, 1.0f, false);
    }

    // body of your window
    @Override
    public void createAndAttachView(int id, FrameLayout frame) {
        // The rows are copied under StickSettings.sectorListSync so that another thread cannot
        // change the shared array while it is read.
        sectorList = new ArrayList<ArrayList<StickSettings.Sector>>();

        PrefGetter.getInstance(thisContext).plainLoadState(thisContext, StickSettings.sectorList);
        synchronized (StickSettings.sectorListSync) {
            for(StickSettings.Sector[] sectorRow: StickSettings.sectorList) {
                sectorList.add(new ArrayList<StickSettings.Sector>(Arrays.asList(sectorRow)));
            }
        }

        Log.d(LOG_TAG, "Creating view for stick");
        thisId = id;
        thisContext = this;
        // Rchooser.mContext is assigned before getLayout() and getDimensions() look up resources
        // through Rchooser.
        Rchooser.mContext = this;

        // inflate the layout supplied by the subclass
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(getLayout(), frame, true);
        sectorContainer = new RelativeLayout(thisContext);
		// getDimensions must run before addView, because it is what gives sectorContainer the
		// layout params passed on the next line.
		getDimensions();
        ((FrameLayout) v).addView(sectorContainer, sectorContainer.getLayoutParams());
        updateSectors();

        IntentFilter settingIntentFilter = new IntentFilter("com.belnevo.toucher.command");
        // Registered on every view creation, after unregistering the earlier one so it is never
        // registered twice. The receiver handles only the command action and its subtypes.
        try {
            unregisterReceiver(settingUpdate);
        }
        catch (Exception ex){
        }
        registerReceiver(settingUpdate, settingIntentFilter);
    }


    @Override
    public boolean onCloseAll() {
        return false;
    }

    @Override
	public boolean moveHandle(MotionEvent ev) {
		return false;
	}

    @Override
    public void outOfBorders() {
        super.outOfBorders();

    }

    @Override
    public void insideBorders() {
        super.insideBorders();

    }

    @Override
    public void savePosition(StandOutLayoutParams params) {

    }

    @Override
    public void borderClose() {

    }

    /**
     * Reads the hidden status_bar_height dimen id by reflection on the internal R$dimen class and
     * converts it to pixels; any failure is logged and 0 is returned.
     */
    public int getStatusBarHeight() {
        int result = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object o = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(o).toString());
            result = thisContext.getResources().getDimensionPixelSize(x);
            Log.v(LOG_TAG, "statusBar height: " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same reflective lookup as getStatusBarHeight but for navigation_bar_height; returns 0 when
     * the field or resource cannot be read.
     */
    public int getNavBarHeight() {
        int result = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object o = c.newInstance();
            Field field = c.getField("navigation_bar_height");
            int x = Integer.parseInt(field.get(o).toString());
            result = thisContext.getResources().getDimensionPixelSize(x);
            Log.v(LOG_TAG, "navigationBar height: " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sizes sectorContainer as a square and centres it on the stored stick position for the
     * current orientation. Example: a 60px stick at stick size 120 gives addScale 60*(1.2-1)=12; a
     * 100px decoration at hint size 150 gives decDimen 150+12=162. With posX 300, decX = 300-81 =
     * 219, then 218 after the 1px shift, and the int cast truncates toward zero.
     */
    private void getDimensions() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);

        float stickSize = thisContext.getResources().getDimension(Rchooser.getDimenR("stick_outline_pressed_normal"));
        float addScale = stickSize * (PrefGetter.getInstance(thisContext).getStickSize() / 100.0f - 1.0f);
        float decDimen =
            thisContext.getResources().getDimension(Rchooser.getDimenR("stick_decorations")) *
                PrefGetter.getInstance(thisContext).getHintSize() / 100.0f +
                addScale;
        Log.d(LOG_TAG, "Decoration size: " + decDimen);
        float decX;
        float decY;

        // A display wider than tall counts as landscape, so the separate landscape position
        // preferences are read.
        if(screenSize.x > screenSize.y) {
            decX = PrefGetter.getInstance(thisContext).getPosXland() - decDimen / 2.0f;
            decY = PrefGetter.getInstance(thisContext).getPosYland() - decDimen / 2.0f;
            Log.d(LOG_TAG, "Readed land position: " + decX + "x" + decY);
        }
        else {
            decX = PrefGetter.getInstance(thisContext).getPosX() - decDimen / 2.0f;
            decY = PrefGetter.getInstance(thisContext).getPosY() - decDimen / 2.0f;
            Log.d(LOG_TAG, "Readed port position: " + decX + "x" + decY);
        }

        // Negative coordinates are moved 2px instead of 1px; the int cast below truncates toward
        // zero, so this keeps negative and positive offsets shifted alike.
        if(decX < 0)
            decX -= 2.0f;
        else
            decX -= 1.0f;

        if(decY < 0)
            decY -= 2.0f;
        else
            decY -= 1.0f;

        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams((int) decDimen, (int) decDimen);
        param.leftMargin = (int)decX;
        param.topMargin = (int)decY;

        Log.d(LOG_TAG, "Final position: " + decX + "x" + decY);

        sectorContainer.setLayoutParams(param);
        sectorContainer.invalidate();
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        // The orientation may have changed, so the container is placed again from the matching
        // position preferences.
        getDimensions();
	}

    @Override
    public StandOutLayoutParams getParams(int id, Window window) {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        int w = 0;
        int h = 0;
        int x = 0;
        int y = 0;
        int tp = 0;
        int bp = 0;
        int lp = 0;
        int rp = 0;
        StandOutLayoutParams params =  new StandOutLayoutParams(id, w, h, x, y);
        params.topPadding = tp;
        params.botPadding = bp;
        params.leftPadding = lp;
        params.rightPadding = rp;
        params.gravity |= Gravity.BOTTOM;
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;

        params.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        return params;
    }

    @Override
    public void onReceiveData(int id, int requestCode, Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {
        // Only messages from StickWindow with sender id 5451 are handled; all others are dropped.
        if(fromCls != StickWindow.class || fromId != 5451)
            return;

        if(data.getBoolean("stopSelf", false))
            stopSelf();
        else {
            // A non-negative rebuild value recopies the shared sector table, so views that Hint
            // built earlier are picked up again.
            if(data.getInt("rebuild", -1) >= 0) {
                sectorList = new ArrayList<ArrayList<StickSettings.Sector>>();

                synchronized (StickSettings.sectorListSync) {
                    for(StickSettings.Sector[] sectorRow: StickSettings.sectorList) {
                        sectorList.add(new ArrayList<StickSettings.Sector>(Arrays.asList(sectorRow)));
                    }
                }
            }
            // show_hide carries View.VISIBLE to show; any other non-negative value hides.
            if(data.getInt("show_hide", -1) >= 0) {
                int visibility = data.getInt("show_hide", -1);
                if(sectorList != null) {
                    if(visibility == View.VISIBLE) {
                        try {
                            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                            Display display = wm.getDefaultDisplay();
                            Point screenSize = new Point();
                            display.getSize(screenSize);
                            int w = screenSize.x;
                            int h = screenSize.y;

                            // The window grows to the full display size so that every sector can
                            // be drawn anywhere around the stick.
                            getWindow(thisId).edit().setSize(w, h).commit();

                            // Sub-icons need package data from UStats, so when it is not ready the
                            // refresh waits for its listener.
                            if(UStats.isPackagesReady())
                                updateSectorSubIcon();
                            else
                                UStats.setPackagesReadyListener(new UStats.PackagesReadyListener() {
                                @Override
                                public void onPackagesReady() {
                                    updateSectorSubIcon();
                                }
                            });

                            // The reveal runs 200 ms later on the Handler of the calling thread;
                            // sectorList is checked again in case it changed in the meantime.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (sectorList != null) {
                                        boolean animHint = PrefGetter.getInstance(thisContext).getAnimHint();

                                        if (animHint) {
                                            // Fades sectorContainer from alpha 0 to 1 over 300 ms;
                                            // the first update makes the INVISIBLE sector views
                                            // VISIBLE, and the visible flag stops this from
                                            // repeating on each frame.
                                            ValueAnimator anim2 = ValueAnimator.ofFloat(0f, 1f);
                                            anim2.setInterpolator(new AccelerateInterpolator());
                                            anim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                                boolean visible = false;

                                                @Override
                                                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                                    if (!visible) {
                                                        for (ArrayList<StickSettings.Sector> sectorRow : sectorList) {
                                                            for (StickSettings.Sector sector : sectorRow) {
                                                                if (sector != null && sector.view != null && sector.view.getVisibility() == View.INVISIBLE) {
                                                                    sector.view.setVisibility(View.VISIBLE);
                                                                }
                                                            }
                                                        }
                                                        visible = true;
                                                    }
                                                    sectorContainer.setAlpha((Float) valueAnimator.getAnimatedValue());
                                                }
                                            });
                                            anim2.setDuration(300);
                                            anim2.start();
                                        } else {
                                            for (ArrayList<StickSettings.Sector> sectorRow : sectorList) {
                                                for (StickSettings.Sector sector : sectorRow) {
                                                    if (sector != null && sector.view != null && sector.view.getVisibility() == View.INVISIBLE) {
                                                        sector.view.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }, 200l);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        // Sub-icon bitmaps are cleared on hide; they are rebuilt by
                        // updateSectorSubIcon the next time the window is shown.
                        for(ArrayList<StickSettings.Sector> sectorRow: sectorList) {
                            for(StickSettings.Sector sector: sectorRow) {
                                if(sector != null && sector.view != null)
                                    sector.view.clearSubIconBitmaps();
                            }
                        }

                        try {
                            if(sectorList != null) {
                                for(int x = 0; x < sectorList.size(); x++) {
                                    for(int y = 0; y < sectorList.get(x).size(); y++) {
                                        if(sectorList.get(x).get(y) != null && sectorList.get(x).get(y).view != null) {
                                            if(sectorList.get(x).get(y).view.getVisibility() == View.VISIBLE)
                                                sectorList.get(x).get(y).view.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                }
                            }
                            // The window shrinks to 1x1 while hidden instead of being closed, so
                            // it can be shown again by resizing.
                            getWindow(thisId).edit().setSize(1, 1).commit();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            else {
                // Selection message: direction picks the row and level the sector in it. entered
                // selects sub_level, otherwise -1 clears the selection.
                boolean entered = data.getBoolean("entered", false);
                int direction = data.getInt("direction", -1);
                int level = data.getInt("level", -1);
                int subLevel = data.getInt("sub_level", 0);

                if(sectorList != null && sectorList.get(direction).get(level) != null && sectorList.get(direction).get(level).view != null) {
                    sectorList.get(direction).get(level).view.setSelectedSector(entered ? subLevel : -1);
                    sectorList.get(direction).get(level).view.invalidate();
                }
            }
        }
    }

    @Override
    public int getFlags(int id) {
        // Adds two flags to the base ones, FLAG_WINDOW_FOCUSABLE_DISABLE and
        // FLAG_FIX_COMPATIBILITY_ALL_DISABLE.
        return super.getFlags(id) |
                StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE |
                StandOutFlags.FLAG_FIX_COMPATIBILITY_ALL_DISABLE;
    }

    @Override
    public Notification getPersistentNotification(int id) {
        return null;
    }

    @Override
    public String getPersistentNotificationMessage(int id) {
        return null;
    }

    @Override
    public Intent getPersistentNotificationIntent(int id) {
        return null;
    }

    @Override
    public void onResize(int id, Window window, View view, MotionEvent event) {

    }

    private void checkSize() {

    }

    @Override
    public void onSizeChanged() {
        checkSize();
    }

	private void updateUI(Bundle data) {
		Log.d(LOG_TAG, "updateUI");
	}

    private String oldTrackPath = null;

    /**
     * Handles settings-updated commands; the subtype extra names the changed preference, and each
     * subtype that matches triggers its own refresh.
     */
    final BroadcastReceiver settingUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().compareTo("com.belnevo.toucher.command") == 0) {
                if(intent.hasExtra("command")) {
                    if(intent.getIntExtra("command", -1) == Constants.SERVICE_COMMAND_SETTINGS_UPDATED) {
                        if (intent.hasExtra("subtype")) {
                            if(intent.getStringExtra("subtype").equals("preference_key_stick_all_commands")) {
                                // Sector commands are reloaded into sectorList on a background
                                // thread, and the icons are redrawn in onPostExecute on the main
                                // thread.
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void ... params) {
                                        PrefGetter.getInstance(thisContext).plainLoadState(thisContext, sectorList);
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void result) {
                                        Hint.getInstance(thisContext).updateSectorIcons(thisContext, sectorList, false, 1.0f);
                                    }
                                }.execute();
                            }
                            if(intent.getStringExtra("subtype").equals("repositioning")) {
                                getDimensions();
                            }
                            // A change in active levels rebuilds the sector levels inside
                            // sectorContainer.
                            if(intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext, "preference_key_active_levels"))) {
                                Hint.getInstance(thisContext).updateSectorLevels(thisContext, sectorList, sectorContainer, false);
                            }

                            if (intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext, "preference_key_hint_bg_color")) ||
                                    intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext, "preference_key_hint_highlight_color"))) {
                                Hint.getInstance(thisContext).updateSectorColors(thisContext, sectorList);
                            }
                            if (intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext, "preference_key_hint_icon_color")) ||
                                    intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext, "preference_key_hint_icon_size")) ||
                                    intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext, "preference_key_stick_icon_color")) ||
                                    intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext, "preference_key_stick_size")) ||
                                    intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext, "preference_key_hint_size"))) {
                                // Size changes copy the new r1 and r2 radii from the shared table
                                // into sectorList, by row and index, and rebuild the sectors and
                                // position. The other icon changes only redraw the icons.
                                Runnable postRun;
                                if (intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext, "preference_key_hint_size")) ||
                                        intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext, "preference_key_stick_size")))
                                    postRun = new Runnable() {
                                        @Override
                                        public void run() {
                                            synchronized (StickSettings.sectorListSync) {
                                                int row = 0;

                                                for(StickSettings.Sector[] sectorRow: StickSettings.sectorList) {
                                                    int sec = 0;
                                                    for(StickSettings.Sector sector: sectorRow) {
                                                        sectorList.get(row).get(sec).r1 = sector.r1;
                                                        sectorList.get(row).get(sec).r2 = sector.r2;
                                                        sec++;
                                                    }
                                                    row++;
                                                }
                                            }
                                            Hint.getInstance(thisContext).updateSectors(thisContext, sectorList, sectorContainer, false, 1.0f);
                                            getDimensions();
                                        }
                                    };
                                else
                                    postRun = new Runnable() {
                                        @Override
                                        public void run() {
                                            Hint.getInstance(thisContext).updateSectorIcons(thisContext, sectorList, false, 1.0f);
                                        }
                                    };

                                // Hint is told about the size change before the chosen refresh
                                // runs on this thread, and the container is then placed again.
                                Hint.getInstance(thisContext).sizeChanged();
                                postRun.run();
                                getDimensions();
                            }
                        }
                    }
                }
            }
        }
    };
}
