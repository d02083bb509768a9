/*
 * Robolectric tests run each stick operation through Operations.runOpByCode on the window-service
 * context that stick() obtains, then check what the platform records: started activities,
 * permission-request intents, media-key broadcasts, toggled system settings, global accessibility
 * actions and torch capture calls. setUp resets the app's process-wide statics, sends AsyncTask
 * work to a paused executor and makes a new ServiceHost, in that order. Background work then runs
 * only when settle() pumps it, so results posted to the main looper come at a known point.
 * Services such as BackService run only when host.deliver() is called, and TorchSession and
 * PlatformCamera shape the camera so torch requests can be counted.
 */
package com.belnevo.toucher;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Size;
import android.view.KeyEvent;
import android.view.Surface;

import com.belnevo.toucher.permissions.AskPermissionActivity;
import com.belnevo.toucher.standout.DeviceAdminSample;
import com.belnevo.toucher.standout.StickWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13 to 19: the operations the stick runs. */
@RunWith(RobolectricTestRunner.class)
public class OperationsTest {
    /**
     * The Robolectric application; settings, shadows and recorded intents are all read through it.
     */
    private Application app;
    private ServiceHost host;

    /**
     * Tasks queued here stay pending until runAll, so an AsyncTask result reaches the main looper
     * only inside settle().
     */
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void setUp() {
        // Must come first: until the singletons are cleared they still hold the previous test's
        // application and sector layout.
        ServiceHost.newProcess();
        app = RuntimeEnvironment.getApplication();
        // AsyncTask executes on the paused executor from now on, including tasks that the stick
        // starts while it is created.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The constructor registers com.example.launcher as the home app; job19 lists that package
        // among recently used apps and it is never the one brought forward.
        host = new ServiceHost();
    }

    /** The stick as FragmentMain's Start button shows it; operations run in its window service. */
    private Context stick() {
        // The create-strict command on the SERVICE_COMMAND action is what makes StickService bring
        // up its window service.
        Intent start = new Intent(app, StickService.class);
        start.setAction(Constants.SERVICE_COMMAND);
        start.putExtra(Constants.SERVICE_EXTRA_COMMAND, Constants.SERVICE_COMMAND_CREATE_STRICT);
        app.startService(start);
        // deliver() runs StickService and every service it starts in turn, so StickWindow exists
        // afterwards or the assertion fails.
        host.deliver();
        Context stick = host.get(StickWindow.class);
        assertNotNull(stick);
        // Anything shown while the stick was created is dropped, so the next nextActivity() call
        // sees only what the operation itself started.
        shadowOf(app).clearNextStartedActivities();
        return stick;
    }

