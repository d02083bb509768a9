/*
 * Dialog fragment for feedback settings: a seek bar for vibration length and four checkboxes that
 * turn vibration and sound on or off for taps and for moves. onCreateDialog snapshots the five
 * current values from PrefGetter. Each checkbox toggle and each finished drag is then written to
 * TrayAppPreferences at once and announced by an update-settings broadcast naming the key. Ending
 * a drag also vibrates for the chosen length as a preview. OK just dismisses; Cancel, back or an
 * outside touch runs restore, which writes back every snapshotted value the controls no longer
 * match.
 */
package com.belnevo.toucher.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnevo.toucher.Constants;
import com.belnevo.toucher.Rchooser;
import com.belnevo.toucher.Utilities;

import net.grandcentrix.tray.TrayAppPreferences;

public class VibroSoundDialog extends DialogFragment{
	
	/**
	 * Values at opening time; restore compares the controls against these and rewrites the ones
	 * that differ.
	 */
	boolean soundTap;
	boolean soundMove;
	boolean vibroTap;
	boolean vibroMove;
	int vibroLength;
	// Cancel's restore, also run when the back key or a touch outside cancels the dialog.
	DialogInterface.OnClickListener restore;
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		vibroLength = PrefGetter.getInstance(getActivity()).getVibroPower();
		soundTap = PrefGetter.getInstance(getActivity()).getSoundTap();
		soundMove = PrefGetter.getInstance(getActivity()).getSoundMove();
		vibroTap = PrefGetter.getInstance(getActivity()).getVibroTap();
		vibroMove = PrefGetter.getInstance(getActivity()).getVibroMove();
		
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    final View view = inflater.inflate(Rchooser.getLayoutR("dialog_vibro"), null, false);
	    
	    // Each progress step is 10 ms of vibration
	    final SeekBar sbPower = (SeekBar)view.findViewById(Rchooser.getIdR("sbPower"));
	    final TextView tvPower = (TextView)view.findViewById(Rchooser.getIdR("tvPowerPerc"));
	    // Max 15 gives 0 to 150 ms in 10 ms steps; a stored 60 maps to progress 6.
	    sbPower.setMax(15);
	    sbPower.setProgress(vibroLength / 10);
	    // The label shows the stored length itself. A value off the 10 ms grid, such as 45, shows
	    // "45 ms" while the bar sits at 40, so restore rewrites it on Cancel even if it was never
	    // touched.
	    tvPower.setText(vibroLength + " ms");

