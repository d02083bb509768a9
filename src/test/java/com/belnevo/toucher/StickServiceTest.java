/*
 * Drives the stick service end to end under Robolectric. Each test acts the way a user or the
 * system would: it presses main-screen buttons, taps notification buttons, sends service commands,
 * fires boot and screen broadcasts, or stores settings. It then checks three results: the stick
 * state in Tray storage, the ids of the stick windows held by the WindowManager, and notification
 * 1. Every action ends in settle(), because service starts and AsyncTask work are only queued
 * until then. setUp and tearDown both call ServiceHost.newProcess, and tearDown also empties the
 * billing stub's test purchases, so no test inherits another's services, state or purchase.
 */
package com.belnevo.toucher;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.SeekBar;

import com.belnevo.toucher.checker.IabHelper;
import com.belnevo.toucher.checker.Purchase;
import com.belnevo.toucher.checker.Setup;
import com.belnevo.toucher.fragments.FragmentPreferenceMain;
import com.belnevo.toucher.permissions.AskPermissionActivity;
import com.belnevo.toucher.preference.PrefGetter;
import com.belnevo.toucher.standout.StandOutWindow;
import com.belnevo.toucher.standout.StickDecorationsWindow;
import com.belnevo.toucher.standout.StickWindow;
import com.belnevo.toucher.standout.ui.Window;

import net.grandcentrix.tray.TrayAppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 3, 4, 5, 6, 11 and 12: the stick service, its windows and its notification. */
@RunWith(RobolectricTestRunner.class)
public class StickServiceTest {
    private Application app;
    /**
     * Built fresh for each test. The tests read a running service from it with get, and job3
     * expects null there while no service has started.
     */
    private ServiceHost host;
    /** The app's background work (AsyncTask), run by settle(). */
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void setUp() {
        ServiceHost.newProcess();
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost();
        // Sends AsyncTask work to the paused executor, so that work runs only when settle calls
        // runAll and never behind the test's back.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void tearDown() {
        IabHelper.clearTestPurchases();
        ServiceHost.newProcess();
    }

    /** Runs started services, the main looper and background work until nothing is left. */
    private void settle() {
        // runAll returns how many tasks it ran. The loop ends only after a pass in which deliver
        // left no background task, because a finished task can post results that start services or
        // queue more tasks.
        do host.deliver(); while (background.runAll() > 0);
    }