    private Intent nextActivity() {
        // Pops the oldest recorded start: each call consumes one intent and gives null when none
        // is left.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Command numbers as the tests use them: 1 for accessibility, 2 for device admin, 4 for usage
     * access.
     */
    private void assertAsksPermission(int command) {
        Intent intent = nextActivity();
        assertEquals(AskPermissionActivity.class.getName(), intent.getComponent().getClassName());
        // The fallback of 0 makes a missing extra fail against every one of those numbers.
        assertEquals(command, intent.getIntExtra("ask_permission_command", 0));
    }

    @Test
    public void job13_backAndStatusExpandGoThroughBackServiceOrAskForAccessibility() {
        Context stick = stick();
        // With accessibility off, both operations open AskPermissionActivity with command 1 and
        // perform no global action.
        Operations.runOpByCode(stick, Operations.OPERATION_BACK);
        assertAsksPermission(1);
        Operations.runOpByCode(stick, Operations.OPERATION_STATUS_EXPAND);
        assertAsksPermission(1);

        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        // The enabled-services value is the flattened BackService component, which is how the app
        // learns the accessibility service is on.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, BackService.class).flattenToString());
        // Now each operation starts BackService instead; both starts stay queued until deliver().
        Operations.runOpByCode(stick, Operations.OPERATION_BACK);
        Operations.runOpByCode(stick, Operations.OPERATION_STATUS_EXPAND);
        // Both intents go to the single BackService instance in the order they were sent, so the
        // actions are recorded as back and then notifications.
        host.deliver();
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS),
                shadowOf(host.get(BackService.class)).getGlobalActionsPerformed());
    }

    @Test
    public void job14_lockUsesTheDeviceAdminOrAsksForIt() {
        Context stick = stick();
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // Without an active admin, lock asks with command 2 and the keyguard stays unlocked.
        Operations.runOpByCode(stick, Operations.OPERATION_LOCK);
        assertAsksPermission(2);
        assertTrue(!keyguard.isKeyguardLocked());

        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Making DeviceAdminSample the active admin is enough for the next lock to turn the shadow
        // keyguard locked.
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, DeviceAdminSample.class));
        Operations.runOpByCode(stick, Operations.OPERATION_LOCK);
        assertTrue(keyguard.isKeyguardLocked());
    }

    /** An app with a launcher activity, as the store installs it. */
    private void install(String pkg) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // The activity and its MAIN/LAUNCHER filter make a launch-intent lookup for pkg resolve to
        // pkg + ".Main".
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private Intent started(Context stick, String operation) {
        Operations.runOpByCode(stick, operation);
        return nextActivity();
    }

    /** What the operation starts while the keyguard is up; UnlockActivity follows 500 ms later. */
    private Intent startedThenUnlocked(Context stick, String operation) {
        Intent intent = started(stick, operation);
        // Idling 499 ms and then 1 ms pins the delay exactly: the unlock must not appear before
        // 500 ms and must appear at 500.
        ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS);
        assertNull(nextActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        Intent unlock = nextActivity();
        assertNotNull(operation + " unlocks", unlock);
        assertEquals(UnlockActivity.class.getName(), unlock.getComponent().getClassName());
        return intent;
    }

    private static String pkg(Intent intent) {
        return intent.getComponent().getPackageName();
    }

    @Test
    public void job15_launchOperationsStartTheirAppsAndUnlockAfterwards() {
        Context stick = stick();
        install("com.example.sms");
        install("com.example.browser");
        install("com.example.any");
        // The secure sms_default_application value makes com.example.sms the app the messenger
        // operation opens.
        Settings.Secure.putString(app.getContentResolver(), "sms_default_application", "com.example.sms");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Web";
        // The browser operation resolves an http VIEW intent, so this entry makes
        // com.example.browser the browser.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), browser);

        // While the keyguard is not locked, launching an app posts no UnlockActivity even after
        // the full 500 ms.
        assertEquals("com.example.any", pkg(started(stick, "com.example.any")));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNull(nextActivity());

        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setKeyguardLocked(true);
        // Locked plus restricted input mode is the state in which launch operations follow up with
        // UnlockActivity.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        // Home is checked with started() alone and posts no unlock; otherwise a second
        // UnlockActivity would still be queued when the open-UI check runs.
        assertTrue(started(stick, Operations.OPERATION_HOME).hasCategory(Intent.CATEGORY_HOME));
        assertEquals(MainActivity.class.getName(), startedThenUnlocked(stick, Operations.OPERATION_OPEN_UI).getComponent().getClassName());
        assertEquals(Intent.ACTION_DIAL, startedThenUnlocked(stick, Operations.OPERATION_DIALER).getAction());
        assertEquals("com.example.sms", pkg(startedThenUnlocked(stick, Operations.OPERATION_MESSENGER)));
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, startedThenUnlocked(stick, Operations.OPERATION_CAMERA).getAction());
        assertEquals("com.example.browser", pkg(startedThenUnlocked(stick, Operations.OPERATION_BROWSER)));
        // Before musix is installed the operation opens its store page through a market details
        // URI.
        assertEquals(Uri.parse("market://details?id=com.belnevo.musix"), startedThenUnlocked(stick, Operations.OPERATION_MUSIX).getData());
        install("com.belnevo.musix");
        // Once the package has a launcher activity, the same operation launches it instead.
        assertEquals("com.belnevo.musix", pkg(startedThenUnlocked(stick, Operations.OPERATION_MUSIX)));
        assertEquals("com.example.any", pkg(startedThenUnlocked(stick, "com.example.any")));

        // UnlockActivity asks for the dismissal, and finishes once the user unlocks
        Activity activity = Robolectric.buildActivity(UnlockActivity.class).setup().get();
        assertTrue(!activity.isFinishing());
        // The activity finishes as soon as the shadow keyguard reports unlocked, without any
        // further call.
        shadowOf(keyguard).setKeyguardLocked(false);
        assertTrue(activity.isFinishing());
    }

    /**
     * Returns the media-button broadcasts as "down N" or "up N" and clears the record, so each
     * call covers only what was sent since the previous call.
     */
    private List<String> keys() {
        List<String> keys = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // The extra is read from every broadcast, but it is used only for ACTION_MEDIA_BUTTON
            // ones, so other broadcasts without it are skipped.
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
                keys.add((event.getAction() == KeyEvent.ACTION_DOWN ? "down " : "up ") + event.getKeyCode());
        }
        shadowOf(app).clearBroadcastIntents();
        return keys;
    }

    @Test
    public void job16_mediaKeysSendTheirKeyEvents() {
        Context stick = stick();
        // Throws away the broadcasts sent while the stick was created.
        keys();
        Operations.runOpByCode(stick, Operations.OPERATION_PLAYER_PREV);
        // A tap-like key is one down followed by one up of the same key code.
        assertEquals(Arrays.asList("down " + KeyEvent.KEYCODE_MEDIA_PREVIOUS, "up " + KeyEvent.KEYCODE_MEDIA_PREVIOUS), keys());
        Operations.runOpByCode(stick, Operations.OPERATION_PLAYER_NEXT);
        assertEquals(Arrays.asList("down " + KeyEvent.KEYCODE_MEDIA_NEXT, "up " + KeyEvent.KEYCODE_MEDIA_NEXT), keys());
        Operations.runOpByCode(stick, Operations.OPERATION_PLAYER_PLAY_PAUSE);
        assertEquals(Arrays.asList("down " + KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "up " + KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), keys());
        Operations.runOpByCode(stick, Operations.OPERATION_PLAYER_FFWD_START);
        // Fast-forward and rewind split the press across two operations: start sends only the
        // down, and stop later sends only the up.
        assertEquals(Arrays.asList("down " + KeyEvent.KEYCODE_MEDIA_FAST_FORWARD), keys());
        Operations.runOpByCode(stick, Operations.OPERATION_PLAYER_FFWD_STOP);
        assertEquals(Arrays.asList("up " + KeyEvent.KEYCODE_MEDIA_FAST_FORWARD), keys());
        Operations.runOpByCode(stick, Operations.OPERATION_PLAYER_REW_START);
        assertEquals(Arrays.asList("down " + KeyEvent.KEYCODE_MEDIA_REWIND), keys());
        Operations.runOpByCode(stick, Operations.OPERATION_PLAYER_REW_STOP);
        assertEquals(Arrays.asList("up " + KeyEvent.KEYCODE_MEDIA_REWIND), keys());
    }

    @Test
    public void job17_togglesFlipTheirStateAndSettingsOpen() {
        Context stick = stick();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The toggles are compared with the state read first, so the checks hold whatever the
        // shadow starts with.
        boolean wifiOn = wifi.isWifiEnabled();
        Operations.runOpByCode(stick, Operations.OPERATION_SWITCH_WIFI);
        assertEquals(!wifiOn, wifi.isWifiEnabled());
        Operations.runOpByCode(stick, Operations.OPERATION_SWITCH_WIFI);
        assertEquals(wifiOn, wifi.isWifiEnabled());

        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        boolean btOn = bt.isEnabled();
        Operations.runOpByCode(stick, Operations.OPERATION_SWITCH_BT);
        assertEquals(!btOn, bt.isEnabled());
        Operations.runOpByCode(stick, Operations.OPERATION_SWITCH_BT);
        assertEquals(btOn, bt.isEnabled());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starting from normal: silent goes to RINGER_MODE_SILENT and back, silent-vibro goes to
        // RINGER_MODE_VIBRATE and back.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        Operations.runOpByCode(stick, Operations.OPERATION_SWITCH_SILENT);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        Operations.runOpByCode(stick, Operations.OPERATION_SWITCH_SILENT);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        Operations.runOpByCode(stick, Operations.OPERATION_SWITCH_SILENT_VIBRO);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        Operations.runOpByCode(stick, Operations.OPERATION_SWITCH_SILENT_VIBRO);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        // Rotation flips the stored value 0 to 1 and back; the -1 fallback in getInt makes a
        // removed key fail both checks.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        Operations.runOpByCode(stick, Operations.OPERATION_SWITCH_ROTATE);
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1));
        Operations.runOpByCode(stick, Operations.OPERATION_SWITCH_ROTATE);
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1));

        assertEquals(Settings.ACTION_WIFI_SETTINGS, started(stick, Operations.OPERATION_WIFI_SETTINGS).getAction());
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, started(stick, Operations.OPERATION_BT_SETTINGS).getAction());
    }

    /** Records what the torch's capture session is asked to repeat, the call that lights it. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class TorchSession extends ShadowCameraCaptureSessionImpl {
        /**
         * Shared by every session instance and kept across runs, so torch() copies and clears it
         * after each step.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) throws CameraAccessException {
            // FLASH_MODE is compared by unboxing the Integer; a request without that key would
            // throw, which is why PlatformCamera sets it in every template.
            calls.add(request.get(CaptureRequest.FLASH_MODE) == CaptureRequest.FLASH_MODE_TORCH ? "torch" : "off");
            return super.setRepeatingRequest(request, callback, handler);
        }

        @Implementation
        protected void close() {
            // A close counts as the torch going off; job18 expects "close" rather than an "off"
            // request.
            calls.add("close");
            super.close();
        }
    }

    /**
     * The camera as the platform gives it: the preview template holds the flash mode (off), and a
     * session created without a handler calls back on the caller's looper.
     */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl")
    public static class PlatformCamera extends ShadowCameraDeviceImpl {
        @Implementation
        protected CaptureRequest.Builder createCaptureRequest(int templateType) {
            CaptureRequest.Builder builder = super.createCaptureRequest(templateType);
            // Every new builder starts with the flash off, so only a request the app sets to
            // FLASH_MODE_TORCH records "torch".
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            return builder;
        }

        @Implementation
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException {
            // A null handler is swapped for one on the calling thread's looper, so session
            // callbacks arrive when that looper idles.
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /** Runs the background tasks and what they post to the main looper. */
    private void settle() {
        // Five rounds allow a chain of background task, main-looper post and next task up to five
        // deep; work chained further stays pending.
        for (int i = 0; i < 5; i++) {
            background.runAll();
            ShadowLooper.idleMainLooper();
        }
    }

    private List<String> torch() {
        settle();
        // A copy is returned because the shared list is cleared right after.
        List<String> calls = new ArrayList<>(TorchSession.calls);
        TorchSession.calls.clear();
        return calls;
    }

    @Test
    @Config(shadows = {TorchSession.class, PlatformCamera.class})
    public void job18_flashlightDrivesTheTorchOrAsksForTheCamera() {
        Context stick = stick();
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Camera "0" reports a flash and offers 640x480 and 320x240 outputs, enough for the app to
        // open a torch session on it.
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 480)).addOutputSize(new Size(320, 240)).build());
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);

        Operations.runOpByCode(stick, Operations.OPERATION_FLASHLIGHT_SWITCH);
        // The switch is idled 100 ms before its result is looked at; without the camera permission
        // it starts RunAppActivity with package "cameraPerm".
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent ask = nextActivity();
        assertEquals(RunAppActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals("cameraPerm", ask.getStringExtra("package"));
        // Building that activity is what makes it request Manifest.permission.CAMERA, and no
        // capture call happens meanwhile.
        Activity run = Robolectric.buildActivity(RunAppActivity.class, ask).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(run).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(torch().isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Operations.runOpByCode(stick, Operations.OPERATION_FLASHLIGHT_SWITCH);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // With the permission granted, a switch lights the torch with one repeating request and a
        // second switch closes the session.
        assertEquals(Arrays.asList("torch"), torch());
        Operations.runOpByCode(stick, Operations.OPERATION_FLASHLIGHT_SWITCH);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("close"), torch());
        Operations.runOpByCode(stick, Operations.OPERATION_FLASHLIGHT_ON);
        // On and off are checked after settle() alone, without the 100 ms idle the switch gets.
        assertEquals(Arrays.asList("torch"), torch());
        Operations.runOpByCode(stick, Operations.OPERATION_FLASHLIGHT_OFF);
        assertEquals(Arrays.asList("close"), torch());
    }

    /** Usage access shows these apps used this many minutes ago. */
    private void used(Object... pkgMinutes) {
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        for (int i = 0; i < pkgMinutes.length; i += 2) {
            // Minutes become milliseconds before subtracting: ("com.example.mail", 1) gives a last
            // use of now minus 60000.
            long last = now - (Integer) pkgMinutes[i + 1] * 60000L;
            // Each entry covers the last hour, with the window ending now, under INTERVAL_BEST.
            shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                    .setPackageName((String) pkgMinutes[i]).setFirstTimeStamp(now - 3600000L).setLastTimeStamp(now)
                    .setLastTimeUsed(last).build());
        }
    }

    /** The app RunAppActivity brings forward for the operation, once the activity has run. */
    private String broughtForward(Context stick, String operation) {
        // The switch operations start RunAppActivity, which only starts the chosen app once it is
        // built and set up.
        Operations.runOpByCode(stick, operation);
        Intent run = nextActivity();
        assertEquals(RunAppActivity.class.getName(), run.getComponent().getClassName());
        Robolectric.buildActivity(RunAppActivity.class, run).setup();
        return nextActivity().getComponent().getPackageName();
    }

    @Test
    public void job19_appSwitchingPicksAppsFromUsageStatsOrAsksForAccess() {
        install("com.example.mail");
        install("com.example.maps");
        install("com.example.notes");
        // Newest first: mail 1 minute ago, launcher 3, maps 5, notes 10; the launcher is not
        // installed as a launchable app.
        used("com.example.mail", 1, "com.example.launcher", 3, "com.example.maps", 5, "com.example.notes", 10);
        Context stick = stick();
        // the stick refreshes the previous and next apps on each touch down
        UStats.makeNextPrev(stick);
        // makeNextPrev queues its usage-stats reading in the background; settle() lets it finish
        // before any switch.
        settle();

        // Previous skips mail, the newest, and the launcher and gives maps; a second previous
        // gives notes, and next returns to maps.
        assertEquals("com.example.maps", broughtForward(stick, Operations.OPERATION_SWITCH_PREV_APP));
        assertEquals("com.example.notes", broughtForward(stick, Operations.OPERATION_SWITCH_PREV_APP));
        assertEquals("com.example.maps", broughtForward(stick, Operations.OPERATION_SWITCH_NEXT_APP));
        // Opening the last app starts the package itself, with no RunAppActivity, once settle()
        // has run the background lookup.
        Operations.runOpByCode(stick, Operations.OPERATION_OPEN_LAST_APP);
        settle();
        assertEquals("com.example.maps", nextActivity().getComponent().getPackageName());

        // With the usage stats emptied, all three operations fall back to asking for usage access,
        // command 4.
        ShadowUsageStatsManager.reset();
        Operations.runOpByCode(stick, Operations.OPERATION_OPEN_LAST_APP);
        assertAsksPermission(4);
        Operations.runOpByCode(stick, Operations.OPERATION_SWITCH_NEXT_APP);
        assertAsksPermission(4);
        Operations.runOpByCode(stick, Operations.OPERATION_SWITCH_PREV_APP);
        assertAsksPermission(4);
    }

    @Test
    public void descriptionsAndIconsOfEveryCodeAndOfPackageNames() {
        for (ArrayList<Operations.Operation> list : Operations.opList)
            for (Operations.Operation op : list)
                assertTrue(op.operation, Rchooser.getDrawableR(Operations.getIconByOperation(op.operation)) > 0);
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        notes.applicationInfo.nonLocalizedLabel = "Notes";
        // A package description is its installed label; an uninstalled package gives back its own
        // name, and a code without a description gives "unknown".
        shadowOf(app.getPackageManager()).installPackage(notes);
        assertEquals("Notes", Operations.getDescriptionByOpCode(app, "com.example.notes"));
        assertEquals("com.example.gone", Operations.getDescriptionByOpCode(app, "com.example.gone"));
        assertEquals("unknown", Operations.getDescriptionByOpCode(app, Operations.OPERATION_STATUS_COLLAPSE));
        // Package names and the empty code get no icon at all.
        assertNull(Operations.getIconByOperation("com.example.notes"));
        assertNull(Operations.getIconByOperation(""));
    }

    @Test
    public void nextAndPreviousAppsStopAtTheEnds() {
        install("com.example.chat");
        install("com.example.music");
        // Only two apps are used, chat 2 minutes ago and music 6, so both ends of the list are one
        // step apart.
        used("com.example.chat", 2, "com.example.music", 6);
        Context stick = stick();
        UStats.makeNextPrev(stick);
        settle();
        // Next from the newest end starts nothing.
        UStats.switchNextApp(stick);
        assertNull(nextActivity());
        UStats.switchPrevApp(stick);
        // Previous reaches music, carried as the "package" extra of the started intent.
        assertEquals("com.example.music", nextActivity().getStringExtra("package"));
        UStats.switchPrevApp(stick);
        // A second previous is past the end: either nothing starts or the intent carries no
        // package, and both pass.
        Intent dbg = nextActivity(); assertNull(dbg == null ? null : dbg.getStringExtra("package"));
    }
}
