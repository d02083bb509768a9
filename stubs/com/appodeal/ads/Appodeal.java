// Stand-in for the Appodeal ad SDK's Appodeal class. No ad service is used: show displays nothing
// and reports false, and no interstitial callback is ever called.
package com.appodeal.ads;

import android.app.Activity;

public class Appodeal {
    public static boolean show(Activity activity, int adTypes) {
        return false;
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
    }
}
