/*
 * Turns drags on an on-screen joystick (an outline ring, an inline knob and an icon overlay) into
 * sector enter and exit events that run configured operations. Once setters have supplied the
 * context and both ring views, trySetListener resets the sizes and attaches a single touch
 * listener to the outline. On a drag that listener derives an angle and a scaled length from the
 * down point, moves the knob and hit-tests the sectors added by addDirection. It calls
 * onSectorEnter and onSectorExit, which run operations and notify a decorations window. Release
 * exits entered sectors as cancelled and springs the knob back. A broadcast receiver reloads
 * sector operations in the background.
 */
package com.belnevo.toucher;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.belnevo.toucher.preference.PrefGetter;
import com.belnevo.toucher.standout.StandOutWindow;
import com.belnevo.toucher.standout.StickDecorationsWindow;
import com.belnevo.toucher.standout.StickWindow;

import java.util.ArrayList;

public class Stick
{
    /**
     * Drag states kept in stickState. It is normal until a touch, touched after ACTION_DOWN, and
     * touched-moved after the first processed or vetoed move. It returns to normal on up or
     * cancel.
     */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_TOUCHED = 1;
    public static final int STATE_TOUCHED_MOVED = 2;

    /**
     * These share the values 0, 1 and 2 with the STATE_ constants and are passed to the size
     * getters, which switch on the STATE_ values. So SIZE_SMALL (1) picks the same pressed
     * dimension as STATE_TOUCHED.
     */
    private static final int SIZE_NORMAL = 0;
    private static final int SIZE_SMALL = 1;
    private static final int SIZE_BIG = 2;

    private static final String LOG_TAG = Stick.class.getSimpleName();

    ImageView ivStickOutline;
    ImageView ivStickInline;
    ImageView ivStickInlineIcon;
    Context thisContext;

    /**
     * Read by the touch handler to decide whether down resizes the views, whether up resets them
     * and whether the knob must spring back. updateColors applies view alpha only while it is
     * normal.
     */
    private int stickState = STATE_NORMAL;
    private int stickSize = SIZE_NORMAL;
    /**
     * Becomes true once the drag passes the scaled inner radius of sectorList[0][0]. Until then no
     * sector can be entered or exited by movement. It is cleared on up or cancel.
     */
    public boolean stickMoved = false;

    private TouchListener touchListener;
    private TransparentListener transparentListener;

    /**
     * Holds one hit-test record per accepted sector, appended by addDirection. It is walked by the
     * touch handler on the main thread and by the settings receiver's background task.
     */
    ArrayList<DirectionListeners> directions = new ArrayList<>();

    /**
     * animInline and animOutline are replaced by each setViewInlineSize and setViewOutlineSize
     * call. The resize pair is used only by animateInlineResize.
     */
    ValueAnimator animInline;
    ValueAnimator animInlineResizeIn;
    ValueAnimator animInlineResizeOut;
    ValueAnimator animOutline;

    /**
     * Non-null while a hold timer from onSectorEnter is pending. onSectorEnter arms a new timer
     * only when this is null, and both the timer and onSectorExit set it back to null.
     */
    Handler longHand = null;
    Runnable longRun;
    /**
     * True between a hold timer firing and the following exit. That exit then runs the
     * hold-release operation instead of the exit or release one.
     */
    boolean holdingLong = false;

    /**
     * Non-null while a delayed decorations show is pending. Both fields are cleared when the show
     * runs or when hideDecorations disarms it.
     */
    Handler showDecorHand;
    Runnable showDecorRun;

    /**
     * Cached hint-delay preference, where -1 means read it again. ACTION_DOWN resets it, so each
     * gesture reads the preference once.
     */
    int hintDelayIndex = -1;
    /**
     * True once decorations have been scheduled or shown in this gesture. showDecorations
     * therefore schedules at most once until hideDecorations clears it.
     */
    boolean entered = false;

    /**
     * Loaded from the stick_decorations dimension in setThisContext. Half of it, scaled by the
     * stick-size percent, is the drag length at which the knob reaches full travel.
     */
    float decorationsSize = -1;

    /**
     * Set by moveInlineByAngle and cleared by returnInlineToCenter. While it is true the
     * spring-back animators keep running but stop writing positions, so a new drag is not pulled
     * back by an old return.
     */
    boolean blockRubber = false;

