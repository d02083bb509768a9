/*
 * Builds the main control screen: onCreateView inflates a layout looked up by name through
 * Rchooser, tints the start, stop and setup icons, and wires taps to send command intents to
 * StickService or to open settings, help, the app's system settings page or a web page. The start
 * button first runs checkInitPermission on Android M and later, which may launch a permission
 * screen instead of starting the service. One animateIcon bounce moves the four arrow images; it
 * runs on start, on an icon tap, and once 500 ms after the view is built. For users the checker
 * reports as not premium, start, stop and help each construct an InterCounter first, and the
 * premium result also shows or hides the pro icon.
 */
package com.belnevo.toucher.fragments;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnevo.toucher.BuyRateButtons;
import com.belnevo.toucher.Constants;
import com.belnevo.toucher.HelpActivity;
import com.belnevo.toucher.InterCounter;
import com.belnevo.toucher.MainActivity;
import com.belnevo.toucher.Operations;
import com.belnevo.toucher.Rchooser;
import com.belnevo.toucher.RunAppActivity;
import com.belnevo.toucher.StickService;
import com.belnevo.toucher.Utilities;
import com.belnevo.toucher.checker.NewChecker;
import com.belnevo.toucher.checker.Setup;
import com.belnevo.toucher.dialog.YesNoDialog;
import com.belnevo.toucher.permissions.AccessibilityAdmin;
import com.belnevo.toucher.permissions.AskPermissionActivity;
import com.belnevo.toucher.permissions.SamsungChecker;
import com.belnevo.toucher.standout.DeviceAdminSample;

public class FragmentMain extends Fragment {
    /**
     * Built from the runtime class, so a subclass would log under its own simple name.
     */
    private final String LOG_TAG = this.getClass().getSimpleName();
    public BuyRateButtons buyRateButtons;
    /**
     * Set only when the remove area is tapped; the dialog's yes handler reads it later, which is
     * why it is a field rather than a local.
     */
    DevicePolicyManager mDPM;

