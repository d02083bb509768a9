// Stand-in for the in-app billing client's IabHelper. There is no billing service behind it, so it
// answers UNPAID: setup succeeds, an inventory query holds no listing and no purchase,
// a purchase flow fails with a null purchase. Every answer is posted to the main looper, never
// given inside the call. Only a test may put a purchase in the inventory (addTestPurchase).
package com.belnevo.toucher.checker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
    static final int RESPONSE_OK = 0;
    static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    static final int RESPONSE_ITEM_NOT_OWNED = 8;

    // Test-only: purchases a test put in with addTestPurchase; no main code adds to it.
    private static final List<Purchase> testPurchases = new ArrayList<Purchase>();

    public boolean mSetupDone = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Ignores both arguments, unlike the billing sample's IabHelper, which keeps the context and
     * the key to verify purchase signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /** Test-only: makes later inventory queries hold this purchase. Main code never calls it. */
    public static void addTestPurchase(Purchase purchase) {
        synchronized (testPurchases) {
            testPurchases.add(purchase);
        }
    }

    /** Test-only: empties what addTestPurchase put in. Main code never calls it. */
    public static void clearTestPurchases() {
        synchronized (testPurchases) {
            testPurchases.clear();
        }
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(RESPONSE_OK));
            }
        });
    }

    /**
     * Reads neither querySkuDetails nor moreSkus. Unlike the sample helper, which throws
     * IllegalStateException when setup has not finished, a query made before startSetup still
     * answers here.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                synchronized (testPurchases) {
                    for (Purchase p : testPurchases)
                        inventory.addPurchase(p);
                }
                listener.onQueryInventoryFinished(new IabResult(RESPONSE_OK), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE), null);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The real helper asks the billing service to consume by purchase token. Here the
                // result depends only on whether List.remove, using Purchase.equals, found the
                // purchase in the test list.
                boolean owned;
                synchronized (testPurchases) {
                    owned = testPurchases.remove(purchase);
                }
                listener.onConsumeFinished(purchase, new IabResult(owned ? RESPONSE_OK : RESPONSE_ITEM_NOT_OWNED));
            }
        });
    }

    /**
     * No purchase flow ever starts an activity here, so no activity result is this helper's:
     * returns false.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