    /**
     * Reacts only to the command action carrying the settings-updated command and the
     * stick-commands subtype. It reloads StickSettings.sectorList off the main thread under
     * sectorListSync, the lock the drag code also takes. It then gives every registered direction
     * a fresh list of the operations stored at its sector's direction and level.
     */
    final BroadcastReceiver settingUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().compareTo("com.belnevo.toucher.command") == 0) {
                if (intent.hasExtra("command")) {
                    if (intent.getIntExtra("command", -1) == Constants.SERVICE_COMMAND_SETTINGS_UPDATED){
                        if (intent.hasExtra("subtype"))
                            if (intent.getStringExtra("subtype").equals("preference_key_stick_all_commands")){
                                AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        synchronized (StickSettings.sectorListSync) {
                                            PrefGetter.getInstance(thisContext).plainLoadState(thisContext, StickSettings.sectorList);
                                            for (DirectionListeners direction : directions){
                                                // A new ArrayList per direction, so each direction
                                                // holds its own list object rather than the one
                                                // inside sectorList.
                                                direction.sector.operations = new ArrayList<>(StickSettings.sectorList[direction.sector.direction][direction.sector.level].operations);
                                            }
                                        }
                                        return null;
                                    }
                                };
                                asyncTask.execute();
                            }
                    }
                }
            }

        }
    };

    public int getStickState() {
        return stickState;
    }

    /**
     * setThisContext runs first and calls trySetListener, which returns early here because neither
     * ring view is set yet. The receiver is registered on the passed context for the command
     * action handled above.
     */
    public Stick(Context context){
        setThisContext(context);
        IntentFilter settingIntentFilter = new IntentFilter("com.belnevo.toucher.command");
        context.registerReceiver(settingUpdate, settingIntentFilter);
    }

    public void setIvStickInlineIconView(ImageView ivStickInlineIcon){
        this.ivStickInlineIcon = ivStickInlineIcon;
    }

    /**
     * Swaps the knob icon at once. A bitmap is shown at 0.8 alpha, and null hides the view only if
     * it is visible. Nothing happens until setIvStickInlineIconView has supplied a view.
     */
    public void setIvStickInlineIconFlat(Bitmap newBmp){
        if (ivStickInlineIcon != null) {
            if (newBmp != null) {

                Log.d(LOG_TAG, "Setting inline bitmap: " + newBmp);

                ivStickInlineIcon.setVisibility(View.VISIBLE);
                ivStickInlineIcon.setImageBitmap(newBmp);
                ivStickInlineIcon.setAlpha(0.8f);
            } else{
                if (ivStickInlineIcon.getVisibility() == View.VISIBLE){
                    Log.d(LOG_TAG, "Cleaning inline bitmap");
                    ivStickInlineIcon.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Cross-fades the knob icon. The old image fades from 0.8 to 0 over 150 ms, then the new one
     * fades back to 0.8 starting at 160 ms, just after the fade-out ends. Unlike the flat variant
     * it never changes visibility; with a null bitmap the image is cleared 150 ms later instead.
     */
    public void setIvStickInlineIconAnimated(final Bitmap newBmp){
        Log.d(LOG_TAG, "Setting inline bitmap animated: " + newBmp);

        if (ivStickInlineIcon != null) {
            ValueAnimator anim = ValueAnimator.ofFloat(0.8f, 0f);
            anim.setInterpolator(new AccelerateInterpolator());
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ivStickInlineIcon.setAlpha((float) animation.getAnimatedValue());
                }
            });
            anim.setDuration(150);
            anim.start();

            if (newBmp != null) {
                ValueAnimator anim2 = ValueAnimator.ofFloat(0f, 0.8f);
                anim2.setInterpolator(new AccelerateInterpolator());
                anim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    // The bitmap is swapped on the first frame of the fade-in, when alpha is near
                    // 0, so the old image is not shown at rising alpha.
                    boolean bmpSet = false;

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (!bmpSet) {
                            ivStickInlineIcon.setImageBitmap(newBmp);
                            bmpSet = true;
                        }
                        ivStickInlineIcon.setAlpha((float) animation.getAnimatedValue());
                    }
                });
                anim2.setStartDelay(160);
                anim2.setDuration(150);
                anim2.start();
            } else{
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ivStickInlineIcon.setImageBitmap(null);
                    }
                }, 150);
            }
        }
    }

    public void addDirection(StickSettings.Sector sector){
        // Drops, without any signal, a sector whose angle range is empty or reversed or whose r2
        // is not above r1. Such a sector never receives events.
        if (sector.getAlphaRad() >= sector.getBetaRad() || sector.r2 <= sector.r1){
            return;
        }

        DirectionListeners newDir = new DirectionListeners();
        // Angles are in radians, and angle1 may exceed 2π for a sector that crosses angle 0. The
        // move code handles that case by also testing the drag angle plus 2π.
        newDir.angle0 = sector.getAlphaRad();
        newDir.angle1 = sector.getBetaRad();
        // Radii are stored in pixels because the drag length they are compared with is in pixels.
        newDir.path0 = Utilities.convertDpToPixel(sector.r1, thisContext);
        newDir.path1 = Utilities.convertDpToPixel(sector.r2, thisContext);
        newDir.sector = sector;
        newDir.state = DirectionListeners.STATE_EXITED;

        directions.add(newDir);
    }

    /**
     * Hit-test record for one sector. It holds the open angle interval (angle0, angle1), the open
     * radial band (path0, path1) and whether the finger is inside. subSector is the equal slice,
     * one per operation, that was last entered, or -1 when none.
     */
    private class DirectionListeners{
        public static final int STATE_EXITED = 0;
        public static final int STATE_ENTERED = 1;

        float angle0;
        float angle1;
        float path0;
        float path1;
        StickSettings.Sector sector;
        int state = STATE_EXITED;
        int subSector = -1;
    }

    /**
     * onTouch fires on ACTION_DOWN only from the normal state. onMove fires on every move and can
     * veto knob movement by returning false. onCancel fires on up or cancel when the state was not
     * normal.
     */
    public interface TouchListener{
        void onTouch(View view, MotionEvent motionEvent);
        boolean onMove(View view, MotionEvent motionEvent);
        void onCancel();
        void onLongPress();
    }

    public interface OnDirectionOperation{
        void onEnter();
        void onExit(boolean cancel);
    }

    public interface TransparentListener {
        void Transparency(boolean transparencyGone);
    }

    /**
     * Tells the decorations window which sector slice the finger entered or left, keyed by
     * direction, level and slice index. It goes through StandOutWindow.sendData with the same
     * window ids as the show and hide messages.
     */
    private void sendDirection(boolean entered, int direction, int level, int subLevel){
        Bundle data = new Bundle();
        data.putBoolean("entered", entered);
        data.putInt("direction", direction);
        data.putInt("level", level);
        data.putInt("sub_level", subLevel);
        StandOutWindow.sendData(thisContext, StickDecorationsWindow.class, 5452, 1564, data, StickWindow.class, 5451);
    }

    /**
     * Builds the knob icon for one slice. Each operations entry is a String array read by index in
     * this class: 0 on enter, 1 on exit, 2 on release inside the sector, 3 on hold and 4 on hold
     * release. The top image comes from Hint; when the release operation switches to the next or
     * previous app, that app's icon is drawn beneath it on one square bitmap.
     */
    private void prepareSectorIcon(final StickSettings.Sector sector, final int idx){
        Hint hint = Hint.getInstance(thisContext);
        Bitmap topBmp = hint.getOperationImage(thisContext, sector.operations.get(idx), false, 1f).centerBitmap;
        Bitmap botBmp = null;

        if (sector.operations.get(idx)[2].equals("operation:switch_next_app") || sector.operations.get(idx)[2].equals("operation:switch_prev_app")) {
            Drawable ico = null;
            try {
                if (sector.operations.get(idx)[2].equals("operation:switch_prev_app")) {
                    ico = thisContext.getPackageManager().getApplicationIcon(UStats.getPrevPkg());
                } if (sector.operations.get(idx)[2].equals("operation:switch_next_app")) {
                    ico = thisContext.getPackageManager().getApplicationIcon(UStats.getNextPkg());
                }
                // Square side: 120 dp in pixels, halved, then scaled by the stick-size percent
                // over 300. If 120 dp converts to 240 px and the stick size is 150, this gives 240
                // × 0.5 × 0.5 = 60 px.
                int size = (int)(Utilities.convertDpToPixel(120.f, thisContext) * 0.5f * (PrefGetter.getInstance(thisContext).getStickSize() / 300.0f));
                // An icon with no intrinsic size gets a 1 × 1 bitmap, so drawing it with size ×
                // size bounds keeps almost none of it.
                if (ico.getIntrinsicWidth() > 0 && ico.getIntrinsicHeight() > 0) {
                    botBmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                } else {
                    botBmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                }
                Canvas canvas = new Canvas(botBmp);
                ico.setBounds(0, 0, size, size);
                ico.draw(canvas);
            } catch (Exception e) {
                // Lookup or drawing failures, such as an unknown package passed to
                // getApplicationIcon, are only printed. If botBmp is still null, the top image is
                // used alone.
                e.printStackTrace();
            }

            if (botBmp != null) {
                int size = (int)(Utilities.convertDpToPixel(120.f, thisContext) * 0.5f * (PrefGetter.getInstance(thisContext).getStickSize() / 300.0f));
                // Both images are centred on a fresh square of the same side, the app icon first
                // so the operation image sits on top.
                Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);
                canvas.drawBitmap(botBmp, (result.getWidth() - botBmp.getWidth()) / 2 , (result.getHeight() - botBmp.getHeight()) / 2, null);
                canvas.drawBitmap(topBmp, (result.getWidth() - topBmp.getWidth()) / 2 , (result.getHeight() - topBmp.getHeight()) / 2, null);
                topBmp = result;
            }

        } else{
            // For other operations the sector view's sub-icon listener is cleared.
            if (sector != null && sector.view != null) {
                sector.view.setSubIconSetListener(null);
            }
        }

        setIvStickInlineIconFlat(topBmp);
    }

    /**
     * Called when the finger enters slice idx of a sector. If the slice has a hold operation, a
     * one-second timer is armed that runs it and sets holdingLong, and the enter operation does
     * not run at all. Without a hold operation the enter operation runs at once. Feedback, the
     * knob icon and the decorations message follow in both cases.
     */
    public void onSectorEnter(final StickSettings.Sector sector, final int idx){
        Log.d(LOG_TAG, "StickMove entered " + sector.direction + " direction " + sector.level + " level " + idx + " sub sector");

        // A new slice starts unheld, so its exit chooses between the exit and release operations
        // rather than hold release.
        holdingLong = false;

        if (longHand == null){
            if (!sector.operations.get(idx)[3].equals("operation:nop")){
                longHand = new Handler(Looper.getMainLooper());
                longRun = new Runnable() {
                    public void run() {
                        // onSectorExit and later enters only null or replace the fields and never
                        // remove the posted callback. The timer therefore checks that it is still
                        // the current one before acting.
                        if (longHand != null && longRun == this){
                            holdingLong = true;
                            Operations.runOpByCode(thisContext, sector.operations.get(idx)[3]);
                            Log.d(LOG_TAG, "StickMove performing on hold " + sector.operations.get(idx)[3]);
                            longHand = null;
                        }
                    }
                };
                longHand.postDelayed(longRun, 1000);
            } else {
                Operations.runOpByCode(thisContext, sector.operations.get(idx)[0]);
                Log.d(LOG_TAG, "StickMove performing on enter " + sector.operations.get(idx)[0]);
            }
        }

        if (PrefGetter.getInstance(thisContext).getVibroMove()) {
            Utilities.vibrate(50, thisContext);
        }
        if (PrefGetter.getInstance(thisContext).getSoundMove()) {
            ivStickInline.playSoundEffect(SoundEffectConstants.CLICK);
        }
        // The icon is prepared only when the sector has an icon entry for this slice. If the
        // app-usage data is not ready yet, preparation waits for UStats' ready callback.
        if (sector.iconBitmap != null && sector.iconBitmap.size() > idx) {
            if (UStats.isPackagesReady()) {
                prepareSectorIcon(sector, idx);
            } else {
                UStats.setPackagesReadyListener(new UStats.PackagesReadyListener() {
                    @Override
                    public void onPackagesReady() {
                        prepareSectorIcon(sector, idx);
                    }
                });
            }
        }
        sendDirection(true, sector.direction, sector.level, idx);
    }

    /**
     * Called when the finger leaves slice idx. If the hold timer fired and a hold operation
     * exists, index 4 runs. Otherwise a cancelled exit (lift inside the sector) runs index 2 and
     * sliding out runs index 1. Clearing longHand disarms any pending hold timer through the
     * timer's own check.
     */
    public void onSectorExit(boolean cancelled, StickSettings.Sector sector, int idx){
        Log.d(LOG_TAG, "StickMove exited " + sector.direction + " direction " + sector.level + " level " + idx + " sub sector");

        if (PrefGetter.getInstance(thisContext).getVibroMove()) {
            Utilities.vibrate(25, thisContext);
        }
        if (holdingLong && !sector.operations.get(idx)[3].equals("operation:nop")){
            Operations.runOpByCode(thisContext, sector.operations.get(idx)[4]);
            Log.d(LOG_TAG, "StickMove performing on hold release " + sector.operations.get(idx)[4]);
        } else {
            if (cancelled) {
                Operations.runOpByCode(thisContext, sector.operations.get(idx)[2]);
                Log.d(LOG_TAG, "StickMove performing on relese " + sector.operations.get(idx)[2]);
            } else {
                Operations.runOpByCode(thisContext, sector.operations.get(idx)[1]);
                Log.d(LOG_TAG, "StickMove performing on exit " + sector.operations.get(idx)[1]);
            }
        }
        holdingLong = false;
        longHand = null;
        sendDirection(false, sector.direction, sector.level, idx);
    }

    /**
     * Schedules the decorations window to show, at most once per gesture. Hint-delay index 0 never
     * shows and 1 shows at once. Index 2 shows at once only when max is true and otherwise never,
     * and 3 to 5 wait 1, 2 or 3 seconds. Any other value keeps the default 1000 ms, and index 4,
     * for example, posts the show after 2000 ms.
     */
    private void showDecorations(boolean max){
        if (entered == true){
            return;
        }

        if (hintDelayIndex < 0) {
            hintDelayIndex = PrefGetter.getInstance(thisContext).getHintDelay();
        }

        int delay = 1000;
        switch (hintDelayIndex) {
            case 0:
                delay = -1;
                break;
            case 1:
                delay = 0;
                break;
            case 2:
                if (max) {
                    delay = 0;
                } else {
                    delay = -1;
                }
                break;
            case 3:
                delay = 1000;
                break;
            case 4:
                delay = 2000;
                break;
            case 5:
                delay = 3000;
                break;
            default:
                break;
        }
        // A delay of -1 schedules nothing and leaves entered false. So with index 2, a later call
        // with max true can still schedule.
        if (delay >= 0){
            Log.d(LOG_TAG, "SharedPrefs string hint=" + hintDelayIndex);
            showDecorHand = new Handler(Looper.getMainLooper());
            showDecorRun = new Runnable() {
                public void run() {
                    // hideDecorations cancels a pending show by nulling these fields rather than
                    // removing the callback. The runnable then finds itself replaced and skips
                    // sending, leaving the fields to a newer show.
                    if (showDecorRun == this){
                        Bundle data = new Bundle();
                        data.putInt("show_hide", View.VISIBLE);
                        StandOutWindow.sendData(thisContext, StickDecorationsWindow.class, 5452, 1564, data, StickWindow.class, 5451);
                        showDecorHand = null;
                        showDecorRun = null;
                    }
                }
            };
            showDecorHand.postDelayed(showDecorRun, delay);
            entered = true;
        }
    }

    /**
     * If the delayed show has already run, both fields are null and a hide message is sent. If it
     * is still pending, the fields are dropped so it skips itself. In both cases entered is reset
     * for the next gesture.
     */
    private void hideDecorations(){
        if (entered == true){
            if (showDecorHand == null && showDecorRun == null) {
                Bundle data = new Bundle();
                data.putInt("show_hide", View.INVISIBLE);
                StandOutWindow.sendData(thisContext, StickDecorationsWindow.class, 5452, 1564, data, StickWindow.class, 5451);
            } else {
                showDecorHand = null;
                showDecorRun = null;
            }
        }
        entered = false;
    }

    public int getStickSize() {
        return stickSize;
    }
    public void setStickSize(int stickSize){
        this.stickSize = stickSize;
    }

    public Context getThisContext() {
        return thisContext;
    }
    /**
     * Must run before any sizing, because it loads decorationsSize and every size getter reads
     * preferences and resources through this context.
     */
    public void setThisContext(Context thisContext) {
        this.thisContext = thisContext;
        decorationsSize = thisContext.getResources().getDimension(Rchooser.getDimenR("stick_decorations"));
        trySetListener();
    }

    public ImageView getIvStickOutline() {
        return ivStickOutline;
    }
    /**
     * Colours are applied once both ring views exist. Each of these setters retries
     * trySetListener, so the listener is attached by whichever of context, outline and inline
     * arrives last. Calling one again re-attaches the listener and resets the sizes.
     */
    public void setIvStickOutline(ImageView ivStickOutline) {
        this.ivStickOutline = ivStickOutline;
        if(this.ivStickOutline != null && ivStickInline != null){
            updateColors();
        }
        trySetListener();
    }

    public ImageView getIvStickInline() {
        return ivStickInline;
    }
    public void setIvStickInline(ImageView ivStickInline) {
        this.ivStickInline = ivStickInline;
        if(ivStickOutline != null && this.ivStickInline != null){
            updateColors();
        }
        trySetListener();
    }

    /**
     * Resets the state to normal and animates both ring views to their unpressed sizes.
     */
    private void setDefaultValues(){
        stickState = STATE_NORMAL;

        float size = getOutlineSizeByType(stickState);
        setViewOutlineSize(size);

        size = getInlineSizeByType(stickState);
        setViewInlineSize(size);
    }

    /**
     * Centres both ring views on (x, y) by moving their layout edges using their current widths.
     * Before the first layout the widths are 0, so the top-left corner lands on the point. The
     * icon view is not moved here.
     */
    public void setStickCenterPos(float x, float y){
        if (ivStickInline != null && ivStickOutline != null){
            ivStickInline.setLeft((int) (x - ivStickInline.getWidth()/2f));
            ivStickInline.setTop((int) (y - ivStickInline.getHeight()/2f));
            ivStickOutline.setLeft((int)(x - ivStickOutline.getWidth()/ 2f));
            ivStickOutline.setTop((int) (y - ivStickOutline.getHeight()/2f));
        }
    }

    /**
     * Re-applies the unpressed sizes, for example after the stick-size preference changes. A view
     * whose size animation is running gets the new size when that animation ends. A view whose
     * animator was never created is left alone.
     */
    public void updateStick(){
        float size = getOutlineSizeByType(STATE_NORMAL);
        if (animOutline != null){
            if (!animOutline.isRunning()) {
                setViewOutlineSize(size);
             } else {
                final float finalSize = size;
                // Defers the resize until the running animation ends. The listener then clears the
                // animator's listeners, which keeps it from firing again on later animations.
                animOutline.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animOutline.removeAllListeners();
                        setViewOutlineSize(finalSize);
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }
                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
             }
        }

        size = getInlineSizeByType(STATE_NORMAL);
        if (animInline != null){
            if (!animInline.isRunning()) {
                setViewInlineSize(size);
            } else {
                final float finalSize = size;
                animInline.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animInline.removeAllListeners();
                        setViewInlineSize(finalSize);
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }
                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        }
    }

    public void setTouchListener(TouchListener listener){
        this.touchListener = listener;
    }
    public void setTransparentListener(TransparentListener listener){
        this.transparentListener = listener;
    }

    /**
     * Does nothing until the context and both ring views are set. It then resets the views to
     * their normal sizes, reads the display size and installs the touch listener that drives the
     * whole gesture.
     */
    private void trySetListener(){
        if (thisContext == null || ivStickOutline == null || ivStickInline == null){
            return;
        }

        setDefaultValues();

        final WindowManager wm = (WindowManager) thisContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        final float width = size.x;
        final float height = size.y;

        // The outline view owns the gesture. Returning true for every event keeps ACTION_MOVE and
        // ACTION_UP coming to it after ACTION_DOWN.
        ivStickOutline.setOnTouchListener(new View.OnTouchListener() {
            float screenWidth = width;
            float screenHeight = height;

            // Raw screen coordinates of the down point. Every move is measured from here, and up
            // sets them to -1.
            float xTouch;
            float yTouch;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean allowMove;
                float moveDist;
                float xShift;
                float yShift;
                int off[] = new int[2];
                float cenX;
                float cenY;
                float xIni;
                float yIni;
                float length;
                float angle;
                float radius;
                float radiusX;
                float radiusY;
                float resOffset;
                boolean direcNow;
                boolean anyDirection = false;

                // Masking drops the pointer index bits, so secondary-pointer actions match no case
                // and are ignored.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        {
                            xTouch = -1;
                            yTouch = -1;

                            // Only a gesture that left the normal state needs undoing. The host is
                            // told, both views animate back to unpressed size (after any running
                            // size animation), and decorations are hidden or disarmed.
                            if (stickState != STATE_NORMAL) {

                                if (touchListener != null) {
                                    touchListener.onCancel();
                                }

                                float size = getOutlineSizeByType(STATE_NORMAL);
                                if (animOutline != null) {
                                    if (!animOutline.isRunning()) {
                                        setViewOutlineSize(size);
                                    } else {
                                        final float finalSize = size;
                                        animOutline.addListener(new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                animOutline.removeAllListeners();
                                                setViewOutlineSize(finalSize);
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animation) {

                                            }
                                        });
                                    }
                                }

                                size = getInlineSizeByType(STATE_NORMAL);
                                if (animInline != null) {
                                    if (!animInline.isRunning()) {
                                        setViewInlineSize(size);
                                    } else {
                                        final float finalSize = size;
                                        animInline.addListener(new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                animInline.removeAllListeners();
                                                setViewInlineSize(finalSize);
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animation) {

                                            }
                                        });
                                    }
                                }

                                hideDecorations();
                            }

                            // Only the move branch displaces the knob, so a plain tap needs no
                            // spring-back.
                            if (stickState == STATE_TOUCHED_MOVED){
                                returnInlineToCenter();
                            }

                            // Every slice still entered exits as cancelled, so its release
                            // operation (or its hold release) runs as the finger lifts inside it.
                            for(DirectionListeners direction : directions) {
                                if (direction.state != DirectionListeners.STATE_EXITED) {
                                    direction.state = DirectionListeners.STATE_EXITED;
                                    onSectorExit(true, direction.sector, direction.subSector);
                                    direction.subSector = -1;
                                }
                            }

                            stickState = STATE_NORMAL;

                            // Sub-icons are cleared on every sector view; directions lacking a
                            // sector or view are skipped.
                            for (DirectionListeners direction : directions){
                                if (direction == null || direction.sector == null || direction.sector.view == null){
                                    continue;
                                }
                                direction.sector.view.clearSubIconBitmaps();
                            }

                            stickMoved = false;

                            break;
                        }
                    // A fresh gesture re-reads the hint delay and records the down point. Next and
                    // previous apps are recomputed in the background, by an older method below
                    // Lollipop, so app-switch icons are ready when a sector is entered.
                    case MotionEvent.ACTION_DOWN:
                        hintDelayIndex = -1;
                        xTouch = event.getRawX();
                        yTouch = event.getRawY();

                        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    UStats.makeNextPrev(thisContext);
                                } else {
                                    UStats.makeNextPrevOld(thisContext);
                                }
                                return null;
                            }
                        };
                        asyncTask.execute();
                        Log.d(LOG_TAG, "Inline: x=" + ivStickInline.getX() + " y=" + ivStickInline.getY() + " w=" + ivStickInline.getWidth() + " h=" + ivStickInline.getHeight());
                        // A down while already touched only updates the down point. From normal,
                        // both views animate to their pressed sizes and the host's onTouch is
                        // called.
                        if (stickState == STATE_NORMAL) {
                            float size = getOutlineSizeByType(SIZE_SMALL);
                            if (animOutline != null) {
                                if (!animOutline.isRunning()) {
                                    setViewOutlineSize(size);
                                } else {
                                    final float finalSize = size;
                                    animOutline.addListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            animOutline.removeAllListeners();
                                            setViewOutlineSize(finalSize);
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {

                                        }
                                    });
                                }
                            }

                            size = getInlineSizeByType(SIZE_SMALL);
                            if (animInline != null) {
                                if (!animInline.isRunning()) {
                                    setViewInlineSize(size);
                                } else {
                                    final float finalSize = size;
                                    animInline.addListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            animInline.removeAllListeners();
                                            setViewInlineSize(finalSize);
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {

                                        }
                                    });
                                }
                            }

                            if (touchListener != null) {
                                touchListener.onTouch(v, event);
                            }
                        }
                        stickState = STATE_TOUCHED;
                        break;
                    // A move without a preceding down, or one the host vetoes, only marks the
                    // state as moved. Nothing is measured or entered.
                    case MotionEvent.ACTION_MOVE:
                        allowMove = true;
                        if (touchListener != null){
                            allowMove = touchListener.onMove(v, event);
                        }
                        if (stickState == STATE_NORMAL || !allowMove){
                            stickState = STATE_TOUCHED_MOVED;
                            break;
                        }

                        Log.d(LOG_TAG, "StickMove start");

                        float xMove = event.getRawX();
                        float yMove = event.getRawY();

                        // Maximum knob travel from the centre: the pressed outline size over 1.5
                        // minus half the pressed inline size. For example, a 150 px outline and a
                        // 60 px knob give 100 − 30 = 70 px.
                        moveDist = getOutlineSizeByType(STATE_TOUCHED_MOVED)/1.5f - getInlineSizeByType(STATE_TOUCHED_MOVED)/2f;

                        // Shifts are down point minus current point, so a finger moving right and
                        // down gives negative values on both axes.
                        xShift = xTouch - xMove;
                        yShift = yTouch - yMove;
                        // No shift: leave the state untouched
                        if (xShift != 0 || yShift != 0){

                            // Taken while sectorList is read, since the settings receiver reloads
                            // it under the same lock on a background thread.
                            synchronized (StickSettings.sectorListSync) {
                                // The movement threshold is the inner radius of sectorList[0][0]
                                // in pixels times the stick-size percent. If 20 dp converts to 40
                                // px and the stick size is 150, the threshold is 60 px.
                                if (Math.sqrt(Math.pow(xShift, 2.f) + Math.pow(yShift, 2.f)) > Utilities.convertDpToPixel(StickSettings.sectorList[0][0].r1, thisContext)*PrefGetter.getInstance(thisContext).getStickSize()/100.f) {
                                    stickMoved = true;
                                }

                                // Past the unscaled inner radius of sectorList[0][2], decorations
                                // are requested with max true. Past only the movement threshold,
                                // they are requested with max false.
                                if (Math.sqrt(Math.pow(xShift, 2.f) + Math.pow(yShift, 2.f)) > Utilities.convertDpToPixel(StickSettings.sectorList[0][2].r1, thisContext)) {
                                    showDecorations(true);
                                } else {
                                    if (Math.sqrt(Math.pow(xShift, 2.f) + Math.pow(yShift, 2.f)) > Utilities.convertDpToPixel(StickSettings.sectorList[0][0].r1, thisContext)*PrefGetter.getInstance(thisContext).getStickSize()/100.f) {
                                        showDecorations(false);
                                    }
                                }
                            }

                            // cenX, cenY, radiusX and radiusY feed only the log line below. radius
                            // itself also scales the knob travel further down.
                            ivStickOutline.getLocationOnScreen(off);
                            cenX = (float)off[0] + ivStickOutline.getWidth() / 2.f - ivStickInline.getWidth() / 2.f;
                            cenY = (float)off[1] + ivStickOutline.getHeight() / 2.f - ivStickInline.getHeight() / 2.f;
                            xIni = cenX;
                            yIni = cenY;

                            length = (float)Math.sqrt(Math.pow(xShift, 2.f) + Math.pow(yShift, 2.f));
                            // acos of |xShift| / length gives the angle to the horizontal in [0,
                            // π/2]. The quadrant fixes below turn it into the finger's direction,
                            // measured clockwise from screen right because screen y grows
                            // downward. For 30 px right and 30 px up, xShift is −30 and yShift is
                            // 30, giving base π/4 and final 7π/4 ≈ 5.50. A purely rightward drag
                            // yields 2π, not 0.
                            angle = (float)Math.acos(Math.abs(xShift)/length);

                            if (xShift >= 0 && yShift < 0){
                                angle = (float)Math.PI - angle;
                            }
                            if (xShift >= 0 && yShift >= 0){
                                angle = (float)Math.PI + angle;
                            }
                            if (xShift < 0 && yShift >= 0){
                                angle = 2*(float)Math.PI - angle;
                            }

                            // Full-travel distance: half the decorations dimension, scaled by the
                            // stick-size percent.
                            radius = decorationsSize * (float)PrefGetter.getInstance(thisContext).getStickSize() / 100.0f / 2.0f;
                            radiusX = xIni + (float)(radius*Math.cos(angle));
                            radiusY = yIni + (float)(radius*Math.sin(angle));

                            Log.d(LOG_TAG, "cenX=" + cenX + " radiusX=" + radiusX + " cenY=" + cenY + " radiusY=" + radiusY);

                            // The drag length is divided by the hint-size percent, so at 200 the
                            // finger must travel twice as far to reach the same sector band.
                            length = (float)(length / (PrefGetter.getInstance(thisContext).getHintSize()/100.0));

                            // Subtracts half of the growth that the stick-size percent adds to the
                            // pressed outline. Below 100 % this value is negative and lengthens
                            // the drag. For example, a 100 px pressed outline at size 150 gives
                            // 100 × 0.25 = 25 px.
                            resOffset = thisContext.getResources().getDimension(Rchooser.getDimenR("stick_outline_pressed_normal"));
                            resOffset *= ((float)PrefGetter.getInstance(thisContext).getStickSize() / 100.0f - 1.0f) / 2.0f;

                            length = length - resOffset;

                            // Within the full-travel distance the knob follows proportionally;
                            // beyond it the knob stays at maximum travel. For example, radius 120
                            // px and length 60 px move the knob half of moveDist.
                            if (length < radius)
                                moveDist *= length / radius;

                            Log.d(LOG_TAG, "inline length=" + moveDist + " angle=" + angle);

                            // The sector tests below use this adjusted length, not the raw finger
                            // distance.
                            moveInlineByAngle(angle, moveDist);

                            // Adapt sub sectors if necessary
                            if (stickMoved) {

                                // First pass: exits each entered sector whose open band or angle
                                // range no longer holds the point. A range with angle1 up to 2π is
                                // tested directly. One reaching past 2π is tested with angle plus
                                // 2π when angle is below angle0. Only sectors within the
                                // active-level count are exited here.
                                for (DirectionListeners direction : directions) {
                                    direcNow = true;
                                    if (direction.state == DirectionListeners.STATE_ENTERED) {
                                        if (length <= direction.path0 || length >= direction.path1) {
                                            direcNow = false;
                                        }
                                        if (direction.angle1 <= 2 * Math.PI) {
                                            if (direction.angle0 >= angle || direction.angle1 <= angle) {
                                                direcNow = false;
                                            }
                                        }
                                        if (direction.angle1 > 2 * Math.PI && angle < direction.angle0) {
                                            if (direction.angle0 >= angle + 2 * Math.PI || direction.angle1 <= angle + 2 * Math.PI) {
                                                direcNow = false;
                                            }
                                        }
                                        if (direcNow == false && direction.sector.level <= PrefGetter.getInstance(thisContext).getActiveLevels()) {
                                            direction.state = DirectionListeners.STATE_EXITED;
                                            onSectorExit(false, direction.sector, direction.subSector);
                                            direction.subSector = -1;
                                        }
                                    }
                                }

                                // Second pass: enters each sector within the active-level count
                                // whose band holds the length and whose range holds either angle
                                // or angle plus 2π. Several sectors can match, and each one gets
                                // its own enter.
                                anyDirection = false;
                                for (DirectionListeners direction : directions) {
                                    direcNow = true;
                                    if (length <= direction.path0 || length >= direction.path1) {
                                        direcNow = false;
                                    }
                                    if (direction.angle0 >= angle || direction.angle1 <= angle) {
                                        if (direction.angle0 >= angle + 2 * Math.PI || direction.angle1 <= angle + 2 * Math.PI) {
                                            direcNow = false;
                                        }
                                    }
                                    if (direction.sector.level > PrefGetter.getInstance(thisContext).getActiveLevels()){
                                        direcNow = false;
                                    }
                                    if (direcNow == true) {
                                        // Shifts angle into a wrapping sector's range for the
                                        // slice maths. The shifted value stays in angle for the
                                        // remaining sectors in this loop and for the log after it.
                                        if (direction.angle1 > 2 * Math.PI && angle < direction.angle0) {
                                            angle += 2 * Math.PI;
                                        }
                                        // The sector is split into equal slices, one per
                                        // operation, numbered from the angle1 end. With angle0 0,
                                        // angle1 π/2 and three operations, slices are π/6 ≈ 0.524
                                        // wide. An angle of 0.2 then floors to 0, giving slice 3 −
                                        // 0 − 1 = 2.
                                        float discrete = (direction.angle1 - direction.angle0) / direction.sector.operations.size();
                                        int subSector = direction.sector.operations.size() - (int) ((angle - direction.angle0) / discrete) - 1;
                                        // Fires only on a change: entering the sector or moving to
                                        // another slice. A slice change first exits the old slice
                                        // as not cancelled, so its exit operation runs before the
                                        // new enter.
                                        if (direction.state != DirectionListeners.STATE_ENTERED || direction.subSector != subSector) {
                                            if (direction.subSector != subSector && direction.subSector >= 0) {
                                                onSectorExit(false, direction.sector, direction.subSector);
                                            }
                                            direction.state = DirectionListeners.STATE_ENTERED;
                                            direction.subSector = subSector;
                                            Log.d(LOG_TAG, "Entered sector with angle " + angle + " discrete " + discrete + " starts from " + direction.angle0 + " to " + direction.angle1);
                                            Log.d(LOG_TAG, "Entered sector " + direction.sector.direction + "x" + direction.sector.level + " sub sector " + subSector);

                                            onSectorEnter(direction.sector, subSector);
                                        }
                                        anyDirection = true;
                                    }
                                }

                                // Outside every sector, the show-icon preference decides the knob
                                // icon. 0 hides it, 1 shows the tap operation's icon only on the
                                // lock screen, and any other value shows it always. The
                                // lock-screen tap operation is used while locked.
                                if (!anyDirection){
                                    if (PrefGetter.getInstance(thisContext).getShowIcon() == 0 || (PrefGetter.getInstance(thisContext).getShowIcon() == 1 && !isOnLock())) {
                                        setIvStickInlineIconFlat(null);
                                    } else{
                                        setIvStickInlineIconFlat(getOpIcon(isOnLock() ? StickSettings.tapOperationLock : StickSettings.tapOperation));
                                    }
                                }

                                Log.d(LOG_TAG, "length=" + length + " angle=" + angle);
                            }
                            Log.d(LOG_TAG, "StickMove end");
                            stickState = STATE_TOUCHED_MOVED;
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Returns KeyguardManager.inKeyguardRestrictedInputMode, true while the keyguard is shown or
     * restricting input.
     */
    private boolean isOnLock(){
        KeyguardManager myKM = (KeyguardManager) thisContext.getSystemService(Context.KEYGUARD_SERVICE);
        return myKM.inKeyguardRestrictedInputMode();
    }

    /**
     * Uses the icon that Operations names for the operation, converted to a bitmap. When none is
     * named, it renders the operation through Hint instead.
     */
    public Bitmap getOpIcon(String operation){
        String icon = Operations.getIconByOperation(operation);
        if (icon == null){
            return Hint.getInstance(thisContext).getOperationImage(thisContext, operation, false, 1.0f).centerBitmap;
        } else {
            return Utilities.getBitmapFromDraw(icon, thisContext);
        }
    }

    /**
     * Starts or stops a pulsing knob. Any running pulse is cancelled and its fields dropped, which
     * stops its update listeners writing sizes. Enabling sets the outline to the pressed size and
     * chains two 300 ms animators that start each other on end. Both begin at the current width,
     * so 100 px pulses 100 → 90, then 100 → about 111.
     */
    public void animateInlineResize(boolean enable){
        if (animInlineResizeIn != null){
            if (animInlineResizeIn.isRunning()){
                animInlineResizeIn.cancel();
            }
        }
        if (animInlineResizeOut != null){
            if (animInlineResizeOut.isRunning()){
                animInlineResizeOut.cancel();
            }
        }
        animInlineResizeIn = null;
        animInlineResizeOut = null;

        if (enable){
            setViewOutlineSize(getOutlineSizeByType(SIZE_SMALL));
            animInlineResizeIn = ValueAnimator.ofFloat(ivStickInline.getWidth(), ivStickInline.getWidth() * 0.9f);
            animInlineResizeIn.setInterpolator(new DecelerateInterpolator());
            animInlineResizeIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    if (animInlineResizeIn != null) {
                        float val = (float) valueAnimator.getAnimatedValue();
                        ViewGroup.LayoutParams param = ivStickInline.getLayoutParams();
                        param.width = (int) val;
                        param.height = (int) val;
                        ivStickInline.setLayoutParams(param);
                        // The icon view gets the same LayoutParams instance as the knob, so the
                        // two stay the same size.
                        ivStickInlineIcon.setLayoutParams(param);
                    }
                }
            });
            animInlineResizeIn.setDuration(300);

            animInlineResizeOut = ValueAnimator.ofFloat(ivStickInline.getWidth(), ivStickInline.getWidth() / 0.9f);
            animInlineResizeOut.setInterpolator(new DecelerateInterpolator());
            animInlineResizeOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    if (animInlineResizeOut != null) {
                        float val = (float) valueAnimator.getAnimatedValue();
                        ViewGroup.LayoutParams param = ivStickInline.getLayoutParams();
                        param.width = (int) val;
                        param.height = (int) val;
                        ivStickInline.setLayoutParams(param);
                        ivStickInlineIcon.setLayoutParams(param);
                    }
                }
            });
            animInlineResizeOut.setDuration(300);

            animInlineResizeIn.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (animInlineResizeOut != null) {
                        animInlineResizeOut.start();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            animInlineResizeOut.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (animInlineResizeIn != null) {
                        animInlineResizeIn.start();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            animInlineResizeIn.start();
        } else {
            if (animInlineResizeIn != null) {
                animInlineResizeIn.cancel();
            }
            if (animInlineResizeOut != null) {
                animInlineResizeOut.cancel();
            }
        }
    }

    /**
     * Places the knob centre length pixels from the outline centre along angle, in the parent's
     * coordinates via getX and getY. For an outline at x 100, 150 px wide, angle 0 and length 70
     * put the knob centre at x 245. A zero length returns before blockRubber is set.
     */
    private void moveInlineByAngle(float angle, float length){
        if (length == 0){
            return;
        }
        // Halts any spring-back still running from the previous release, so it does not pull the
        // knob away from the finger.
        blockRubber = true;
        float x = (float)(length*Math.cos(angle));
        float y = (float)(length*Math.sin(angle));

        x += ivStickOutline.getX() + ivStickOutline.getWidth()/2.0f;
        y += ivStickOutline.getY() + ivStickOutline.getHeight()/2.0f;

        Log.d(LOG_TAG, "inline length x=" + x + " y=" + y);

        ivStickInline.setX(x - ivStickInline.getWidth()/2.0f);
        ivStickInline.setY(y - ivStickInline.getHeight()/2.0f);

        ivStickInlineIcon.setX(x - ivStickInlineIcon.getWidth()/2.0f);
        ivStickInlineIcon.setY(y - ivStickInlineIcon.getHeight()/2.0f);
    }

    /**
     * Springs the knob back with a damped wobble, one axis at a time. Each step goes to final +
     * 0.4 × (final − current), so the offset flips side and shrinks to 40 %. Steps are queued as
     * 200 ms animators with staggered start delays until the offset is under 0.5 px. From 150 to a
     * centre of 100 the knob goes 150 → 80 → 108 → 96.8 → 101.28 → 99.49 → 100.20, six steps over
     * 1.2 s.
     */
    private void returnInlineToCenter(){
        // Lets the queued animators write positions until the next drag sets blockRubber again.
        blockRubber = false;
        int iter = 0;
        float finalX = ivStickOutline.getX() + ivStickOutline.getWidth()/2.0f;
        float currentX = ivStickInline.getX() + ivStickInline.getWidth()/2.0f;
        float workingX = finalX + 0.4f * (finalX - currentX);
        final int delayStep = 200;
        do {
            Log.d(LOG_TAG, "AnimateReturn finalX=" + finalX + " currentX=" + currentX + " workingX=" + workingX + " iter=" + iter);
            ValueAnimator animX = ValueAnimator.ofFloat(currentX, workingX);
            animX.setInterpolator(new DecelerateInterpolator());
            currentX = workingX;
            workingX = finalX + 0.4f * (finalX - currentX);
            animX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    if (!blockRubber) {
                        float val = (float) valueAnimator.getAnimatedValue();
                        ivStickInline.setX(val - ivStickInline.getWidth() / 2.0f);
                        ivStickInlineIcon.setX(val - ivStickInlineIcon.getWidth() / 2.0f);
                    }
                }
            });
            animX.setDuration(delayStep);
            // Each step waits for the ones before it, so the steps play in sequence rather than
            // all together.
            animX.setStartDelay(iter * delayStep);
            ++iter;
            animX.start();
        } while (Math.abs(finalX - currentX) >= 0.5);

        // The vertical axis uses the same damped steps, with the delay count restarting at zero so
        // both axes move together.
        iter = 0;
        float finalY = ivStickOutline.getY() + ivStickOutline.getHeight()/2.0f;
        float currentY = ivStickInline.getY() + ivStickInline.getHeight()/2.0f;
        float workingY = finalY + 0.4f * (finalY - currentY);
        do {
            Log.d(LOG_TAG, "AnimateReturn finalY=" + finalY + " currentY=" + currentY + " workingY=" + workingY + " iter=" + iter);
            ValueAnimator animY = ValueAnimator.ofFloat(currentY, workingY);
            animY.setInterpolator(new DecelerateInterpolator());
            currentY = workingY;
            workingY = finalY + 0.4f * (finalY - currentY);
            animY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    if (!blockRubber) {
                        float val = (float) valueAnimator.getAnimatedValue();
                        ivStickInline.setY(val - ivStickInline.getHeight() / 2.0f);
                        ivStickInlineIcon.setY(val - ivStickInlineIcon.getHeight() / 2.0f);
                    }
                }
            });
            animY.setDuration(delayStep);
            animY.setStartDelay(iter * delayStep);
            ++iter;
            animY.start();
        } while (Math.abs(finalY - currentY) >= 0.5);
    }

    /**
     * Animates the outline to a square of the given side over 100 ms, starting from its measured
     * width, which is 0 before the first layout. A running size animation is ended first, jumping
     * to its final size, so two animators never write the same LayoutParams at once.
     */
    private void setViewOutlineSize(float size){
        final View view = ivStickOutline;
        final ViewGroup.LayoutParams param = view.getLayoutParams();
        if (animOutline != null && animOutline.isRunning()){
            animOutline.end();
        }
        animOutline = ValueAnimator.ofFloat(view.getMeasuredWidth(), size);
        animOutline.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float val = (Float) valueAnimator.getAnimatedValue();
                param.width = (int) val;
                param.height = (int) val;
                view.setLayoutParams(param);
            }
        });
        animOutline.setDuration(100);
        animOutline.start();
    }

    /**
     * Works like setViewOutlineSize for the knob, with the icon view sharing the knob's
     * LayoutParams so both resize together.
     */
    private void setViewInlineSize(float size){
        final View view = ivStickInline;
        final ViewGroup.LayoutParams param = view.getLayoutParams();
        final View view2 = ivStickInlineIcon;
        if (animInline != null && animInline.isRunning()){
            animInline.end();
        }
        animInline = ValueAnimator.ofFloat(view.getMeasuredWidth(), size);
        animInline.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float val = (Float) valueAnimator.getAnimatedValue();
                param.width = (int) val;
                param.height = (int) val;
                view.setLayoutParams(param);
                view2.setLayoutParams(param);
            }
        });
        animInline.setDuration(100);
        animInline.start();
    }

    /**
     * Knob side in pixels: the stick-size percent times the unpressed dimension for normal, or the
     * pressed dimension for any other value. For example, percent 150 and a 40 px dimension give
     * 60 px.
     */
    private float getInlineSizeByType(int stickState){
        float size;
        int percent = PrefGetter.getInstance(thisContext).getStickSize();
        switch (stickState){
            case STATE_NORMAL:
                size = 1.f;
                size *= ((float) percent)/100.f;
                size *= thisContext.getResources().getDimension(Rchooser.getDimenR("stick_inline_unpressed_normal"));
                break;
            case STATE_TOUCHED:
            case STATE_TOUCHED_MOVED:
            default:
                size = 1.f;
                size *= ((float) percent)/100.f;
                size *= thisContext.getResources().getDimension(Rchooser.getDimenR("stick_inline_pressed_normal"));
                break;
        }
        return size;
    }

    /**
     * Outline side in pixels, computed like getInlineSizeByType but from the outline dimensions.
     */
    private float getOutlineSizeByType(int stickState){
        float size;
        int percent = PrefGetter.getInstance(thisContext).getStickSize();
        switch (stickState){
            case STATE_NORMAL:
                size = 1.f;
                size *= ((float) percent)/100.f;
                size *= thisContext.getResources().getDimension(Rchooser.getDimenR("stick_outline_unpressed_normal"));
                break;
            case STATE_TOUCHED:
            case STATE_TOUCHED_MOVED:
            default:
                size = 1.f;
                size *= ((float) percent)/100.f;
                size *= thisContext.getResources().getDimension(Rchooser.getDimenR("stick_outline_pressed_normal"));
                break;
        }
        return size;
    }

    /**
     * Fills the knob and ring drawables with the preference colours made opaque. The ring gets a 2
     * dp stroke 64 lighter per channel, capped at 255, so ring colour (200, 100, 30) gives stroke
     * (255, 164, 94). The colours' alpha is applied as view alpha instead, and only in the normal
     * state.
     */
    public void updateColors(){
        int inline = PrefGetter.getInstance(thisContext).getStickCenterColor();
        int outline = PrefGetter.getInstance(thisContext).getStickBgColor();
        GradientDrawable inlineD = (GradientDrawable)thisContext.getResources().getDrawable(Rchooser.getDrawableR("stick_inline"));
        inlineD.setColor(Color.rgb(Color.red(inline), Color.green(inline), Color.blue(inline)));
        ivStickInline.setBackground(inlineD);
        GradientDrawable outlineD = (GradientDrawable)thisContext.getResources().getDrawable(Rchooser.getDrawableR("stick_outline"));
        outlineD.setColor(Color.rgb(Color.red(outline), Color.green(outline), Color.blue(outline)));
        outlineD.setStroke((int) Utilities.convertDpToPixel(2.0f, thisContext), Color.rgb(Math.min(Color.red(outline) + 64, 255), Math.min(Color.green(outline) + 64, 255), Math.min(Color.blue(outline) + 64, 255)));
        ivStickOutline.setImageDrawable(outlineD);
        if (getStickState() == STATE_NORMAL){
            ivStickOutline.setAlpha((float)Color.alpha(outline) / 255.0f);
            ivStickInline.setAlpha((float)Color.alpha(inline) / 255.0f);
        }
    }

}
