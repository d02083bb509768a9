/*
 * Shows a reset dialog with options and actions checkboxes; the caller reads their state through
 * getOptions and getActions. onCreateDialog inflates dialog_reset with the MyDialogTheme style and
 * builds only a title and a positive button, from headId, yesId and yesClick. Each time the
 * fragment starts, onStart refreshes the checkboxes from live system state: accessibility for
 * options, device admin for actions, and usage-stats and overlay permission for the other two when
 * they are set.
 */
package com.belnevo.toucher.dialog;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.belnevo.toucher.Rchooser;
import com.belnevo.toucher.UStats;
import com.belnevo.toucher.permissions.AccessibilityAdmin;
import com.belnevo.toucher.standout.DeviceAdminSample;

public class ResetDialog extends DialogFragment{

	String LOG_TAG = getClass().getSimpleName();
	int yesId = android.R.string.ok;
	int noId = android.R.string.cancel;
	/**
	 * Title string id; setHeadId replaces it before the dialog is shown.
	 */
	int headId = Rchooser.getStringR("dialog_reset_head");
	int textId = -1;
	/**
	 * Passed straight to the positive button, so null gives a button that only closes the dialog.
	 */
	DialogInterface.OnClickListener yesClick = null; 
	DialogInterface.OnClickListener noClick = null;

	public void setTextId(int textId) {
		this.textId = textId;
	}
	public void setHeadId(int headId) {
		this.headId = headId;
	}
	public void setNoId(int noId) {
		this.noId = noId;
	}
	public void setYesId(int yesId) {
		this.yesId = yesId;
	}
	CheckBox ustats;
	CheckBox options;
	CheckBox actions;
	CheckBox overlay;

	public void setYesClick(DialogInterface.OnClickListener yesClick ) {
		this.yesClick = yesClick;
	} 
	public void setNoClick(DialogInterface.OnClickListener noClick ) {
		this.noClick = noClick;
	}
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(Rchooser.getLayoutR("dialog_reset"), null, false);
		options = (CheckBox) view.findViewById(Rchooser.getIdR("cbOptions"));
		actions = (CheckBox) view.findViewById(Rchooser.getIdR("cbActions"));


		AlertDialog.Builder bldr = new AlertDialog.Builder(getActivity()
				, Rchooser.getStyleR("MyDialogTheme")
				);


		bldr.setTitle(getString(headId));
		bldr.setView(view);
		bldr.setPositiveButton(yesId, yesClick);
		return bldr.create();
	}
	/**
	 * Returns false until onCreateDialog has found the checkbox.
	 */
	public boolean getOptions(){
		if (options != null) {
			return options.isChecked();
		}
		return false;
	}
	public boolean getActions(){
		if (actions != null) {
			return actions.isChecked();
		}
		return false;
	}
	
	DevicePolicyManager mDPM;
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
	
	/**
	 * Runs on each start, so the boxes show the current state again after the user returns from a
	 * settings screen.
	 */
	@Override
    public void onStart() {
        super.onStart();
        // Actions shows whether DeviceAdminSample is an active admin; this runs only when mDPM is
        // set.
        if (mDPM != null)
	        if (actions != null)
				actions.setChecked(new AccessibilityAdmin().isActiveAdmin(mDPM, 
						new ComponentName(getActivity(), DeviceAdminSample.class)));
        // The usage-stats box is refreshed only while it is not GONE.
        if ((ustats != null) && (ustats.getVisibility() != View.GONE))	
			ustats.setChecked(UStats.isUStatsGranted(getActivity())); 
		if (options != null)
			options.setChecked(new AccessibilityAdmin().isAccessibilityEnabled(getActivity()));
		if (overlay != null) {
			// canDrawOverlays exists from Android M on; on older versions the overlay box is left
			// as it is.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				overlay.setChecked(Settings.canDrawOverlays(getActivity())); 
		}
    }
}
