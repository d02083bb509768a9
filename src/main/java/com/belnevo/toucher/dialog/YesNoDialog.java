/*
 * Shows a two-button confirmation dialog. The caller sets the title, the message and the button
 * labels as string resource ids before showing it. onCreateDialog reads these fields once and
 * passes the click listeners straight to the AlertDialog builder.
 */
package com.belnevo.toucher.dialog;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belnevo.toucher.Rchooser;

public class YesNoDialog extends DialogFragment {

   int yesId = android.R.string.ok;
   int noId  = android.R.string.cancel;
   int headId = Rchooser.getStringR("dialog_delete_playlist");
   
   /**
    * This field starts at -1, which is not a resource id, so setTextId must be called before the
    * dialog is created.
    */
   int    textId = -1;

   DialogInterface.OnClickListener yesClick = null;
   DialogInterface.OnClickListener  noClick = null;

   public void setTextId(int textId) {this.textId = textId;}
   public void setHeadId(int headId) {this.headId = headId;}
   public void setNoId(int noId) {this.noId = noId;}
   public void setYesId(int yesId) {this.yesId = yesId;}

   public void setYesClick(DialogInterface.OnClickListener yesClick) {this.yesClick=yesClick;}
   public void setNoClick (DialogInterface.OnClickListener noClick)   {this.noClick=noClick;}

   @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
    LayoutInflater inflater = getActivity().getLayoutInflater();
    View view = inflater.inflate(Rchooser.getLayoutR("dialog_yes_no"), null, false);
    
    TextView tvData = (TextView) view.findViewById(Rchooser.getIdR("dialog_yes_no_tv_data"));
    tvData.setText(textId);

    AlertDialog.Builder bldr = new AlertDialog.Builder(getActivity());

    bldr.setTitle(getString(headId));
    bldr.setView(view);

     // A null listener still leaves the button usable, because an AlertDialog dismisses itself
     // after any button press.
     bldr.setPositiveButton(yesId, yesClick);
     bldr.setNegativeButton(noId, noClick);

    return bldr.create();
   }


 @Override
 public void onDismiss(DialogInterface dialog) {
	super.onDismiss(dialog);
 }

}
