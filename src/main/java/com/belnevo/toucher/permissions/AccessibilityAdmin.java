/*
 * Answers whether this app's BackService is an enabled accessibility service and whether a given
 * device admin is active, and opens the system accessibility screen so the user can enable the
 * service. The class keeps no state: every check reads the secure settings or the
 * DevicePolicyManager again.
 */
package com.belnevo.toucher.permissions;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import com.belnevo.toucher.BackService;

/**
 * Checks for the accessibility service and the device admin this app relies on.
 */
public class AccessibilityAdmin {

    /**
     * True when accessibility is on and BackService is one of the enabled services.
     */
    public boolean isAccessibilityEnabled(Context context) {
        // A missing setting reads as 0, so the check fails unless accessibility is switched on.
        if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0) != 1)
            return false;
        // A null list means no service is enabled.
        String services = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (services == null)
            return false;
        ComponentName backService = new ComponentName(context, BackService.class);
        // The setting holds flattened component names joined by ':'. Each one is unflattened and
        // compared with BackService's component, so the short form "package/.Class" matches as
        // well as the full class name.
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(services);
        for (String service : splitter) {
            if (backService.equals(ComponentName.unflattenFromString(service)))
                return true;
        }
        return false;
    }

    /**
     * Opens the system accessibility settings.
     */
    public void callAccessibility(Context context) {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        // NEW_TASK is needed when the context is not an activity, for example a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public boolean isActiveAdmin(DevicePolicyManager dpm, ComponentName admin) {
        return dpm.isAdminActive(admin);
    }
}
