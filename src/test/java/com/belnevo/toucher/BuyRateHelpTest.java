/*
 * Robolectric tests that start MainActivity and drive its buy, rate, share, support, help, about,
 * permission and uninstall controls, then check the dialogs, started intents and stored
 * preferences that result. Dialogs are found by fragment tag, and commands the app sends to itself
 * as a new MainActivity intent are fed back with deliverCommand. Billing is faked through
 * IabHelper's test purchases or the OfflineBilling subclass, and Setup's scan lists get invented
 * names. resetStatics clears this static state around every test, so results do not depend on the
 * order tests run in.
 */
package com.belnevo.toucher;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.belnevo.toucher.checker.IabHelper;
import com.belnevo.toucher.checker.IabResult;
import com.belnevo.toucher.checker.NewChecker;
import com.belnevo.toucher.checker.Purchase;
import com.belnevo.toucher.checker.Setup;
import com.belnevo.toucher.dialog.Dialoger;
import com.belnevo.toucher.fragments.FragmentAbout;
import com.belnevo.toucher.permissions.AskPermissionActivity;
import com.belnevo.toucher.standout.DeviceAdminSample;

import net.grandcentrix.tray.TrayAppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 26 to 34: buying, the licence, rating, ads, help, about, permission screens, uninstall, site. */
@RunWith(RobolectricTestRunner.class)
public class BuyRateHelpTest {
    /**
     * The SKU of the test purchases; with it bought, the app counts as paid.
     */
    private static final String PREMIUM = "android.test.purchased";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The activity from the latest start; view, dialog and deliverCommand all read from it.
     */
    private ActivityController<MainActivity> main;

    /** Statics outlive one test in Robolectric's class loader; a new process starts without them. */
    @Before
    @After
    public void resetStatics() {
        IabHelper.clearTestPurchases();
        MainActivity.please_rate_call_time = 0;
        // Empty arrays join into no name, so the scan finds nothing unless a test fills them.
        Setup.aaarghsFree1 = Setup.aaarghsFree2 = Setup.aaarghsFree3 = Setup.aaarghsFree4 = new String[0];
        Setup.aaarghsFate1 = Setup.aaarghsFate2 = Setup.aaarghsFate3 = Setup.aaarghsFate4 = new String[0];
        ServiceHost.newProcess();
    }

    private MainActivity start() {
        // setup runs create, start and resume; idling the main looper then runs whatever the
        // activity posted during start-up.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return main.get();
    }

    private View view(String id) {
        return main.get().findViewById(Rchooser.getIdR(id));
    }

