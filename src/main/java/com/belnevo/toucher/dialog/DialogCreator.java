/*
 * Asks MainActivity to show or hide one of its dialogs by starting it with a fixed action and an
 * integer extra under the same key. Each method sends exactly one bit, and the values match the
 * bits that Dialoger.chooseAndCreate tests: 1 rate with stars, 2 rate without stars, 4 rate
 * dismiss, 8 and 16 lack-of-internet show and dismiss, 32 thanks for buying, 128 thanks for
 * donating, 256 thanks for rating, 512 the AaarghDialog. The methods keep no state and can be
 * called in any order.
 */
package com.belnevo.toucher.dialog;

import android.content.Context;
import android.content.Intent;
import android.util.AndroidRuntimeException;

import com.belnevo.toucher.MainActivity;

public class DialogCreator {
	public static void StartAaargh(Context context) {
		// An AndroidRuntimeException from startActivity, such as the one raised when a
		// non-Activity context starts an activity without FLAG_ACTIVITY_NEW_TASK, is caught and
		// dropped, so the caller gets no signal that nothing was shown.
		try {
			Intent intent = new Intent(context, MainActivity.class);
			// REORDER_TO_FRONT brings an existing MainActivity instance to the front instead of
			// stacking a new one, so the command reaches the instance already in the task.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.setAction("com.belnevo.toucher.activity_command");
			intent.putExtra("com.belnevo.toucher.activity_command", 512);
			context.startActivity(intent);
		} catch (AndroidRuntimeException e) {}
	}
	public static void StartLackOfInternet(Context context) {
		try {
			Intent intent = new Intent(context, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.setAction("com.belnevo.toucher.activity_command");
			intent.putExtra("com.belnevo.toucher.activity_command", 8);
			context.startActivity(intent);
		} catch (AndroidRuntimeException e) {}
	}
	public static void StopLackOfInternet(Context context) {
		try {
			Intent intent = new Intent(context, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.setAction("com.belnevo.toucher.activity_command");
			intent.putExtra("com.belnevo.toucher.activity_command", 16);
			context.startActivity(intent);
		} catch (AndroidRuntimeException e) {}
	}
	public static void StartThanksForBuying(Context context) {
		try {
			Intent intent = new Intent(context, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.setAction("com.belnevo.toucher.activity_command");
			intent.putExtra("com.belnevo.toucher.activity_command", 32);
			context.startActivity(intent);
		} catch (AndroidRuntimeException e) {}
	}
	public static void StartThanksForDonating(Context context) {
		try {
			Intent intent = new Intent(context, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.setAction("com.belnevo.toucher.activity_command");
			intent.putExtra("com.belnevo.toucher.activity_command", 128);
			context.startActivity(intent);
		} catch (AndroidRuntimeException e) {}
	}
	public static void StartThanksForRating(Context context) {
		try {
			Intent intent = new Intent(context, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.setAction("com.belnevo.toucher.activity_command");
			intent.putExtra("com.belnevo.toucher.activity_command", 256);
			context.startActivity(intent);
		} catch (AndroidRuntimeException e) {}
	}
	public static void StartRate(Context context) {
    	try {
	    	// Sends bit 1, which chooseAndCreate turns into rateDialog with showStars true.
	    	Intent i = new Intent(context, MainActivity.class);
	    	i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    	i.setAction("com.belnevo.toucher.activity_command");
	    	i.putExtra("com.belnevo.toucher.activity_command", 1);
        	context.startActivity(i);
    	} catch (AndroidRuntimeException e) {}
	}
	public static void StartSupport(Context context) {
    	try {
	    	// Sends bit 2, which opens the same rate dialog as StartRate but with showStars false.
	    	Intent i = new Intent(context, MainActivity.class);
	    	i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    	i.setAction("com.belnevo.toucher.activity_command");
	    	i.putExtra("com.belnevo.toucher.activity_command", 2);
        	context.startActivity(i);
    	} catch (AndroidRuntimeException e) {}
	}
	public static void StopRate(Context context) {
    	try {
	    	Intent i = new Intent(context, MainActivity.class);
	    	i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    	i.setAction("com.belnevo.toucher.activity_command");
	    	i.putExtra("com.belnevo.toucher.activity_command", 4);
        	context.startActivity(i);
    	} catch (AndroidRuntimeException e) {}
	}
}
