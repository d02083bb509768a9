// Stand-in for the Appodeal ad SDK's Appodeal class. No ad service is used: show displays nothing
// and reports false, so the interstitial callbacks are kept but never called.
package com.appodeal.ads;

import android.app.Activity;

public class Appodeal {
    private static InterstitialCallbacks interstitialCallbacks;

    public static boolean show(Activity activity, int adTypes) {
        return false;
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        interstitialCallbacks = callbacks;
    }
}
