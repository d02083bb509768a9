/*
 * Runs a floating stick overlay. It inflates the subclass layout, wires a Stick to its image
 * views, and turns press sequences into single-tap, double-tap and long-second-tap operations from
 * StickSettings. A long press switches into a drag mode that moves the window. Positions are
 * stored as the stick's centre, separately for landscape and portrait, and getParams and
 * updateStickSize turn them back into a top-left corner sized from the stick-size preference.
 * Commands arrive as bitmasked data from StickWindow 5451 through onReceiveData, and as settings
 * broadcasts caught by settingUpdate, which createAndAttachView registers.
 */
package com.belnevo.toucher.standout;

import android.animation.ValueAnimator;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.test.suitebuilder.annotation.Suppress;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belnevo.toucher.Constants;
import com.belnevo.toucher.Hint;
import com.belnevo.toucher.Operations;
import com.belnevo.toucher.Rchooser;
import com.belnevo.toucher.Stick;
import com.belnevo.toucher.StickSettings;
import com.belnevo.toucher.Utilities;
import com.belnevo.toucher.notification.NotificationHelper;
import com.belnevo.toucher.preference.PrefGetter;
import com.belnevo.toucher.standout.constants.StandOutFlags;
import com.belnevo.toucher.standout.ui.Window;

import net.grandcentrix.tray.TrayAppPreferences;

/**
 * Subclasses supply the layout through getLayout and implement setWindowParams, which the drag
 * code calls after every window move.
 */
public abstract class FloatBaseWindow extends StandOutWindow {
    public final String LOG_TAG = getClass().getSimpleName();
    Context thisContext = this;
    FloatBaseWindow thisInstance = this;
    /**
     * Stays -1 until createAndAttachView stores the id the framework passed;
     * onConfigurationChanged and updateStickSize address the window through it, while the touch
     * code uses 5451 directly.
     */
    int thisId = -1;
    View view;
    Stick stick;
    Runnable updateRun;
    private static final int BUTTON_CLICK_THRESHOLD = 500;
    public static final long PRESS_DOUBLE_TIME_MS = 400;
    public static final long PRESS_MIN_LONG_TIME_MS = 500;
    public static final long PRESS_MAX_LONG_TIME_MS = 5000;
    /**
     * Both flags are cleared on every touch down and set when a tap operation runs, so a pending
     * longRun can see that a tap already fired and stay quiet.
     */
    private boolean shortPerformed = false;
    private boolean doublePerformed = false;
    /**
     * repositioning means drag mode is on (set by makeMove); repositioned means the window is
     * actually being moved. onCancel clears both at the end of every press.
     */
    private boolean repositioning = false;
    private boolean repositioned = false;
    /**
     * Only the latest runnable may act: it compares itself with this field, and onCancel nulls the
     * field, so a runnable posted for an earlier press does nothing when it fires.
     */
    private Runnable longRun;
    int initWidth;
    int initHeight;
    long lastIconUpdateTime = 0;

    @Override
    public String getAppName() {
        return null;
    }

    @Override
    public int getAppIcon() {
        return android.R.drawable.ic_menu_close_clear_cancel;
    }

    //MAIN ABSTRACT LAYOUT OF WINDOW
    abstract int getLayout();

    abstract public void setWindowParams(Window window);

    /**
     * Enters drag mode: shows the move icon and starts the inline resize animation.
     * animateInlineResize(false) in onCancel reverses it when the press ends. It is reached from a
     * long press (longRun) or from the MOVE command bit.
     */
    private void makeMove(){
        stick.setIvStickInlineIconFlat(Utilities.getBitmapFromDraw(Operations.getIconByOperation("operation:touch_move"), thisContext));
        repositioning = true;
        stick.animateInlineResize(true);
    }

