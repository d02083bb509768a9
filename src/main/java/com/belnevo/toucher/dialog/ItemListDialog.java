/*
 * Shows a dialog with two item lists, fed from NewChecker.mainList and NewChecker.additionalList,
 * and passes a tapped item's sku to MainActivity.checker.buyItem. onCreateDialog builds the views,
 * registers a query listener that rebuilds both adapters on every query result, and starts
 * startFateCheck. Until that check's Runnable sets checkState, a tap is only stored in request and
 * reqItemNum while a progress bar replaces the content, and the Runnable later completes that
 * purchase. Every purchase first goes through startCheck, which runs DialogCreator.StartAaargh
 * instead of buying when Setup.checkAaargh is already true. onDismiss unregisters the listener and
 * clears Updaters.DialogShopUIUpdate.
 */
package com.belnevo.toucher.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.belnevo.toucher.MainActivity;
import com.belnevo.toucher.Rchooser;
import com.belnevo.toucher.Updaters;
import com.belnevo.toucher.checker.ItemListAdapter;
import com.belnevo.toucher.checker.NewChecker;
import com.belnevo.toucher.checker.Setup;

/**
 * Both lists share this fragment as their click listener, and onItemClick tells them apart by
 * comparing the AdapterView reference.
 */
public class ItemListDialog extends DialogFragment implements AdapterView.OnItemClickListener {
    Activity parentActivity;
    DialogInterface.OnDismissListener dismissListener;

    ItemListAdapter mainAdapter, additionalAdapter;
    ListView mainList;
    LinearLayout checkedList;
    ListView additionalList;
    /**
     * True from onCreateDialog until onDismiss; the query listener re-enables closing only while
     * it is set.
     */
    boolean isVisible = false;
    /**
     * Stays false until the startFateCheck Runnable has run; it decides whether a tap buys at once
     * or is deferred.
     */
    boolean checkState = false;
    /**
     * Set by a tap that arrives before the fate check finishes, so the fate-check Runnable knows
     * it must finish the purchase and dismiss.
     */
    boolean request = false;
    // Pending item index; values of 64 and above refer to the additional list
    int reqItemNum = -1;
    /**
     * Kept in a field so that onDismiss can remove the same instance it registered.
     */
    NewChecker.OnQueryFinished listener;
    LinearLayout rootLL;
    ProgressBar waitPb ;

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    public void setParentActivity(Activity activity) {
        this.parentActivity = activity;
    }
    public boolean getVisible() {
        return isVisible;
    }

    /**
     * Null until the dialog has been shown and onShow captured it, so enableClose and disableClose
     * do nothing before then.
     */
    Button closeButton;