    /**
     * The arguments bundle is empty, and nothing in this class reads it.
     */
    public static FragmentMain newInstance() {
        FragmentMain mFragmentMain = new FragmentMain();

        Bundle bundle = new Bundle();
        mFragmentMain.setArguments(bundle);

        return mFragmentMain;
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment after a
     * configuration change or process restart.
     */
    public FragmentMain() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate: " + getClass().getSimpleName());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every layout, ID and string in this method is resolved from its name through Rchooser
        // instead of generated R fields.
        View view = inflater.inflate(Rchooser.getLayoutR("fragment_main"), container, false);
        // Final so the click listeners and the delayed runnable can capture it; animateIcon reads
        // the first entry's context, so the array must not be empty.
        final ImageView[] iconArrows = {
                (ImageView)view.findViewById(Rchooser.getIdR("ivAppIconArrow1")),
                (ImageView)view.findViewById(Rchooser.getIdR("ivAppIconArrow2")),
                (ImageView)view.findViewById(Rchooser.getIdR("ivAppIconArrow3")),
                (ImageView)view.findViewById(Rchooser.getIdR("ivAppIconArrow4"))
        };

        buyRateButtons = new BuyRateButtons();
        buyRateButtons.setView(getActivity(), getFragmentManager(), (ViewGroup)view.findViewById(Rchooser.getIdR("fragment_btns_buy")));

        TextView tvSite = (TextView)view.findViewById(Rchooser.getIdR("tvNetAddress"));
        tvSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The 'site' string resource gets an http scheme prefixed here, so it has to hold
                // only the host part.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(Rchooser.getStringR( "site"))));
                startActivity(browserIntent);
            }
        });

        TextView tvVer = (TextView)view.findViewById(Rchooser.getIdR("tvVersion"));
        try {
            // Reads this app's own versionName; if the lookup throws, the text keeps whatever the
            // layout set.
            tvVer.setText(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Button startBtn = (Button)view.findViewById(Rchooser.getIdR("btnStart"));
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs before the permission check, so the tap gives visible feedback even when
                // the service is not started.
                animateIcon(iconArrows);
                // The null check skips the InterCounter when the checker has not been created yet.
                if( MainActivity.checker != null ) {
                    if (!MainActivity.checker.getPremium()) {
                        new InterCounter(getActivity());
                    }
                }
                boolean ret = true;
                // Below M the call is skipped and ret stays true, so the service starts at once.
                // The flag passed is whether the system would show a CAMERA rationale, which
                // checkInitPermission treats as its flash argument.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    ret = checkInitPermission(getActivity(), shouldShowRequestPermissionRationale(Manifest.permission.CAMERA));

                if( ret ) {
                    Intent cmdInt = new Intent(getActivity(), StickService.class);
                    cmdInt.setAction("com.belnevo.toucher.command");
                    // The command value travels in the 'command' extra under a fixed action; the
                    // stop button sends the same shape with SERVICE_COMMAND_CLOSE.
                    cmdInt.putExtra("command", Constants.SERVICE_COMMAND_CREATE_STRICT);
                    getActivity().startService(cmdInt);
                }
            }
        });

        int color = Utilities.getDefaultSelectedColor(getActivity());
        // LightingColorFilter multiplies each pixel's RGB by the selected color and adds zero, so
        // white parts take that color and black stays black; for example white times 0x3366CC
        // gives 0x3366CC.
        ColorFilter filter = new LightingColorFilter(color, 0x00000000);
        ImageView startIcon = (ImageView)view.findViewById(Rchooser.getIdR("ivStart"));
        // The cast requires the layout to supply a bitmap drawable; the filter is set on it and it
        // is set back on the view so the tint shows.
        BitmapDrawable startB = (BitmapDrawable)startIcon.getDrawable();
        startB.setColorFilter(filter);
        startIcon.setImageDrawable(startB);

        ImageView stopIcon = (ImageView)view.findViewById(Rchooser.getIdR("ivStop"));
        BitmapDrawable stopB = (BitmapDrawable)stopIcon.getDrawable();
        stopB.setColorFilter(filter);
        stopIcon.setImageDrawable(stopB);

        ImageView setupIcon = (ImageView)view.findViewById(Rchooser.getIdR("ivSetup"));
        BitmapDrawable setupB = (BitmapDrawable)setupIcon.getDrawable();
        setupB.setColorFilter(filter);
        setupIcon.setImageDrawable(setupB);

        final ImageView proIcon = (ImageView)view.findViewById(Rchooser.getIdR("ivProIcon"));
        // VISIBLE when premium, GONE otherwise, so the pro icon takes no layout space for other
        // users.
        MainActivity.checker.addQueryListener(new NewChecker.OnQueryFinished() {
            @Override
            public void queryResult(boolean isPrem) {
                if (isPrem) proIcon.setVisibility(View.VISIBLE);
                else proIcon.setVisibility(View.GONE);
            }
        });

        Button setupBtn = (Button)view.findViewById(Rchooser.getIdR("btnSettings"));
        setupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                // REORDER_TO_FRONT brings an existing MainActivity forward rather than stacking
                // another one; the extra carries the FragmentPreferenceMain class name for that
                // activity to open.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.setAction("com.belnevo.toucher.activity_command");
                intent.putExtra("com.belnevo.toucher.activity_command_open_fragment", FragmentPreferenceMain.class.getName());
                startActivity(intent);
            }
        });

        Button stopBtn = (Button)view.findViewById(Rchooser.getIdR("btnStop"));
        stopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( MainActivity.checker != null ) {
                    if (!MainActivity.checker.getPremium()) {
                        new InterCounter(getActivity());
                    }
                }
                Intent cmdInt = new Intent(getActivity(), StickService.class);
                cmdInt.setAction("com.belnevo.toucher.command");
                cmdInt.putExtra("command", Constants.SERVICE_COMMAND_CLOSE);
                getActivity().startService(cmdInt);
            }
        });

        LinearLayout llRemove = (LinearLayout)view.findViewById(Rchooser.getIdR("llRemove"));
        llRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An active device administrator cannot be uninstalled, so admin status is checked
                // first; a SecurityException leaves adminPresent false and the settings page opens
                // directly.
                boolean adminPresent = false;
                try {
                    mDPM = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
                    adminPresent = mDPM != null && new AccessibilityAdmin().isActiveAdmin(mDPM, new ComponentName(getActivity(), DeviceAdminSample.class));
                }catch (SecurityException e){

                }
                if( adminPresent ) {
                    YesNoDialog dialog = new YesNoDialog();
                    dialog.setYesClick(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Status is checked again at confirm time because it can change while
                            // the dialog is open; the settings page opens whether or not removal
                            // happened.
                            if( mDPM != null) {
                                boolean adminPresent = new AccessibilityAdmin().isActiveAdmin(mDPM, new ComponentName(getActivity(), DeviceAdminSample.class));
                                if( adminPresent ) {
                                    mDPM.removeActiveAdmin(new ComponentName(getActivity(), DeviceAdminSample.class));
                                }
                            }
                            Operations.openAppSettings(getActivity());
                        }
                    });
                    // Heading and body of the confirmation come from string resources named for
                    // admin removal.
                    dialog.setHeadId(Rchooser.getStringR("admin_remove_head"));
                    dialog.setTextId(Rchooser.getStringR("admin_remove_text"));
                    dialog.show(getFragmentManager(), "admin_remove_tag");
                }
                else
                    Operations.openAppSettings(getActivity());
            }
        });

        // Runs on every view creation with the application context and a fixed hex string.
        Setup.checkSS(getActivity().getApplicationContext(),
                "308203353082021da003020102020425e06397300d06092a864886f70d01010b0500304b310b3009060355040613025541310b3009060355040713025a503111300f060355040a13084d6f62696e656f6e311c301a0603550403131356616c65726979204368756d616368656e6b6f301e170d3134313232353230353832355a170d3339313231393230353832355a304b310b3009060355040613025541310b3009060355040713025a503111300f060355040a13084d6f62696e656f6e311c301a0603550403131356616c65726979204368756d616368656e6b6f30820122300d06092a864886f70d01010105000382010f003082010a0282010100c8c8b33590c3bc1c8dd21d2367892efa36dd4c9d61449ef9a5e97957befc1b2c7d261b300ce1c533967acc7d6c64dee87a5855bac48302c77a06f1f7486049d2a2072d85fa5194cf0edb9ba12a0bb72b8271f211fd7f587aef05fac181a866f21f7d518a038d0c3955030d0a2f730217c31681de485049ae3bde72440c6d923ba474168324c9711521c7a0d3a2bf1ef7a0437e1f3ca5dba1d1aa23aeb74ce5a8d5943f6ea6af4312365daaba0f4e05e0e936ca965344d3f8b878c93bb56d32fde4eaf1ffe68cfbb648c9b392b79e36a4ca7970475278333dc87f91728337b9a01312e7707ee1133041a0b3fc1e03bb4be9f666c4da2163a75a042c50f26f079b0203010001a321301f301d0603551d0e04160414acd5b6f210bffc5c492b4d22d78f85f5c9c3b523300d06092a864886f70d01010b0500038201010065f72d389b0821c0098661be7bc4f3e24f4907bbd12fd83e33d335741ef75b8c4eb17759f045a75a69e1e6f01608421b3712f2aa99f218a2d0ddb07037f847e5b0abae65c41dcd2be139dcbb9aa796108dd228f372fe6dfc019700d670a2911251df310ecb67fd469a7e3b96bb4fe82fc20f0f6f75eb66b2679f565d5198705a66f95dcda7e4616230668c40457ac3d17149ec62915d84ee59a05f3ddc173a4f9b8717f1ac72de16e905e15af5beafcaecf7e215b086199a4845a41edbf6e51bc5f43735025ca6d8e9f84db10ef8bee1f9e9b7606043dffa84171f310466ba1de2adcc23aae1e8c99c91cf7fb880ebfd081ea50b88cb162b3b9d8f71ecb0b742");

        ImageView ivHelp = (ImageView)view.findViewById(Rchooser.getIdR("ivOpenHelp"));
        ivHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( MainActivity.checker != null ) {
                    if (!MainActivity.checker.getPremium()) {
                        new InterCounter(getActivity());
                    }
                }
                Intent intent = new Intent(getActivity(), HelpActivity.class);
                // NEW_TASK starts HelpActivity in a separate task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        ImageView icon = (ImageView)view.findViewById(Rchooser.getIdR("ivAppIcon"));
        // Posted on the view so it runs on the UI thread about 500 ms after the screen is built,
        // giving one bounce as it appears.
        icon.postDelayed(new Runnable() {
            @Override
            public void run() {
                animateIcon(iconArrows);
            }
        }, 500);

        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animateIcon(iconArrows);
            }
        });
        return view;
    }

    /**
     * Returns true only when the service may start now. Without overlay permission it launches
     * AskPermissionActivity with a command of 8 plus 64 on Samsung, so 72 there and 8 elsewhere,
     * and returns false. With overlay permission on Samsung and flash true, it schedules
     * RunAppActivity with package 'cameraPerm' after 500 ms and also returns false; every other
     * case returns true.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean checkInitPermission(Context context, boolean flash){
        boolean ret = true;
        if (!Settings.canDrawOverlays(context)) {
            Intent intent = new Intent(context, AskPermissionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            int permissionCommand = 0;
            if( SamsungChecker.isSamsung() )
                permissionCommand += 64;

            permissionCommand += 8;
            intent.putExtra("ask_permission_command", permissionCommand);
            context.startActivity(intent);
            ret = false;
        }else {
            if( SamsungChecker.isSamsung() && flash ) {
                // A main-looper handler makes the delayed launch run on the UI thread.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getContext(), RunAppActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("package", "cameraPerm");
                        startActivity(intent);
                    }
                }, 500);
                ret = false;
            }
        }
        return ret;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void animateIcon(final ImageView[] iconArrows){
        // Keyframes 0, -15 dp, 5 dp, 0 over 400 ms with accelerating timing, so the arrows rise,
        // dip a little and settle back.
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f,
                Utilities.convertDpToPixel(-15.0f, iconArrows[0].getContext()),
                Utilities.convertDpToPixel( 5.0f, iconArrows[0].getContext()),
                0.0f);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                for (ImageView icon: iconArrows) {
                    // Positive values become top padding, pushing the image down; negative values
                    // become bottom padding, lifting it. For example -30 px gives bottom padding
                    // 30, and 10 px gives top padding 10.
                    if((float)valueAnimator.getAnimatedValue() > 0)
                        icon.setPadding(0, (int)((float)valueAnimator.getAnimatedValue()), 0, 0);
                    else
                        icon.setPadding(0, 0, 0, -(int)((float)valueAnimator.getAnimatedValue()));

                    // Each arrow is redrawn on every frame so its padding change shows at once.
                    icon.invalidate();
                }
            }
        });
        animator.setDuration(400);
        animator.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
