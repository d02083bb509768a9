/*
 * Shows a non-cancelable message dialog with one OK button, built from the dialog_yes_no layout.
 * Callers set the title and message string ids, an optional Runnable and an optional button
 * listener before showing it. onCreateDialog reads those fields, and onSaveInstanceState stores
 * the two ids so a re-created dialog restores them first.
 */
package com.belnevo.toucher.dialog;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belnevo.toucher.Rchooser;

public class ThanksDialog extends DialogFragment 
{
  /**
   * Both defaults are string resource ids that Rchooser looks up by name; setHeadId and setTextId
   * replace them.
   */
  private int textId =  Rchooser.getStringR("dialog_thanks_message");
  private int headId = Rchooser.getStringR("dialog_thanks_title");
  private Runnable okRun = null;
  private DialogInterface.OnClickListener listener = null;

  /**
   * Run after dialog closed
   * @param okRun - Runnable
   */
  public void setOkRun(Runnable okRun) {this.okRun=okRun;}

  public void setHeadId(int headId) {this.headId=headId;}

  public void setTextId(int textId) {this.textId=textId;}

  public void setOknButtonListener(DialogInterface.OnClickListener listener) {this.listener=listener;}

   @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) 
   {
     // Saved ids take priority over the field values, and a missing key falls back to the current
     // field.
     if(savedInstanceState!=null){
         headId = savedInstanceState.getInt("head",headId);
         textId = savedInstanceState.getInt("body",textId);
     }
   
     LayoutInflater inflater = getActivity().getLayoutInflater();
     View                   view = inflater.inflate(Rchooser.getLayoutR("dialog_yes_no"), null, false);
     
     String textData = getResources().getString(this.textId);
     
     TextView    tvData = (TextView) view.findViewById(Rchooser.getIdR("dialog_yes_no_tv_data"));
     tvData.setText(textData);

     // With cancel turned off, back presses and outside taps leave it open, so the OK button is
     // the only way out.
     this.setCancelable(false);
     AlertDialog.Builder bldr = new AlertDialog.Builder(getActivity());

     bldr.setTitle(headId);
     bldr.setView(view);

     // A supplied listener replaces the default handler entirely, so okRun is then never posted.
     // The default handler dismisses first and then posts okRun to a Handler on the current
     // thread, so okRun runs after the click returns.
     bldr.setPositiveButton(android.R.string.ok, (listener==null)? new DialogInterface.OnClickListener() {
	   @Override
	   public void onClick(DialogInterface dialog, int which) {
         dismiss();
         if(okRun!=null) new Handler().post(okRun);
	 
      }} : listener );

     return bldr.create();
   }



   @Override
   public void onDismiss(DialogInterface dialog) {
	super.onDismiss(dialog);
  }

  
   @Override
   public void onSaveInstanceState(Bundle outState) {
    outState.putInt("head", this.headId);
    outState.putInt("body", this.textId);
    super.onSaveInstanceState(outState);
    
   }
}
