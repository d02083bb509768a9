package com.belnevo.toucher;

import android.app.Activity;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import org.robolectric.shadows.ShadowInstrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 and 20 to 25: the settings screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        Fragmenter.getInstance().setFragmentStack(new ArrayList<String>());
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
}
