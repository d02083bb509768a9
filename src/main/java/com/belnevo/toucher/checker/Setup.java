package com.belnevo.toucher.checker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.belnevo.toucher.BuyRateButtons;
import com.belnevo.toucher.Constants;

/**
 * The licence state, kept in the reserve preferences file so a settings reset keeps it. State 1
 * means billing confirmed the premium purchase; anything else, and the default, means not
 * premium.
 */
public class Setup {
    private static final int STATE_NOT_PREMIUM = 0;
    private static final int STATE_PREMIUM = 1;

    // Package-name fragments, each name split in four: entry j of the four arrays joined gives the
    // fragment BuyRateButtons.checkAaargh looks for. The first commit doesn't hold them; none is put in.
    public static String[] aaarghsFate1 = {};
    public static String[] aaarghsFate2 = {};
    public static String[] aaarghsFate3 = {};
    public static String[] aaarghsFate4 = {};

    public static String[] aaarghsFree1 = {};
    public static String[] aaarghsFree2 = {};
    public static String[] aaarghsFree3 = {};
    public static String[] aaarghsFree4 = {};

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(Constants.KEY_RES_PREF, Context.MODE_PRIVATE);
    }

    public static int getSetupState(Context context) {
        return getPrefs(context).getInt(Constants.KEY_PREF_SETUP_OK, STATE_NOT_PREMIUM);
    }

    public static void setSetupOk(Context context) {
        getPrefs(context).edit().putInt(Constants.KEY_PREF_SETUP_OK, STATE_PREMIUM).apply();
    }

    public static void setSetupError(Context context) {
        getPrefs(context).edit().putInt(Constants.KEY_PREF_SETUP_OK, STATE_NOT_PREMIUM).apply();
    }

    public static int getSetupErrorCount(Context context) {
        return getPrefs(context).getInt(Constants.KEY_PREF_SETUP_ERROR_COUNT, 0);
    }

    public static void incrementSetupCheckError(Context context) {
        getPrefs(context).edit().putInt(Constants.KEY_PREF_SETUP_ERROR_COUNT, getSetupErrorCount(context) + 1).apply();
    }

    public static void flushSetupCheckError(Context context) {
        getPrefs(context).edit().putInt(Constants.KEY_PREF_SETUP_ERROR_COUNT, 0).apply();
    }

    /**
     * True when a known purchase-cracking tool is running (the scan of BuyRateButtons, which also
     * reads the checker's icon matches).
     */
    public static boolean checkAaargh(Context context, NewChecker checker) {
        return BuyRateButtons.checkAaargh(context);
    }

    /**
     * Compares the certificate (hex, as Signature.toCharsString gives it) with the app's signing
     * certificates. Without a match, or with none readable, the state becomes not premium.
     */
    public static void checkSS(Context context, String cert) {
        boolean match = false;
        try {
            Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures != null) {
                for (Signature signature : signatures) {
                    if (signature.toCharsString().equals(cert))
                        match = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!match)
            setSetupError(context);
    }
}