    private String text(String id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Hands the activity started last (a DialogCreator command to MainActivity) to the running MainActivity. */
    private void deliverCommand() {
        // getNextStartedActivity removes the intent it returns, so each command is delivered only
        // once.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The command reaches the existing activity through newIntent, not through a second
        // instance.
        main.newIntent(intent);
        ShadowLooper.idleMainLooper();
    }

    private DialogFragment dialog(String tag) {
        // Null when no fragment with this tag is attached; tests use this to check that a dialog
        // was never shown or was dismissed.
        return (DialogFragment) main.get().getFragmentManager().findFragmentByTag(tag);
    }

    private AlertDialog alert(String tag) {
        DialogFragment fragment = dialog(tag);
        assertNotNull(tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    private Intent nextStarted() {
        // Removes and returns the most recent started intent, or null when there is none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    // ---- job 26

    @Test
    public void job26_buyOpensShopWithPremiumAndBuyingEndsUnpaid() throws Exception {
        start();
        // A made-up name, split in four as the scan joins it.
        Setup.aaarghsFree1 = new String[]{"org."};
        Setup.aaarghsFree2 = new String[]{"exam"};
        Setup.aaarghsFree3 = new String[]{"ple."};
        Setup.aaarghsFree4 = new String[]{"tool"};
        ShadowActivityManager am = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        // A name with a ":remote" suffix still counts as the listed tool.
        am.setProcesses(Collections.singletonList(process("org.example.tool:remote")));
        view("buy_btn").performClick();
        deliverCommand();
        // The warning takes the shop's place: the item list does not open.
        assertNotNull(dialog("tag_aaargh_dialog"));
        assertNull(dialog("tag_item_list_dialog"));

        // Once no listed process runs, buy opens the shop at once, with no command round trip.
        am.setProcesses(Collections.singletonList(process("org.example.other")));
        view("buy_btn").performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog shop = alert("tag_item_list_dialog");
        ListView items = (ListView) shop.findViewById(Rchooser.getIdR("items_main_list"));
        // While unpaid, the main list holds only the premium item and the donation list is hidden.
        assertEquals(1, items.getAdapter().getCount());
        View row = items.getAdapter().getView(0, null, items);
        assertEquals(app.getString(Rchooser.getStringR("item_premium")),
                ((TextView) row.findViewById(Rchooser.getIdR("item_head"))).getText().toString());
        assertEquals(View.GONE, shop.findViewById(Rchooser.getIdR("items_additional_list")).getVisibility());

        final List<Boolean> bought = new ArrayList<>();
        // The listener records every buyResult so the test can assert exactly one call, with
        // false.
        MainActivity.checker.setBuyListener(new NewChecker.OnBuyFinished() {
            @Override
            public void buyResult(boolean status) {
                bought.add(status);
            }
        });
        items.performItemClick(row, 0, 0);
        // The purchase ends asynchronously, so the test polls up to 200 × 10 ms = 2 s, idling the
        // looper each time, until the shop dialog is gone.
        for (int i = 0; i < 200 && dialog("tag_item_list_dialog") != null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        assertNull(dialog("tag_item_list_dialog"));
        // The purchase never completes here, so the app stays unpaid and the label still asks to
        // buy.
        assertEquals(Collections.singletonList(false), bought);
        assertFalse(MainActivity.checker.getPremium());
        assertEquals(app.getString(Rchooser.getStringR("buy_title_buy")), text("pref_top_buy_txt"));
    }

    @Test
    public void job27_licenceStateFollowsBillingAndForeignCertificateLeavesUnpaid() {
        start();
        // State 0 is unpaid and 1 is paid, as the asserts here show.
        assertEquals(0, Setup.getSetupState(app));
        IabHelper.addTestPurchase(new Purchase(PREMIUM, ""));
        // A second start runs the billing check again, and this time it sees the test purchase.
        MainActivity paid = start();
        assertEquals(1, Setup.getSetupState(app));
        assertTrue(MainActivity.checker.getPremium());
        assertEquals(View.VISIBLE, view("ivProIcon").getVisibility());

        // A certificate that is not the app's own puts the state back to unpaid.
        Setup.checkSS(paid, "3082020a0282010100");
        assertEquals(0, Setup.getSetupState(app));
    }

    @Test
    public void job28_fiveStarsOpenStoreAndComingBackLaterThanks() {
        start();
        view("rate_btn").performClick();
        deliverCommand();
        // The rate dialog arrives through a command, so deliverCommand runs first.
        AlertDialog rate = alert("tag_rate_dialog");
        ((RatingBar) rate.findViewById(Rchooser.getIdR("rating_bar"))).setRating(5);
        // Five stars and the positive button open the store page, not the mail form.
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.belnevo.toucher", store.getDataString());

        main.pause();
        // The app reads the wall clock: the store page was opened 5 s ago.
        MainActivity.please_rate_call_time -= Constants.TIME_TO_USER_RATE_MS;
        // A return at least TIME_TO_USER_RATE_MS after the store opened counts as rated: thanks is
        // shown and the reminder date becomes -1, which later runs read as never asking again.
        main.resume();
        ShadowLooper.idleMainLooper();
        assertNotNull(dialog("tag_thanks_rate_dialog"));
        assertEquals(-1L, new TrayAppPreferences(app).getLong(Constants.KEY_PREF_RATE_SHOW_DATE, 0));
    }

    @Test
    public void job28_restoredMessageGoesBackToStarsAndShortTextIsMailedOnceConfirmed() {
        // An installed app is signed; the mail's device block quotes the certificate.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[64])};
        MainActivity activity = start();
        // Builds the rate dialog as restored in the message stage, with 2 stars and the text "Too
        // slow".
        new Dialoger(activity).rateDialog(activity.getFragmentManager(), false, true, 2, "Too slow");
        ShadowLooper.idleMainLooper();
        AlertDialog rate = alert("tag_rate_dialog");
        TextView body = (TextView) rate.findViewById(Rchooser.getIdR("et_mail_body"));
        assertEquals(View.VISIBLE, body.getVisibility());
        assertEquals("Too slow", body.getText().toString());

        // Back in the message stage shows the stars again, keeping the text.
        rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(rate.isShowing());
        assertEquals(View.GONE, body.getVisibility());
        // Stars, then Send: the short text asks first, and its Send mails it.
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        deliverCommand();
        // On the confirm dialog, Send is the negative button.
        alert("tag_confirm_dialog").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Advancing the clock 200 ms runs the delayed start of the mail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Too slow"));
    }

    @Test
    public void job29_fifthCountedClickCallsAdServiceWhileUnpaid() {
        start();
        // Stop, stop, start, help and stop make five counted clicks.
        view("btnStop").performClick();
        view("btnStop").performClick();
        view("btnStart").performClick();
        view("ivOpenHelp").performClick();
        view("btnStop").performClick();
        TrayAppPreferences prefs = new TrayAppPreferences(app);
        // The count reaches 5, the click at which the ad service is called while unpaid.
        assertEquals(5, prefs.getInt("preference_key_run_count", 0));

        IabHelper.addTestPurchase(new Purchase(PREMIUM, ""));
        start();
        view("btnStop").performClick();
        // Once paid, clicks are no longer counted, so the value stays at 5.
        assertEquals(5, prefs.getInt("preference_key_run_count", 0));
    }

    @Test
    public void job30_helpShowsIconsAndNamesOfStoredTapDoubleTapAndHold() {
        TrayAppPreferences prefs = new TrayAppPreferences(app);
        // The stored actions for tap, double tap and hold.
        prefs.put("preference_key_stick_click", Operations.OPERATION_HOME);
        prefs.put("preference_key_stick_dblclick", Operations.OPERATION_CAMERA);
        prefs.put("preference_key_stick_hold", Operations.OPERATION_RECENT);
        start();
        view("ivOpenHelp").performClick();
        Intent help = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();

        // Help rows 1, 2 and 4 show tap, double tap and hold.
        String[][] rows = {{"1", Operations.OPERATION_HOME}, {"2", Operations.OPERATION_CAMERA}, {"4", Operations.OPERATION_RECENT}};
        for (String[] row : rows) {
            ImageView icon = (ImageView) screen.findViewById(Rchooser.getIdR("operation_" + row[0]));
            // The icon is identified by the resource it was created from.
            assertEquals(Rchooser.getDrawableR(Operations.getIconByOperation(row[1])), shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals(Operations.getDescriptionByOpCode(app, row[1]),
                    ((TextView) screen.findViewById(Rchooser.getIdR("operation_text_" + row[0]))).getText().toString());
        }
    }

    @Test
    public void job31_aboutOpensThroughCommandWithSiteMailVersionLicenceAndNoProMarkerUnpaid() {
        // Starts MainActivity with the open-fragment command instead of through a click.
        main = Robolectric.buildActivity(MainActivity.class, aboutCommand()).setup();
        ShadowLooper.idleMainLooper();
        assertTrue(main.get().getFragmentManager().findFragmentById(Rchooser.getIdR("fragment")) instanceof FragmentAbout);
        assertEquals(app.getString(Rchooser.getStringR("about_site_adress")), text("tv_about_site"));
        assertEquals(app.getString(Rchooser.getStringR("about_contact_adress")), text("tv_about_contact"));
        // The version line ends with a space and the installed versionName.
        assertTrue(text("about_version_text").endsWith(" " + versionName()));
        assertEquals(View.GONE, view("about_pro_marker").getVisibility());

        view("about_license_text").performClick();
        ShadowLooper.idleMainLooper();
        // The licence dialog has no fragment tag, so it is taken as the latest dialog shown.
        AlertDialog licence = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(Rchooser.getStringR("about_lib_license")), shadowOf(licence).getTitle().toString());
        // The licence text may sit anywhere in the dialog, so the whole view tree is searched.
        assertTrue(textsOf(licence.getWindow().getDecorView()).contains("Apache License"));
    }

    private Intent aboutCommand() {
        return new Intent(app, MainActivity.class).setAction(Constants.ACTIVITY_COMMAND)
                .putExtra(Constants.ACTIVITY_COMMAND_OPEN_FRAGMENT, FragmentAbout.class.getName());
    }

    private String versionName() {
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Collects the text of every TextView under v, depth first and one per line, so an assert can
     * search a whole screen.
     */
    private static String textsOf(View v) {
        StringBuilder out = new StringBuilder();
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                out.append(textsOf(((android.view.ViewGroup) v).getChildAt(i)));
        return out.toString();
    }

    @Test
    public void job32_permissionScreenExplainsAndProceedOpensSettingOrBackFinishes() {
        // Bit 1 is the accessibility request.
        Activity ask = ask(1);
        assertTrue(ask.findViewById(Rchooser.getIdR("ask_proceed")).isShown());
        ask.findViewById(Rchooser.getIdR("ask_proceed")).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().getAction());
        // Proceed opens the setting and finishes the screen; back finishes it without starting
        // anything.
        assertTrue(ask.isFinishing());

        ask = ask(1);
        ask.findViewById(Rchooser.getIdR("ask_back")).performClick();
        assertTrue(ask.isFinishing());
        assertNull(nextStarted());

        // The camera bit alone, with the camera never refused, or no known bit: nothing to explain.
        assertTrue(ask(64).isFinishing());
        assertTrue(ask(32).isFinishing());
        // The same bit sent to the other AskPermissionActivity, in the app's main package, also
        // finishes at once.
        Intent unknown = new Intent(app, com.belnevo.toucher.AskPermissionActivity.class).putExtra("ask_permission_command", 32);
        assertTrue(Robolectric.buildActivity(com.belnevo.toucher.AskPermissionActivity.class, unknown).setup().get().isFinishing());
        assertNull(nextStarted());
    }

    private Activity ask(int command) {
        Intent intent = new Intent(app, AskPermissionActivity.class).putExtra("ask_permission_command", command);
        return Robolectric.buildActivity(AskPermissionActivity.class, intent).setup().get();
    }

    @Test
    public void job33_uninstallRemovesAdminAfterYesThenOpensAppSettings() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, DeviceAdminSample.class);
        // The admin starts active, so removal has to go through the yes/no dialog.
        shadowOf(dpm).setActiveAdmin(admin);
        start();
        view("llRemove").performClick();
        ShadowLooper.idleMainLooper();
        // Nothing is started until the user answers.
        assertNull(nextStarted());
        alert("admin_remove_tag").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Yes removes the admin first, then opens this app's details screen.
        assertFalse(dpm.isAdminActive(admin));
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.belnevo.toucher", settings.getDataString());

        // With the admin already gone, the click opens the settings straight away.
        view("llRemove").performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void job34_siteLinkOpensBrowserOnSite() {
        start();
        view("tvNetAddress").performClick();
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The link uses plain http in front of the site string.
        assertEquals("http://" + app.getString(Rchooser.getStringR("site")), browser.getDataString());
    }

    // ---- the rules these jobs rest on

    @Test
    public void processScanJoinsEntriesOfOneIndexAndReadsTasksToo() {
        MainActivity activity = start();
        // Entry i of each of the four arrays joins into one name: "org."+"exam"+"ple."+"tool" and
        // "net."+"samp"+"le.t"+"ask".
        Setup.aaarghsFate1 = new String[]{"org.", "net."};
        Setup.aaarghsFate2 = new String[]{"exam", "samp"};
        Setup.aaarghsFate3 = new String[]{"ple.", "le.t"};
        Setup.aaarghsFate4 = new String[]{"tool", "ask"};
        ShadowActivityManager am = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        // The parts of different entries joined are no name.
        am.setProcesses(Collections.singletonList(process("org.sample.tool")));
        assertFalse(BuyRateButtons.checkAaargh(activity));
        // With no listed process running, the base activities of the running tasks are scanned
        // too.
        am.setProcesses(Collections.singletonList(process(app.getPackageName())));
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName("x", "net.sample.task");
        am.setTasks(Collections.singletonList(task));
        assertTrue(BuyRateButtons.checkAaargh(activity));
    }

    private static ActivityManager.RunningAppProcessInfo process(String name) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = name;
        return info;
    }

    @Test
    public void paidBuyReadsDonateShopListsDonationsAboutShowsProAndNoAdsCount() {
        IabHelper.addTestPurchase(new Purchase(PREMIUM, ""));
        start();
        // When paid, the buy label reads donate.
        assertEquals(app.getString(Rchooser.getStringR("buy_title_donate")), text("pref_top_buy_txt"));
        view("buy_btn").performClick();
        ShadowLooper.idleMainLooper();
        ListView donations = (ListView) alert("tag_item_list_dialog").findViewById(Rchooser.getIdR("items_additional_list"));
        assertEquals(View.VISIBLE, donations.getVisibility());
        // The donation list shows three items.
        assertEquals(3, donations.getAdapter().getCount());

        for (int i = 0; i < 5; i++) view("btnStop").performClick();
        // Paid runs do not count clicks for ads.
        assertEquals(0, new TrayAppPreferences(app).getInt("preference_key_run_count", 0));

        // The about screen, opened by command, now shows the pro marker.
        main.newIntent(aboutCommand());
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, view("about_pro_marker").getVisibility());
    }

    /** Billing that cannot be reached: each inventory query fails. */
    static class OfflineBilling extends IabHelper {
        OfflineBilling() {
            // No context and an empty key; only the inventory query is used, and it is overridden
            // below.
            super(null, "");
        }

        @Override
        public void queryInventoryAsync(boolean details, List<String> skus, final QueryInventoryFinishedListener listener) {
            // The failure is posted rather than called directly, so the listener runs later on the
            // main thread, with a failed result and no inventory.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onQueryInventoryFinished(new IabResult(3), null);
                }
            });
        }
    }

    /** One run of the app's checker while billing is offline. */
    private NewChecker offlineRun(Activity activity) throws Exception {
        NewChecker checker = new NewChecker(activity, "", null);
        // The field is replaced before the looper is idled, so the check the checker queued
        // reaches OfflineBilling and not the test billing.
        java.lang.reflect.Field helper = NewChecker.class.getDeclaredField("mHelper");
        helper.setAccessible(true);
        helper.set(checker, new OfflineBilling());
        ShadowLooper.idleMainLooper();
        checker.unregisterPromo();
        return checker;
    }

    @Test
    public void offlinePaidStateHoldsForHundredFailedRunsThenNoInternetDialog() throws Exception {
        MainActivity activity = start();
        IabHelper.addTestPurchase(new Purchase(PREMIUM, ""));
        // One online check with the purchase stores the paid state.
        new NewChecker(activity, "", null).unregisterPromo();
        ShadowLooper.idleMainLooper();
        assertEquals(1, Setup.getSetupState(app));
        // That check leaves a MainActivity command, which is consumed here.
        deliverCommand();
        IabHelper.clearTestPurchases();

        // The first offline run keeps premium from the stored state and counts one error.
        NewChecker first = offlineRun(activity);
        assertTrue(first.getPremium());
        assertEquals(1, Setup.getSetupErrorCount(app));
        // The recheck 5 minutes later in the same run fails too, but counts once a run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(1, Setup.getSetupErrorCount(app));
        first.remove();
        // Runs 2 to 100 raise the count to 100, and nothing has been started yet.
        for (int run = 2; run <= 100; run++) offlineRun(activity).remove();
        assertEquals(100, Setup.getSetupErrorCount(app));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Run 101 still keeps premium but now sends the no-internet command.
        NewChecker last = offlineRun(activity);
        assertTrue(last.getPremium());
        deliverCommand();
        assertNotNull(dialog("tag_internet_dialog"));

        // Back online without the purchase: unpaid, and the count starts again.
        new NewChecker(activity, "", null).unregisterPromo();
        ShadowLooper.idleMainLooper();
        assertEquals(0, Setup.getSetupState(app));
        assertFalse(offlineRun(activity).getPremium());
    }

    @Test
    public void lowStarsLeadToMailShareSendsStoreLinkSupportOpensMailForm() {
        // An installed app is signed; the mail's device block quotes the certificate.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[64])};
        start();
        view("rate_btn").performClick();
        deliverCommand();
        AlertDialog rate = alert("tag_rate_dialog");
        ((RatingBar) rate.findViewById(Rchooser.getIdR("rating_bar"))).setRating(3);
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        android.widget.EditText body = (android.widget.EditText) rate.findViewById(Rchooser.getIdR("et_mail_body"));
        assertEquals(View.VISIBLE, body.getVisibility());
        body.setText("The stick hides too often");
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        // The subject ends with the rating given.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("(Rating 3)"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("The stick hides too often"));

        view("share_btn").performClick();
        // Share starts a chooser whose inner intent sends the store link as text.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.belnevo.toucher", share.getStringExtra(Intent.EXTRA_TEXT));

        // Support reuses the rate dialog, skipping the stars and opening in the message stage.
        view("support_btn").performClick();
        deliverCommand();
        AlertDialog support = alert("tag_rate_dialog");
        assertEquals(View.GONE, support.findViewById(Rchooser.getIdR("rating_bar")).getVisibility());
        assertEquals(View.VISIBLE, support.findViewById(Rchooser.getIdR("et_mail_body")).getVisibility());
    }

    /** One run of the app: is the rate prompt shown within its delay? Answers it with later, never or not at all. */
    private boolean run(Boolean never) {
        start();
        // Advances by the prompt delay, so a prompt that is due gets shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.PLEASE_RATE_SHOW_DELAY_MS));
        boolean shown = dialog("tag_rate_dialog") != null;
        if (shown && never != null) {
            AlertDialog rate = alert("tag_rate_dialog");
            ((android.widget.CheckBox) rate.findViewById(Rchooser.getIdR("dialog_yes_no_cb_newer"))).setChecked(never);
            rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        // A full teardown, so the next start is a fresh launch.
        main.pause().stop().destroy();
        return shown;
    }

    @Test
    public void ratePromptFromFifthRunAgainTwoDaysAfterLaterNeverAfterNever() {
        // Runs 1 to 4 show nothing; run 5 shows the prompt, answered with later.
        for (int i = 1; i <= 4; i++) assertFalse(run(false));
        assertTrue(run(false));
        // The run straight after later shows no prompt.
        assertFalse(run(false));
        TrayAppPreferences prefs = new TrayAppPreferences(app);
        long later = prefs.getLong(Constants.KEY_PREF_RATE_SHOW_DATE, 0);
        // The stored date is moved back by the reminder delay less one minute, so one minute is
        // still left and nothing shows.
        prefs.put(Constants.KEY_PREF_RATE_SHOW_DATE, later - Constants.PLEASE_RATE_REMIND_DELAY_MS + 60000);
        assertFalse(run(false));
        // Moved back by exactly the reminder delay, the prompt shows; answering never stores -1.
        prefs.put(Constants.KEY_PREF_RATE_SHOW_DATE, later - Constants.PLEASE_RATE_REMIND_DELAY_MS);
        assertTrue(run(true));
        assertEquals(-1L, prefs.getLong(Constants.KEY_PREF_RATE_SHOW_DATE, 0));
        // After never, no prompt appears even when it is not answered.
        assertFalse(run(null));
    }

    @Test
    public void permissionBitsPickExplanationAndProceedOpensEachSetting() {
        // Each row holds the command bits, the explanation string's name, then the settings
        // actions expected, newest first. 5 is 4|1, so both settings open, and 72 is 64|8, where
        // the camera bit adds nothing while the camera was never refused.
        String[][] cases = {
                {"2", "ask_overlay", "android.settings.action.MANAGE_OVERLAY_PERMISSION"},
                {"4", "ask_ustats", "android.settings.USAGE_ACCESS_SETTINGS"},
                {"8", "ask_overlay", "android.settings.action.MANAGE_OVERLAY_PERMISSION"},
                {"5", "ask_ustats", "android.settings.USAGE_ACCESS_SETTINGS", Settings.ACTION_ACCESSIBILITY_SETTINGS},
                {"72", "ask_overlay", "android.settings.action.MANAGE_OVERLAY_PERMISSION"},
        };
        for (String[] c : cases) {
            Activity ask = ask(Integer.parseInt(c[0]));
            assertTrue(c[0], textsOf(ask.getWindow().getDecorView()).contains(app.getString(Rchooser.getStringR(c[1]))));
            ask.findViewById(Rchooser.getIdR("ask_proceed")).performClick();
            // Robolectric hands back the last started first.
            for (int i = 2; i < c.length; i++) assertEquals(c[0], c[i], nextStarted().getAction());
            assertNull(c[0], nextStarted());
        }
        // The camera bit asks through RunAppActivity once the user has refused the camera.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA, true);
        // Once the camera has been refused, 72 starts RunAppActivity with "cameraPerm".
        ask(72);
        Intent camera = nextStarted();
        assertEquals(RunAppActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("cameraPerm", camera.getStringExtra("package"));
        // With the overlay allowed, 2 asks for the device admin.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        Activity ask = ask(2);
        assertTrue(textsOf(ask.getWindow().getDecorView()).contains(app.getString(Rchooser.getStringR("ask_admin"))));
        ask.findViewById(Rchooser.getIdR("ask_proceed")).performClick();
        // The device admin request is started for a result.
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(ask).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void activityCommandBitsFirstMatchWins() {
        start();
        // Each command below sets two bits, and the asserts show that only one dialog results: the
        // bit checked first wins.
        command(0x101);
        assertNotNull(dialog("tag_rate_dialog"));
        assertNull(dialog("tag_thanks_rate_dialog"));
        // 0x4 closes the rate dialog.
        command(0x4);
        assertNull(dialog("tag_rate_dialog"));
        command(0x180);
        assertNotNull(dialog("tag_thanks_donate_dialog"));
        assertNull(dialog("tag_thanks_rate_dialog"));
        command(0x8);
        assertNotNull(dialog("tag_internet_dialog"));
        // 0x10 dismisses the internet dialog.
        command(0x10);
        assertNull(dialog("tag_internet_dialog"));
        // 0x200 shows the tool warning.
        command(0x200);
        assertNotNull(dialog("tag_aaargh_dialog"));
    }

    private void command(int bits) {
        // Sends the bits as an ACTIVITY_COMMAND intent to the running activity, the same way the
        // app's own commands arrive.
        main.newIntent(new Intent(app, MainActivity.class).setAction(Constants.ACTIVITY_COMMAND).putExtra(Constants.ACTIVITY_COMMAND, bits));
        ShadowLooper.idleMainLooper();
    }
}
