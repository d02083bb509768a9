/*
 * Shows checkboxes that mirror whether the app holds accessibility, device admin, usage stats,
 * overlay and camera permissions, and launches the screens that grant or manage them. The ticked
 * state is always read from the system in onCreateDialog, onStart and, for the camera, onResume,
 * and change listeners snap boxes back to that state when the user toggles them. Click handlers
 * open AskPermissionActivity with a Constants command when a permission is missing, or a system
 * settings screen when it is held. Callers set the title, button labels and handlers through
 * setters before creation. The usage-stats, overlay and camera rows are hidden below the API
 * levels they need.
 */
package com.belnevo.toucher.dialog;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.belnevo.toucher.Constants;
import com.belnevo.toucher.Rchooser;
import com.belnevo.toucher.RunAppActivity;
import com.belnevo.toucher.UStats;
import com.belnevo.toucher.permissions.AccessibilityAdmin;
import com.belnevo.toucher.permissions.AskPermissionActivity;
import com.belnevo.toucher.standout.DeviceAdminSample;

public class PermissionsDialog extends DialogFragment {
    CheckBox accessibility;
    CheckBox admin;
    CheckBox ustats;
    CheckBox overlay;
    CheckBox flash;
    String LOG_TAG = getClass().getSimpleName();
    /**
     * Defaults used unless a setter replaces them before onCreateDialog; headId is resolved
     * through Rchooser when the fragment is constructed.
     */
    int yesId = android.R.string.ok;
    int noId = android.R.string.cancel;
    int headId = Rchooser.getStringR("preference_permissions");
    int textId = -1;
    /**
     * A null yesClick still adds the positive button, which then only closes the dialog as
     * AlertDialog buttons do by default.
     */
    DialogInterface.OnClickListener yesClick = null, noClick = null;

    public void setTextId(int textId) {
        this.textId = textId;
    }

    public void setHeadId(int headId) {
        this.headId = headId;
    }

    public void setNoId(int noId) {
        this.noId = noId;
    }

    public void setYesId(int yesId) {
        this.yesId = yesId;
    }

    public void setYesClick(DialogInterface.OnClickListener yesClick) {
        this.yesClick = yesClick;
    }

