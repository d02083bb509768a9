/*
 * Dialog fragment that lets the user adjust three size percentages (stick, hint and hint icon)
 * with seek bars, applying each change as soon as a drag ends. onCreateDialog snapshots the
 * current sizes from PrefGetter into the fields. Each finished drag writes the new value to
 * TrayAppPreferences and broadcasts an update-settings command naming the changed key. OK only
 * dismisses, since changes are already stored; Cancel, back or an outside touch runs restore,
 * which writes back the snapshotted sizes for any bar that no longer matches them.
 */
package com.belnevo.toucher.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnevo.toucher.Constants;
import com.belnevo.toucher.Rchooser;
import com.belnevo.toucher.Utilities;

import net.grandcentrix.tray.TrayAppPreferences;

public class SizeDialog  extends DialogFragment{
	
	/**
	 * Opening values in percent, captured in onCreateDialog; restore compares the bars against
	 * them and writes them back when they differ.
	 */
	int hintDefSize;
	int stickDefSize;
	int iconDefSize;
	// Cancel's restore, also run when the back key or a touch outside cancels the dialog.
	DialogInterface.OnClickListener restore;
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		stickDefSize = PrefGetter.getInstance(getActivity()).getStickSize();
		hintDefSize = PrefGetter.getInstance(getActivity()).getHintSize();
		iconDefSize = PrefGetter.getInstance(getActivity()).getHintIconSize();
		
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    final View view = inflater.inflate(Rchooser.getLayoutR("dialog_size"), null, false);
	    
	    // Each progress step is 10%, starting at 50%
	    final SeekBar sbStick = (SeekBar)view.findViewById(Rchooser.getIdR("sbStickSize"));
	    final TextView tvStick = (TextView)view.findViewById(Rchooser.getIdR("tvStickPerc"));
	    // Max 25 gives 50% to 300% in 10% steps; a stored 120 maps to progress (120 - 50) / 10 =
	    // 7.
	    sbStick.setMax(25);
	    sbStick.setProgress((stickDefSize - 50) / 10);
	    // The label shows the stored value itself and is set by hand, because the listener is
	    // attached only later and does not fire for this setProgress.
	    tvStick.setText(stickDefSize + "%");
	    
	    final SeekBar sbHint = (SeekBar)view.findViewById(Rchooser.getIdR("sbHintSize"));
	    final TextView tvHint = (TextView)view.findViewById(Rchooser.getIdR("tvHintPerc"));
	    sbHint.setMax(25);
	    sbHint.setProgress((hintDefSize - 50) / 10);
	    tvHint.setText(hintDefSize + "%");
	    
	    final SeekBar sbIcon = (SeekBar)view.findViewById(Rchooser.getIdR("sbIconSize"));
	    final TextView tvIcon = (TextView)view.findViewById(Rchooser.getIdR("tvIconPerc"));
	    // The icon bar stops at progress 15, which is 200%.
	    sbIcon.setMax(15);
	    sbIcon.setProgress((iconDefSize - 50) / 10);
	    tvIcon.setText(iconDefSize + "%");
	  
	    AlertDialog.Builder bldr = new AlertDialog.Builder(getActivity());
	    bldr.setTitle(getString(Rchooser.getStringR("pref_size_head")));
	    bldr.setView(view);
	    // Sizes are saved at the end of each drag, so OK has nothing left to write.
	    bldr.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	    	
	        public void onClick(DialogInterface dialog, int which) {
	        	dismiss();
	        	
	        }
	    });
	    // Cancel restores the sizes the dialog was opened with
	    restore = new DialogInterface.OnClickListener() {
	    	
	        public void onClick(DialogInterface dialog, int which) {
	        	// Progress converts back as progress * 10 + 50. A stored size off the 10% grid,
	        	// such as 125, sits at progress 7 (120), so it is written back and rebroadcast
	        	// here even if the bar was never moved.
	        	if((sbStick.getProgress() * 10) + 50 != stickDefSize){
	        		String key = Utilities.getPreferenceKey(getActivity(), "preference_key_stick_size");
		        	new TrayAppPreferences(getActivity()).put(key, stickDefSize);
		        	sendMessageUpdateSetting(key);
	        	}
	        	
	        	if((sbHint.getProgress() * 10) + 50 != hintDefSize){
	        		String key = Utilities.getPreferenceKey(getActivity(), "preference_key_hint_size");
		        	new TrayAppPreferences(getActivity()).put(key, hintDefSize);
		        	sendMessageUpdateSetting(key);
	        	}
	        	
	        	if((sbIcon.getProgress() * 10) + 50 != iconDefSize){
	        		String key = Utilities.getPreferenceKey(getActivity(), "preference_key_hint_icon_size");
		        	new TrayAppPreferences(getActivity()).put(key, iconDefSize);
		        	sendMessageUpdateSetting(key);
	        		
	        	}
	        	
	        }
	    };
	    bldr.setNegativeButton(android.R.string.no, restore);
	    
	    SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Writing only when a drag ends, not on every progress change, stores and
				// broadcasts once per gesture.
				String key = null;
				if(seekBar == sbStick){
					key = Utilities.getPreferenceKey(getActivity(), "preference_key_stick_size");
				}else if(seekBar == sbHint){
					key = Utilities.getPreferenceKey(getActivity(), "preference_key_hint_size");
				}else if (seekBar == sbIcon){
					key = Utilities.getPreferenceKey(getActivity(), "preference_key_hint_icon_size");
				}
				
				if(key != null){
			    	new TrayAppPreferences(getActivity()).put(key, (seekBar.getProgress() * 10 + 50));
			    	sendMessageUpdateSetting(key);
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only the label follows the drag; nothing is stored until onStopTrackingTouch.
				if(seekBar == sbStick){
					tvStick.setText((progress * 10 + 50) + "%");
				}else if(seekBar == sbHint){
					tvHint.setText((progress * 10 + 50) + "%");
				}else if (seekBar == sbIcon){
					tvIcon.setText((progress * 10 + 50) + "%");
				}
				
			}
		}; 
		sbStick.setOnSeekBarChangeListener(listener);
		sbHint.setOnSeekBarChangeListener(listener);
		sbIcon.setOnSeekBarChangeListener(listener);
	    
	    return bldr.create();
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Relies on restore having been set in onCreateDialog, which runs before the dialog is
		// shown and can be cancelled.
		restore.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
	
	/**
	 * Broadcasts the update-settings command with the changed preference key as subtype, so a
	 * receiver for this action can reload just that setting.
	 */
	protected void sendMessageUpdateSetting(String key){
		Intent cmdInt = new Intent("com.belnevo.toucher.command");
		cmdInt.setAction("com.belnevo.toucher.command");
		cmdInt.putExtra("command", Constants.SERVICE_COMMAND_UPDATE_SETTINGS);
		cmdInt.putExtra("subtype", key);
		getActivity().sendBroadcast(cmdInt);
	}
}
