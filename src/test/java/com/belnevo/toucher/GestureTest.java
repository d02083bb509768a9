/*
 * Robolectric tests that start the stick service, drive touch gestures on its stick window with
 * synthetic MotionEvents, and check three things: which activities the app starts, where the stick
 * window sits, and what the hint ring window shows. Time passes only through idle. It steps the
 * main looper task by task and then lets ServiceHost deliver queued service work, so every gesture
 * helper calls idle between events. Settings go into the Tray store: before showStick when the
 * service should read them on start, and through setting when a running service must be told.
 * Tests that wait on background saving use await, which mixes real sleeps with looper time.
 */
package com.belnevo.toucher;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.belnevo.toucher.preference.PrefGetter;
import com.belnevo.toucher.standout.StickDecorationsWindow;
import com.belnevo.toucher.standout.StickWindow;
import com.belnevo.toucher.standout.ui.Window;

import net.grandcentrix.tray.TrayAppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 7 to 10: gestures on the stick that StickService shows. The app's gesture timing reads
 * System.currentTimeMillis, so the app's classes are instrumented to read the same clock as the
 * looper, and frames run only when the looper's clock is advanced, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.belnevo.toucher")
public class GestureTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final TrayAppPreferences tray = new TrayAppPreferences(app);
    private ServiceHost host;
    /**
     * Time of the last ACTION_DOWN. Every later event of the same gesture carries it, as a real
     * touch stream does.
     */
    private long downTime;
    /**
     * Screen point where the current drag began; moveTo offsets from it.
     */
    private float[] start;
    /**
     * Last point touched, so release lifts the finger exactly where the drag ended.
     */
    private float[] last;

    @Before
    public void freshProcess() {
        // Each test is a new process: the app's singletons start empty.
        ServiceHost.newProcess();
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void restoreLayout() {
        // Reset again after each test so that services and windows a test created don't carry into
        // the next.
        ServiceHost.newProcess();
    }

    private void showStick() {
        // Starts the stick service with the strict create command; nothing runs until ServiceHost
        // delivers it.
        app.startService(new Intent(app, StickService.class).setAction(Constants.SERVICE_COMMAND)
                .putExtra(Constants.SERVICE_EXTRA_COMMAND, Constants.SERVICE_COMMAND_CREATE_STRICT));
        host = new ServiceHost();
        host.deliver();
        // The 100 ms let the windows lay out, so the centre and window lookups see real positions.
        idle(100);
    }

    private Window window(int id) {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Every view added through the window manager is cast to Window, so each window the app
        // adds must be one. The first whose layout id matches wins, and null comes back if none
        // does.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
            if (((Window) v).getLayoutParams().id == id) return (Window) v;
        return null;
    }

    private View stickView(String name) {
        // Stick views are looked up by resource name through Rchooser, inside the window whose
        // layout id is 5451.
        return window(5451).findViewById(Rchooser.getIdR(name));
    }

    private float[] centre() {
        View view = stickView("ivStickOutline");
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        // The centre is the view's screen corner plus half its size, so presses land in its middle
        // wherever the window sits.
        return new float[]{loc[0] + view.getWidth() / 2f, loc[1] + view.getHeight() / 2f};
    }

    /** One event at screen point (x, y), handed to the stick's view as the window system does. */
    private void touch(int action, float x, float y) {
        View view = stickView("ivStickOutline");
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN starts a new gesture time; moves and ups reuse it.
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        last = new float[]{x, y};
        MotionEvent ev = MotionEvent.obtain(downTime, now, action, x, y, 0);
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        // obtain takes the screen point, but dispatchTouchEvent expects coordinates local to the
        // view, so the event is shifted back by the view's screen corner.
        ev.offsetLocation(-loc[0], -loc[1]);
        view.dispatchTouchEvent(ev);
        ev.recycle();
    }

    /**
     * Lets ms pass: the looper runs each task at its own time, and the services get what was sent
     * to them.
     */
    private void idle(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + ms;
        do {
            long now = SystemClock.uptimeMillis();
            long next = looper.getNextScheduledTaskTime().toMillis();
            // Each round advances to the next scheduled task or to end, whichever is sooner; with
            // nothing due ahead of now it steps 1 ms so the loop still moves. Example: now 0, end
            // 100, a task at 30 gives an idle of 30 ms, then a delivery, then the next round
            // starts from 30.
            looper.idleFor(next > now ? Math.min(next, end) - now : Math.min(1, end - now), TimeUnit.MILLISECONDS);
            // After each step the services receive what that step sent them, so a start or
            // broadcast posted by a task is handled before the next task's time.
            host.deliver();
        } while (SystemClock.uptimeMillis() < end);
    }

    /** Lets time pass until the app's background work has posted what the check waits for. */
    private void await(Callable<Boolean> done) throws Exception {
        // Up to 500 rounds of 10 ms real sleep plus 10 ms looper time, about five seconds of each,
        // so background threads get real time to finish and post. The final assert fails if the
        // condition never holds.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            idle(10);
        }
        assertTrue(done.call());
    }

    /** A press at the centre held for ms, then released; then after ms pass. */
    private void press(long ms, long after) {
        float[] c = centre();
        touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
        // Holding is only time passing between down and up: press(700, ...) is long enough for the
        // hold operation, while press(80, ...) is a tap.
        idle(ms);
        touch(MotionEvent.ACTION_UP, c[0], c[1]);
        idle(after);
    }

    /** Touches the centre, waits hold ms, then moves by (dx, dy) in 10 steps of 20 ms. */
    private void move(long hold, float dx, float dy) {
        start = centre();
        touch(MotionEvent.ACTION_DOWN, start[0], start[1]);
        idle(hold);
        // Each step goes a tenth further along the line, with 20 ms after each. For dx 45 that is
        // 4.5, 9, ... 45, so the whole drag takes 200 ms after the hold.
        for (int i = 1; i <= 10; i++)
            moveTo(dx * i / 10, dy * i / 10);
    }

    /** Moves the finger to (dx, dy) from where it went down. */
    private void moveTo(float dx, float dy) {
        touch(MotionEvent.ACTION_MOVE, start[0] + dx, start[1] + dy);
        idle(20);
    }

    /** Lifts the finger where it is. */
    private void release() {
        touch(MotionEvent.ACTION_UP, last[0], last[1]);
    }

    /** The activities started since the last call, oldest first. */
    private List<Intent> started() {
        List<Intent> result = new ArrayList<>();
        // The shadow hands back the newest start first and removes it, so draining it and
        // reversing gives oldest first and clears the record for the next call.
        for (Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); i != null;
             i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity())
            result.add(i);
        Collections.reverse(result);
        return result;
    }

    private String actions(List<Intent> intents) {
        StringBuilder result = new StringBuilder();
        for (Intent i : intents)
            result.append(i.getComponent() != null ? i.getComponent().getShortClassName()
                    : i.getCategories() != null ? i.getCategories().iterator().next() : i.getAction()).append(' ');
        return result.toString().trim();
    }

    private void rotate(String qualifiers) {
        // The new qualifiers change the resources' configuration; both stick windows are then told
        // of it directly, before the looper lets them lay out again.
        RuntimeEnvironment.setQualifiers(qualifiers);
        Configuration config = app.getResources().getConfiguration();
        host.get(StickWindow.class).onConfigurationChanged(config);
        host.get(StickDecorationsWindow.class).onConfigurationChanged(config);
        idle(100);
    }

    private boolean iconShown() {
        Drawable icon = ((ImageView) stickView("ivStickInlineIcon")).getDrawable();
        // A null drawable, or any drawable that isn't a BitmapDrawable holding a bitmap, counts as
        // hidden.
        return icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null;
    }

    private void setLocked(boolean locked) {
        // The shadow keyguard's restricted input mode is how these tests make the app see a locked
        // screen.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(locked);
    }

    private static String[] row(String enter, String out, String release, String hold, String holdRelease) {
        // Order of the five operations in a sector row. job9 shows the first run on entering, the
        // second on leaving, the third on release, the fourth after holding and the fifth on
        // release after a hold.
        return new String[]{enter, out, release, hold, holdRelease};
    }

    private static ArrayList<String[]> rows(String[]... rows) {
        ArrayList<String[]> result = new ArrayList<>();
        Collections.addAll(result, rows);
        return result;
    }

    /**
     * Stores the value and then broadcasts the change, for a service already running; values put
     * before showStick need no broadcast.
     */
    private void setting(String key, int value) {
        tray.put(key, value);
        changed(key);
    }

    private void setting(String key, String value) {
        tray.put(key, value);
        changed(key);
    }

    /** What a settings screen sends once it has stored a value. */
    private void changed(String key) {
        Intent changed = new Intent("com.belnevo.toucher.command");
        // The key travels as the subtype extra beside command 16.
        changed.putExtra("command", 16);
        changed.putExtra("subtype", key);
        app.sendBroadcast(changed);
    }

    @Test
    public void job7_tapDoubleTapAndHoldRunTheirOperations() {
        // Tap, locked tap, double tap and hold each get a different operation, so the started
        // activities show which path ran.
        tray.put("preference_key_stick_click", Operations.OPERATION_HOME);
        tray.put("preference_key_stick_click_lock", Operations.OPERATION_DIALER);
        tray.put("preference_key_stick_dblclick", Operations.OPERATION_OPEN_UI);
        tray.put("preference_key_stick_hold", Operations.OPERATION_LOCK);
        showStick();

        // The 1000 ms after each release outlasts the double-tap window, so the tap is settled
        // before the check.
        press(100, 1000);
        assertEquals(Intent.CATEGORY_HOME, actions(started()));
        // Two 80 ms taps 100 ms apart form a double tap.
        press(80, 100);
        press(80, 1000);
        assertEquals(".MainActivity", actions(started()));
        // The hold's lock operation starts the permission screen, with the admin request as its
        // command extra.
        press(700, 1000);
        List<Intent> hold = started();
        assertEquals(".permissions.AskPermissionActivity", actions(hold));
        assertEquals(Constants.ASK_PERMISSION_ADMIN, hold.get(0).getIntExtra(Constants.ASK_PERMISSION_COMMAND, 0));

        setLocked(true);
        // With the screen locked, the tap starts the dialer and then UnlockActivity.
        press(100, 1000);
        assertEquals(Intent.ACTION_DIAL + " .UnlockActivity", actions(started()));
    }

    @Test
    public void job8_holdAndDragMovesTheStickSavesItsCentreAndRotationUsesIt() throws Exception {
        tray.put("preference_key_stick_click", Operations.OPERATION_TOUCH_MOVE);
        showStick();
        Window stick = window(5451);
        // The window starts at (150, 190). The saved centres below are always 45 more on each
        // axis, e.g. 195, 235.
        assertPosition(150, 190);
        // The tap's "move stick", then a touch lifted where it went down: the stick stays.
        press(100, 1000);
        // The tap enters move mode. The next press is lifted where it went down, so only the saved
        // centre is checked.
        press(100, 0);
        awaitSaved("port", 195, 235);

        // Held 600 ms, then dragged by (-60, 40): the window goes from (150, 190) to (90, 230) and
        // the saved centre is (135, 275).
        move(600, -60, 40);
        release();
        assertPosition(90, 230);
        awaitSaved("port", 135, 275);
        await(new Callable<Boolean>() {
            public Boolean call() {
                ViewGroup.MarginLayoutParams ring = (ViewGroup.MarginLayoutParams) window(5452).getChildAt(1).getLayoutParams();
                // The ring's margins follow the saved centre: 135 - 125 - 1 = 9 and 275 - 125 - 1
                // = 149.
                return ring.leftMargin == 135 - 125 - 1 && ring.topMargin == 275 - 125 - 1;
            }
        });

        rotate("+land");
        // Landscape has its own place. Dragging it by (-60, 40) from (300, 115) gives (240, 155)
        // and the saved centre (285, 200).
        assertPosition(300, 115);
        move(600, -60, 40);
        release();
        awaitSaved("land", 285, 200);
        rotate("+port");
        // Back in portrait, the earlier portrait place returns, and landscape again gets its own,
        // so each orientation keeps a separate value.
        assertPosition(90, 230);
        rotate("+land");
        assertPosition(240, 155);

        press(100, 1000);
        move(0, 10, 0);
        // After the tap's move mode, a drag with no hold moves the stick at once: 240 + 10 = 250.
        assertEquals(250, stick.getLayoutParams().x);
    }

    private void assertPosition(int x, int y) {
        assertEquals(x + "," + y, window(5451).getLayoutParams().x + "," + window(5451).getLayoutParams().y);
    }

    private void awaitSaved(final String orientation, final float x, final float y) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return tray.getFloat("shared_pref_position_x_" + orientation, -1) == x
                        && tray.getFloat("shared_pref_position_y_" + orientation, -1) == y;
            }
        });
    }

    @Test
    public void job9_swipeIntoASectorRunsItsRowAndLightsItInTheHintRing() throws Exception {
        String nop = Operations.OPERATION_NOP;
        StickSettings.Sector[][] layout = ServiceHost.defaultLayout();
        // The right sector of level 0 gets home on enter, dialer on leaving and camera on release.
        layout[0][0].operations = rows(row(Operations.OPERATION_HOME, Operations.OPERATION_DIALER, Operations.OPERATION_CAMERA, nop, nop));
        layout[1][0].operations = rows(row(Operations.OPERATION_HOME, nop, Operations.OPERATION_CAMERA,
                Operations.OPERATION_WIFI_SETTINGS, Operations.OPERATION_BT_SETTINGS));
        PrefGetter.getInstance(app).plainSave(app, layout);
        showStick();
        // The ring window has width 0 until a swipe first shows it.
        assertEquals(0, window(5452).getLayoutParams().width);
        CircleView right = StickSettings.sectorList[0][0].view;

        move(0, 45, 0);
        // Home starts as soon as the finger enters the sector, before release, and the ring window
        // grows to width 320.
        assertEquals(Intent.CATEGORY_HOME, actions(started()));
        assertEquals(320, window(5452).getLayoutParams().width);
        idle(250);
        assertEquals(View.VISIBLE, right.getVisibility());
        // After 250 ms the right sector's view is visible, and its selectedSector field is 0 while
        // the finger is inside.
        assertEquals(0, (int) ReflectionHelpers.getField(right, "selectedSector"));
        moveTo(10, 0);
        // Going back to 10 px leaves the sector: the leaving operation runs and the selection
        // clears to -1.
        assertEquals(Intent.ACTION_DIAL, actions(started()));
        assertEquals(-1, (int) ReflectionHelpers.getField(right, "selectedSector"));
        release();
        idle(300);
        // With the finger up and 300 ms gone, the ring window is width 1, which ringShown still
        // counts as hidden.
        assertEquals(1, window(5452).getLayoutParams().width);

        move(0, 45, 0);
        release();
        idle(100);
        // Swiping into the sector and releasing inside it runs enter and then release.
        assertEquals(Intent.CATEGORY_HOME + " " + MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, actions(started()));

        move(0, 0, 45);
        // The swipe down starts nothing at once. Its fourth entry starts after holding 1000 ms,
        // and its fifth on release after that hold.
        assertEquals("", actions(started()));
        idle(1000);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, actions(started()));
        release();
        idle(600);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, actions(started()));
    }

    @Test
    public void job10_centreIconFollowsTheShowIconSetting() {
        tray.put("preference_key_show_icon", "pref_key_icon_hide");
        tray.put("preference_key_stick_click_lock", Operations.OPERATION_DIALER);
        showStick();
        idle(1000);
        // The icon stays hidden while the setting says hide.
        assertFalse(iconShown());

        setting("preference_key_show_icon", "pref_key_icon_lock");
        press(100, 1500);
        // With the lock-only setting the icon is still hidden after a tap while unlocked, and
        // shown after a tap while locked.
        assertFalse(iconShown());
        setLocked(true);
        press(100, 1500);
        assertTrue(iconShown());

        setLocked(false);
        setting("preference_key_show_icon", "pref_key_icon_always");
        idle(1000);
        // The always setting shows it with no tap.
        assertTrue(iconShown());
    }

    @Test
    public void hintRingShowsPerTheShowTrigger() {
        String trigger = "preference_key_hint_show_trigger";
        tray.put(trigger, "pref_key_hint_never");
        showStick();
        move(0, 105, 0);
        idle(3500);
        // Never: even a far swipe held 3.5 s leaves the ring hidden.
        assertFalse(ringShown());
        release();

        setting(trigger, "pref_key_hint_3rdlevel");
        idle(100);
        move(0, 75, 0);
        assertFalse(ringShown());
        moveTo(95, 0);
        // Third level: the ring shows at 95 px but not at 75 px, and hides again after release.
        assertTrue(ringShown());
        release();
        idle(100);
        assertFalse(ringShown());

        setting(trigger, "pref_key_hint_time1");
        idle(100);
        move(0, 45, 0);
        idle(700);
        // Timed: after the 200 ms swipe the ring is still hidden at 700 ms and shown by 1100 ms.
        assertFalse(ringShown());
        idle(400);
        assertTrue(ringShown());
        release();

        // Let go before the delay, then swiped again: the first wait must not cancel the second.
        idle(100);
        move(0, 45, 0);
        release();
        idle(100);
        move(0, 45, 0);
        idle(1100);
        assertTrue(ringShown());
        release();
    }

    private boolean ringShown() {
        return window(5452).getLayoutParams().width > 1;
    }

    @Test
    public void doubleTapWindowIs400msFromTheFirstTouch() {
        tray.put("preference_key_stick_click", Operations.OPERATION_HOME);
        tray.put("preference_key_stick_dblclick", Operations.OPERATION_OPEN_UI);
        showStick();
        // First down at 0, up at 80, then the second down at 300: inside 400 ms of the first
        // touch, so it is a double tap.
        press(80, 220);
        press(80, 1000);
        assertEquals(".MainActivity", actions(started()));
        // With 420 ms after the up, the second down comes at 500, past 400 ms, so each press is a
        // single tap.
        press(80, 420);
        press(80, 1000);
        assertEquals(Intent.CATEGORY_HOME + " " + Intent.CATEGORY_HOME, actions(started()));
        press(450, 0);
        assertEquals(Intent.CATEGORY_HOME, actions(started()));
        idle(1000);

        // With no double-tap operation, a tap runs at once without waiting out the window, as the
        // zero idle shows.
        setting("preference_key_stick_dblclick", Operations.OPERATION_NOP);
        idle(100);
        press(80, 0);
        assertEquals(Intent.CATEGORY_HOME, actions(started()));
    }

    @Test
    public void heldStickFollowsTheFingerOnlyPast20dp() throws Exception {
        tray.put("preference_key_stick_hold", Operations.OPERATION_HOME);
        showStick();
        Window stick = window(5451);
        move(600, 14, 0);
        // A 14 px drag after the hold leaves the window at 150, and the release runs the hold
        // operation.
        assertEquals(150, stick.getLayoutParams().x);
        release();
        idle(100);
        assertEquals(Intent.CATEGORY_HOME, actions(started()));

        move(600, 14, 0);
        moveTo(24, 0);
        // Going on to 24 px makes the window follow (150 + 24 = 174) and saves the centre 219,
        // 235; no hold operation runs.
        assertEquals(174, stick.getLayoutParams().x);
        release();
        awaitSaved("port", 219, 235);
        assertEquals("", actions(started()));
    }

    @Test
    public void sectorAndSlotComeFromAngleAndRadius() {
        String nop = Operations.OPERATION_NOP;
        StickSettings.Sector[][] layout = ServiceHost.defaultLayout();
        layout[0][1].operations = rows(row(nop, nop, Operations.OPERATION_WIFI_SETTINGS, nop, nop),
                row(nop, nop, Operations.OPERATION_BT_SETTINGS, nop, nop));
        layout[3][1].operations = rows(row(nop, nop, Operations.OPERATION_OPEN_UI, nop, nop),
                row(nop, nop, Operations.OPERATION_DIALER, nop, nop));
        tray.put("preference_key_stick_click", nop);
        tray.put("preference_key_stick_dblclick", nop);
        PrefGetter.getInstance(app).plainSave(app, layout);
        showStick();

        // Short of level 0; level 0 straight right and right-down (past 360 degrees); level 1's two
        // slots right-down and right-up; the up sector's two slots, up-right and up-left.
        String[] expected = {"", Intent.CATEGORY_HOME, Intent.CATEGORY_HOME, Settings.ACTION_WIFI_SETTINGS,
                Settings.ACTION_BLUETOOTH_SETTINGS, ".MainActivity", Intent.ACTION_DIAL};
        // Each swipe is (dx, dy) in px from the centre, and the assert message names it.
        float[][] swipes = {{25, 0}, {45, 0}, {40, 15}, {75, 15}, {75, -15}, {20, -70}, {-20, -70}};
        for (int i = 0; i < swipes.length; i++) {
            move(0, swipes[i][0], swipes[i][1]);
            release();
            // Each swipe is released and given 1000 ms, so release and hold operations have both
            // settled before started is read.
            idle(1000);
            assertEquals(swipes[i][0] + "," + swipes[i][1], expected[i], actions(started()));
        }
    }

    @Test
    public void sectorsPastTheActiveLevelsAreNotEntered() {
        String nop = Operations.OPERATION_NOP;
        // Active levels 0 lets only level 0 be entered: a 75 px swipe starts nothing, though level
        // 1's right sector has wifi settings.
        tray.put("preference_key_active_levels", 0);
        StickSettings.Sector[][] layout = ServiceHost.defaultLayout();
        layout[0][1].operations = rows(row(nop, nop, Operations.OPERATION_WIFI_SETTINGS, nop, nop));
        layout[0][2].operations = rows(row(nop, nop, Operations.OPERATION_BT_SETTINGS, nop, nop));
        PrefGetter.getInstance(app).plainSave(app, layout);
        showStick();

        move(0, 75, 0);
        release();
        idle(1000);
        assertEquals("", actions(started()));
        move(0, 45, 0);
        release();
        idle(1000);
        assertEquals(Intent.CATEGORY_HOME, actions(started()));

        // At 1, level 1 opens, but level 2 at 105 px still doesn't.
        setting("preference_key_active_levels", 1);
        idle(100);
        move(0, 105, 0);
        release();
        idle(1000);
        assertEquals("", actions(started()));
        move(0, 75, 0);
        release();
        idle(1000);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, actions(started()));
    }
}