    /** The ids of the stick's windows in the WindowManager. */
    private List<Integer> stickWindows() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<Integer> ids = new ArrayList<>();
        // Only the app's Window views count, so other views in the WindowManager are ignored. The
        // list keeps the WindowManager's order, which the Arrays.asList(5451, 5452) comparisons
        // depend on.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
            if (v instanceof Window)
                ids.add(((Window) v).getLayoutParams().id);
        return ids;
    }

    private int stickState() {
        // -1 means no state was stored yet. The tests expect 1 after start or show, 2 after hide,
        // and 3 after stop or close.
        return new TrayAppPreferences(app).getInt("shared_pref_stick_state", -1);
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when nothing is posted under id 1, which job4 and the hide command test
        // assert after closing.
        return Shadows.shadowOf(nm).getNotification(1);
    }

    /** The notification's content as the status bar draws it; taps land in clicked. */
    private View notificationView(final List<PendingIntent> clicked) {
        // The handler records each tapped PendingIntent and returns true, so the intent is
        // captured instead of sent. A performClick on a button therefore only fills clicked.
        return notification().contentView.apply(app, null, new RemoteViews.InteractionHandler() {
            @Override
            public boolean onInteraction(View view, PendingIntent pendingIntent, RemoteViews.RemoteResponse response) {
                clicked.add(pendingIntent);
                return true;
            }
        });
    }

    private boolean buttonShown(String id) {
        // Inflates the currently posted notification each time, so it reflects the latest state.
        // It throws NullPointerException when no notification is posted, because notification()
        // returns null then.
        return notificationView(new ArrayList<PendingIntent>()).findViewById(Rchooser.getIdR(id)).getVisibility() == View.VISIBLE;
    }

    /** Taps a notification button: Android starts what its PendingIntent names. */
    private void tapNotification(String id) {
        List<PendingIntent> clicked = new ArrayList<>();
        notificationView(clicked).findViewById(Rchooser.getIdR(id)).performClick();
        // clicked.get(0) throws if the button had no click intent. Since the handler kept Android
        // from sending the PendingIntent, the saved intent is started here as the right kind, a
        // service or an activity.
        ShadowPendingIntent pi = Shadows.shadowOf(clicked.get(0));
        if (pi.isServiceIntent())
            app.startService(pi.getSavedIntent());
        else
            app.startActivity(pi.getSavedIntent());
        settle();
    }

    private Activity startStick() {
        // Granting overlay permission first sends Start straight to the service rather than to
        // AskPermissionActivity, the path the first half of job3 shows.
        ShadowSettings.setCanDrawOverlays(true);
        Activity activity = MainScreenTest.launch();
        click(activity, "btnStart");
        return activity;
    }

    private void click(Activity activity, String id) {
        MainScreenTest.view(activity, id).performClick();
        settle();
    }

    private void command(int command) {
        app.startService(new Intent(app, StickService.class).setAction(Constants.SERVICE_COMMAND)
                .putExtra(Constants.SERVICE_EXTRA_COMMAND, command));
        settle();
    }

    /** Command bits for StickWindow 5451, as data from the window named. */
    private void send(Class<? extends StandOutWindow> from, int fromId, int bits) {
        Bundle data = new Bundle();
        data.putInt(Constants.SERVICE_EXTRA_COMMAND, bits);
        // The target is always StickWindow 5451, and only the sender class and id vary. The last
        // command-bits test uses this to show that data from another window is ignored.
        StandOutWindow.sendData(app, StickWindow.class, 5451, 1564, data, from, fromId);
        settle();
    }

    /** The premium item bought: the billing stand-in holds it and the app's checker confirms it. */
    private void paid() {
        // paid() must run before boot(). Because tearDown clears the list, the purchase lasts for
        // this test only.
        IabHelper.addTestPurchase(new Purchase("android.test.purchased", ""));
        MainScreenTest.launch();
    }

    private int startedServices() {
        int n = 0;
        while (Shadows.shadowOf(app).getNextStartedService() != null) n++;
        return n;
    }

    private void boot() {
        // Calls the receiver directly instead of sending a broadcast, so it runs at once, with no
        // settle needed.
        new BootComplete().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    private void putSetting(String key, Object value) {
        TrayAppPreferences tray = new TrayAppPreferences(app);
        // Picks the Tray put overload by runtime type. Any other type is cast to String, so a
        // Long, for example, throws ClassCastException.
        if (value instanceof Boolean) tray.put(key, (Boolean) value);
        else if (value instanceof Integer) tray.put(key, (Integer) value);
        else tray.put(key, (String) value);
    }

    /** Stores a setting and sends what the settings screens send after storing one. */
    private void save(String key, Object value) {
        putSetting(key, value);
        // Only the key travels in the broadcast, as the subtype, and the value is read back from
        // Tray storage. That is why putSetting must run first.
        app.sendBroadcast(new Intent(Constants.SERVICE_COMMAND).putExtra(Constants.SERVICE_EXTRA_COMMAND, 16)
                .putExtra(Constants.SERVICE_EXTRA_SUBTYPE, key));
        settle();
    }

    @Test
    public void job3_startAsksForOverlayPermissionElseShowsStickHintAndNotification() {
        // Pressing Start without overlay permission must open AskPermissionActivity and leave
        // StickService unstarted.
        ShadowSettings.setCanDrawOverlays(false);
        Activity activity = MainScreenTest.launch();
        click(activity, "btnStart");
        Intent ask = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(AskPermissionActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(8, ask.getIntExtra("ask_permission_command", 0));
        assertNull(host.get(StickService.class));

        ShadowSettings.setCanDrawOverlays(true);
        click(activity, "btnStart");
        assertEquals(1, stickState());
        assertEquals(Arrays.asList(5451, 5452), stickWindows());
        assertTrue(buttonShown("notif_hide"));
        assertTrue(buttonShown("notif_close"));
    }

    @Test
    public void job4_stopAndNotificationCloseRemoveWindowsAndNotification() {
        Activity activity = startStick();
        click(activity, "btnStop");
        assertEquals(3, stickState());
        assertEquals(0, stickWindows().size());
        assertNull(notification());

        // Started again to test the second way of closing, through the notification's close
        // button.
        click(activity, "btnStart");
        assertEquals(2, stickWindows().size());
        tapNotification("notif_close");
        assertEquals(3, stickState());
        assertEquals(0, stickWindows().size());
        assertNull(notification());
    }

    @Test
    public void job5_notificationHidesShowsAndOpensSettings() {
        startStick();
        tapNotification("notif_hide");
        assertEquals(2, stickState());
        assertEquals(0, stickWindows().size());
        assertTrue(buttonShown("notif_show"));

        tapNotification("notif_show");
        assertEquals(1, stickState());
        assertEquals(Arrays.asList(5451, 5452), stickWindows());
        assertTrue(buttonShown("notif_hide"));

        tapNotification("notif_settings");
        // Robolectric only records started activities, so the test builds MainActivity from the
        // recorded intent itself.
        Intent settings = Shadows.shadowOf(app).getNextStartedActivity();
        Activity opened = Robolectric.buildActivity(MainActivity.class, settings).setup().get();
        // Lets the fragment transaction run before the fragment is looked up.
        ShadowLooper.idleMainLooper();
        assertTrue(opened.getFragmentManager().findFragmentById(Rchooser.getIdR("fragment")) instanceof FragmentPreferenceMain);
    }

    @Test
    public void job6_bootStartsStickOnlyWhenPaidAndAutostartOn() {
        paid();
        boot();
        assertNull("autostart is off until set", Shadows.shadowOf(app).getNextStartedService());
        // The test expects the setup error to undo the paid state: even with autostart on, boot
        // starts nothing until paid() runs again.
        Setup.setSetupError(app);
        putSetting("preference_key_autostart", true);
        boot();
        assertNull(Shadows.shadowOf(app).getNextStartedService());

        // A second purchase with the same sku goes in, but Inventory keys purchases by sku, so the
        // query still holds one. What matters is that launch runs the check again.
        paid();
        boot();
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(StickService.class.getName(), started.getComponent().getClassName());
        assertEquals(8, started.getIntExtra(Constants.SERVICE_EXTRA_COMMAND, 0));
    }

    @Test
    public void job11_savedSettingsReachTheRunningStick() {
        Activity activity = startStick();
        // Hidden and shown again from the notification: the settings reach the new window service.
        tapNotification("notif_hide");
        tapNotification("notif_show");
        // Read after hiding and showing again, so the checks below use the window service that was
        // started anew.
        StickWindow stick = host.get(StickWindow.class);
        View stickView = stick.getWindow(5451);

        // Size from SizeDialog on the settings screen; colour saved as the colour picker saves it.
        int width = stick.getWindow(5451).getLayoutParams().width;
        MainScreenTest.view(activity, "btnSettings").performClick();
        SettingsTest.deliverToSelf(activity);
        SettingsTest.clickRow(activity, "preference_key_size");
        SettingsTest.touch((SeekBar) SettingsTest.dialog(activity, "preference_size").findViewById(Rchooser.getIdR("sbStickSize")), 10);
        settle();
        // Expects seek progress 10 to scale the width by 3/2 with integer division. For example,
        // 200 becomes 300 and 201 becomes 301 (603 / 2).
        assertEquals(width * 3 / 2, stick.getWindow(5451).getLayoutParams().width);
        save("preference_key_stick_center_color", 0xFF00FF00);
        View inline = stickView.findViewById(Rchooser.getIdR("ivStickInline"));
        // GradientDrawable.getColor gives a ColorStateList, and its default colour is the fill the
        // stick was given.
        assertEquals(0xFF00FF00, ((GradientDrawable) inline.getBackground()).getColor().getDefaultColor());

        // Sector layout: a new first operation of sector [0][0] saved.
        StickSettings.Sector[][] layout = ServiceHost.defaultLayout();
        // Each entry holds five operation strings, and only the first string of the first entry
        // changes.
        layout[0][0].operations.set(0, new String[]{"operation:home", "operation:nop", "operation:nop", "operation:nop", "operation:nop"});
        PrefGetter.getInstance(activity).plainSave(activity, layout);
        settle();
        // Checks the static StickSettings.sectorList after settle, not the stored preferences, so
        // the save must have reached the running code.
        assertEquals("operation:home", StickSettings.sectorList[0][0].operations.get(0)[0]);

        // Show notification: off takes the notification away, on brings it back.
        save("preference_key_show_notification", false);
        assertNull(notification());
        save("preference_key_show_notification", true);
        assertTrue(buttonShown("notif_hide"));

        // Tap operation: the next tap runs the new one.
        save("preference_key_stick_click", "operation:home");
        View outline = stickView.findViewById(Rchooser.getIdR("ivStickOutline"));
        long t = SystemClock.uptimeMillis();
        outline.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        outline.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Advances the main looper clock by 500 ms, running anything the tap posted with a delay
        // up to then, before looking for the started activity.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Intent home = Shadows.shadowOf(app).getNextStartedActivity();
        // The home operation shows up as an activity start with CATEGORY_HOME.
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void job12_screenOffHidesStickUntilUnlockOnlyWhenShowOnLockIsOff() {
        // Stored with putSetting, not save, because no service runs yet to be told of the change.
        putSetting("preference_key_show_on_lock", false);
        startStick();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settle();
        assertEquals(2, stickState());
        assertEquals(0, stickWindows().size());
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        settle();
        assertEquals(1, stickState());
        assertEquals(2, stickWindows().size());

        // Changed while the stick runs, so save broadcasts the change. After it, screen-off must
        // leave the stick shown.
        save("preference_key_show_on_lock", true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settle();
        assertEquals(1, stickState());
        assertEquals(2, stickWindows().size());
    }

    @Test
    public void hideShowCommandTogglesShownAndHiddenAndLeavesClosedStickClosed() {
        startStick();
        // The hide command toggles: shown (1) becomes hidden (2), and a second call brings it back
        // to 1. After close, the same command leaves state 3, no windows and no notification.
        command(Constants.SERVICE_COMMAND_HIDE);
        assertEquals(2, stickState());
        command(Constants.SERVICE_COMMAND_HIDE);
        assertEquals(1, stickState());
        assertEquals(2, stickWindows().size());
        command(Constants.SERVICE_COMMAND_CLOSE);
        command(Constants.SERVICE_COMMAND_HIDE);
        assertEquals(3, stickState());
        assertEquals(0, stickWindows().size());
        assertNull(notification());
    }

    @Test
    public void stickWindowActsOnCommandBitsOnlyInTheirStateAndFromItself() {
        startStick();
        PrefGetter prefs = PrefGetter.getInstance(app);
        send(StickWindow.class, 5451, 1 | 2);            // close and hide bits while shown
        assertEquals(2, stickWindows().size());
        // Only the stored state changes to closed; no windows are removed. The outcome then rests
        // on the window's own check of that state and of the sender.
        prefs.setStickState(app, 3);
        send(StickDecorationsWindow.class, 5452, 1);     // another sender
        assertEquals(2, stickWindows().size());
        // The same close bit, now from StickWindow 5451 itself while the state is 3, so the stick
        // window goes.
        send(StickWindow.class, 5451, 1);
        assertFalse(stickWindows().contains(5451));
        send(StickWindow.class, 5451, 0x80);             // show bit while closed
        assertFalse(stickWindows().contains(5451));
        prefs.setStickState(app, 1);
        send(StickWindow.class, 5451, 0x80);
        assertTrue(stickWindows().contains(5451));
    }

    @Test
    public void thirdBootWithinTenMinutesTurnsAutostartOff() {
        paid();
        putSetting("preference_key_autostart", true);
        boot();
        boot();
        assertEquals(2, startedServices());
        boot();
        assertEquals(0, startedServices());
        assertFalse(new TrayAppPreferences(app).getBoolean("preference_key_autostart", true));

        // The two boots before this one were 11 and 5 minutes ago: outside the window.
        long now = System.currentTimeMillis();
        putSetting("preference_key_autostart", true);
        // boot_time holds earlier boot times in milliseconds, joined by a colon. With now =
        // 1000000000 this stores "999340000:999700000", and the test expects this boot to start
        // the service once.
        putSetting("boot_time", (now - 11 * 60000) + ":" + (now - 5 * 60000));
        boot();
        assertEquals(1, startedServices());
    }
}
