/*
 * Shows an explanation screen for one permission, chosen by an integer extra, and when the user
 * taps proceed it opens the system screen that grants that permission. onCreate reads the request
 * code and picks the matching layout. On Android 6.0 and later, an admin request becomes an
 * overlay request while drawing over other apps is not yet allowed. The final code is kept in
 * whatTo, so the proceed listener handles the same case the layout was chosen for.
 */
package com.belnevo.toucher;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.belnevo.toucher.standout.DeviceAdminSample;
import com.belnevo.toucher.permissions.AccessibilityAdmin;

import net.grandcentrix.tray.TrayAppPreferences;

public class AskPermissionActivity extends Activity {
    /**
     * Holds this activity so the anonymous click listeners can pass it where a Context or Activity
     * is needed.
     */
    private Activity thisActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        thisActivity = this;
        // whatTo is final so the anonymous proceed listener can capture it, while what stays
        // reassignable for the overlay swap below.
        final int whatTo;
        Intent intent = getIntent();
        if (!intent.hasExtra("ask_permission_command")) {
            finish();
        }
        int what = intent.getIntExtra("ask_permission_command", 0);
        // Settings.canDrawOverlays exists only from API 23, so below that the request code is used
        // as given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean overlay = Settings.canDrawOverlays(thisActivity);
            // Without overlay permission the admin request turns into an overlay request
            if (!overlay &&
                    (what == Constants.ASK_PERMISSION_ADMIN)) what = Constants.ASK_PERMISSION_OVERLAY;
        }
        whatTo = what;
        switch (whatTo) {
            case Constants.ASK_PERMISSION_ADMIN: // device admin
                // Each layout and view id is resolved from its resource name through Rchooser
                // rather than from compiled R constants.
                setContentView(Rchooser.getLayoutR("admin_ask"));
                break;
            case Constants.ASK_PERMISSION_ACCESSIBILITY: // accessibility
                setContentView(Rchooser.getLayoutR("accessibility_ask"));
                break;
            case Constants.ASK_PERMISSION_USTATS: // usage stats
                setContentView(Rchooser.getLayoutR("ustats_ask"));
                break;
            case Constants.ASK_PERMISSION_OVERLAY: // overlay
                setContentView(Rchooser.getLayoutR("overlay_ask"));
                break;
            case Constants.ASK_PERMISSION_MIUI_OVERLAY: // MIUI overlay
                setContentView(Rchooser.getLayoutR("overlay_miui_ask"));
                break;
            // A code that matches no case has no layout, so the activity closes and the return
            // skips the button wiring, which would find no views.
            default:
                finish();
                return;
        }
        Button back = (Button) findViewById(Rchooser.getIdR("ask_back"));
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        Button proceed = (Button) findViewById(Rchooser.getIdR("ask_proceed"));
        // If the chosen layout has no proceed button, only the back button is wired.
        if (proceed == null) return;
        proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (whatTo) {
                    case Constants.ASK_PERMISSION_ADMIN:
                        // ACTION_ADD_DEVICE_ADMIN asks the user to activate the admin receiver
                        // named by this ComponentName.
                        ComponentName mDeviceAdminSample = new ComponentName(thisActivity, DeviceAdminSample.class);
                        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdminSample);
                        startActivityForResult(intent, 0);
                        break;
                    case Constants.ASK_PERMISSION_ACCESSIBILITY:
                        AccessibilityAdmin access = new AccessibilityAdmin();
                        access.callAccessibility(thisActivity);

                        break;
                    case Constants.ASK_PERMISSION_USTATS:
                        Intent intentusagestats = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                        // NEW_TASK starts the usage access settings screen in its own task.
                        intentusagestats.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        thisActivity.startActivity(intentusagestats);
                        break;

                    case Constants.ASK_PERMISSION_OVERLAY:
                        Intent intentMarshmallow = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        intentMarshmallow.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intentMarshmallow);
                        break;
                    case Constants.ASK_PERMISSION_MIUI_OVERLAY:
                        Operations.openAppSettings(thisActivity);
                        TrayAppPreferences prefs = new TrayAppPreferences(thisActivity);
                        // Records in the Tray preferences that the app settings screen has been
                        // opened for the MIUI case.
                        prefs.put("miui_checked", true);
                        break;
                }
                // Every proceed branch closes this screen right after launching its settings
                // screen.
                finish();
            }
        });
    }
}
