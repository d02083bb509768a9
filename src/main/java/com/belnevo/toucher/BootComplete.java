/*
 * Boot receiver that restarts the stick service after device start-up, but only when setup is in
 * state 1 and the autostart preference is on. It keeps a rolling pair of earlier boot timestamps
 * in Tray preferences. If the older of the two is under ten minutes before the current boot, it
 * switches autostart off instead of starting the service, so a run of quick reboots stops
 * relaunching it.
 */
package com.belnevo.toucher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belnevo.toucher.checker.Setup;

import net.grandcentrix.tray.TrayAppPreferences;

public class BootComplete extends BroadcastReceiver {
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Seeds the shared context that Rchooser's resource lookups use, before getStringR is
		// called below.
		if(Rchooser.mContext == null) Rchooser.mContext = context;
		if(Setup.getSetupState(context) == 1) {
	        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
	        	if(new TrayAppPreferences(context).getBoolean(context.getString(Rchooser.getStringR("preference_key_autostart")), false)) {
	        		// Keeps the last two boot times; if three boots happen within 10 minutes, autostart is turned off
		        	String[] time = new TrayAppPreferences(context).getString("boot_time", "0:0").split(":");
		        	long olderBootTime = Long.parseLong(time[0]);
		        	long lastBootTime = Long.parseLong(time[1]);
		        	long now = System.currentTimeMillis();
		        	// Shifts the window so that stored "A:B" becomes "B:now". Example: boots at 0,
		        	// 4 and 8 minutes store "0:t0", then "t0:t4", and on the third boot 8 - 0 = 8
		        	// minutes is under 600000 ms, so autostart is cleared.
		        	new TrayAppPreferences(context).put("boot_time", lastBootTime+":"+now);
		        	if(now-olderBootTime < 600000) {
		        		new TrayAppPreferences(context).put(context.getString(Rchooser.getStringR("preference_key_autostart")), false);
		        	} else {
			            Intent cmdInt = new Intent(context, StickService.class);
			            // Sends the command through the shared SERVICE_COMMAND action, with the
			            // code in the command extra defined in Constants.
			            cmdInt.setAction(Constants.SERVICE_COMMAND);
			            cmdInt.putExtra(Constants.SERVICE_EXTRA_COMMAND, Constants.SERVICE_COMMAND_CREATE_STRICT);
			            context.startService(cmdInt);
		        	}
	        	}
	        }            	
		}
	}
}
