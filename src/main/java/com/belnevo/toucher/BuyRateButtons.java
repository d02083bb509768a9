/*
 * Wires the buy, rate, share and support buttons of a settings panel and keeps the buy button in
 * step with purchase state. setView must run first: it stores the activity and fragment manager
 * and finds the views by resource name through Rchooser. It also tints all four icons and
 * registers a listener on MainActivity.checker that switches the buy button between its buy and
 * donate look. A buy tap goes through buyClickFlow, which runs the checkAaargh scan of ps output,
 * running tasks and app processes against name lists from Setup and the checker. A match opens a
 * dialog instead of the shop.
 */
package com.belnevo.toucher;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belnevo.toucher.checker.NewChecker;
import com.belnevo.toucher.checker.Setup;
import com.belnevo.toucher.dialog.DialogCreator;
import com.belnevo.toucher.dialog.ItemListDialog;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class BuyRateButtons {

	static String LOG_TAG = BuyRateButtons.class.getSimpleName();
	private ImageButton btnBuy;
    private ImageButton btnRate;
    private ImageButton btnShare;
    private ImageButton btnSupport;
	Activity thisActivity;
    private FragmentManager fragmentManager;
    private TextView tvBuy;
    
    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }
	
    /**
     * Static so that stopRun and the state setters can reach the last shop dialog opened; each buy
     * tap that passes the scan and has a fragment manager replaces it.
     */
    static ItemListDialog shopDialog;
    
    public static void stopRun() {
    	if(shopDialog != null) shopDialog.stopRun();
    }
    
	public void setView(final Activity activity, FragmentManager fragmentManager, final ViewGroup view) {
    	thisActivity = activity;
        this.fragmentManager = fragmentManager;
    	
    	btnBuy = (ImageButton) view.findViewById(Rchooser.getIdR("buy_btn"));
        tvBuy = (TextView) view.findViewById(Rchooser.getIdR("pref_top_buy_txt"));
        if(MainActivity.checker != null) {
            // A new listener is added each time setView runs. On each query result it picks the
            // buy or donate look and then stops the shop dialog's run.
            MainActivity.checker.addQueryListener(new NewChecker.OnQueryFinished() {
				@Override
				public void queryResult(boolean isPrem) {
					if(isPrem) setButBuyToBought(activity);
					else setButBuyToBuy(activity);
					stopRun();
				}
            });
        }
        btnBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				buyClickFlow(activity);
			}
		});
        btnBuy.setOnLongClickListener(new View.OnLongClickListener() {
			// Returning true marks the long press as handled, so the plain click listener does not
			// also fire.
			@Override
			public boolean onLongClick(View v) {
				if(MainActivity.checker != null) MainActivity.checker.consume();
				return true;
			}
		});
        
        btnRate = (ImageButton) view.findViewById(Rchooser.getIdR("rate_btn"));
        btnRate.setOnClickListener(btnOnClickListener);
        
        btnShare = (ImageButton) view.findViewById(Rchooser.getIdR("share_btn"));
        btnShare.setOnClickListener(btnOnClickListener);
        
        btnSupport = (ImageButton) view.findViewById(Rchooser.getIdR("support_btn"));
        btnSupport.setOnClickListener(btnOnClickListener);	
        
		int color = Utilities.getDefaultSelectedColor(thisActivity);
        // LightingColorFilter(color, 0) multiplies each icon channel by the matching colour
        // channel and adds nothing. White areas therefore take the selected colour and black stays
        // black; a channel at 128 under a colour channel of 200 becomes about 100.
        ColorFilter filter = new LightingColorFilter(color, 0);
        btnBuy.getDrawable().setColorFilter(filter);
        btnRate.getDrawable().setColorFilter(filter);
        btnShare.getDrawable().setColorFilter(filter);
        btnSupport.getDrawable().setColorFilter(filter);	
	}
	
    /**
     * Shared by rate, share and support. The ids come from Rchooser at run time, so the views are
     * told apart with an if chain that compares each id, not with a switch.
     */
    View.OnClickListener btnOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == Rchooser.getIdR("rate_btn")) {
               DialogCreator.StartRate(thisActivity);
            } else if (v.getId() == Rchooser.getIdR("share_btn")) {
            	shareTextUrl(thisActivity);
            } else if (v.getId() == Rchooser.getIdR("support_btn")) {
               DialogCreator.StartSupport(thisActivity);
            }
        }
    };
	
    /**
     * The null checks let this run before setView has found the views. If the shop dialog is
     * showing, its main part is made visible again.
     */
    public void setButBuyToBuy(Context context) {
		String tmp;
		tmp = context.getString(Rchooser.getStringR("buy_title_buy"));
		if(tvBuy != null) tvBuy.setText(tmp);
		if(btnBuy != null) {
			int color = Utilities.getDefaultSelectedColor(thisActivity);
			ColorFilter filter = new LightingColorFilter(color, 0);
			// The tint was set on the old drawable object, so it has to be applied again to the
			// new icon.
			btnBuy.setImageDrawable(context.getResources().getDrawable(Rchooser.getDrawableR("main_ic_buy")));
			btnBuy.getDrawable().setColorFilter(filter);
		}
        if(shopDialog != null && shopDialog.getVisible()) shopDialog.setMainVisible();
    }
    
    /**
     * Mirror of setButBuyToBuy with the donate title and icon, except that an open shop dialog
     * hides its main part.
     */
    public void setButBuyToBought(Context context) {
    	String tmp;
        tmp = context.getString(Rchooser.getStringR("buy_title_donate"));
		if(tvBuy != null) tvBuy.setText(tmp);
		if(btnBuy != null) {
			int color = Utilities.getDefaultSelectedColor(thisActivity);
			ColorFilter filter = new LightingColorFilter(color, 0);
			btnBuy.setImageDrawable(context.getResources().getDrawable(Rchooser.getDrawableR("main_ic_donate")));
			btnBuy.getDrawable().setColorFilter(filter);
        }
        if(shopDialog != null && shopDialog.getVisible()) shopDialog.setMainGone();
    }

	public void buyClickFlow(Activity activity) {
	    // The scan runs on every tap before the shop opens. Without a fragment manager, a tap that
	    // passes the scan shows nothing.
	    if(checkAaargh(activity)) {
    		DialogCreator.StartAaargh(activity);
    	} else if(fragmentManager != null) {
    		shopDialog = new ItemListDialog();
    		shopDialog.setParentActivity(activity);
    	    shopDialog.show(fragmentManager, "tag_item_list_dialog");
    	}

    }
    
    /**
     * Runs the ps command and returns every output line, including any header line. On IOException
     * it returns the lines read so far, which may be none.
     */
    public static ArrayList<String> ps() {
    	ArrayList<String> output = new ArrayList<String>();
    	   try {
    	       Process process = Runtime.getRuntime().exec("ps");

    	       // Get the input stream and read from it
    	       DataInputStream in = new DataInputStream(process.getInputStream());
    	       BufferedReader reader = new BufferedReader(new InputStreamReader(in));
    	       String tmp = reader.readLine(); 
    	       while(tmp != null) {
    	    	   output.add(tmp);
    	           tmp = reader.readLine(); 
    	       }
    	       in.close();
    	   }

    	   catch (IOException e) {
    	       e.printStackTrace();
    	   }
    	   return output;
    }
    
    /**
     * Each ps line, task and process name is matched by substring against every entry of both
     * Setup name lists and every package in checker.fatePkg. Any match sets the result to true,
     * but all sources are still scanned so that each hit is logged.
     */
    public static boolean checkAaargh(Context context) {
    	ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    	List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(Integer.MAX_VALUE); 
        List<ActivityManager.RunningAppProcessInfo> services = am.getRunningAppProcesses();
        List<String> tasksps = ps();
        Log.d(LOG_TAG, "Started check (" + task.size() + " tasks, " + services.size() + " services and " + tasksps.size() + " tasks from ps)");
        boolean tmpFlag = false;

        
        String tmp;
        for(int i = 0; i < tasksps.size(); i++) {
    		// Uses the text after the last space, the final column of a ps line. A line with no
    		// space yields the whole line, because lastIndexOf returns -1 and the substring then
    		// starts at 0.
    		Log.d(LOG_TAG, "Checking task from ps:" + tasksps.get(i).substring(tasksps.get(i).lastIndexOf(" ")+1));
    		for(int j = 0; j < Setup.aaarghsFate1.length; j++) {
    			// Joins the four parts at the same index. The loop runs to aaarghsFate1's length,
    			// so the other three arrays must have at least that many entries.
    			tmp = Setup.aaarghsFate1[j] + Setup.aaarghsFate2[j] + Setup.aaarghsFate3[j] + Setup.aaarghsFate4[j];
    			if(tasksps.get(i).substring(tasksps.get(i).lastIndexOf(" ")+1).contains(tmp)) {
    				Log.d(LOG_TAG, "Found task from ps known:" + tasksps.get(i).substring(tasksps.get(i).lastIndexOf(" ")+1));
    				tmpFlag = true;
    			}
    		}

    		for(int j = 0; j < Setup.aaarghsFree1.length; j++) {
    			tmp = Setup.aaarghsFree1[j] + Setup.aaarghsFree2[j] + Setup.aaarghsFree3[j] + Setup.aaarghsFree4[j];
    			if(tasksps.get(i).substring(tasksps.get(i).lastIndexOf(" ")+1).contains(tmp)) {
    				Log.d(LOG_TAG, "Found task from ps known:" + tasksps.get(i).substring(tasksps.get(i).lastIndexOf(" ")+1));
    				tmpFlag = true;
    			}
    		}
    		if(MainActivity.checker != null && MainActivity.checker.fatePkg != null) {
	    		for(int j = 0; j < MainActivity.checker.fatePkg.size(); j++) {
	    			if(tasksps.get(i).substring(tasksps.get(i).lastIndexOf(" ")+1).contains(MainActivity.checker.fatePkg.get(j))) {
	    				Log.d(LOG_TAG, "Found task from ps icon:" + tasksps.get(i).substring(tasksps.get(i).lastIndexOf(" ")+1));
	    				tmpFlag = true;
	    			}
	    		}
    		}
        }
        // All running tasks are requested, and only each task's base activity short component
        // string is matched.
        for(int i = 0; i < task.size(); i++) {
    		Log.d(LOG_TAG, "Checking task:" + task.get(i).baseActivity.toShortString());
    		for(int j = 0; j < Setup.aaarghsFate1.length; j++) {
    			tmp = Setup.aaarghsFate1[j] + Setup.aaarghsFate2[j] + Setup.aaarghsFate3[j] + Setup.aaarghsFate4[j];
    			if(task.get(i).baseActivity.toShortString().contains(tmp)) {
    				Log.d(LOG_TAG, "Found task known:" + task.get(i).baseActivity.toShortString());
    				tmpFlag = true;
    			}
    		}

    		for(int j = 0; j < Setup.aaarghsFree1.length; j++) {
    			tmp = Setup.aaarghsFree1[j] + Setup.aaarghsFree2[j] + Setup.aaarghsFree3[j] + Setup.aaarghsFree4[j];
    			if(task.get(i).baseActivity.toShortString().contains(tmp)) {
    				Log.d(LOG_TAG, "Found task known:" + task.get(i).baseActivity.toShortString());
    				tmpFlag = true;
    			}		
    		}
    		if(MainActivity.checker != null && MainActivity.checker.fatePkg != null) {
	    		for(int j = 0; j < MainActivity.checker.fatePkg.size(); j++) {
	    			if(task.get(i).baseActivity.toShortString().contains(MainActivity.checker.fatePkg.get(j))) {
	    				Log.d(LOG_TAG, "Found task icon:" + task.get(i).baseActivity.toShortString());
	    				tmpFlag = true;
	    			}
	    		}
    		}
        }
        
        // Running app process names are checked in the same three ways.
        for(int i = 0; i < services.size(); i++) {
    		Log.d(LOG_TAG, "Checking service:" + services.get(i).processName);
    		for(int j = 0; j < Setup.aaarghsFate1.length; j++) {
    			tmp = Setup.aaarghsFate1[j] + Setup.aaarghsFate2[j] + Setup.aaarghsFate3[j] + Setup.aaarghsFate4[j];
    			if(services.get(i).processName.contains(tmp)) {
    				Log.d(LOG_TAG, "Found service known:" + services.get(i).processName);
    				tmpFlag = true;
    			}
    		}

    		for(int j = 0; j < Setup.aaarghsFree1.length; j++) {
    			tmp = Setup.aaarghsFree1[j] + Setup.aaarghsFree2[j] + Setup.aaarghsFree3[j] + Setup.aaarghsFree4[j];
    			if(services.get(i).processName.contains(tmp)) { 
    				Log.d(LOG_TAG, "Found service known:" + services.get(i).processName);
    				tmpFlag = true;
    			}		
    		}
    		if(MainActivity.checker != null && MainActivity.checker.fatePkg != null) {
	    		for(int j = 0; j < MainActivity.checker.fatePkg.size(); j++) {
	    			if(services.get(i).processName.contains(MainActivity.checker.fatePkg.get(j))) {
	    				Log.d(LOG_TAG, "Found service icon:" + services.get(i).processName);
	    				tmpFlag = true;
	    			}
	    		}
    		}
        }
        Log.d(LOG_TAG, "Finished check");
        return tmpFlag;
    }
    
    /**
     * Sends a plain-text link to this app's store page, built from the package name, through the
     * system chooser. CLEAR_WHEN_TASK_RESET clears the chosen activity from this task when the
     * task is reset from the launcher.
     */
    public void shareTextUrl(Activity activity) {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        share.putExtra(Intent.EXTRA_SUBJECT, "Toucher");
        share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + activity.getApplicationInfo().packageName);

        activity.startActivity(Intent.createChooser(share, "Share link!"));
     }
    
}
