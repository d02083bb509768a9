/*
 * Shows a dialog in which the user picks one action for a five-slot result array, either from
 * built-in operations or from installed launchable apps. onCreate builds the filtered operation
 * lists, a three-page pager with its tab bar, and the delete button. Each pick writes into result
 * and dismisses the dialog, and the value is then read through getResult. App and shortcut lists
 * are built off the UI thread by LoadSystemApplicationsInfo into static fields shared by every
 * instance, and applyAdapter binds a list only once both its data and its page view exist. The
 * header icon and name come from setResult through getIconTextForOperations and
 * getIconForOperations.
 */
package com.belnevo.toucher.preference;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gigamole.library.NavigationTabBar;
import com.belnevo.toucher.Operations;
import com.belnevo.toucher.Rchooser;
import com.belnevo.toucher.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class SelectLinkDialog extends Dialog {
    /**
     * Request code passed to startActivityForResult when a shortcut provider is launched, so the
     * hosting Activity's result callback can tell that reply apart.
     */
    final static int REQUST_CODE_FOR_SHORTCUTS = 555;
    /**
     * These four lists and adapters are static, so they outlive a dialog and are shared by all
     * instances; they stay null until a LoadSystemApplicationsInfo run fills them.
     */
    private static IconTextListAdapter shotcutAdapter;
    private static IconTextListAdapter systemApplicationAdapter;
    private static List<ComponentName> shortcutInfos;
    private static List<ApplicationInfo> appInfos;
    ImageView mCurrentIcon;
    TextView mCurrentName;
    /**
     * Five slots, each holding an operation string or a package name. The slot at currentOperation
     * is the one the user edits, and the others change only through an operation's overlay map. A
     * fresh dialog starts with every slot at nop.
     */
    private String[] result = new String[]{"operation:nop", "operation:nop", "operation:nop", "operation:nop", "operation:nop"};
    ViewGroup mSystemAppsPageContainer = null;
    ViewGroup mShortsCutPageContainer = null;
    ViewGroup mSettingsPageContainer = null;
    /**
     * Index of the result slot being edited; it also selects the allowance mask that decides which
     * operations are listed.
     */
    int currentOperation = 2;

    public SelectLinkDialog(Context context) {
        super(context);
    }

    public SelectLinkDialog(Context context, int theme) {
        super(context, theme);
    }

    protected SelectLinkDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Rchooser.getLayoutR("select_link_dialog_layout"));

        // The window takes 90% of the screen width and 80% of its height, so a 1080 x 1920 px
        // display gives a 972 x 1536 px dialog; the int cast truncates.
        int width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.9);
        int height = (int) (getContext().getResources().getDisplayMetrics().heightPixels * 0.8);
        getWindow().setLayout(width, height);

        IconTextListAdapter[] innerActionsAdapter = new IconTextListAdapter[Operations.opList.length];
        // The operation each row stands for, keyed by the row's item, since the filter below
        // leaves some operations out and row positions then no longer match opList.
        final HashMap<IconText, String> rowOperation = new HashMap<IconText, String>();
        int j = 0;
        // Builds one adapter per operation group, in the order of opList; the pager shows groups 0
        // and 1 only, so at least two groups must exist.
        for (ArrayList<Operations.Operation> opList : Operations.opList) {
            ArrayList<IconText> innerActionsList = new ArrayList<IconText>();

            for (int i = 0; i < opList.size(); i++) {
                // An operation is listed when its allowance shares a bit with the mask. For
                // example, allowance 0b101 with mask 0b100 gives 4 and is kept, while mask 0b010
                // gives 0 and is dropped. Because the test is > 0, a result that has only the sign
                // bit set is also dropped.
                if ((opList.get(i).allowance & Operations.getAllowanceByRunOn(currentOperation)) > 0) {
                    String iconId = Operations.getIconByOperation(opList.get(i).operation);
                    Drawable icon = null;
                    if (iconId != null && iconId.length() > 0) {
                        try {
                            icon = getContext().getResources().getDrawable(Rchooser.getDrawableR(iconId));
                        } catch (Exception ex) {
                        }
                    }
                    // A missing icon name and a resource lookup that throws both end here, so
                    // every row gets the ic_null drawable rather than no icon.
                    if (icon == null)
                        icon = getContext().getResources().getDrawable(Rchooser.getDrawableR("ic_null"));
                    String name = getContext().getResources().getString(Rchooser.getStringR(opList.get(i).description));
                    IconText row = new IconText(icon, name);
                    innerActionsList.add(row);
                    rowOperation.put(row, opList.get(i).operation);
                }
            }
            innerActionsAdapter[j] = new IconTextListAdapter(getContext(), Rchooser.getLayoutR("icon_text_listitem_layout"), innerActionsList);
            j++;
        }

        // Both action pages take the operation of the item shown at the tapped row. For slot 2, an
        // operation with an overlay entry also fills the other slots named in its map. The main
        // slot is written afterwards, so the picked operation wins if the overlay names the same
        // index.
        final AdapterView.OnItemClickListener pickOperation = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition returns the IconText that the adapter holds, and the map turns
                // it back into the operation string, whatever rows the filter removed.
                String operation = rowOperation.get(parent.getItemAtPosition(position));
                if(currentOperation == 2 && Operations.operationOverlay.containsKey(operation))
                    for(int i = 0; i < Operations.operationOverlay.get(operation).size();i++){
                        int idx = Operations.operationOverlay.get(operation).keyAt(i);
                        result[idx] = Operations.operationOverlay.get(operation).get(idx);
                    }

                result[currentOperation] = operation;
                dismiss();
            }
        };

        final ViewPager viewPager = (ViewPager) findViewById(Rchooser.getIdR("vp_horizontal_ntb"));
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page view serves as its own key object, which is why instantiateItem
                // returns the view itself.
                return view.equals(object);
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView((View) object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ViewGroup page = null;
                // Page order here must match the tab models added below: internal actions,
                // applications, and then settings.
                if (position == 0) {
                    ListView list = new ListView(getContext());
                    page = list;
                    list.setAdapter(innerActionsAdapter[0]);
                    list.setOnItemClickListener(pickOperation);

                    container.addView(page);
                } else if (position == 1) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // The view is inflated without attaching it and then added explicitly, so its
                    // layout params come from the pager container.
                    mSystemAppsPageContainer = (ViewGroup) inflater.inflate(Rchooser.getLayoutR("listview_and_circleprogres_layout"), container, false);
                    container.addView(mSystemAppsPageContainer);

                    // This binds the app list only if a background load has already filled the
                    // shared adapter; otherwise the page keeps its loading panel until
                    // onPostExecute calls applyAdapter(0).
                    applyAdapter(0);
                    page = mSystemAppsPageContainer;
                } else if (position == 2) {
                    ListView list = new ListView(getContext());
                    page = list;
                    list.setAdapter(innerActionsAdapter[1]);
                    list.setOnItemClickListener(pickOperation);

                    container.addView(page);
                }

                return page;
            }
        });

        int tabColor = Utilities.getDefaultSelectedColor(getContext());

        final NavigationTabBar navigationTabBar = (NavigationTabBar) findViewById(Rchooser.getIdR("ntb_horizontal"));
        navigationTabBar.setInactiveColor(tabColor);

        final ArrayList<NavigationTabBar.Model> models = new ArrayList<NavigationTabBar.Model>();

        models.add(
                new NavigationTabBar.Model(
                        getContext().getResources().getDrawable(Rchooser.getDrawableR("settings_ic_actions_internal")),
                        tabColor, "Toucher"
                )
        );
        models.add(
                new NavigationTabBar.Model(
                        getContext().getResources().getDrawable(Rchooser.getDrawableR("settings_ic_actions_apps")),
                        tabColor, "Applications"
                )
        );
        models.add(
                new NavigationTabBar.Model(
                        getContext().getResources().getDrawable(Rchooser.getDrawableR("settings_ic_actions_system")),
                        tabColor, "Settings"
                )
        );

        navigationTabBar.setModels(models);
        // Links the tab bar to the pager so that tab taps and swipes stay in step, starting on
        // page 0.
        navigationTabBar.setViewPager(viewPager, 0);
        navigationTabBar.setOnTabBarSelectedIndexListener(new NavigationTabBar.OnTabBarSelectedIndexListener() {
            @Override
            public void onStartTabSelected(final NavigationTabBar.Model model, final int index) {

            }

            @Override
            public void onEndTabSelected(final NavigationTabBar.Model model, final int index) {
                model.hideBadge();
            }
        });

        mCurrentIcon = (ImageView) findViewById(Rchooser.getIdR("ivCurrentImg"));
        mCurrentName = (TextView) findViewById(Rchooser.getIdR("tvCurrentName"));

        // Refreshes the header now that mCurrentIcon and mCurrentName exist, because a setResult
        // call made before onCreate found both views null and only stored the array.
        setResult(getResult());

        ImageButton btnDelete = (ImageButton) findViewById(Rchooser.getIdR("btnDelete"));
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The array is reset in place first, so a caller still holding it sees all nop;
                // the field then becomes null, so getResult returns null after a delete.
                for(int i = 0; i < result.length ; i++)
                    result[i] = "operation:nop";
                result = null;

                dismiss();
            }
        });
    }

    /**
     * Collects each package that has a launcher activity, once per package, sorted by display
     * label. A package whose info lookup throws is left out silently.
     */
    public static List<ApplicationInfo> getApplicationInfos(Context context) {
        PackageManager packageManager = context.getPackageManager();

        Intent main = new Intent(Intent.ACTION_MAIN, null);
        main.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resInfos = packageManager.queryIntentActivities(main, 0);

        // A package with several launcher activities appears once in the resolve results for each
        // of them, and the set reduces that to a single entry.
        HashSet<String> set = new HashSet<String>(0);
        List<ApplicationInfo> appInfos = new ArrayList<ApplicationInfo>(0);

        for (ResolveInfo resolveInfo : resInfos)
            set.add(resolveInfo.activityInfo.packageName);

        for (String packageName : set) {
            try {
                appInfos.add(packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA));
            } catch (Exception e) {
            }
        }

        Collections.sort(appInfos, new ApplicationInfo.DisplayNameComparator(packageManager));

        return appInfos;
    }

    /**
     * Keeps the given array itself rather than a copy, so later picks write into the caller's
     * array; the header views are updated only once onCreate has set them.
     */
    public void setResult(String[] result) {
        this.result = result;
        IconText current = getIconTextForOperations(result);

        // An operation whose resolved title is exactly "addAction" clears the header, leaving no
        // icon and an empty name.
        if (current.title.compareTo("addAction") == 0) {
            current.title = "";
            current.icon = null;
        }

        if (mCurrentIcon != null)
            mCurrentIcon.setImageDrawable(current.icon);

        if (mCurrentName != null)
            mCurrentName.setText(current.title);
    }

    public String[] getResult()
    {
        return result;
    }

    /**
     * Describes the result by slot 2 alone. If that slot has a mapped icon, it is treated as an
     * operation; otherwise it is treated as a package name.
     */
    private IconText getIconTextForOperations(String[] operations) {
        IconText result = new IconText();

        if (operations != null) {
            String icon = Operations.getIconByOperation(operations[2]);
            if (icon != null) {
                try {
                    result.icon = getContext().getResources().getDrawable(Rchooser.getDrawableR(icon));
                } catch (Exception e) {
                    result.icon = getContext().getResources().getDrawable(Rchooser.getDrawableR("ic_null"));
                }
                result.title = operations[2];
                // Replaces the raw operation string with its description text. The break leaves
                // only the inner loop, so later groups are still scanned against the already
                // replaced title.
                for (ArrayList<Operations.Operation> opList : Operations.opList) {
                    for (int i = 0; i < opList.size(); i++) {
                        if (opList.get(i).operation.equals(result.title)) {
                            result.title = getContext().getResources().getString(Rchooser.getStringR(opList.get(i).description));
                            break;
                        }
                    }
                }
            } else {
                result.icon = new BitmapDrawable(getContext().getResources(), getIconForOperations(operations));
                PackageManager pm = getContext().getPackageManager();
                try {
                    // Uses the app's label, or the raw package string when the package cannot be
                    // found.
                    result.title = pm.getApplicationInfo(operations[2], 0).loadLabel(pm).toString();
                } catch (Exception e) {
                    result.title = operations[2];
                }
            }
        }

        return result;
    }

    /**
     * Returns a bitmap for the result. For operations it is the icon of the first slot among 2, 3
     * and 4 that has one; for a package it is the app icon drawn into a 30 dp square. When both
     * yield nothing it falls back to ic_null.
     */
    public Bitmap getIconForOperations(String[] operations) {
        Bitmap result = null;
        int size = (int) Utilities.convertDpToPixel(30, getContext());

        if (operations[2].startsWith("operation:")) {
            try {
                String iconName = Operations.getIconByOperation(operations[2]);
                if (iconName == null)
                    iconName = Operations.getIconByOperation(operations[3]);
                if (iconName == null)
                    iconName = Operations.getIconByOperation(operations[4]);
                if (iconName != null) {
                    result = BitmapFactory.decodeResource(getContext().getResources(),
                            Rchooser.getDrawableR(iconName));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                Drawable ico = getContext().getPackageManager()
                        .getApplicationIcon(operations[2]);
                // An icon with no positive intrinsic size gets a 1x1 bitmap, but it is still drawn
                // with the full square bounds, so only its top-left pixel is kept.
                if (ico.getIntrinsicWidth() > 0 && ico.getIntrinsicHeight() > 0) {
                    result = Bitmap
                            .createBitmap(size, size,
                                    Bitmap.Config.ARGB_8888);
                } else {
                    result = Bitmap.createBitmap(1, 1,
                            Bitmap.Config.ARGB_8888);
                }
                Canvas canvas = new Canvas(result);
                ico.setBounds(0, 0, size, size);
                ico.draw(canvas);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (result == null)
            result = BitmapFactory.decodeResource(getContext().getResources(), Rchooser.getDrawableR("ic_null"));

        return result;
    }

    /**
     * Starts the load of the app list only (task parameter 0); the shortcut list needs a separate
     * run with parameter 1.
     */
    public void loadAppsLinks() {
        new LoadSystemApplicationsInfo().execute(0);
    }

    /**
     * The parameter picks which list to build, 0 for apps and 1 for shortcut providers, and the
     * same number is returned so that onPostExecute binds the matching page.
     */
    public class LoadSystemApplicationsInfo extends AsyncTask<Integer, Void, Integer> {
        IconTextListAdapter settingAdapter;
        List<String> settingInfos;

        @Override
        protected Integer doInBackground(Integer... params) {
            Integer result = -1;
            if (params[0] == 0) {
                try {
                    PackageManager packageManager = getContext().getPackageManager();
                    List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

                    HashSet<String> packageSet = new HashSet<>(0);
                    for (ApplicationInfo info : installedApplications) {
                        // Only packages with a launch intent are kept, and the set keeps one entry
                        // per package.
                        Intent launchIntent = packageManager.getLaunchIntentForPackage(info.packageName);
                        if (launchIntent != null)
                            packageSet.add(info.packageName);
                    }

                    // App clicks index this shared list by row position, so the adapter rows below
                    // must be built from it in exactly this sorted order.
                    appInfos = new ArrayList<ApplicationInfo>(0);
                    for (String pacName : packageSet) {
                        try {
                            appInfos.add(packageManager.getApplicationInfo(pacName, PackageManager.GET_META_DATA));
                        } catch (Exception e) {

                        }
                    }

                    Collections.sort(appInfos, new ApplicationInfo.DisplayNameComparator(packageManager));

                    ArrayList<IconText> systemApplicationsList = new ArrayList<IconText>();
                    for (ApplicationInfo info : appInfos) {
                        Drawable icon = null;
                        try {
                            icon = packageManager.getApplicationIcon(info.packageName);
                        } catch (Exception ex) {
                        }

                        systemApplicationsList.add(new IconText(
                                icon,
                                info.loadLabel(packageManager).toString()));
                    }
                    systemApplicationAdapter = new IconTextListAdapter(getContext(), Rchooser.getLayoutR("icon_text_listitem_layout"), systemApplicationsList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The code 0 is returned even after an exception, so applyAdapter still runs; its
                // empty and null checks then keep the loading panel visible.
                result = 0;
            } else if (params[0] == 1) {
                try {
                    PackageManager packageManager = getContext().getPackageManager();

                    Intent shortcut = new Intent(Intent.ACTION_CREATE_SHORTCUT, null);
                    List<ResolveInfo> resInfos = packageManager.queryIntentActivities(shortcut, 0);
                    // Each row's position in shortcutList is used as an index into this list when
                    // a row is tapped.
                    shortcutInfos = new ArrayList<ComponentName>(0);

                    ArrayList<IconText> shortcutList = new ArrayList<IconText>();
                    for (ResolveInfo resolveInfo : resInfos) {
                        try {
                            ComponentName info = new ComponentName(
                                    resolveInfo.activityInfo.packageName,
                                    resolveInfo.activityInfo.name);
                            shortcutInfos.add(info);
                            Drawable icon = null;
                            try {
                                // The activity's own icon is tried first, then the app icon; if
                                // both fail, the row is given a null icon.
                                icon = packageManager.getActivityIcon(info);
                            } catch (Exception e) {
                                try {
                                    icon = packageManager
                                            .getApplicationIcon(info
                                                    .getPackageName());
                                } catch (Exception e2) {
                                }
                            }
                            shortcutList.add(new IconText(
                                    icon,
                                    resolveInfo.loadLabel(packageManager).toString()));
                        } catch (Exception e) {
                        }
                    }
                    shotcutAdapter = new IconTextListAdapter(getContext(), Rchooser.getLayoutR("icon_text_listitem_layout"), shortcutList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                result = 1;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            applyAdapter(result);
        }
    }

    private void applyAdapter(int page) {
        if (page == 0) {
            // Binds only when the data is non-empty and both the adapter and the page container
            // exist; otherwise the page keeps showing its loading panel.
            if (appInfos != null && appInfos.size() != 0) {
                if (systemApplicationAdapter != null && mSystemAppsPageContainer != null) {
                    ListView list = (ListView) mSystemAppsPageContainer.findViewById(Rchooser.getIdR("lvList"));
                    list.setAdapter(systemApplicationAdapter);
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Starts from a fresh all-nop array rather than the current one, so
                            // overlay values left by an earlier operation pick are dropped, and
                            // only the edited slot receives the package name.
                            String[] res = new String[]{"operation:nop", "operation:nop", "operation:nop", "operation:nop", "operation:nop"};
                            res[currentOperation] = appInfos.get(position).packageName;
                            setResult(res);
                            dismiss();
                        }
                    });
                    list.setVisibility(View.VISIBLE);
                    mSystemAppsPageContainer.findViewById(Rchooser.getIdR("loadingPanel")).setVisibility(View.GONE);
                }
            }
        } else if (page == 1) {
            if (shortcutInfos != null && shortcutInfos.size() != 0) {
                if (shotcutAdapter != null && mShortsCutPageContainer != null) {
                    ListView list = (ListView) mShortsCutPageContainer.findViewById(Rchooser.getIdR("lvList"));
                    list.setAdapter(shotcutAdapter);
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Intent intent = new Intent(
                                    Intent.ACTION_CREATE_SHORTCUT);
                            // Launches the chosen provider's shortcut-creation screen. The cast
                            // requires that the dialog was created with an Activity context.
                            intent.setComponent(shortcutInfos.get(position));
                            ((Activity) getContext())
                                    .startActivityForResult(
                                            intent,
                                            REQUST_CODE_FOR_SHORTCUTS);
                            // Waits for the named broadcast, logs it, and unregisters itself after
                            // the first match, so each tap registers a new one-shot receiver.
                            BroadcastReceiver resultReceiver = new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context c, Intent intent) {
                                    if (intent.getAction().compareTo(
                                            "com.belnevo.toucher.broadcast_from_activivity_result") == 0) {
                                        Log.d("ddd", "BROADCAST_FROM_ACTIVITY_RESULT");

                                        getContext().unregisterReceiver(this);
                                    }
                                }
                            };

                            IntentFilter resultIntentFilter = new IntentFilter(
                                    "com.belnevo.toucher.broadcast_from_activivity_result");
                            getContext().registerReceiver(resultReceiver,
                                    resultIntentFilter);

                            // The dialog closes right after the provider is launched, without
                            // waiting for the broadcast or for the activity result.
                            dismiss();
                        }
                    });
                    list.setVisibility(View.VISIBLE);
                    mShortsCutPageContainer.findViewById(Rchooser.getIdR("loadingPanel")).setVisibility(View.GONE);
                }
            }
        }
    }
}
