/*
 * Robolectric tests that drive the settings screens as a user would. They launch MainActivity, tap
 * a row or button and hand the activity the intent it started for itself (deliverToSelf), then
 * check what was stored in TrayAppPreferences, what PrefGetter returns and the sector layout read
 * back from storage. Taps, seek bar touches, colour wheel turns and drags on the sector ring are
 * synthetic MotionEvents sent to the real views. Lists and icons load on their own threads, so
 * waitFor and ring() poll with real sleeps until the views show what is expected. Every test
 * starts and ends with ServiceHost.newProcess(), and test purchases are cleared afterwards so the
 * paid and unpaid limits do not carry over.
 */
package com.belnevo.toucher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.belnevo.toucher.checker.IabHelper;
import com.belnevo.toucher.checker.Purchase;
import com.belnevo.toucher.dialog.ItemListDialog;
import com.belnevo.toucher.dialog.PermissionsDialog;
import com.belnevo.toucher.fragments.FragmentHintTheme;
import com.belnevo.toucher.fragments.FragmentMain;
import com.belnevo.toucher.fragments.FragmentPreferenceMain;
import com.belnevo.toucher.fragments.FragmentStickTheme;
import com.belnevo.toucher.fragments.Fragmenter;
import com.belnevo.toucher.permissions.AskPermissionActivity;
import com.belnevo.toucher.preference.IconListPreference;
import com.belnevo.toucher.preference.IconText;
import com.belnevo.toucher.preference.PrefGetter;

import com.larswerkman.holocolorpicker.ColorPicker;