    public void setNoClick(DialogInterface.OnClickListener noClick) {
        this.noClick = noClick;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(Rchooser.getLayoutR("dialog_permissions"), null, false);
        accessibility = (CheckBox) view.findViewById(Rchooser.getIdR("cbAcessibility"));
        accessibility.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Ticking does not grant anything: the box is set back to the real service
                    // state, so it unticks itself while accessibility is off, and the click
                    // handler below does the launching.
                    accessibility.setChecked(new AccessibilityAdmin().isAccessibilityEnabled(getActivity()));
                }
            }
        });

        flash = (CheckBox) view.findViewById(Rchooser.getIdR("cbFlash"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flash.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Fires only when the new state differs from the camera grant, meaning the
                    // user flipped the box away from the grant that onStart and onResume set.
                    // Those programmatic updates always land on the grant, so they never launch
                    // the request.
                    if ((getActivity().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) != isChecked) {
                        // The camera request is handed to RunAppActivity; onResume later re-reads
                        // the grant and sets the box to match.
                        Intent intent = new Intent(getActivity(), RunAppActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("package", "cameraPerm");
                        intent.putExtra("notoast", true);
                        startActivity(intent);
                    }
                }
            });
        } else {
            flash.setVisibility(View.GONE);
            view.findViewById(Rchooser.getIdR("tvFlash")).setVisibility(View.GONE);
        }


        admin = (CheckBox) view.findViewById(Rchooser.getIdR("cbAdmin"));
        admin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // mDPM is only fetched further down in this method, so a tick before that
                    // point leaves the box as it is.
                    if (mDPM != null) {
                        admin.setChecked(new AccessibilityAdmin().isActiveAdmin(mDPM, new ComponentName(getActivity(), DeviceAdminSample.class)));
                    }
                }
            }
        });

        ustats = (CheckBox) view.findViewById(Rchooser.getIdR("cbUStats"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ustats.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        ustats.setChecked(UStats.isUStatsGranted(getActivity()));
                    }
                }
            });
            // Initial sync; the same value is re-read in every onStart.
            ustats.setChecked(UStats.isUStatsGranted(getActivity()));
        } else {
            ustats.setVisibility(View.GONE);
            view.findViewById(Rchooser.getIdR("tvUStats")).setVisibility(View.GONE);
        }
        overlay = (CheckBox) view.findViewById(Rchooser.getIdR("cbOverlay"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            overlay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @TargetApi(Build.VERSION_CODES.M)
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Every change, in either direction, is reverted to canDrawOverlays, so the
                    // box cannot be toggled by hand; the click handler opens the screen.
                    overlay.setChecked(Settings.canDrawOverlays(getActivity()));
                }
            });
            overlay.setChecked(Settings.canDrawOverlays(getActivity()));
        } else {
            overlay.setVisibility(View.GONE);
            view.findViewById(Rchooser.getIdR("tvOverlay")).setVisibility(View.GONE);
        }



        // If the service lookup throws, mDPM stays null, which skips every admin sync and sends
        // admin clicks straight to AskPermissionActivity.
        try {
            mDPM = (DevicePolicyManager) getActivity().getSystemService(
                    android.content.Context.DEVICE_POLICY_SERVICE);
        } catch (SecurityException e) {

        }
        if (mDPM != null) {
            admin.setChecked(new AccessibilityAdmin().isActiveAdmin(mDPM, new ComponentName(getActivity(), DeviceAdminSample.class)));
        }
        accessibility.setChecked(new AccessibilityAdmin().isAccessibilityEnabled(getActivity()));
        // A tap first toggles the box, which its change listener corrects, and then runs this
        // handler. With access granted it opens the usage-access settings, where access can be
        // revoked; otherwise it asks through AskPermissionActivity.
        ustats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UStats.isUStatsGranted(getActivity())) {
                    Intent viewIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                    viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(viewIntent);
                } else {
                    Intent i = new Intent(getActivity(),
                            AskPermissionActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("ask_permission_command", Constants.ASK_PERMISSION_USTATS);
                    getActivity().startActivity(i);
                }
            }
        });
        admin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An active admin is removed directly from here; without one, the else branch
                // requests it.
                if ((mDPM != null) && (new AccessibilityAdmin().isActiveAdmin(mDPM, new ComponentName(getActivity(), DeviceAdminSample.class)))) {
                    mDPM.removeActiveAdmin(new ComponentName(getActivity(), DeviceAdminSample.class));
                    // Keeps the box ticked until the poll below sees isActiveAdmin return false.
                    admin.setChecked(true);
                    // Poll until the admin rights are actually revoked
                    final Handler testHand = new Handler(Looper.getMainLooper());
                    testHand.postDelayed(new Runnable() {
                        // Limits the polling: a check runs 100 ms after removal and reposts while
                        // count is below 100, so at most 101 checks, about ten seconds, before it
                        // gives up with the box left ticked.
                        int count = 0;
                        @Override
                        public void run() {
                            // The box's own context stays valid after the dialog is dismissed.
                            if ((mDPM != null) && (!new AccessibilityAdmin().isActiveAdmin(mDPM, new ComponentName(admin.getContext(), DeviceAdminSample.class)))) {
                                admin.setChecked(false);
                            } else if (count < 100) {
                                testHand.postDelayed(this, 100);
                                count++;
                            }
                        }
                    }, 100);
                } else {
                    Intent i = new Intent(getActivity(),
                            AskPermissionActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("ask_permission_command", Constants.ASK_PERMISSION_ADMIN);
                    getActivity().startActivity(i);
                }
            }
        });
        accessibility.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An enabled service goes to AccessibilityAdmin.callAccessibility, and a disabled
                // one is requested through AskPermissionActivity.
                if (new AccessibilityAdmin().isAccessibilityEnabled(getActivity())) {
                    new AccessibilityAdmin().callAccessibility(getActivity());
                } else {
                    Intent i = new Intent(getActivity(),
                            AskPermissionActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("ask_permission_command", Constants.ASK_PERMISSION_ACCESSIBILITY);
                    getActivity().startActivity(i);
                }
            }
        });

        overlay.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onClick(View v) {
                // Without the grant the request goes through AskPermissionActivity; with it, the
                // system overlay screen for this package opens so it can be revoked.
                if (!Settings.canDrawOverlays(getActivity())) {
                    Intent i = new Intent(getActivity(),
                            AskPermissionActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("ask_permission_command", Constants.ASK_PERMISSION_OVERLAY);
                    getActivity().startActivity(i);
                } else {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getActivity().getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

            }
        });
        // Built with the MyDialogTheme style found through Rchooser, with the title taken from
        // headId.
        AlertDialog.Builder bldr = new AlertDialog.Builder(getActivity(), Rchooser.getStyleR("MyDialogTheme"));
        bldr.setTitle(getString(headId));
        bldr.setView(view);
        bldr.setPositiveButton(yesId, yesClick);
        // The cancel button is added only when a caller set its click handler.
        if (noClick != null)
            bldr.setNegativeButton(noId, noClick);
        return bldr.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Null until onCreateDialog fetches it, and it stays null if that fetch threw.
     */
    DevicePolicyManager mDPM;

    /**
     * Re-reads the camera grant each time the fragment resumes, such as when the user returns from
     * the activity launched by the flash box.
     */
    @Override
    public void onResume() {
        if (flash != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The box mirrors the grant itself, so a camera never asked for or refused for
                // good shows unticked.
                flash.setChecked(getActivity().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
            }
        }
        super.onResume();
    }

    /**
     * Re-syncs every box with the system each time the dialog starts, so grants changed in other
     * screens show up when it comes back.
     */
    @Override
    public void onStart() {
        super.onStart();
        if ((mDPM != null) && (admin != null)) {
            admin.setChecked(new AccessibilityAdmin().isActiveAdmin(mDPM, new ComponentName(getActivity(), DeviceAdminSample.class)));
        }
        // The usage-stats row is GONE below Lollipop, and the check keeps UStats.isUStatsGranted
        // from running there.
        if ((ustats != null) && (ustats.getVisibility() != View.GONE)) {
            ustats.setChecked(UStats.isUStatsGranted(getActivity()));
        }
        if (accessibility != null) {
            accessibility.setChecked(new AccessibilityAdmin().isAccessibilityEnabled(getActivity()));
        }
        if (overlay != null) {
            // canDrawOverlays needs API 23, so the overlay box is only refreshed from Marshmallow
            // on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                overlay.setChecked(Settings.canDrawOverlays(getActivity()));
            }
        }
        if (flash != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flash.setChecked(getActivity().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
            }
        }
    }
}
