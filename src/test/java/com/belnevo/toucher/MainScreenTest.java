/*
 * Robolectric test that launches the main activity and checks its fragment, its start and stop
 * buttons, and the gone pro icon, all by resource name.
 */
package com.belnevo.toucher;

import android.app.Activity;
import android.view.View;

import com.belnevo.toucher.fragments.FragmentMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 1: the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    static Activity launch() {
        // setup drives the activity up to resumed, and idling the main looper then runs work
        // posted meanwhile.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static View view(Activity activity, String id) {
        // Views are found by name through Rchooser.
        return activity.findViewById(Rchooser.getIdR(id));
    }

    @Test
    public void job1_launcherOpensMainScreenWithStartStopAndNoProIconWhileUnpaid() {
        Activity activity = launch();
        assertTrue(activity.getFragmentManager().findFragmentById(Rchooser.getIdR("fragment")) instanceof FragmentMain);
        assertTrue(view(activity, "btnStart").isShown());
        assertTrue(view(activity, "btnStop").isShown());
        assertEquals(View.GONE, view(activity, "ivProIcon").getVisibility());
    }
}