import net.grandcentrix.tray.TrayAppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 and 20 to 25: the settings screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** A row picked as next track: holding and releasing the hold fast-forward. */
    private static final String NEXT_TRACK_ROW = "operation:nop,operation:nop,operation:player_next,operation:player_ffwd_start,operation:player_ffwd_stop";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Each test is a fresh start of the app's process: no settings cache, no screen stack. */
    @Before
    public void setUp() {
        ServiceHost.newProcess();
    }

    /** The sector layout and the screen stack are statics of the process: put back what the app starts with. */
    @After
    public void tearDown() {
        // Test purchases are cleared first so a paid test does not leave the next test paid.
        IabHelper.clearTestPurchases();
        ServiceHost.newProcess();
    }

    /** The stored sector layout, read back the way the stick reads it: per sector, its rows joined. */
    private String[][] layout() {
        // A blank 4 by 3 grid, with zero geometry and no operations, is filled only from storage,
        // so the result shows what was saved rather than the in-memory StickSettings.sectorList.
        ArrayList<ArrayList<StickSettings.Sector>> to = new ArrayList<ArrayList<StickSettings.Sector>>();
        for (int d = 0; d < 4; d++) {
            to.add(new ArrayList<StickSettings.Sector>());
            for (int l = 0; l < 3; l++) to.get(d).add(new StickSettings.Sector(d, l, 0, 0, 0, 0, new ArrayList<String[]>()));
        }
        PrefGetter.getInstance(app).plainLoadState(app, to);
        String[][] result = new String[4][3];
        for (int d = 0; d < 4; d++) {
            for (int l = 0; l < 3; l++) {
                StringBuilder rows = new StringBuilder();
                // Slots are joined with commas and rows with " | "; a sector with no rows gives
                // the empty string.
                for (String[] row : to.get(d).get(l).operations) rows.append(rows.length() > 0 ? " | " : "").append(TextUtils.join(",", row));
                result[d][l] = rows.toString();
            }
        }
        return result;
    }

    private static String releaseRow(String release) {
        // Five slots with only the third set: releaseRow("operation:home") is
        // "operation:nop,operation:nop,operation:home,operation:nop,operation:nop".
        return "operation:nop,operation:nop," + release + ",operation:nop,operation:nop";
    }

    private static String reversed(String rows) {
        // Only the order of the rows is reversed, not the slots within a row; the pipe is escaped
        // because split takes a regex.
        List<String> list = Arrays.asList(rows.split(" \\| "));
        // Arrays.asList is backed by the array, so reversing it in place is allowed.
        Collections.reverse(list);
        return TextUtils.join(" | ", list);
    }

    private String stored(String key) {
        // Null means nothing was ever written under the key, which job22 relies on for autostart.
        return new TrayAppPreferences(app).getString(key, null);
    }

    /** Android hands an activity started with REORDER_TO_FRONT to the running one's onNewIntent. */
    static void deliverToSelf(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The screen change must arrive as an intent for MainActivity, otherwise the next line
        // would hand the wrong intent to onNewIntent.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(activity, intent);
        // Idling lets the fragment transaction started in onNewIntent finish before the shown
        // fragment is looked up.
        ShadowLooper.idleMainLooper();
    }

    private static Fragment shown(Activity activity) {
        // The current screen is the fragment held in the "fragment" container.
        return activity.getFragmentManager().findFragmentById(Rchooser.getIdR("fragment"));
    }

    private static CharSequence title(Activity activity) {
        return ((AppCompatActivity) activity).getSupportActionBar().getTitle();
    }

    private static Activity openSettings() {
        Activity activity = MainScreenTest.launch();
        MainScreenTest.view(activity, "btnSettings").performClick();
        deliverToSelf(activity);
        return activity;
    }

    static void clickRow(Activity activity, String key) {
        PreferenceFragment fragment = (PreferenceFragment) shown(activity);
        Preference preference = fragment.findPreference(key);
        // The preference screen is passed as the parent, as a click on the row would pass it.
        preference.performClick(fragment.getPreferenceScreen());
        ShadowLooper.idleMainLooper();
    }

    /** Scrolls the settings list to a preference's row and gives its view. */
    private static View row(Activity activity, String key) {
        PreferenceFragment fragment = (PreferenceFragment) shown(activity);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        Preference preference = fragment.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                // Scrolling gives the row a view; the child index counts from the first visible
                // position, so item 12 with item 9 at the top is child 3.
                list.setSelection(i);
                ShadowLooper.idleMainLooper();
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        // Fails when the key has no row in the list.
        throw new AssertionError("no row " + key);
    }

    /** A finger put down and lifted on a seek bar at the place of that progress. */
    static void touch(SeekBar bar, int progress) {
        // x is the left padding plus the share of the track: width 300, padding 10 on each side,
        // max 2 and progress 1 give 10 + 280 × 1 / 2 = 150.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / (float) bar.getMax();
        long t = SystemClock.uptimeMillis();
        // Down and up share a down time and are 50 ms apart, at half the bar's height.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog dialog(Activity activity, String tag) {
        // The dialog fragment is found by its tag; a missing tag or a dialog that is not an
        // AlertDialog fails here.
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static SeekBar bar(Dialog dialog, String id) {
        return (SeekBar) dialog.findViewById(Rchooser.getIdR(id));
    }

    /** The colour shown in a colour row's swatch. */
    private static int swatch(Activity activity, String key) {
        ViewGroup frame = (ViewGroup) row(activity, key).findViewById(android.R.id.widget_frame);
        // The swatch is the first child of the row's widget frame, and its background is a plain
        // ColorDrawable.
        return ((ColorDrawable) frame.getChildAt(0).getBackground()).getColor();
    }

    /** A finger put on the colour wheel's ring at its right and moved along it to its bottom. */
    private static void turnWheel(ColorPicker wheel) {
        // The wheel is taken to be square, so its centre c serves for both axes; the ring lies 26
        // dp inside the edge.
        float c = wheel.getWidth() / 2f;
        float r = c - 26 * wheel.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c + r, c, 0));
        // Screen y grows downwards, so going from the right point through 45 degrees to the bottom
        // turns the finger clockwise along the ring.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, c + r * 0.7f, c + r * 0.7f, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, c, c + r, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, c, c + r, 0));
        ShadowLooper.idleMainLooper();
    }

    private static CheckBox box(Dialog dialog, String id) {
        return (CheckBox) dialog.findViewById(Rchooser.getIdR(id));
    }

    /** Taps a box and gives the screen that this started. */
    private static Intent tapAndNextScreen(Activity activity, CheckBox box) {
        box.performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The ring of sectors in a row, once each sector shows an icon per operation (icons load on a thread). */
    private static ViewGroup ring(View row) {
        // The ring is the first child of rlHint; the wait ends when every sector's view sits in
        // this ring, is visible and has one icon bitmap per operation.
        final ViewGroup ring = (ViewGroup) ((ViewGroup) row.findViewById(Rchooser.getIdR("rlHint"))).getChildAt(0);
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                for (StickSettings.Sector[] direction : StickSettings.sectorList) {
                    for (StickSettings.Sector sector : direction) {
                        if (sector.view.getParent() != ring || sector.view.getVisibility() != View.VISIBLE
                                || sector.view.iconBitmap.size() != sector.operations.size()) return false;
                    }
                }
                return true;
            }
        });
        return ring;
    }

    /** Where a finger touches the middle of a sector's slot in the editor's ring. */
    private static PointF slotPoint(View ring, int direction, int level, int slot) {
        StickSettings.Sector sector = StickSettings.sectorList[direction][level];
        float density = ring.getResources().getDisplayMetrics().density;
        // The editor draws the stick scaled to the screen width less 40 dp, divided by the
        // stick_decorations dimension, so slot points are scaled the same way.
        float scale = (ring.getResources().getDisplayMetrics().widthPixels - 40 * density)
                / ring.getResources().getDimensionPixelSize(Rchooser.getDimenR("stick_decorations"));
        // The finger goes on the middle of the sector's band, halfway between r1 and r2, turned
        // from dp to pixels.
        float radius = (sector.r1 + sector.r2) / 2 * scale * density;
        // Slots run from beta towards alpha: with alpha 0, beta 90 and three operations, slot 1
        // lies at 90 − 1.5 × 30 = 45 degrees; an empty sector puts slot 0 at its midpoint.
        double angle = Math.toRadians(sector.beta - (slot + 0.5) * (sector.beta - sector.alpha) / Math.max(1, sector.operations.size()));
        return new PointF(ring.getWidth() / 2f + radius * (float) Math.cos(angle), ring.getHeight() / 2f + radius * (float) Math.sin(angle));
    }

    private static PointF centre(View ring) {
        return new PointF(ring.getWidth() / 2f, ring.getHeight() / 2f);
    }

    private static void finger(View ring, int action, PointF at) {
        // Each event gets its own down time and the looper is idled after it, so the ring reacts
        // before the next event.
        long t = SystemClock.uptimeMillis();
        ring.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at.x, at.y, 0));
        ShadowLooper.idleMainLooper();
    }

    private static void tapSlot(View ring, PointF at) {
        // Up follows at once, with no time passing, so this counts as a tap and not a long press.
        finger(ring, MotionEvent.ACTION_DOWN, at);
        finger(ring, MotionEvent.ACTION_UP, at);
    }

    /** Holds a finger down past the long press, moves it and lifts it there. */
    private static void drag(View ring, PointF from, PointF to) {
        finger(ring, MotionEvent.ACTION_DOWN, from);
        // 600 ms of idling goes past the long press, which is what picks up a slot for dragging.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // A midpoint move comes before the target, so the finger crosses the ring on its way.
        finger(ring, MotionEvent.ACTION_MOVE, new PointF((from.x + to.x) / 2, (from.y + to.y) / 2));
        finger(ring, MotionEvent.ACTION_MOVE, to);
        finger(ring, MotionEvent.ACTION_UP, to);
    }

    /** As drag, into a sector's slot; the finger settles on that slot as the sector widens to take it. */
    private static void dragToSlot(View ring, PointF from, int direction, int level, int slot) {
        finger(ring, MotionEvent.ACTION_DOWN, from);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // slotPoint is worked out again at each move from the sector's current operation count, so
        // the second move lands on the slot as it is once the sector has widened.
        finger(ring, MotionEvent.ACTION_MOVE, slotPoint(ring, direction, level, slot));
        finger(ring, MotionEvent.ACTION_MOVE, slotPoint(ring, direction, level, slot));
        finger(ring, MotionEvent.ACTION_UP, slotPoint(ring, direction, level, slot));
    }

    private static boolean shopShown(Activity activity) {
        // The shop appears as an ItemListDialog under this tag when an unpaid limit is hit.
        return activity.getFragmentManager().findFragmentByTag("tag_item_list_dialog") instanceof ItemListDialog;
    }

    /** Opens a list row's dialog and taps the entry at that position. */
    private static void pickEntry(Activity activity, String key, int position) {
        clickRow(activity, key);
        ListView list = ((AlertDialog) ((ListPreference) ((PreferenceFragment) shown(activity)).findPreference(key)).getDialog()).getListView();
        // The item click is given a newly made row view for that position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    /** Taps a tab of the shown SelectLinkDialog, then the row with that text on its page. */
    private static void pickInLinkDialog(String tab, final String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup tabs = (ViewGroup) dialog.findViewById(Rchooser.getIdR("ntb_horizontal"));
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Every tab whose text matches is clicked.
            if (((TextView) tabs.getChildAt(i)).getText().toString().equals(tab)) tabs.getChildAt(i).performClick();
        }
        ShadowLooper.idleMainLooper();
        final ViewPager pager = (ViewPager) dialog.findViewById(Rchooser.getIdR("vp_horizontal_ntb"));
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                for (int p = 0; p < pager.getChildCount(); p++) {
                    View page = pager.getChildAt(p);
                    // A pager page is either a ListView itself or holds one under lvList; pages
                    // whose adapter has not loaded yet are skipped.
                    ListView list = page instanceof ListView ? (ListView) page : (ListView) page.findViewById(Rchooser.getIdR("lvList"));
                    for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                        if (((IconText) list.getAdapter().getItem(i)).title.equals(title)) {
                            // The first row with a matching title is clicked, and the poll stops
                            // there.
                            list.performItemClick(null, i, i);
                            ShadowLooper.idleMainLooper();
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    /** Lists of apps and icons load on threads of their own: idles until what they show is there. */
    private static void waitFor(BooleanSupplier shown) {
        // At most 500 polls with 10 ms of real sleep each, about five seconds, because the loading
        // runs on real threads the looper idling does not drive.
        for (int i = 0; i < 500 && !shown.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
        // The final check fails the test if the condition never came true.
        assertTrue(shown.getAsBoolean());
    }

    private static void clickUpArrow(Activity activity) {
        Toolbar toolbar = (Toolbar) shown(activity).getView().findViewById(Rchooser.getIdR("my_toolbar"));
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The up arrow is the toolbar's ImageButton child; every such child gets clicked.
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void job2_settingsAndThemeScreensOpenAndUpAndBackReturn() {
        Activity activity = openSettings();
        assertTrue(shown(activity) instanceof FragmentPreferenceMain);
        assertEquals("Settings", title(activity));

        // Each theme screen, like settings itself, opens through an intent to MainActivity, hence
        // deliverToSelf after the row click.
        clickRow(activity, "preference_key_open_stick_theme");
        deliverToSelf(activity);
        assertTrue(shown(activity) instanceof FragmentStickTheme);
        assertEquals("Stick theme", title(activity));

        clickUpArrow(activity);
        assertTrue(shown(activity) instanceof FragmentPreferenceMain);

        clickRow(activity, "preference_key_open_hint_theme");
        deliverToSelf(activity);
        assertTrue(shown(activity) instanceof FragmentHintTheme);
        assertEquals("Hint theme", title(activity));

        // Back walks the screen stack one screen at a time: hint theme, then settings, then main,
        // and a third back finishes the activity.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof FragmentPreferenceMain);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof FragmentMain);
        assertTrue(MainScreenTest.view(activity, "btnSettings").isShown());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void job20_tapRowsStoreTheChosenOperationWithItsIconAndOtherOpensTheOperationPicker() {
        Activity activity = openSettings();
        IconListPreference tap = (IconListPreference) ((PreferenceFragment) shown(activity)).findPreference("preference_key_stick_click");

        // Entry 2 of the tap list is Home; the stored value is the operation code and the summary
        // is its description.
        pickEntry(activity, "preference_key_stick_click", 2);
        assertEquals("operation:home", stored("preference_key_stick_click"));
        assertEquals("Home", tap.getSummary());
        // assertSame requires the row's icon to be the very bitmap Hint returns for the same code,
        // drawn at scale 2.0, and not a copy.
        assertSame(Hint.getInstance(activity).getOperationImage(activity, "operation:home", true, 2.0F).sectorBitmap,
                ((BitmapDrawable) tap.getIcon()).getBitmap());

        // Entry 9 opens the link dialog instead of storing a value; the pick made in its Settings
        // tab is what gets stored.
        pickEntry(activity, "preference_key_stick_dblclick", 9);
        pickInLinkDialog("Settings", "Wi-Fi on / off");
        assertEquals("operation:switch_wifi", stored("preference_key_stick_dblclick"));

        pickEntry(activity, "preference_key_stick_hold", 5);
        // The delete button of the dialog opened by entry 5 stores no action, nop, and the summary
        // says so for the release.
        ShadowDialog.getLatestDialog().findViewById(Rchooser.getIdR("btnDelete")).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("operation:nop", stored("preference_key_stick_hold"));
        assertEquals("On release: No action", ((PreferenceFragment) shown(activity)).findPreference("preference_key_stick_hold").getSummary());
    }

    @Test
    public void job21_sectorEditorPicksMovesDeletesAddsRotatesAndMirrorsWithTheUnpaidLimit() {
        Activity activity = openSettings();
        View editor = row(activity, "preference_key_stick_all_commands");
        View ring = ring(editor);

        // A drag into another sector that the system cancels puts the operation back where it was.
        finger(ring, MotionEvent.ACTION_DOWN, slotPoint(ring, 1, 0, 0));
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        finger(ring, MotionEvent.ACTION_MOVE, slotPoint(ring, 3, 1, 0));
        finger(ring, MotionEvent.ACTION_CANCEL, slotPoint(ring, 3, 1, 0));

        // Dropping on the centre deletes: sector (3,0) becomes nop while (1,0) keeps
        // status_expand.
        drag(ring, slotPoint(ring, 3, 0, 0), centre(ring));
        assertEquals(releaseRow("operation:nop"), layout()[3][0]);
        assertEquals(releaseRow("operation:status_expand"), layout()[1][0]);

        // A drag onto a sector moves the operation there and leaves nop behind: home goes from
        // (0,0) to (3,0).
        drag(ring, slotPoint(ring, 0, 0, 0), slotPoint(ring, 3, 0, 0));
        assertEquals(releaseRow("operation:nop"), layout()[0][0]);
        assertEquals(releaseRow("operation:home"), layout()[3][0]);

        // Dragging from the centre onto a slot opens the operation picker for that slot, and the
        // pick replaces it.
        drag(ring, centre(ring), slotPoint(ring, 0, 0, 0));
        pickInLinkDialog("Toucher", "Recent apps");
        assertEquals(releaseRow("operation:recent"), layout()[0][0]);

        // A plain tap on a slot also opens the picker, and Next track writes its whole five-slot
        // row.
        tapSlot(ring, slotPoint(ring, 0, 0, 0));
        pickInLinkDialog("Toucher", "Next track");
        assertEquals(NEXT_TRACK_ROW, layout()[0][0]);

        // Unpaid, moving status_expand onto the already filled (3,0) changes neither sector and
        // opens the shop.
        drag(ring, slotPoint(ring, 1, 0, 0), slotPoint(ring, 3, 0, 0));
        assertEquals(releaseRow("operation:status_expand"), layout()[1][0]);
        assertEquals(releaseRow("operation:home"), layout()[3][0]);
        assertTrue(shopShown(activity));

        String[][] before = layout();
        editor.findViewById(Rchooser.getIdR("btnRotateCW")).performClick();
        String[][] rotated = layout();
        editor.findViewById(Rchooser.getIdR("btnMirrorHor")).performClick();
        String[][] mirrored = layout();
        for (int d = 0; d < 4; d++) {
            for (int l = 0; l < 3; l++) {
                // Turning right moves each sector one direction on: d takes what was at (d + 3) %
                // 4, so direction 0 takes direction 3.
                assertEquals(before[(d + 3) % 4][l], rotated[d][l]);
                // The horizontal mirror swaps directions 1 and 3, keeps 0 and 2 in place, and
                // reverses the order of rows in each sector.
                assertEquals(reversed(rotated[(4 - d) % 4][l]), mirrored[d][l]);
            }
        }
    }

    @Test
    public void job22_levelsTriggerAutostartAndShowOnLockAreStoredWithUnpaidLimits() {
        Activity activity = openSettings();
        SeekBar levels = (SeekBar) row(activity, "preference_key_active_levels").findViewById(Rchooser.getIdR("sbLevels"));
        // Zero levels are stored without the shop; a touch at 2 is held at progress 1, stores "1"
        // and opens the shop.
        touch(levels, 0);
        assertEquals("0", stored("preference_key_active_levels"));
        assertFalse(shopShown(activity));
        touch(levels, 2);
        assertEquals(1, levels.getProgress());
        assertEquals("1", stored("preference_key_active_levels"));
        assertTrue(shopShown(activity));

        CheckBoxPreference autostart = (CheckBoxPreference) ((PreferenceFragment) shown(activity)).findPreference("preference_key_autostart");
        ((ItemListDialog) activity.getFragmentManager().findFragmentByTag("tag_item_list_dialog")).dismiss();
        clickRow(activity, "preference_key_autostart");
        // Unpaid, the autostart click leaves the box unchecked, writes nothing and opens the shop.
        assertFalse(autostart.isChecked());
        assertEquals(null, stored("preference_key_autostart"));
        assertTrue(shopShown(activity));
        ((ItemListDialog) activity.getFragmentManager().findFragmentByTag("tag_item_list_dialog")).dismiss();

        // A stored change rebinds the shown rows: the autostart row keeps one lock image.
        row(activity, "preference_key_autostart");
        // Entry 2 of the trigger list stores pref_key_hint_3rdlevel, which PrefGetter reads back
        // as hint delay 2.
        pickEntry(activity, "preference_key_hint_show_trigger", 2);
        assertEquals("pref_key_hint_3rdlevel", stored("preference_key_hint_show_trigger"));
        ViewGroup frame = (ViewGroup) row(activity, "preference_key_autostart").findViewById(android.R.id.widget_frame);
        // After the rebind the widget frame must hold exactly the lock image and the box, not a
        // second lock.
        assertEquals("one lock and the box", 2, frame.getChildCount());

        clickRow(activity, "preference_key_show_on_lock");
        // Show-on-lock starts checked, so one click stores "false".
        assertEquals("false", stored("preference_key_show_on_lock"));

        PrefGetter prefs = PrefGetter.getInstance(app);
        assertEquals(1, prefs.getActiveLevels());
        assertEquals(2, prefs.getHintDelay());
        assertFalse(prefs.getShowOnLock());
    }

    @Test
    public void job23_sizeAndVibrationDialogsStoreTheirValuesAndCancelRestoresThem() {
        Activity activity = openSettings();
        clickRow(activity, "preference_key_size");
        AlertDialog size = dialog(activity, "preference_size");
        // Each size is 50 + 10 × progress: 7 gives 120, 10 gives 150 and 15 gives 200.
        touch(bar(size, "sbStickSize"), 7);
        touch(bar(size, "sbHintSize"), 10);
        touch(bar(size, "sbIconSize"), 15);
        press(size, AlertDialog.BUTTON_POSITIVE);
        PrefGetter prefs = PrefGetter.getInstance(app);
        assertEquals(120, prefs.getStickSize());
        assertEquals(150, prefs.getHintSize());
        assertEquals(200, prefs.getHintIconSize());

        clickRow(activity, "preference_key_size");
        size = dialog(activity, "preference_size");
        touch(bar(size, "sbStickSize"), 0);
        // A touch stores the value at once, progress 0 giving 50; cancel and back both put back
        // the 120 stored before.
        assertEquals(50, prefs.getStickSize());
        press(size, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(120, prefs.getStickSize());
        clickRow(activity, "preference_key_size");
        size = dialog(activity, "preference_size");
        touch(bar(size, "sbStickSize"), 0);
        size.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(120, prefs.getStickSize());

        clickRow(activity, "preference_key_vibro_sound");
        AlertDialog vibro = dialog(activity, "preference_vibro_sound");
        touch(bar(vibro, "sbPower"), 8);
        // Power is 10 × progress, so 8 makes an 80 ms test vibration and stores 80.
        assertEquals(80, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        vibro.findViewById(Rchooser.getIdR("cbVibroTap")).performClick();
        vibro.findViewById(Rchooser.getIdR("cbSoundMove")).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(80, prefs.getVibroPower());
        assertFalse(prefs.getVibroTap());
        assertFalse(prefs.getSoundMove());
        press(vibro, AlertDialog.BUTTON_NEGATIVE);
        // Cancel puts back all three values as they were when the dialog opened: power 50 and both
        // boxes on.
        assertEquals(50, prefs.getVibroPower());
        assertTrue(prefs.getVibroTap());
        assertTrue(prefs.getSoundMove());
        clickRow(activity, "preference_key_vibro_sound");
        vibro = dialog(activity, "preference_vibro_sound");
        vibro.findViewById(Rchooser.getIdR("cbVibroMove")).performClick();
        // After back, the vibro-move setting reads true.
        vibro.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.getVibroMove());
    }

    @Test
    public void job24_themeColoursFromPaletteAndWheelShowIconAnimationAndPreview() {
        Activity activity = openSettings();
        // In the settings row the editor shows its four transform buttons and their words.
        transformButtonsShown(row(activity, "preference_key_stick_all_commands"), true);
        clickRow(activity, "preference_key_open_stick_theme");
        deliverToSelf(activity);

        clickRow(activity, "preference_key_stick_center_color");
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup palette = (ViewGroup) picker.findViewById(Rchooser.getIdR("color_picker"));
        // The first swatch of the palette's second row is the colour picked.
        View swatch = ((ViewGroup) palette.getChildAt(1)).getChildAt(0);
        int paletteColour = ((GradientDrawable) swatch.getBackground()).getColor().getDefaultColor();
        swatch.performClick();
        press(picker, AlertDialog.BUTTON_POSITIVE);
        // The colour is stored as its int in decimal, and the row's swatch and PrefGetter both
        // show it.
        assertEquals(String.valueOf(paletteColour), stored("preference_key_stick_center_color"));
        assertEquals(paletteColour, swatch(activity, "preference_key_stick_center_color"));
        assertEquals(paletteColour, PrefGetter.getInstance(app).getStickCenterColor());

        clickRow(activity, "preference_key_stick_center_color");
        picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TabHost) picker.findViewById(Rchooser.getIdR("tab_host"))).setCurrentTab(1);
        ShadowLooper.idleMainLooper();
        ColorPicker wheel = (ColorPicker) picker.findViewById(Rchooser.getIdR("holo_circle"));
        turnWheel(wheel);
        assertNotEquals(paletteColour, wheel.getColor());
        press(picker, AlertDialog.BUTTON_POSITIVE);
        assertEquals(wheel.getColor(), PrefGetter.getInstance(app).getStickCenterColor());
        assertEquals(wheel.getColor(), swatch(activity, "preference_key_stick_center_color"));

        // Entry 2 of the show-icon list stores pref_key_icon_always, which PrefGetter reads as 2.
        pickEntry(activity, "preference_key_show_icon", 2);
        assertEquals("pref_key_icon_always", stored("preference_key_show_icon"));
        assertEquals(2, PrefGetter.getInstance(app).getShowIcon());

        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        clickRow(activity, "preference_key_open_hint_theme");
        deliverToSelf(activity);
        clickRow(activity, "preference_key_animation_for_hint");
        assertTrue(PrefGetter.getInstance(app).getAnimHint());

        View presentRow = row(activity, "preference_key_hint_present");
        ViewGroup preview = ring(presentRow);
        int sectors = 0;
        for (StickSettings.Sector[] direction : StickSettings.sectorList) sectors += direction.length;
        // The preview holds one child view per sector of the layout, and its transform buttons are
        // hidden.
        assertEquals(sectors, preview.getChildCount());
        transformButtonsShown(presentRow, false);

        // The rings are drawn 1.12 times their size on a 320 dp wide screen: 101-134 dp and 67-101 dp.
        StickSettings.Sector outer = StickSettings.sectorList[1][2], middle = StickSettings.sectorList[1][1];
        // 127 dp lies in the outer band, so sector (1,2) lights; moving to 95 dp lights the middle
        // sector (1,1) and clears the outer one to -1.
        finger(preview, MotionEvent.ACTION_DOWN, 127, 67.5);
        assertTrue(lit(outer) >= 0);
        finger(preview, MotionEvent.ACTION_MOVE, 95, 67.5);
        assertEquals(-1, lit(outer));
        assertTrue(lit(middle) >= 0);
    }

    /** The editor's four buttons and their words are all shown, or none of them. */
    private static void transformButtonsShown(View row, boolean shown) {
        for (String id : new String[] {"btnRotateCCW", "btnRotateCW", "btnMirrorHor", "btnMirrorVer"}) {
            assertEquals(id, shown, row.findViewById(Rchooser.getIdR(id)).isShown());
        }
        for (String word : new String[] {"Turn left", "Turn right", "Mirror H", "Mirror V"}) {
            assertEquals(word, shown, withText(row, word).isShown());
        }
    }

    /** The view under v that shows the text, hidden or not (findViewsWithText skips hidden groups). */
    private static View withText(View v, String text) {
        // Checks this view first, then its children depth-first, and gives the first match or
        // null.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** A finger r dp from the preview's centre, degrees clockwise from the right. */
    private static void finger(View preview, int action, float r, double degrees) {
        // r is in dp and turned into pixels; the event's down and event times are both 0.
        float px = Utilities.convertDpToPixel(r, preview.getContext());
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, preview.getWidth() / 2f + (float) (px * Math.cos(Math.toRadians(degrees))),
                preview.getHeight() / 2f + (float) (px * Math.sin(Math.toRadians(degrees))), 0));
    }

    private static int lit(StickSettings.Sector sector) {
        // selectedSector is read by reflection; -1 means the sector shows no highlight.
        return org.robolectric.util.ReflectionHelpers.getField(sector.view, "selectedSector");
    }

    @Test
    public void job25_permissionsDialogShowsEachStateAndItsBoxesOpenTheirScreens() {
        // Accessibility on and overlays allowed are set before the dialog opens, so those two
        // boxes show checked while admin and usage access show unchecked.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, BackService.class).flattenToString());
        ShadowSettings.setCanDrawOverlays(true);
        Activity activity = openSettings();
        clickRow(activity, "preference_key_permissions");
        AlertDialog permissions = dialog(activity, PermissionsDialog.class.getName());

        assertTrue(box(permissions, "cbAcessibility").isChecked());
        assertFalse(box(permissions, "cbAdmin").isChecked());
        assertFalse(box(permissions, "cbUStats").isChecked());
        assertTrue(box(permissions, "cbOverlay").isChecked());
        // The camera was never asked for.
        assertFalse(box(permissions, "cbFlash").isChecked());

        // Each box opens its own screen: accessibility settings, AskPermissionActivity with 2 for
        // the admin and 4 for usage access.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, tapAndNextScreen(activity, box(permissions, "cbAcessibility")).getAction());
        Intent ask = tapAndNextScreen(activity, box(permissions, "cbAdmin"));
        assertEquals(AskPermissionActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(2, ask.getIntExtra("ask_permission_command", 0));
        // The admin box stays unchecked after the tap, as no admin became active.
        assertFalse(box(permissions, "cbAdmin").isChecked());
        assertEquals(4, tapAndNextScreen(activity, box(permissions, "cbUStats")).getIntExtra("ask_permission_command", 0));
        Intent overlay = tapAndNextScreen(activity, box(permissions, "cbOverlay"));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The overlay screen is opened for this package through a package: URI, and the box stays
        // checked.
        assertEquals("package:" + app.getPackageName(), overlay.getDataString());
        assertTrue(box(permissions, "cbOverlay").isChecked());
        Intent camera = tapAndNextScreen(activity, box(permissions, "cbFlash"));
        assertEquals(RunAppActivity.class.getName(), camera.getComponent().getClassName());
        // The flash box goes through RunAppActivity with "cameraPerm", the same path the
        // flashlight operation uses.
        assertEquals("cameraPerm", camera.getStringExtra("package"));
    }

    @Test
    public void storedLayoutComesBackWholeThroughPlainSaveAndPlainLoadState() {
        MainScreenTest.launch();
        StickSettings.Sector[][] saved = ServiceHost.defaultLayout();
        saved[0][0].operations = new ArrayList<String[]>(Arrays.asList(
                new String[]{"operation:nop", "operation:nop", "com.example.mail", "operation:nop", "operation:nop"},
                new String[]{"operation:back", "operation:nop", "operation:home", "operation:lock", "operation:nop"}));
        // Two sectors are saved with no rows to check how an empty sector comes back.
        saved[1][2].operations = new ArrayList<String[]>();
        saved[3][2].operations = new ArrayList<String[]>();
        PrefGetter.getInstance(app).plainSave(app, saved);

        StickSettings.Sector[][] loaded = ServiceHost.defaultLayout();
        PrefGetter.getInstance(app).plainLoadState(app, loaded);
        for (int d = 0; d < 4; d++) {
            for (int l = 0; l < 3; l++) {
                // An empty sector is loaded as one all-nop row; every other sector must come back
                // row for row and slot for slot.
                List<String[]> expected = saved[d][l].operations.isEmpty()
                        ? Collections.singletonList(new String[]{"operation:nop", "operation:nop", "operation:nop", "operation:nop", "operation:nop"})
                        : saved[d][l].operations;
                assertEquals(expected.size(), loaded[d][l].operations.size());
                for (int r = 0; r < expected.size(); r++) assertArrayEquals(expected.get(r), loaded[d][l].operations.get(r));
            }
        }
    }

    @Test
    public void resetOptionsKeepsTheStoredSectorCommands() {
        Activity activity = MainScreenTest.launch();
        StickSettings.Sector[][] saved = ServiceHost.defaultLayout();
        saved[0][0].operations = new ArrayList<String[]>(Collections.singletonList(new String[]{"operation:nop", "operation:nop", "com.example.mail", "operation:nop", "operation:nop"}));
        PrefGetter.getInstance(app).plainSave(app, saved);
        // Reset keeps the saved (0,0) and leaves (3,0) with the default layout's recent.
        PrefGetter.getInstance(app).resetOptions(activity);
        assertEquals(releaseRow("com.example.mail"), layout()[0][0]);
        assertEquals(releaseRow("operation:recent"), layout()[3][0]);
    }

    @Test
    public void firstStartRowsShowTheValuesTheStickUses() {
        Activity activity = openSettings();
        PrefGetter prefs = PrefGetter.getInstance(app);
        PreferenceFragment settings = (PreferenceFragment) shown(activity);
        // On first start each tap row shows the operation StickSettings holds.
        assertEquals(StickSettings.tapOperation, ((ListPreference) settings.findPreference("preference_key_stick_click")).getValue());
        assertEquals(StickSettings.tapOperationLock, ((ListPreference) settings.findPreference("preference_key_stick_click_lock")).getValue());
        assertEquals(StickSettings.doubleTapOperation, ((ListPreference) settings.findPreference("preference_key_stick_dblclick")).getValue());
        assertEquals(StickSettings.longDoubleTapOperation, ((ListPreference) settings.findPreference("preference_key_stick_hold")).getValue());
        ListPreference trigger = (ListPreference) settings.findPreference("preference_key_hint_show_trigger");
        // List rows store a value whose position in the list is the number PrefGetter returns: the
        // trigger position is the hint delay, and the show-icon position is getShowIcon.
        assertEquals(prefs.getHintDelay(), trigger.findIndexOfValue(trigger.getValue()));
        assertEquals(prefs.getActiveLevels(), ((SeekBar) row(activity, "preference_key_active_levels").findViewById(Rchooser.getIdR("sbLevels"))).getProgress());
        assertEquals(prefs.getStartOnBoot(), ((CheckBoxPreference) settings.findPreference("preference_key_autostart")).isChecked());
        assertEquals(prefs.getShowOnLock(), ((CheckBoxPreference) settings.findPreference("preference_key_show_on_lock")).isChecked());

        clickRow(activity, "preference_key_open_stick_theme");
        deliverToSelf(activity);
        assertEquals(prefs.getStickCenterColor(), swatch(activity, "preference_key_stick_center_color"));
        assertEquals(prefs.getStickBgColor(), swatch(activity, "preference_key_stick_bg_color"));
        assertEquals(prefs.getStickIconColor(), swatch(activity, "preference_key_stick_icon_color"));
        ListPreference showIcon = (ListPreference) ((PreferenceFragment) shown(activity)).findPreference("preference_key_show_icon");
        assertEquals(prefs.getShowIcon(), showIcon.findIndexOfValue(showIcon.getValue()));

        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        clickRow(activity, "preference_key_open_hint_theme");
        deliverToSelf(activity);
        assertEquals(prefs.getHintBgColor(), swatch(activity, "preference_key_hint_bg_color"));
        assertEquals(prefs.getHintHlColor(), swatch(activity, "preference_key_hint_highlight_color"));
        assertEquals(prefs.getHintIconColor(), swatch(activity, "preference_key_hint_icon_color"));
    }

    @Test
    public void settingsOpenedAgainShowWhatWasStoredMeanwhile() {
        Activity activity = openSettings();
        // Entry 3 of the tap list is recent; show-on-lock and levels are changed too before
        // leaving settings.
        pickEntry(activity, "preference_key_stick_click", 3);
        clickRow(activity, "preference_key_show_on_lock");
        touch((SeekBar) row(activity, "preference_key_active_levels").findViewById(Rchooser.getIdR("sbLevels")), 0);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();

        MainScreenTest.view(activity, "btnSettings").performClick();
        deliverToSelf(activity);
        PreferenceFragment settings = (PreferenceFragment) shown(activity);
        assertEquals("operation:recent", ((ListPreference) settings.findPreference("preference_key_stick_click")).getValue());
        assertFalse(((CheckBoxPreference) settings.findPreference("preference_key_show_on_lock")).isChecked());
        assertEquals(0, ((SeekBar) row(activity, "preference_key_active_levels").findViewById(Rchooser.getIdR("sbLevels"))).getProgress());
        // The pick also updates the in-memory tap operation the stick uses, not only storage.
        assertEquals("operation:recent", StickSettings.tapOperation);
    }

    @Test
    public void paidLevelsAndAutostartAreNotCapped() {
        // This test purchase lifts the unpaid caps for the whole test; tearDown clears it.
        IabHelper.addTestPurchase(new Purchase("android.test.purchased", ""));
        Activity activity = openSettings();
        touch((SeekBar) row(activity, "preference_key_active_levels").findViewById(Rchooser.getIdR("sbLevels")), 2);
        assertEquals("2", stored("preference_key_active_levels"));
        clickRow(activity, "preference_key_autostart");
        assertEquals("true", stored("preference_key_autostart"));
        // Turning autostart on also stores boot_time as "0:0".
        assertEquals("0:0", stored("boot_time"));
        assertTrue(PrefGetter.getInstance(app).getStartOnBoot());
        assertFalse(shopShown(activity));
    }

    @Test
    public void screenStackKeepsItsTopAcrossRotationAndDoesNotStackTheSameScreenTwice() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        Activity activity = controller.get();
        MainScreenTest.view(activity, "btnSettings").performClick();
        Intent openSettings = shadowOf(activity).getNextStartedActivity();
        // The same intent is handed over twice, but the stack holds two screens, main and
        // settings, not three.
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(activity, openSettings);
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(activity, openSettings);
        ShadowLooper.idleMainLooper();
        assertEquals(2, Fragmenter.getInstance().getFragmentStack().size());

        // After the activity is recreated the top screen is still settings and visible, and one
        // back returns to main.
        activity = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof FragmentPreferenceMain);
        assertTrue(shown(activity).isVisible());
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof FragmentMain);
    }

    @Test
    public void appsTabPickStoresThePackageAndTheRowNamesTheApp() {
        ApplicationInfo mail = new ApplicationInfo();
        mail.packageName = "com.example.mail";
        mail.nonLocalizedLabel = "Mail";
        PackageInfo info = new PackageInfo();
        info.packageName = mail.packageName;
        info.applicationInfo = mail;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(mail.packageName, "com.example.mail.Inbox");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        // Mail gets both a label and a launcher activity, which is what lets it appear in the
        // Applications tab.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);

        Activity activity = openSettings();
        pickEntry(activity, "preference_key_stick_hold", 5);
        pickInLinkDialog("Applications", "Mail");
        // An app pick stores the bare package name, and the summary ends with the app's label.
        assertEquals("com.example.mail", stored("preference_key_stick_hold"));
        assertTrue(((PreferenceFragment) shown(activity)).findPreference("preference_key_stick_hold").getSummary().toString().endsWith("Mail"));
    }

    @Test
    public void paidEditorMovesSlotsBetweenFilledSectorsAndWithinOne() {
        IabHelper.addTestPurchase(new Purchase("android.test.purchased", ""));
        Activity activity = openSettings();
        View ring = ring(row(activity, "preference_key_stick_all_commands"));

        // Paid, slot 0 of (0,1), the next-track row, moves into slot 1 of (1,1) between flashlight
        // and camera; (0,1) keeps only play/pause.
        dragToSlot(ring, slotPoint(ring, 0, 1, 0), 1, 1, 1);
        assertEquals(releaseRow("operation:player_play_pause"), layout()[0][1]);
        assertEquals(releaseRow("operation:flashlight_switch") + " | " + NEXT_TRACK_ROW
                + " | " + releaseRow("operation:camera"), layout()[1][1]);

        // Within one sector, moving slot 0 to slot 2 sends flashlight to the end behind next track
        // and camera, and no shop opens.
        dragToSlot(ring, slotPoint(ring, 1, 1, 0), 1, 1, 2);
        assertEquals(NEXT_TRACK_ROW
                + " | " + releaseRow("operation:camera") + " | " + releaseRow("operation:flashlight_switch"), layout()[1][1]);
        assertFalse(shopShown(activity));
    }
}