	    // Checked states are set before the listener is attached below, so filling in the opening
	    // values writes nothing and sends no broadcast.
	    final CheckBox cbVibroTap = (CheckBox)view.findViewById(Rchooser.getIdR("cbVibroTap"));
	    cbVibroTap.setChecked(vibroTap);
	    final CheckBox cbVibroMove = (CheckBox)view.findViewById(Rchooser.getIdR("cbVibroMove"));
	    cbVibroMove.setChecked(vibroMove);
	    final CheckBox cbSoundTap = (CheckBox)view.findViewById(Rchooser.getIdR("cbSoundTap"));
	    cbSoundTap.setChecked(soundTap);
	    final CheckBox cbSoundMove = (CheckBox)view.findViewById(Rchooser.getIdR("cbSoundMove"));
	    cbSoundMove.setChecked(soundMove);
	    
	    
	    CompoundButton.OnCheckedChangeListener chkListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Each of the four checkboxes maps to its own preference key; the box's
					// current state is stored and broadcast immediately.
					String key = null;
				if(buttonView == cbVibroTap){
					key = Utilities.getPreferenceKey(getActivity(), "preference_key_use_vibration_tap");
				}else if(buttonView == cbVibroMove){
					key = Utilities.getPreferenceKey(getActivity(), "preference_key_use_vibration");
				}else if (buttonView == cbSoundTap){
					key = Utilities.getPreferenceKey(getActivity(), "preference_key_use_sound_tap");
				}else if(buttonView == cbSoundMove){
					key = Utilities.getPreferenceKey(getActivity(), "preference_key_use_sound");
				}
				if(key != null){
					new TrayAppPreferences(getActivity()).put(key, buttonView.isChecked());
					sendMessageUpdateSetting(key);
				}
			}
		};
		
		cbVibroTap.setOnCheckedChangeListener(chkListener);
		cbVibroMove.setOnCheckedChangeListener(chkListener);
		cbSoundTap.setOnCheckedChangeListener(chkListener);
		cbSoundMove.setOnCheckedChangeListener(chkListener);
	    
	    AlertDialog.Builder bldr = new AlertDialog.Builder(getActivity());
	    bldr.setTitle(getString(Rchooser.getStringR("pref_vibro_head")));
	    bldr.setView(view);
	    // Every change is already stored, so OK only closes the dialog.
	    bldr.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	    	
	        public void onClick(DialogInterface dialog, int which) {
	        	dismiss();
	        	
	        }
	    });
	    // Cancel restores the values the dialog was opened with
	    restore = new DialogInterface.OnClickListener() {
	    	
	        public void onClick(DialogInterface dialog, int which) {
	        	// The length is compared as progress * 10, the inverse of the mapping used to
	        	// place the bar.
	        	if((sbPower.getProgress() * 10) != vibroLength){
		        	String key = Utilities.getPreferenceKey(getActivity(), "preference_key_vibration_power");
		        	new TrayAppPreferences(getActivity()).put(key, vibroLength);
		        	sendMessageUpdateSetting(key);
	        	}
	           	
	           	// Each checkbox is compared directly against its opening value; a box toggled
	           	// twice matches again, so nothing is written for it.
	           	if(cbSoundMove.isChecked() != soundMove){
		           	String key = Utilities.getPreferenceKey(getActivity(), "preference_key_use_sound");
		           	new TrayAppPreferences(getActivity()).put(key, soundMove);
		           	sendMessageUpdateSetting(key);
			    }
	           	
	           	if(cbSoundTap.isChecked() != soundTap){
		           	String key = Utilities.getPreferenceKey(getActivity(), "preference_key_use_sound_tap");
		           	new TrayAppPreferences(getActivity()).put(key, soundTap);
		           	sendMessageUpdateSetting(key);
			    }
	           	
	           	if(cbVibroMove.isChecked() != vibroMove){
		           	String key = Utilities.getPreferenceKey(getActivity(), "preference_key_use_vibration");
		        	new TrayAppPreferences(getActivity()).put(key, vibroMove);
		        	sendMessageUpdateSetting(key);
			    }
	           	
	           	if(cbVibroTap.isChecked() != vibroTap){
		           	String key = Utilities.getPreferenceKey(getActivity(), "preference_key_use_vibration_tap");
		        	new TrayAppPreferences(getActivity()).put(key, vibroTap);
		        	sendMessageUpdateSetting(key);
		           	
			    }

	        }
	    };
	    bldr.setNegativeButton(android.R.string.no, restore);
	    
	    SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				String key = null;
				if(seekBar == sbPower){
					key = Utilities.getPreferenceKey(getActivity(), "preference_key_vibration_power");
				}
				
				if(key != null){
			    	new TrayAppPreferences(getActivity()).put(key, (seekBar.getProgress() * 10));
			    	sendMessageUpdateSetting(key);
				}
				// Vibrates for the newly chosen number of milliseconds so the user feels the
				// setting; at progress 0 the call asks for a zero-length vibration.
				Vibrator mVibrator = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
				mVibrator.vibrate(seekBar.getProgress() * 10);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The label follows the drag live, but storing waits for onStopTrackingTouch.
				if(seekBar == sbPower){
					tvPower.setText((progress * 10)  + " ms");
				}
				
			}
		}; 
		sbPower.setOnSeekBarChangeListener(listener);
	    
	    return bldr.create();
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Treats any cancel like pressing the negative button, so the opening values come back
		// however the dialog is closed without OK.
		restore.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
	
	/**
	 * Sends the update-settings command on this action with the changed preference key as subtype,
	 * letting a receiver reload only that setting.
	 */
	protected void sendMessageUpdateSetting(String key){
		Intent cmdInt = new Intent("com.belnevo.toucher.command");
		cmdInt.setAction("com.belnevo.toucher.command");
		cmdInt.putExtra("command", Constants.SERVICE_COMMAND_UPDATE_SETTINGS);
		cmdInt.putExtra("subtype", key);
		getActivity().sendBroadcast(cmdInt);
	}
}
