/*
 * Drives in-app billing through IabHelper for one premium item and three donation items. The
 * constructor fills the static mainList and additionalList, seeds isPremium from the Setup state,
 * registers a receiver for purchase-update broadcasts and starts helper setup; a successful setup
 * triggers an inventory query. The inventory listener fills in prices and bought flags, decides
 * isPremium, and notifies the OnQueryFinished listeners. upgrade and buyItem poll through a
 * Handler until no query or purchase is in flight, then launch a purchase flow;
 * mPurchaseFinishedListener updates flags, listeners and the shop UI handler. Callers must route
 * activity results through handleResult and call unregisterPromo and remove when finished.
 */
package com.belnevo.toucher.checker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.flurry.android.FlurryAgent;
import com.belnevo.toucher.Rchooser;
import com.belnevo.toucher.Updaters;
import com.belnevo.toucher.dialog.DialogCreator;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NewChecker {
    public static final int RC_REQUEST = 10001;
    /**
     * Static, so every instance and the list adapter share them; each successful constructor call
     * replaces both lists.
     */
    public static ArrayList<sku> mainList, additionalList;
    public boolean isChecked;
    public boolean fateChecking;
    /**
     * Package names whose icon hash matched during startFateCheck; entries are appended on each
     * run and never cleared here.
     */
    public ArrayList<String> fatePkg = new ArrayList<String>();
    public BroadcastReceiver myPromoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Requeries only after helper setup has completed, since doQueryInventory needs a
            // ready helper.
            if (mHelper != null && mHelper.mSetupDone) doQueryInventory();
        }
    };
    static final String SKU_PREMIUM = "android.test.purchased";
    AsyncTask<Void, Void, Void> iconSearchAsync;
    ArrayList<OnQueryFinished> queryListeners;
    OnBuyFinished buyListener;
    String LOG_TAG = getClass().getSimpleName();
    IabHelper mHelper;
    boolean isPremium = false;
    /**
     * Set true in the constructor and by doQueryInventory, and cleared only at the end of the
     * inventory listener; upgrade and buyItem wait on it.
     */
    boolean inventoryQuerying = false;
    /**
     * Set after buyItem launches a flow and cleared by the purchase listener, so a second buyItem
     * call waits for the first flow.
     */
    boolean purchasing = false;
    ArrayList<String> hashList = new ArrayList<String>();
    private NewChecker thisInstance;
    private String premPrice = null;
    /**
     * Limits the Setup error counter to one increment per instance, however many queries fail.
     */
    private boolean firstCheckInRun = true;
    private Context thisContext;
    private Purchase premiumPurchase;
    private Handler recheckHand;
    /**
     * Runs only when no query is in flight, and then clears recheckHand so a later failure can
     * schedule a new retry.
     */
    private Runnable recheckRun = new Runnable() {
        @Override
        public void run() {
            if (!inventoryQuerying) {
                doQueryInventory();
                recheckHand = null;
            }
        }
    };
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (mHelper == null)
                return;
            // Prices are copied from the SKU details for every listed item that the store
            // returned.
            if (!result.isFailure() && inventory != null) {
                for (int i = 0; i < mainList.size(); i++) {
                    if (inventory.getSkuDetails(mainList.get(i).sku) != null)
                        mainList.get(i).price = inventory.getSkuDetails(mainList.get(i).sku).getPrice();
                }
                for (int i = 0; i < additionalList.size(); i++) {
                    if (inventory.getSkuDetails(additionalList.get(i).sku) != null)
                        additionalList.get(i).price = inventory.getSkuDetails(additionalList.get(i).sku).getPrice();
                }
                // Bought flags are only ever set to true here, never reset, for every owned
                // purchase whose SKU matches a listed item.
                List<Purchase> pList = inventory.getAllPurchases();
                for (Purchase p : pList) {
                    for (sku f : mainList) {
                        if (f.sku.equals(p.getSku()))
                            f.bought = true;
                    }
                    for (sku f : additionalList) {
                        if (f.sku.equals(p.getSku()))
                            f.bought = true;
                    }
                }
                premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
                if (inventory.getSkuDetails(SKU_PREMIUM) != null)
                    premPrice = inventory.getSkuDetails(SKU_PREMIUM).getPrice();
                // Premium requires an owned purchase of SKU_PREMIUM that passes
                // verifyDeveloperPayload; the outcome is also persisted through Setup.
                isPremium = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
                if (isPremium) {
                    Setup.setSetupOk(thisContext);
                } else {
                    Setup.setSetupError(thisContext);
                }
            } else isPremium = false;
            if (isPremium) {
                DialogCreator.StopLackOfInternet(thisContext);
                Setup.setSetupOk(thisContext);
                Setup.flushSetupCheckError(thisContext);
            } else {
                long cTime = System.currentTimeMillis();
                // A failed query while Setup state is 1 still counts as premium. Once the stored
                // error count reaches 100, the lack-of-internet dialog is shown as well.
                if (result.isFailure() && Setup.getSetupState(thisContext) == 1) {
                    if (Setup.getSetupErrorCount(thisContext) >= 100) {
                        isPremium = true;
                        DialogCreator.StartLackOfInternet(thisContext);
                    } else {
                        if (firstCheckInRun) Setup.incrementSetupCheckError(thisContext);
                        firstCheckInRun = false;
                        isPremium = true;
                    }
                    // A single retry is scheduled 300000 ms (5 minutes) later; recheckHand being
                    // non-null prevents stacking further retries.
                    if (recheckHand == null) {
                        recheckHand = new Handler();
                        recheckHand.postDelayed(recheckRun, 1000 * 60 * 5);
                    }
                }
                if (Setup.getSetupState(thisContext) == 1) {
                } else {
                }
            }
            // Listeners receive the final value, including the fallback premium grant for failed
            // queries.
            if (queryListeners != null && queryListeners.size() > 0) {
                for (OnQueryFinished f : queryListeners)
                    f.queryResult(isPremium);
            }
            // The busy flag is cleared only after all state is updated, so waiting purchase flows
            // see the fresh bought flags.
            isChecked = true;
            inventoryQuerying = false;
        }
    };

    /**
     * Returns the MD5 digest as lowercase hex, or an empty string if MD5 is unavailable.
     */
    public static String getMD5Encrypted(byte[] encTarget) {
        MessageDigest mdEnc = null;
        String out = "";
        try {
            mdEnc = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e1) {
        }
        if (mdEnc != null) {
            mdEnc.update(encTarget, 0, encTarget.length);
            String md5 = new BigInteger(1, mdEnc.digest()).toString(16);
            // BigInteger drops leading zero nibbles, so zeros are prepended back to 32 characters;
            // for example, a digest whose first byte is 0x0f prints as 31 characters and gets one
            // zero.
            while (md5.length() < 32) {
                md5 = "0" + md5;
            }
            out = md5;
        }
        return out;
    }

    /**
     * Queries details for every SKU in both lists; it needs mHelper to be set up and both lists to
     * be non-null.
     */
    protected void doQueryInventory() {
        inventoryQuerying = true;
        List<String> additionalSkuList = new ArrayList<String>();
        for (sku f : mainList) {
            additionalSkuList.add(f.sku);
        }
        for (sku f : additionalList) {
            additionalSkuList.add(f.sku);
        }
        mHelper.queryInventoryAsync(true, additionalSkuList, mGotInventoryListener);
    }

    public boolean getPremium() {
        return isPremium;
    }

    public String getPremPrice() {
        return premPrice;
    }

    public void unregisterPromo() {
        try {
            // Catches the exception the platform throws when the receiver is not currently
            // registered, such as on a second call.
            thisContext.unregisterReceiver(myPromoReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void remove() {
        // Cancels any pending five-minute retry so it cannot fire after the owner is gone.
        if (recheckHand != null) {
            recheckHand.removeCallbacks(recheckRun);
        }
        recheckHand = null;
    }

    /**
     * Packs pixels column by column (x outer, y inner), 4 bytes each, from the lowest byte of the
     * ARGB int upward: blue, green, red, alpha. Pixel (x,y) starts at (height*x + y)*4; in a 2x3
     * bitmap, pixel (1,2) starts at byte 20. The stored hashes match only if they were produced
     * with this same layout.
     */
    private byte[] convertBmpToBytes(Bitmap bmp) {
        int[][] colors = new int[bmp.getWidth()][bmp.getHeight()];
        for (int x = 0; x < bmp.getWidth(); x++) {
            for (int y = 0; y < bmp.getHeight(); y++) {
                colors[x][y] = bmp.getPixel(x, y);
            }
        }
        byte[] bytes = new byte[bmp.getWidth() * bmp.getHeight() * 4];
        for (int x = 0; x < bmp.getWidth(); x++) {
            for (int y = 0; y < bmp.getHeight(); y++) {
                bytes[bmp.getHeight() * x * 4 + y * 4] = (byte) (colors[x][y] & 0xFF);
                bytes[bmp.getHeight() * x * 4 + y * 4 + 1] = (byte) ((colors[x][y] >> 8) & 0xFF);
                bytes[bmp.getHeight() * x * 4 + y * 4 + 2] = (byte) ((colors[x][y] >> 16) & 0xFF);
                bytes[bmp.getHeight() * x * 4 + y * 4 + 3] = (byte) ((colors[x][y] >> 24) & 0xFF);
            }
        }
        return bytes;
    }

    public void calcIconHash() {
    }

    public void startFateCheck(final Runnable postRun) {
        // Only one scan runs at a time; a call made while a scan is running is ignored and its
        // postRun never runs.
        if (iconSearchAsync == null) {
            iconSearchAsync = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    fateChecking = true;
                    long st = System.currentTimeMillis();
                    PackageManager pm = thisContext.getPackageManager();
                    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    // The reference hashes are reloaded from the string-array resource on each
                    // scan.
                    hashList = new ArrayList<String>(Arrays.asList(thisContext.getResources().getStringArray(Rchooser.getArrayR("icon_hashes"))));

                    for (ApplicationInfo packageInfo : packages) {
                        // Icons that are not BitmapDrawable instances are skipped, because only
                        // bitmaps can be hashed here.
                        if (pm.getApplicationIcon(packageInfo) instanceof BitmapDrawable) {
                            Bitmap bmp = ((BitmapDrawable) pm.getApplicationIcon(packageInfo)).getBitmap();
                            byte[] bytes = convertBmpToBytes(bmp);
                            String md5 = getMD5Encrypted(bytes);

                            for (String s : hashList) {
                                // Each matching reference entry appends the package name, so
                                // duplicate hash entries produce duplicate names.
                                if (s.equals(md5)) fatePkg.add(packageInfo.packageName);
                            }
                        }
                    }
                    fateChecking = false;
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // onPostExecute runs on the UI thread, so postRun may touch views; clearing
                    // the task afterwards allows a new scan.
                    if (postRun != null) {
                        postRun.run();
                    }
                    iconSearchAsync = null;
                }
            };
            iconSearchAsync.execute();
        }
    }


    public void addQueryListener(OnQueryFinished queryListener) {
        if (queryListeners == null) queryListeners = new ArrayList<OnQueryFinished>();
        queryListeners.add(queryListener);
        // The new listener is told the current state immediately instead of waiting for the next
        // query.
        queryListener.queryResult(isPremium);
    }

    public void removeQuertListener(OnQueryFinished queryListener) {
        if (queryListeners != null) {
            if (queryListener != null) {
                // A null listener, or one that was never added, is ignored.
                if (queryListeners.contains(queryListener)) queryListeners.remove(queryListener);
            }
        }
    }

    public void upgrade(final Activity activity) {
        final Handler queryHand = new Handler();
        queryHand.post(new Runnable() {
            @Override
            public void run() {
                // Retries every 200 ms while a query is running; unlike buyItem, it does not wait
                // on or set purchasing.
                if (inventoryQuerying) {
                    queryHand.postDelayed(this, 200);
                } else {
                    String payload = "";
                    mHelper.launchPurchaseFlow(activity, SKU_PREMIUM, RC_REQUEST,
                            mPurchaseFinishedListener, payload);
                }
            }
        });
    }

    public void setBuyListener(OnBuyFinished buyListener) {
        this.buyListener = buyListener;
    }

    public void buyItem(final Activity activity, final String sku) {
        final Handler queryHand = new Handler();
        queryHand.post(new Runnable() {
            @Override
            public void run() {
                // Waits while a query or another purchase is in flight, checking every 200 ms.
                if (inventoryQuerying || purchasing) {
                    queryHand.postDelayed(this, 200);
                } else {
                    boolean isPurch = false;
                    for (NewChecker.sku s : mainList) {
                        if (s.sku.equals(sku) && s.bought) {
                            isPurch = true;
                            break;
                        }
                    }
                    if (!isPurch) {
                        for (NewChecker.sku s : additionalList) {
                            if (s.sku.equals(sku) && s.bought) {
                                isPurch = true;
                                break;
                            }
                        }
                    }
                    // An item already marked bought reports success to buyListener without opening
                    // the store flow.
                    if (isPurch) {
                        if (buyListener != null) buyListener.buyResult(true);
                    } else {
                        String payload = "";
                        mHelper.launchPurchaseFlow(activity, sku, RC_REQUEST,
                                mPurchaseFinishedListener, payload);
                        purchasing = true;
                    }
                }
            }
        });
    }

    public void consume() {
        // Does nothing unless the last inventory query found a premium purchase; on completion
        // isPremium is cleared only when the consumed SKU is the premium one.
        if (premiumPurchase != null) {
            mHelper.consumeAsync(premiumPurchase, new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    if (purchase.getSku().equals(SKU_PREMIUM))
                        isPremium = false;
                }
            });
        }
    }

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // When Setup.checkAaargh returns true, the dialog is shown and the result is dropped,
            // so purchasing stays set and later buyItem calls keep waiting.
            if (Setup.checkAaargh(thisContext, thisInstance)) {
                DialogCreator.StartAaargh(thisContext);
                return;
            }
            if (mHelper == null) {
                purchasing = false;
                return;
            } else if (purchase == null) {
                purchasing = false;
                if (buyListener != null) {
                    buyListener.buyResult(false);
                }
                if (Updaters.DialogShopUIUpdate != null) {
                    Message mes = new Message();
                    mes.obj = new Integer[]{2};
                    Updaters.DialogShopUIUpdate.sendMessage(mes);
                }
                return;
            }
            for (sku f : mainList) {
                if (purchase.getSku().equals(f.sku))
                    f.bought = true;
            }
            for (sku f : additionalList) {
                if (purchase.getSku().equals(f.sku))
                    f.bought = true;
            }
            // A premium purchase also notifies every query listener with true and logs the event
            // on a background thread.
            if (purchase.getSku().equals(SKU_PREMIUM)) {
                isPremium = true;
                Setup.setSetupOk(thisContext);
                DialogCreator.StartThanksForBuying(thisContext);
                if (queryListeners != null && queryListeners.size() > 0) {
                    for (OnQueryFinished f : queryListeners)
                        f.queryResult(true);
                }
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                FlurryAgent.logEvent("purchased");
                            }
                        }
                ).start();

            } else {
                // Only donation SKUs from additionalList trigger the thanks-for-donating dialog;
                // other unmatched SKUs show nothing.
                boolean isAdditional = false;
                for (sku f : additionalList) {
                    if (purchase.getSku().equals(f.sku)) {
                        isAdditional = true;
                        f.bought = true;
                    }
                }
                if (isAdditional) DialogCreator.StartThanksForDonating(thisContext);
            }
            if (buyListener != null) {
                buyListener.buyResult(true);
            }
            if (Updaters.DialogShopUIUpdate != null) {
                Message mes = new Message();
                mes.obj = new Integer[]{1};
                Updaters.DialogShopUIUpdate.sendMessage(mes);
            }
            purchasing = false;
        }
    };

    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        boolean out = true;
        return out;
    }

    /**
     * The owning activity must forward onActivityResult here so the helper can finish a launched
     * purchase flow.
     */
    public boolean handleResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        return mHelper.handleActivityResult(requestCode, resultCode, data);

    }

    public NewChecker(Context context, String base64ey, OnQueryFinished onQueryListener) {
        // A null context or key returns early and leaves this instance without a helper or lists.
        if (context == null || base64ey == null)
            return;
        thisInstance = this;
        isChecked = false;
        thisContext = context;
        mainList = new ArrayList<sku>();
        additionalList = new ArrayList<sku>();
        mainList.add(new sku(SKU_PREMIUM, Rchooser.getStringR("item_premium"), Rchooser.getStringR("subheader_premium"), Rchooser.getDrawableR("main_ic_pro"), null, false));
        additionalList.add(new sku("com.belnevo.toucher.donate1", Rchooser.getStringR("item_donate_1"), Rchooser.getStringR("subheader_donate_1"), Rchooser.getDrawableR("dialog_buy_icon_donate1"), null, false));
        additionalList.add(new sku("com.belnevo.toucher.donate2", Rchooser.getStringR("item_donate_2"), Rchooser.getStringR("subheader_donate_2"), Rchooser.getDrawableR("dialog_buy_icon_donate2"), null, false));
        additionalList.add(new sku("com.belnevo.toucher.donate3", Rchooser.getStringR("item_donate_3"), Rchooser.getStringR("subheader_donate_3"), Rchooser.getDrawableR("dialog_buy_icon_donate3"), null, false));
        mHelper = new IabHelper(context, base64ey);
        mHelper.enableDebugLogging(false);
        // Marked busy before setup starts, so purchase requests wait for the first inventory
        // query.
        inventoryQuerying = true;
        firstCheckInRun = true;
        IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        thisContext.registerReceiver(myPromoReceiver, filter);
        queryListeners = new ArrayList<OnQueryFinished>();
        // Until a query finishes, premium status comes from the persisted Setup state, where 1
        // means premium.
        isPremium = (Setup.getSetupState(thisContext) == 1) ? true : false;
        if (onQueryListener != null) {
            addQueryListener(onQueryListener);
            // Combined with addQueryListener, this means the constructor's listener receives the
            // initial value twice.
            onQueryListener.queryResult(isPremium);
        }
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess() || mHelper == null) {
                } else {
                    doQueryInventory();
                }
            }
        });
    }

    public interface OnBuyFinished {
        public void buyResult(boolean status);
    }

    public interface OnQueryFinished {
        public void queryResult(boolean isPrem);
    }

    /**
     * name, subHeader and icon hold resource ids; price stays null until an inventory query fills
     * it, and bought is set true on purchase or query.
     */
    public static class sku {
        public String sku;
        int name, subHeader, icon;
        String price;
        public boolean bought;

        sku(String sku, int name, int subHeader, int icon, String price, boolean bought) {
            this.sku = sku;
            this.name = name;
            this.subHeader = subHeader;
            this.price = price;
            this.icon = icon;
            this.bought = bought;
        }
    }
}