    @Override
    public void createAndAttachView(int id, FrameLayout frame) {
        Log.d(LOG_TAG, "Creating view for stick");
        thisId = id;
        thisContext = this;
        PrefGetter.getInstance(thisContext).updateTaps(thisContext);

        Rchooser.mContext = this;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(getLayout(), frame, true);

        stick = new Stick(thisContext);

        // When Stick asks for pass-through, FLAG_NOT_TOUCHABLE is set on window 5451's flags so
        // touches go to whatever lies beneath; clearing the bit makes the stick catch touches
        // again.
        stick.setTransparentListener(new Stick.TransparentListener() {
            @Override
            public void Transparency(boolean pass) {
                if (pass)
                    getWindow(5451).flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                else
                    getWindow(5451).flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            }
        });

        // The three image views are found by resource name through Rchooser. Stick needs all of
        // them before touch events arrive, since onTouch reads the outline's left and top offsets.
        stick.setIvStickInline((ImageView) view.findViewById(Rchooser.getIdR("ivStickInline")));
        stick.setIvStickInlineIconView((ImageView) view.findViewById(Rchooser.getIdR("ivStickInlineIcon")));
        stick.setIvStickOutline((ImageView) view.findViewById(Rchooser.getIdR("ivStickOutline")));

        // Preload operation images for all sectors
        synchronized (StickSettings.sectorListSync) {
            // Holds the same sectorListSync lock as initDirections, so the sector grid cannot
            // change while every operation image is warmed in the Hint cache.
            for (StickSettings.Sector[] sectorRow : StickSettings.sectorList) {
                for (StickSettings.Sector sector : sectorRow)
                    for (String[] op : sector.operations) {
                        Hint.getInstance(thisContext).getOperationImage(thisContext, op, false, 1.0f);
                    }
            }
        }

        // The listener's fields below live for the whole window, so state carries over from one
        // press to the next. touchTime links a press to a pending double-tap check, and alphaHand
        // tells whether a fade-back is still waiting.
        stick.setTouchListener(new Stick.TouchListener() {
            @Override
            public boolean onMove(View v, MotionEvent ev) {
                // Outside drag mode the listener returns true at once and leaves the window where
                // it is.
                if (repositioning){
                    // maxX and maxY are reset to -1 on each touch down, so the screen bounds are
                    // worked out once per press on its first move event.
                    if (maxX < 0 || maxY < 0) {
                        WindowManager wm = (WindowManager) thisContext.getSystemService(Context.WINDOW_SERVICE);
                        Display display = wm.getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);
                        float width = size.x;
                        float height = size.y;
                        // Largest allowed left edge: screen width minus the outline width and its
                        // left inset. For example 1080 - 150 - 15 = 915.
                        maxX = width - stick.getIvStickOutline().getWidth() - stick.getIvStickOutline().getLeft();
                        // The vertical bound also subtracts notif, the offset between raw screen
                        // coordinates and the window's coordinate space that onTouch measured.
                        maxY = height - stick.getIvStickOutline().getHeight() - notif - stick.getIvStickOutline().getTop();
                    }
                    float newX,newY;


                    StandOutWindow.StandOutLayoutParams param = getWindow(5451).getLayoutParams();
                    Log.d(LOG_TAG, "Positioning: " + param.x + "*" + param.y + " - "
                            + Float.toString(param.x + (ev.getRawX() - firstX)) + "*" + Float.toString(param.y + (ev.getRawY() - firstY))+
                            "Event: "+ev.getRawX()+"*"+ev.getRawY());
                    // Keeps the finger on the same point of the stick. For example, with firstY =
                    // 100 and rawY = 500, newY = 400, which is the window's y at touch down, so
                    // the window does not jump when the drag starts.
                    newX = ev.getRawX() - firstX;
                    newY = ev.getRawY() - firstY;
                    if (maxHoldMovement<0)
                        maxHoldMovement = Utilities.convertDpToPixel(20,thisContext);
                    // Finger displacement since touch down. Before the window starts moving, the
                    // view stays put, so this is simply the distance the finger has travelled.
                    float curX = ev.getX() + stick.getIvStickOutline().getLeft() - firstX;
                    float curY = ev.getY() + stick.getIvStickOutline().getTop() + notif - firstY;

                    // Movement only starts once the finger has travelled more than 20 dp. At
                    // density 1, a 30 px horizontal drag (distance 30 > 20) starts it, while a 15
                    // px jitter does not.
                    if (Math.sqrt(Math.pow(curX, 2) + Math.pow(curY, 2)) > Utilities.convertDpToPixel(20,thisContext)) {
                        Log.d(LOG_TAG, "Positioning moved: " + Float.toString(firstX) + "*" + Float.toString(firstY) + " - " + Float.toString(curX) + "*" + Float.toString(curY));
                        // Zeroes the initDX/initDY correction the first time the threshold is
                        // passed; a null correction is also treated as 0.
                        if (!repositioned){
                            repositioned = true;
                            initDX = 0f;
                            initDY = 0f;
                        }
                    }
                    // If drag mode was already on at touch down, onTouch set repositioned at once,
                    // so the window follows the finger with no threshold.
                    if (repositioned) {
                        // Each axis is checked on its own. A target outside (0, maxX) or (0, maxY)
                        // leaves that coordinate unchanged instead of clamping it, so the stick
                        // stops at that edge while the other axis keeps following.
                        if (newX > 0 && newX < maxX) param.x = (int) (newX-(initDX!=null?initDX:0));
                        if (newY > 0 && newY < maxY) param.y = (int) (newY-(initDY!=null?initDY:0));
                        getWindow(5451).edit().setPosition(param.x, param.y).commit();
                        // Remembered so onCancel can save the final position. They stay -1 if drag
                        // mode began at touch down and no move followed; savePosition then falls
                        // back to the window's current coordinates.
                        moveX = param.x;
                        moveY = param.y;

                        setWindowParams(getWindow(id));
                    }
                    // Returns false during a drag and true otherwise.
                    return false;
                } else
                    return true;
            }

            // touchTime is the moment of the latest touch down; the tap timing in onCancel and the
            // double-tap runnable both compare against it.
            long touchTime;
            float notif;
            float maxX,maxY;
            // Resting alphas that the fade-back animates to. They start as the view alphas and are
            // refreshed from the colour preferences on touch downs that raise the alpha.
            float alphaInline = stick.getIvStickInline().getAlpha(), alphaOutline = stick.getIvStickOutline().getAlpha();
            Handler doubleHand = null;
            float firstX = -1,firstY = -1, maxHoldMovement = -1;
            int moveX,moveY;
            Float initDX = null,initDY = null;
            Handler alphaHand;
            Runnable alphaRun;
            @Override
            public void onTouch(View v, MotionEvent ev) {
                // Starts a new press: records its time and clears the tap results of the previous
                // press before any delayed runnable can read them.
                touchTime = System.currentTimeMillis();
                shortPerformed = false;
                doublePerformed = false;
                // When drag mode was switched on earlier (for example by the MOVE command), this
                // press moves the window immediately. The -1 position marks that nothing has moved
                // yet.
                if (repositioning) {
                    repositioned = true;
                    moveX = moveY = -1;
                }

                // Offset of the window's coordinate space from the screen. For example, rawY 500,
                // getY 30, outline top 10 and window y 400 give notif = 60, and then firstY = 30 +
                // 10 + 60 = 100.
                notif = ev.getRawY()-ev.getY()-stick.getIvStickOutline().getTop() - getWindow(5451).getLayoutParams().y;
                firstX = ev.getX()+stick.getIvStickOutline().getLeft();
                firstY = ev.getY()+stick.getIvStickOutline().getTop()+notif ;
                // Forces onMove to recompute the bounds for this press.
                maxX = -1;
                maxY = -1;

                // A null alphaHand means no fade-back is waiting, so the stick is at resting alpha
                // and is raised. Otherwise it is still raised from the last press, and the
                // animation is skipped.
                if (alphaHand == null){
                    int c1,c2;
                    c1 = PrefGetter.getInstance(thisContext).getStickCenterColor();
                    c2 = PrefGetter.getInstance(thisContext).getStickBgColor();
                    alphaInline = Color.alpha(c1)/255.0f;
                    alphaOutline = Color.alpha(c2)/255.0f;
                    // Raises the inline to five times its colour alpha and the outline to four
                    // times theirs, capped at 1. A centre colour alpha of 25 (0.098) gives about
                    // 0.49 over 150 ms.
                    ValueAnimator animation = ValueAnimator.ofFloat(stick.getIvStickInline().getAlpha(), Math.min(1.0f,alphaInline*5));
                    animation.setInterpolator(new AccelerateInterpolator());
                    animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            stick.getIvStickInline().setAlpha((Float)animation.getAnimatedValue());
                        }
                    });
                    animation.setDuration(150);
                    animation.start();
                    animation = ValueAnimator.ofFloat(stick.getIvStickOutline().getAlpha(), Math.min(1.0f,alphaOutline*4));
                    animation.setInterpolator(new AccelerateInterpolator());
                    animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            stick.getIvStickOutline().setAlpha((Float)animation.getAnimatedValue());
                        }
                    });
                    animation.setDuration(150);
                    animation.start();

                }

                // Nulling both cancels a pending fade-back, because that runnable only acts while
                // alphaHand is non-null and alphaRun is still itself.
                alphaHand = null;
                alphaRun = null;

                // Outside drag mode, a press held 500 ms without a tap result or stick movement
                // enters drag mode, with a vibration if the tap-vibration preference is set.
                if (!repositioning)
                longRun = new Runnable() {
                    @Override
                    public void run() {

                        if (!stick.stickMoved && !shortPerformed && !doublePerformed && this == longRun) {
                            Log.d(LOG_TAG, "Catched long on stick, performing " + StickSettings.longTapOperation);
                            if (PrefGetter.getInstance(thisContext).getVibroTap())
                                Utilities.vibrate(70, thisContext);
                            makeMove();
                        }

                    }
                };
                new Handler(getMainLooper()).postDelayed(longRun, PRESS_MIN_LONG_TIME_MS);
            }

            @Override
            @Suppress
            public void onCancel() {
                // Ends the press started in onTouch. Nulling longRun stops a pending long-press
                // runnable from entering drag mode.
                longRun = null;

                // Schedules the stick to fade back to its resting alpha 1000 ms after the press
                // ends, then refresh its icon. A new touch down within that second cancels the
                // fade through the checks in its runnable.
                alphaHand = new Handler(Looper.getMainLooper());
                alphaRun =  new Runnable() {
                    @Override
                    public void run() {
                        if (alphaHand != null && alphaRun == this) {
                            alphaHand = null;
                            ValueAnimator animation = ValueAnimator.ofFloat(stick.getIvStickInline().getAlpha(), alphaInline);
                            animation.setInterpolator(new AccelerateInterpolator());
                            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    stick.getIvStickInline().setAlpha((Float) animation.getAnimatedValue());
                                }
                            });
                            animation.setDuration(150);
                            animation.start();
                            animation = ValueAnimator.ofFloat(stick.getIvStickOutline().getAlpha(), alphaOutline);
                            animation.setInterpolator(new AccelerateInterpolator());
                            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    stick.getIvStickOutline().setAlpha((Float) animation.getAnimatedValue());
                                }
                            });
                            animation.setDuration(150);
                            animation.start();
                            iconHideShowWorkout();
                        }
                    }
                };
                alphaHand.postDelayed(alphaRun, 1000);

                // Tap handling is skipped when the Stick reports movement. In the branches below,
                // the press length is the time from onTouch to now.
                if (!stick.stickMoved) {

                    final boolean isOnLock = Operations.isLock(thisContext);

                    // A press under 400 ms shows the tap icon at once. If no double-tap check is
                    // pending, it gives feedback and schedules one; a second short press while one
                    // is pending adds nothing here.
                    if (System.currentTimeMillis() - touchTime < PRESS_DOUBLE_TIME_MS && !repositioning) {
                        stick.setIvStickInlineIconFlat(stick.getOpIcon(isOnLock ? StickSettings.tapOperationLock : StickSettings.tapOperation));
                        if (doubleHand == null) {
                            if (PrefGetter.getInstance(thisContext).getVibroMove())
                                Utilities.vibrate(50, thisContext);
                            if (PrefGetter.getInstance(thisContext).getSoundMove())
                                stick.getIvStickInline().playSoundEffect(SoundEffectConstants.CLICK);
                            Runnable doubleRun = new Runnable() {
                                // Captures the touch-down time of the press that scheduled this
                                // check. If another press starts before it fires, touchTime
                                // changes and the double-tap operation runs instead of the single
                                // tap.
                                long touchLast = touchTime;
                                @Override
                                public void run() {
                                    if (touchLast == touchTime) {
                                        Log.d(LOG_TAG, "Catched single tap on stick, performing " + ((isOnLock ? StickSettings.tapOperationLock : StickSettings.tapOperation)));
                                        stick.setIvStickInlineIconFlat(stick.getOpIcon((isOnLock ? StickSettings.tapOperationLock : StickSettings.tapOperation)));
                                        Operations.runOpByCode(thisContext, (isOnLock ? StickSettings.tapOperationLock : StickSettings.tapOperation));
                                        shortPerformed = true;
                                    } else {
                                        Log.d(LOG_TAG, "Catched multi tap on stick : " + touchLast + " - " + touchTime + " performing " + StickSettings.doubleTapOperation);
                                        stick.setIvStickInlineIconFlat(stick.getOpIcon((StickSettings.doubleTapOperation)));
                                        Operations.runOpByCode(thisContext, StickSettings.doubleTapOperation);
                                        doublePerformed = true;
                                    }
                                    doubleHand = null;
                                }
                            };
                            // With the double-tap operation set to nop there is nothing to wait
                            // for, so the single tap runs at once. Otherwise the check waits out
                            // the rest of the 400 ms after touch down: a release at 120 ms waits
                            // 280 ms more.
                            if (!StickSettings.doubleTapOperation.equals("operation:nop")) {
                                doubleHand = new Handler(getMainLooper());
                                doubleHand.postDelayed(doubleRun, PRESS_DOUBLE_TIME_MS - (System.currentTimeMillis() - touchTime));
                            } else
                                doubleRun.run();
                        }
                    }
                    else if (System.currentTimeMillis() - touchTime < PRESS_MIN_LONG_TIME_MS && doubleHand == null && !repositioning) {
                        // A press between 400 and 500 ms runs the single-tap operation directly,
                        // but only when no double-tap check is pending and drag mode is off.
                        Log.d(LOG_TAG, "Catched single tap on stick, longer than double touch treshold, performing " + ((isOnLock ? StickSettings.tapOperationLock : StickSettings.tapOperation)));
                        stick.setIvStickInlineIconFlat(stick.getOpIcon((isOnLock ? StickSettings.tapOperationLock : StickSettings.tapOperation)));
                        Operations.runOpByCode(thisContext, (isOnLock ? StickSettings.tapOperationLock : StickSettings.tapOperation));
                        shortPerformed = true;
                    }
                    else if (System.currentTimeMillis() - touchTime > PRESS_MIN_LONG_TIME_MS && !repositioned){
                        Log.d(LOG_TAG, "Catched second long tap on stick, performing " + StickSettings.longDoubleTapOperation);
                        stick.setIvStickInlineIconFlat(stick.getOpIcon(StickSettings.longDoubleTapOperation));
                        Operations.runOpByCode(thisContext, StickSettings.longDoubleTapOperation);
                        if (PrefGetter.getInstance(thisContext).getVibroMove())
                            Utilities.vibrate(50, thisContext);
                        if (PrefGetter.getInstance(thisContext).getSoundMove())
                            stick.getIvStickInline().playSoundEffect(SoundEffectConstants.CLICK);
                    }
                    else Log.d(LOG_TAG,"Catched repositioned:"+repositioned);
                }
                // Leaving drag mode: the inline shrinks back, and only an actual move is saved.
                // The broadcast is sent after the save finishes, through the savePosition
                // callback.
                if (repositioning){
                    stick.animateInlineResize(false);
                    if (repositioned) {
                        savePosition(moveX, moveY, new Runnable() {
                            @Override
                            public void run() {
                                sendPositioned();

                            }
                        });
                    }
                }
                // Cleared on every exit, so the next press starts outside drag mode unless
                // makeMove runs again.
                repositioning = false;
                repositioned = false;
            }

            @Override
            public void onLongPress() {

            }
        });

        // Registers every sector with the Stick under the shared lock.
        initDirections(stick);

        iconHideShowWorkout();

        // Also shows the decorations window, id 5452, which onReceiveData later sends the stopSelf
        // bundle to.
        show(thisContext, StickDecorationsWindow.class, 5452);

        IntentFilter settingIntentFilter = new IntentFilter("com.belnevo.toucher.command");
        // Unregistering first means a repeated createAndAttachView never holds a second
        // registration; the exception thrown when the receiver is not yet registered is ignored.
        try {
            thisContext.unregisterReceiver(settingUpdate);
        }
        catch (Exception ex){
        }

        thisContext.registerReceiver(settingUpdate, settingIntentFilter);
    }

    private void iconHideShowWorkout(){
        iconHideShowWorkout(false);
    }

    /**
     * Acts only while the stick is in STATE_NORMAL. Show-icon mode 0 always hides the icon and
     * mode 1 shows it only on the lock screen. Any other mode always shows the tap operation icon,
     * using the lock-screen operation when locked or when forceLock is set.
     */
    private void iconHideShowWorkout(boolean forceLock){
        if (stick.getStickState()== Stick.STATE_NORMAL) {
            if (PrefGetter.getInstance(thisContext).getShowIcon() == 0
                    || (PrefGetter.getInstance(thisContext).getShowIcon() == 1 && !isOnLock())) {
                stick.setIvStickInlineIconAnimated(null);
            } else {
                stick.setIvStickInlineIconAnimated(stick.getOpIcon((!isOnLock() && !forceLock) ? StickSettings.tapOperation : StickSettings.tapOperationLock));
            }
        }
    }

    /**
     * Treats keyguard restricted input mode as locked.
     */
    private boolean isOnLock(){
        KeyguardManager myKM = (KeyguardManager) thisContext.getSystemService(Context.KEYGUARD_SERVICE);
        return myKM.inKeyguardRestrictedInputMode();
    }

    /**
     * A negative coordinate means no move was recorded, so the window's current position is used.
     * The file work and display query then run on the thread pool, off the main thread.
     */
    private void savePosition(float x,float y,final Runnable postRun){
        final float tempX = x < 0 ? getWindow(5451).getLayoutParams().x : x;
        final float tempY = y < 0 ? getWindow(5451).getLayoutParams().y : y;
        AsyncTask<Float, Void, Void> asyncTask = new AsyncTask<Float, Void, Void>() {
            @Override
            protected Void doInBackground(Float... params) {
                float x = params[0];
                float y = params[1];
                Log.d(LOG_TAG, "Saving position: " + x + "x" + y);
                TrayAppPreferences editor = new TrayAppPreferences(thisContext);
                WindowManager wm = (WindowManager) thisInstance.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point screenSize = new Point();
                display.getSize(screenSize);
                // Stick size in pixels is the preference percent of 1.5 times the pressed outline
                // dimension. For example, 100 % of a 40 px dimension gives 60 px.
                float percent = PrefGetter.getInstance(thisContext).getStickSize();
                float stickSizeNorm = thisContext.getResources().getDimension(Rchooser.getDimenR("stick_outline_pressed_normal")) * 1.5f;
                float stickSize = (percent / 100) * stickSizeNorm;
                // Stores the centre, not the corner. With a 60 px stick, left x = 100 is stored as
                // 130, and getParams subtracts 30 to get back 100.
                x += stickSize / 2;
                y += stickSize / 2;
                if (x < 0)
                    x = 0;
                if (y < 0)
                    y = 0;
                // Values beyond the screen edge plus one stick size are pulled back to the screen
                // size minus one stick size; smaller overshoots are stored as they are.
                if (x > screenSize.x + stickSize)
                    x = screenSize.x - stickSize;
                if (y > screenSize.y + stickSize)
                    y = screenSize.y - stickSize;
                // Landscape is taken to mean width greater than height, and each orientation keeps
                // its own pair of keys, so rotating does not overwrite the other layout's
                // position.
                if (screenSize.x > screenSize.y) {
                    editor.put("shared_pref_position_x_land", x);
                    editor.put("shared_pref_position_y_land", y);
                } else {
                    editor.put("shared_pref_position_x_port", x);
                    editor.put("shared_pref_position_y_port", y);
                }
                Log.d(LOG_TAG, "Calculated position: " + x + "x" + y);
                return null;
            }

            // onPostExecute runs on the main thread, so postRun (here sendPositioned) broadcasts
            // only after the values are written.
            @Override
            protected void onPostExecute(Void result) {
                if (postRun != null)
                    postRun.run();
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tempX, tempY);
    }

    /**
     * Notifies listeners on the command action that the stick has been repositioned, with subtype
     * "repositioning".
     */
    private void sendPositioned() {
        Intent cmdInt = new Intent("com.belnevo.toucher.command");
        cmdInt.setAction("com.belnevo.toucher.command");
        // Sent on the same action settingUpdate listens to, but settingUpdate reacts only to command
        // 512, so this window ignores its own broadcast.
        cmdInt.putExtra("command", Constants.SERVICE_COMMAND_UPDATE_SETTINGS);
        cmdInt.putExtra("subtype", "repositioning");
        sendBroadcast(cmdInt);
    }

    @Override
    public boolean onCloseAll() {
        return false;
    }

    private void runOnButtonViewCoords(final FloatPoint touch, final View v, final Runnable run) {
    }

    class FloatPoint {
        public float x, y;

        public FloatPoint(float X, float Y) {
            x = X;
            y = Y;
        }
    }

    FloatPoint downEvent;
    FloatPoint lastResizeEvent = null;
    long lastClickTime = 0;
    private String oldTrackPath = null;

    /**
     * Only data from StickWindow 5451 is handled. command is a bitmask, and each bit is tested on
     * its own, so one message can trigger several of the actions below, in the order they appear.
     */
    @Override
    public void onReceiveData(final int id, int requestCode, Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {
        if (fromCls == StickWindow.class && fromId == 5451) {
            final int command = data.getInt("command", -1);
            // With notifications enabled, a missing notification is built first. The stored stick
            // state then decides between a foreground notification that offers hide, or one that
            // offers show while the service stops itself.
            if ((command&Constants.SERVICE_COMMAND_NOTIF_WORKOUT)>0){
                boolean notif = PrefGetter.getInstance(this).getShowNotif();
                if (notif){
                    if (NotificationHelper.getInstance().isNotifNull())
                        NotificationHelper.getInstance().getNotification(thisContext).showWidgets();
                    switch (getStickState()) {
                        case Constants.STICK_STATE_SHOWN:
                            NotificationHelper.getInstance().getNotification(thisContext).setHideToHide();
                            startForeground(NotificationHelper.getInstance().getNotification(thisContext).WIDGET_NOTIFICATION_ID, NotificationHelper.getInstance().getNotification(thisContext).notification());
                            break;
                        case Constants.STICK_STATE_HIDDEN:
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("stopSelf", true);
                            // Taken off the service first: a foreground notification goes when its
                            // service stops, and the hidden stick's one must stay to offer show.
                            stopForeground(true);
                            NotificationHelper.getInstance().getNotification(thisContext).setHideToShow();
                            // Tells the decorations window to stop, with request code 1564 and
                            // stopSelf set, before this service calls stopSelf.
                            StandOutWindow.sendData(thisContext, StickDecorationsWindow.class, 5452, 1564, bundle, StickWindow.class, 5451);
                            stopSelf();
                            break;
                        case Constants.STICK_STATE_CLOSED:
                            stopForeground(true);
                            break;
                    }
                }
                else{
                    // With notifications disabled, the service leaves the foreground only if a
                    // notification exists.
                    if (!NotificationHelper.getInstance().isNotifNull()) {
                        stopForeground(true);
                    }
                }
            }
            // CLOSE and HIDE act only when the stored stick state already matches them; exceptions
            // from closeAll are ignored.
            if ((command&Constants.SERVICE_COMMAND_CLOSE)>0 ){
                if (getStickState()== Constants.STICK_STATE_CLOSED)
                    try {
                        closeAll();
                    }
                    catch (Exception ex){
                    }
            }

            if ((command&Constants.SERVICE_COMMAND_HIDE)>0){
                if (getStickState()== Constants.STICK_STATE_HIDDEN)
                    try {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        closeAll();
                    }
                    catch (Exception ex){
                    }
            }
            if ((command&Constants.SERVICE_COMMAND_MOVE)>0){
                makeMove();
            }
            // SHOW makes the view visible again and shows StickWindow 5451, but only when the
            // stored state is shown.
            if ((command&Constants.SERVICE_COMMAND_SHOW)>0){
                if (getStickState()== Constants.STICK_STATE_SHOWN)
                    try {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        show(FloatBaseWindow.this, StickWindow.class, 5451);
                    }
                    catch (Exception ex){
                    }
            }
            // The optional "strict" extra forces the lock-screen tap icon.
            if ((command&Constants.SERVICE_COMMAND_ICON_WORKOUT)>0){
                try {
                    iconHideShowWorkout(data.getBoolean("strict",false));
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the stick state from Tray preferences on every call, defaulting to shown when nothing
     * is stored.
     */
    private int getStickState(){
        TrayAppPreferences tray = new TrayAppPreferences(this);
        return tray.getInt("shared_pref_stick_state", Constants.STICK_STATE_SHOWN);
    }

    @Override
    public boolean moveHandle(MotionEvent ev) {
        return false;
    }

    @Override
    public void outOfBorders(){
        super.outOfBorders();
    }

    @Override
    public void insideBorders(){
        super.insideBorders();
    }

    @Override
    public void savePosition(StandOutLayoutParams params) {
    }

    @Override
    public void borderClose(){

    }

    /**
     * Returns 0 when the platform has no status_bar_height dimension.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * After a rotation, getParams reads the position stored for the new orientation. Only the
     * position is applied here; the size is left as it was.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getWindow(thisId)!=null){
            StandOutLayoutParams param = getParams(thisId,getWindow(thisId));
            getWindow(thisId).edit().setPosition(param.x, param.y).commit();
        }
    }

    /**
     * Uses the same size and position formula as getParams, but also clamps the position the same
     * way savePosition does, applies the new size, and asks the Stick to redraw at that size.
     */
    private void updateStickSize() {
        WindowManager wm = (WindowManager) thisInstance.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        // Integer percent divided by 100f. For example, 75 % of a 60 px base gives 45 px, and a
        // stored centre of 130 becomes a left edge of 107.5, truncated to 107 when applied.
        int percent = PrefGetter.getInstance(thisContext).getStickSize();
        float stickSizeNorm = thisContext.getResources().getDimension(Rchooser.getDimenR("stick_outline_pressed_normal"))*1.5f;
        float stickSize = (percent/100f)*stickSizeNorm;
        float w = stickSize;
        float h = stickSize;
        float x,y;
        if (screenSize.x > screenSize.y) {
            x = PrefGetter.getInstance(thisContext).getPosXland() - stickSize/2;
            y = PrefGetter.getInstance(thisContext).getPosYland() - stickSize/2;
            Log.d(LOG_TAG, "Readed land position: " + x + "x" + y);
        } else {
            x = PrefGetter.getInstance(thisContext).getPosX() - stickSize/2;
            y = PrefGetter.getInstance(thisContext).getPosY() - stickSize/2;
            Log.d(LOG_TAG, "Readed port position: " + x + "x" + y);
        }

        if (x<0) x = 0;
        if (y<0) y = 0;
        if (x>screenSize.x + stickSize) x = (screenSize.x - stickSize);
        if (y>screenSize.y + stickSize) y = (screenSize.y - stickSize);
        getWindow(thisId).edit().setSize((int) w, (int) h).setPosition((int) x, (int) y).commit();
        stick.updateStick();

    }

    /**
     * Builds the window's initial layout: a square of the computed stick size, with its top-left
     * corner at the stored centre for the current orientation minus half the size. Unlike
     * updateStickSize, no clamping is applied here.
     */
    @Override
    public StandOutLayoutParams getParams(int id, Window window) {
        WindowManager wm = (WindowManager) thisInstance.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        int percent = PrefGetter.getInstance(thisContext).getStickSize();
        float stickSizeNorm = thisContext.getResources().getDimension(Rchooser.getDimenR("stick_outline_pressed_normal"))*1.5f;
        float stickSize = (percent/100f)*stickSizeNorm;
        Log.d(LOG_TAG, "Stick size: "+stickSize+" normalled from "+stickSizeNorm+" with percent "+percent);
        float x,y;

        if (screenSize.x>screenSize.y) {
            x = PrefGetter.getInstance(thisContext).getPosXland() - stickSize/2;
            y = PrefGetter.getInstance(thisContext).getPosYland() - stickSize/2;
            Log.d(LOG_TAG, "Readed land position: "+x+"x"+y);
        }
        else {
            x = PrefGetter.getInstance(thisContext).getPosX() - stickSize/2;
            y = PrefGetter.getInstance(thisContext).getPosY() - stickSize/2;
            Log.d(LOG_TAG, "Readed port position: "+x+"x"+y);
        }

        StandOutLayoutParams params = new StandOutLayoutParams(id, (int)stickSize, (int)stickSize, (int)x, (int)y);
        // TYPE_SYSTEM_ERROR places the overlay above other windows, and FLAG_SHOW_WHEN_LOCKED
        // keeps it visible on the lock screen, where the lock-screen tap operation applies.
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        params.flags |= (WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        Log.d(LOG_TAG,"Final position: "+x+"x"+y);

        return params;
    }

    /**
     * Adds the focusable-disable and edge size-limit flags to whatever the base class returns.
     */
    @Override
    public int getFlags(int id) {
        return super.getFlags(id) | StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE | StandOutFlags.FLAG_WINDOW_EDGE_SIZE_LIMITS_ENABLE;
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

    private void checkSize() {
    }

    @Override
    public void onSizeChanged() {
        checkSize();
    }

    @Override
    public void onResize(int id, Window window, View view, MotionEvent event) {

    }

    private void updateUI(Bundle bundle) {
        Log.d(LOG_TAG, "updateUI");
    }

    private void initDirections(Stick stick) {
        synchronized (StickSettings.sectorListSync) {
            for (StickSettings.Sector[] sectors : StickSettings.sectorList)
                for (StickSettings.Sector sector : sectors)
                    stick.addDirection(sector);
        }
    }

    /**
     * Handles only SETTINGS_UPDATED broadcasts that carry a subtype. The subtype is matched
     * against preference keys from Utilities.getPreferenceKey, and each match triggers one
     * refresh: size, colours or icon.
     */
    final BroadcastReceiver settingUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().compareTo("com.belnevo.toucher.command") == 0) {
                if (intent.hasExtra("command") && intent.getIntExtra("command", -1) == Constants.SERVICE_COMMAND_SETTINGS_UPDATED) {
                    if (intent.hasExtra("subtype")) {
                        // A stick size change resizes the window and moves it to the stored
                        // position for the current orientation.
                        if (intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext, "preference_key_stick_size"))) {
                            updateStickSize();
                        }
                        if (intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext, "preference_key_stick_center_color"))
                        || (intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext, "preference_key_stick_bg_color")))){
                            stick.updateColors();
                        }
                        // Both keys share the lastIconUpdateTime timer. A change arriving within
                        // 1000 ms of the last refresh is dropped, not deferred. lastIconUpdateTime
                        // starts at 0, so the first change always passes.
                        if ((intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext, "preference_key_show_icon")))
                        || (intent.getStringExtra("subtype").equals(Utilities.getPreferenceKey(thisContext, "preference_key_stick_click")))){
                            // Throttle repeated icon updates
                            if (System.currentTimeMillis()-lastIconUpdateTime>1000) {
                                iconHideShowWorkout();
                                lastIconUpdateTime = System.currentTimeMillis();
                            }
                        }
                    }
                }
            }
        }
    };
}
