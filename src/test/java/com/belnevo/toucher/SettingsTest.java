package com.belnevo.toucher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.preference.ListPreference;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;
import android.app.Fragment;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.belnevo.toucher.fragments.FragmentHintTheme;
import com.belnevo.toucher.fragments.FragmentMain;
import com.belnevo.toucher.fragments.FragmentPreferenceMain;
import com.belnevo.toucher.fragments.FragmentStickTheme;
import com.belnevo.toucher.fragments.Fragmenter;
import com.belnevo.toucher.preference.IconListPreference;
import com.belnevo.toucher.preference.IconText;
import com.belnevo.toucher.preference.PrefGetter;

import net.grandcentrix.tray.TrayAppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.robolectric.shadows.ShadowInstrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 and 20 to 25: the settings screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Each test is a fresh start of the app's process: no settings cache, no screen stack. */
    @Before
    public void setUp() throws Exception {
        Field instance = PrefGetter.class.getDeclaredField("thisInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Fragmenter.getInstance().setFragmentStack(new ArrayList<String>());
    }

    private String stored(String key) {
        return new TrayAppPreferences(app).getString(key, null);
    }

    /** Android hands an activity started with REORDER_TO_FRONT to the running one's onNewIntent. */
    private static void deliverToSelf(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(activity, intent);
        ShadowLooper.idleMainLooper();
    }

    private static Fragment shown(Activity activity) {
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

    private static void clickRow(Activity activity, String key) {
        PreferenceFragment fragment = (PreferenceFragment) shown(activity);
        Preference preference = fragment.findPreference(key);
        preference.performClick(fragment.getPreferenceScreen());
        ShadowLooper.idleMainLooper();
    }

    /** Opens a list row's dialog and taps the entry at that position. */
    private static void pickEntry(Activity activity, String key, int position) {
        clickRow(activity, key);
        ListView list = ((AlertDialog) ((ListPreference) ((PreferenceFragment) shown(activity)).findPreference(key)).getDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    /** Taps a tab of the shown SelectLinkDialog, then the row with that text on its page. */
    private static void pickInLinkDialog(String tab, String row) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup tabs = (ViewGroup) dialog.findViewById(Rchooser.getIdR("ntb_horizontal"));
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (((TextView) tabs.getChildAt(i)).getText().toString().equals(tab)) tabs.getChildAt(i).performClick();
        }
        ShadowLooper.idleMainLooper();
        ViewPager pager = (ViewPager) dialog.findViewById(Rchooser.getIdR("vp_horizontal_ntb"));
        for (int p = 0; p < pager.getChildCount(); p++) {
            View page = pager.getChildAt(p);
            ListView list = page instanceof ListView ? (ListView) page : (ListView) page.findViewById(Rchooser.getIdR("lvList"));
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (((IconText) list.getAdapter().getItem(i)).title.equals(row)) {
                    list.performItemClick(null, i, i);
                    ShadowLooper.idleMainLooper();
                    return;
                }
            }
        }
        throw new AssertionError("no row " + row);
    }

    private static void clickUpArrow(Activity activity) {
        Toolbar toolbar = (Toolbar) shown(activity).getView().findViewById(Rchooser.getIdR("my_toolbar"));
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void job2_settingsAndThemeScreensOpenAndUpAndBackReturn() {
        Activity activity = openSettings();
        assertTrue(shown(activity) instanceof FragmentPreferenceMain);
        assertEquals("Settings", title(activity));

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

        pickEntry(activity, "preference_key_stick_click", 2);
        assertEquals("operation:home", stored("preference_key_stick_click"));
        assertEquals("Home", tap.getSummary());
        assertSame(Hint.getInstance(activity).getOperationImage(activity, "operation:home", true, 2.0F).sectorBitmap,
                ((BitmapDrawable) tap.getIcon()).getBitmap());

        pickEntry(activity, "preference_key_stick_dblclick", 9);
        pickInLinkDialog("Settings", "Wi-Fi on / off");
        assertEquals("operation:switch_wifi", stored("preference_key_stick_dblclick"));

        pickEntry(activity, "preference_key_stick_hold", 5);
        ShadowDialog.getLatestDialog().findViewById(Rchooser.getIdR("btnDelete")).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("operation:nop", stored("preference_key_stick_hold"));
    }
}