    public void disableClose() {
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    /**
     * Turns the positive button back on and makes a tap on it dismiss the fragment.
     */
    public void enableClose() {
        if (closeButton != null) {
            closeButton.setEnabled(true);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    @Override
    @TargetApi(12)
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater
                .inflate(Rchooser.getLayoutR("dialog_items_list"), null, false);
        AlertDialog.Builder bldr = new AlertDialog.Builder(getActivity());
        bldr.setPositiveButton(Rchooser.getStringR("shop_close"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        dismiss();
                    }
                });
        checkedList = (LinearLayout) view.findViewById(Rchooser.getIdR("items_main_sublist"));
        mainList = (ListView) view.findViewById(Rchooser.getIdR("items_main_list"));
        additionalList = (ListView) view.findViewById(Rchooser.getIdR("items_additional_list"));
        // Adapters read the static lists held in NewChecker, so whatever the checker stores there
        // is what the dialog shows.
        mainAdapter = new ItemListAdapter(getActivity(), NewChecker.mainList, Rchooser.getLayoutR("dialog_items_item_top"));
        mainList.setAdapter(mainAdapter);
        mainList.setOnItemClickListener(this);
        additionalAdapter = new ItemListAdapter(getActivity(), NewChecker.additionalList, Rchooser.getLayoutR("dialog_items_item"));
        additionalList.setAdapter(additionalAdapter);
        additionalList.setOnItemClickListener(this);
        // On each query result both adapters are rebuilt from the current NewChecker lists; a
        // false result also shows the sublist and hides the additional list and both donate
        // headings.
        listener = new NewChecker.OnQueryFinished() {
            @Override
            public void queryResult(boolean result) {
                if (!result) {
                    checkedList.setVisibility(View.VISIBLE);
                    additionalList.setVisibility(View.GONE);
                    view.findViewById(Rchooser.getIdR("tv_donate_head")).setVisibility(View.GONE);
                    view.findViewById(Rchooser.getIdR("tv_donate_subhead")).setVisibility(View.GONE);
                    setMainVisible();
                    mainAdapter = new ItemListAdapter(getActivity(), NewChecker.mainList, Rchooser.getLayoutR("dialog_items_item_top"));
                    additionalAdapter = new ItemListAdapter(getActivity(), NewChecker.additionalList, Rchooser.getLayoutR("dialog_items_item"));
                    mainList.setAdapter(mainAdapter);
                    additionalList.setAdapter(additionalAdapter);
                } else {
                    setMainGone();
                    // The close button and back-cancel come back only while the dialog is still
                    // visible.
                    if (isVisible) {
                        setCancelable(true);
                        enableClose();
                    }
                    mainAdapter = new ItemListAdapter(getActivity(), NewChecker.mainList, Rchooser.getLayoutR("dialog_items_item_top"));
                    additionalAdapter = new ItemListAdapter(getActivity(), NewChecker.additionalList, Rchooser.getLayoutR("dialog_items_item"));
                    mainList.setAdapter(mainAdapter);
                    additionalList.setAdapter(additionalAdapter);
                }
            }
        };
        MainActivity.checker.addQueryListener(listener);
        rootLL = (LinearLayout) view.findViewById(Rchooser.getIdR("items_list_root"));
        waitPb = (ProgressBar) view.findViewById(Rchooser.getIdR("items_list_pb"));
        // Starts with the progress bar hidden and the content shown; onItemClick swaps them while
        // a tap waits for the fate check.
        waitPb.setVisibility(View.GONE);
        rootLL.setVisibility(View.VISIBLE);
        bldr.setView(view);
        bldr.setTitle(Rchooser.getStringR("buy_header"));
        Dialog dialog = bldr.create();
        // The positive button exists only once the AlertDialog is shown, so it is looked up in
        // onShow rather than here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                closeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
            }
        });
        // Reset on every creation, so a recreated dialog defers taps again until its own fate
        // check completes.
        isVisible = true;
        checkState = false;
        if (MainActivity.checker != null) {
            // If a tap was queued, reqItemNum picks the list: 65 buys additionalList item 1, 2
            // buys mainList item 2, and -1 buys nothing. In every case the dialog is dismissed,
            // and checkState then lets later taps buy directly.
            MainActivity.checker.startFateCheck(new Runnable() {
                public void run() {
                    if (request) {
                        if (!startCheck()) {
                            if (reqItemNum >= 64)
                                MainActivity.checker.buyItem(parentActivity, NewChecker.additionalList.get(reqItemNum - 64).sku);
                            else if (reqItemNum >= 0)
                                MainActivity.checker.buyItem(parentActivity, NewChecker.mainList.get(reqItemNum).sku);
                        }
                        // Dismissal follows a queued request whether startCheck blocked the
                        // purchase or not.
                        dismiss();
                    }
                    checkState = true;
                }
            });
        }
        return dialog;
    }

    public void setMainVisible() {

    }

    public void setMainGone() {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        isVisible = false;
        Updaters.DialogShopUIUpdate = null;
        if (dismissListener != null)
            dismissListener.onDismiss(null);
        // Unregisters the listener added in onCreateDialog, so it no longer touches this dialog's
        // views after dismissal.
        MainActivity.checker.removeQuertListener(listener);
        super.onDismiss(dialog);
    }

    private Handler runnerHand = null;
    private Runnable runnerRun = null;

    /**
     * Cancels the polling Runnable that startCheck posted, if it has not finished, and drops both
     * references.
     */
    public void stopRun() {
        if ((runnerHand != null) && (runnerRun != null)) {
            runnerHand.removeCallbacks(runnerRun);
            runnerHand = null;
            runnerRun = null;
        }
    }

    /**
     * Returns true when Setup.checkAaargh already passes, after starting
     * DialogCreator.StartAaargh, and callers then skip buyItem. Otherwise it posts runnerRun,
     * which checks again every 100 ms until it passes and then clears both fields, and it returns
     * false so the caller buys.
     */
    private boolean startCheck() {
        // A no-argument Handler binds to the Looper of the thread that calls startCheck, and the
        // polling runs on that thread.
        runnerHand = new Handler();
        runnerRun = new Runnable() {
            @Override
            public void run() {
                if (Setup.checkAaargh(parentActivity, MainActivity.checker)) {
                    runnerRun = null;
                    runnerHand = null;
                } else {
                    // Reposting stops once stopRun has nulled runnerHand, which ends the loop even
                    // if the check never passes.
                    if (runnerHand != null) runnerHand.postDelayed(this, 100);
                }
            }
        };
        boolean result = false;
        if (Setup.checkAaargh(parentActivity, MainActivity.checker)) {
            DialogCreator.StartAaargh(parentActivity);
            runnerHand = null;
            runnerRun = null;
            result = true;
        } else {
            runnerHand.post(runnerRun);
        }
        return result;
    }


    /**
     * position indexes the list that was tapped, so the same number means different items in the
     * two lists.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View itemView, int position,
                            long id) {
        if (adapterView == mainList) {
            if (MainActivity.checker != null) {
                if (checkState) {
                    if (!startCheck()) {
                        MainActivity.checker.buyItem(parentActivity, NewChecker.mainList.get(position).sku);
                    }
                    dismiss();
                } else {
                    // Deferred tap: only the latest position is kept, and the hidden content
                    // blocks further taps until the fate-check Runnable handles it.
                    request = true;
                    reqItemNum = position;
                    waitPb.setVisibility(View.VISIBLE);
                    rootLL.setVisibility(View.INVISIBLE);
                }
            }
        } else if (adapterView == additionalList)
            if (MainActivity.checker != null) {
                if (checkState) {
                    if (!startCheck()) {
                        MainActivity.checker.buyItem(parentActivity, NewChecker.additionalList.get(position).sku);
                    }
                    dismiss();
                } else {
                    request = true;
                    // The 64 offset marks the additional list, so position 3 is stored as 67 and
                    // read back as additionalList.get(3).
                    reqItemNum = position + 64;
                    waitPb.setVisibility(View.VISIBLE);
                    rootLL.setVisibility(View.INVISIBLE);
                }
            }

    }

}
