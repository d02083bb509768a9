/*
 * Counts app runs in TrayAppPreferences. Once the count reaches
 * Constants.INTERSTITIAL_SHOW_COUNT_THRESHOLD, it asks Appodeal to show an ad and resets the count
 * when one is shown. All work happens in the constructor, so each construction counts one run.
 */
package com.belnevo.toucher;

import android.app.Activity;
import android.util.Log;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialCallbacks;

import net.grandcentrix.tray.TrayAppPreferences;

public class InterCounter {

    private final String LOG_TAG = getClass().getSimpleName();

    public InterCounter(final Activity activity) {
        int runCount = new TrayAppPreferences(activity).getInt(activity.getResources().getString(Rchooser.getStringR("preference_key_run_count")), 0);
        //increasing runCount
        runCount++;
        Log.d(LOG_TAG, "Run #:" + runCount);
        new TrayAppPreferences(activity).put(activity.getResources().getString(Rchooser.getStringR("preference_key_run_count")), runCount);
        // A missing stored value counts as 0, so the first run stores 1. The count goes back to 0
        // only in onInterstitialShown, so if no ad is shown it stays at or above the threshold and
        // every later construction tries again.
        if (runCount >= Constants.INTERSTITIAL_SHOW_COUNT_THRESHOLD) {
            Appodeal.show(activity, 1);
            Appodeal.setInterstitialCallbacks(new InterstitialCallbacks() {
                @Override
                public void onInterstitialLoaded(boolean b) {

                }

                @Override
                public void onInterstitialFailedToLoad() {

                }

                @Override
                public void onInterstitialShown() {
                    new TrayAppPreferences(activity).put(activity.getResources().getString(Rchooser.getStringR("preference_key_run_count")), 0);
                }

                @Override
                public void onInterstitialClicked() {

                }

                @Override
                public void onInterstitialClosed() {

                }
            });
        }
    }
}
