/*
 * Shows an explanation screen for a permission requested by bit flags in the
 * "ask_permission_command" extra, then sends the user to the matching system screen when they
 * press proceed. The layout is chosen from the flags. The proceed button acts on every flag set,
 * and both buttons close the activity afterwards.
 */
package com.belnevo.toucher.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.belnevo.toucher.Constants;
import com.belnevo.toucher.Operations;
import com.belnevo.toucher.Rchooser;
import com.belnevo.toucher.RunAppActivity;
import com.belnevo.toucher.standout.DeviceAdminSample;

import net.grandcentrix.tray.TrayAppPreferences;

public class AskPermissionActivity extends Activity{
    private Activity thisActivity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        thisActivity=this;

        Intent intent= getIntent();
        // Without the extra there is no request to explain, so the activity closes at once.
        if(!intent.hasExtra("ask_permission_command")){
            finish();
            return;
        }

        int what=intent.getIntExtra("ask_permission_command",0);
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            final boolean canDrawFloat = Settings.canDrawOverlays(thisActivity);

            // When exactly the admin flag is requested but overlay drawing is not yet allowed, the
            // overlay request is asked instead. For example, an admin request on a device without
            // overlay permission shows overlay_ask and opens the overlay settings.
            if (!canDrawFloat&&what==Constants.ASK_PERMISSION_ADMIN){
                what=Constants.ASK_PERMISSION_OVERLAY;
            }
        }
        // what may be reassigned above, so a copy is kept for the click listener, which can only
        // capture effectively final locals.
        int finalWhat = what;
        // Each matching flag replaces the previous content view, so with several flags the last
        // matching check wins: an accessibility and overlay request shows overlay_ask, yet proceed
        // still handles both.
        if((what&Constants.ASK_PERMISSION_ACCESSIBILITY)>0)setContentView(Rchooser.getLayoutR("accessibility_ask"));
        if((what&Constants.ASK_PERMISSION_ADMIN)>0)setContentView(Rchooser.getLayoutR("admin_ask"));
        if((what&Constants.ASK_PERMISSION_USTATS)>0)setContentView(Rchooser.getLayoutR("ustats_ask"));
        if((what&Constants.ASK_PERMISSION_OVERLAY)>0)setContentView(Rchooser.getLayoutR("overlay_ask"));
        if((what&Constants.ASK_PERMISSION_MIUI_OVERLAY)>0)setContentView(Rchooser.getLayoutR("overlay_miui_ask"));
        // For the flash flag on Android M and later, RunAppActivity is started with the
        // "cameraPerm" marker only when the system says a rationale for the camera permission
        // should be shown.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M&&(what&Constants.ASK_PERMISSION_FLASH)>0)if(shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)){
            Intent cameraIntent=new Intent(this, RunAppActivity.class);
            cameraIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            cameraIntent.putExtra("package","cameraPerm");
            startActivity(cameraIntent);
        }

        // Every layout used here has ask_back; ask_proceed may be missing. Without a layout (the
        // camera bit alone, or no known bit) there is nothing to explain, so the screen closes.
        Button back=(Button)findViewById(Rchooser.getIdR("ask_back"));
        if(back==null){
            finish();
            return;
        }
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        Button proceed=(Button)findViewById(Rchooser.getIdR("ask_proceed"));
        if(proceed!=null)proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flags are tested independently, so a combined request starts each matching
                // settings screen in turn before the activity finishes.
                if((finalWhat &Constants.ASK_PERMISSION_ACCESSIBILITY)>0)new AccessibilityAdmin().callAccessibility(thisActivity);
                if((finalWhat &Constants.ASK_PERMISSION_ADMIN)>0) {
                    ComponentName mDeviceAdminSample = new ComponentName(thisActivity, DeviceAdminSample.class);
                    Intent intent = new Intent(android.app.admin.DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    intent.putExtra(android.app.admin.DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdminSample);
                    startActivityForResult(intent, 0);
                }
                if((finalWhat &Constants.ASK_PERMISSION_USTATS)>0) {
                    Intent i=new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    thisActivity.startActivity(i);
                }
                if((finalWhat &Constants.ASK_PERMISSION_OVERLAY)>0) {
                    Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + AskPermissionActivity.this.getPackageName()));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AskPermissionActivity.this.startActivity(i);
                }
                if((finalWhat &Constants.ASK_PERMISSION_MIUI_OVERLAY)>0){
                    Operations.openAppSettings(thisActivity);
                    // Records that the MIUI overlay screen was opened, in the app's Tray
                    // preferences under "miui_checked".
                    new TrayAppPreferences(thisActivity).put("miui_checked",true);
                }
                finish();
            }
        });
    }
}
