/*
 * Builds a plain alert whose title and message are looked up by name through Rchooser, with one OK
 * button; it keeps no state, so a recreated fragment rebuilds the same dialog.
 */
package com.belnevo.toucher.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.belnevo.toucher.Rchooser;

/**
 * Warns that a known purchase cracking tool is running on the device.
 */
public class AaarghDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder bldr = new AlertDialog.Builder(getActivity());
        bldr.setTitle(Rchooser.getStringR("dialog_aaargh_title"));
        bldr.setMessage(Rchooser.getStringR("dialog_aaargh_message"));
        // A null listener means OK only dismisses the dialog.
        bldr.setPositiveButton(android.R.string.ok, null);
        return bldr.create();
    }
}
