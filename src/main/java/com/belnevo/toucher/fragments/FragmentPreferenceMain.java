/*
 * Builds the main settings screen from a preferences XML resource and connects each entry to its
 * own storage and notification path. The four stick-gesture lists and the hint trigger are not
 * stored by the framework. Their values are read from and written to TrayAppPreferences, and each
 * change ends in sendMessageUpdateSetting. The gesture lists have a "pref_key_other" entry that
 * opens SelectLinkDialog and stores whatever operation it returns. A premium callback registered
 * with MainActivity.checker limits the levels preference and the autostart box, and updateView
 * reloads stored values into every widget already created.
 */
package com.belnevo.toucher.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnevo.toucher.BuyRateButtons;
import com.belnevo.toucher.Hint;
import com.belnevo.toucher.MainActivity;
import com.belnevo.toucher.Operations;
import com.belnevo.toucher.Rchooser;
import com.belnevo.toucher.Utilities;
import com.belnevo.toucher.checker.NewChecker;
import com.belnevo.toucher.dialog.PermissionsDialog;
import com.belnevo.toucher.preference.CheckBoxPreferenceCustom;
import com.belnevo.toucher.preference.CheckBoxPreferencePro;
import com.belnevo.toucher.preference.HintPreference;
import com.belnevo.toucher.preference.IconListPreference;
import com.belnevo.toucher.preference.LevelsPreference;
import com.belnevo.toucher.preference.PrefGetter;
import com.belnevo.toucher.preference.SelectLinkDialog;
import com.belnevo.toucher.preference.SizeDialog;
import com.belnevo.toucher.preference.VibroSoundDialog;

import java.util.ArrayList;
import java.util.Arrays;

import net.grandcentrix.tray.TrayAppPreferences;

public class FragmentPreferenceMain extends FragmentPreferenceBase {
    LevelsPreference levelsPreference;
    CheckBoxPreferencePro prefAutostart;
    Preference prefNotif;
    IconListPreference prefStickTap;
    IconListPreference prefStickTapLock;
    IconListPreference prefStickDouble;
    IconListPreference prefStickHold;
    ListPreference prefHintShow;
    CheckBoxPreferenceCustom prefShowOnLock;
    SelectLinkDialog selectAppLink;
    /**
     * Premium-query callback currently registered with MainActivity.checker; it is kept so it can
     * be removed when the view is rebuilt or the fragment is destroyed.
     */
    NewChecker.OnQueryFinished listener;

    /**
     * Stays null until onCreateView runs, so the lifecycle methods and updateView check it before
     * use.
     */
    HintPreference hintPreference = null;

    /**
     * Creates the fragment with an empty arguments bundle; nothing in this class reads from it.
     */
    public static FragmentPreferenceMain newInstance() {
        FragmentPreferenceMain mFragmentPreferenceMain = new FragmentPreferenceMain();
        Bundle b = new Bundle();
        mFragmentPreferenceMain.setArguments(b);
        return mFragmentPreferenceMain;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hint updates are registered in onResume and unregistered in onStop, so the pair covers
        // the visible period; before onCreateView there is nothing to register.
        if (hintPreference != null) {
            hintPreference.registerUpdate();
            hintPreference.hintIconUpdate();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (hintPreference != null) {
            hintPreference.unregisterUpdate();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Resources are looked up by name through Rchooser, so each lookup below needs the named
        // layout, id, xml or string to exist.
        View view = inflater.inflate(Rchooser.getLayoutR("fragment_preference_layout"), container, false);

        // The fragment installs its own toolbar as the activity's action bar, which is why the
        // host activity is cast to MainActivity.
        Toolbar myToolbar = (Toolbar) view.findViewById(Rchooser.getIdR("my_toolbar"));
        ((MainActivity) getActivity()).setSupportActionBar(myToolbar);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(Fragmenter.getInstance().getNameByClassName(getActivity(), getClass().getName()));
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Loads the preference tree; every findPreference below expects its key in this resource,
        // and a key that is absent gives null and fails at the next call on it.
        addPreferencesFromResource(Rchooser.getXmlR("preferences"));

        Preference openStickTheme = findPreference(getString(Rchooser.getStringR("preference_key_open_stick_theme")));
        openStickTheme.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Asks MainActivity to open the stick-theme screen: REORDER_TO_FRONT brings an
                // existing instance forward, and the action plus extra name the fragment class to
                // show. Returning false leaves the click unconsumed.
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.setAction("com.belnevo.toucher.activity_command");
                intent.putExtra("com.belnevo.toucher.activity_command_open_fragment", FragmentStickTheme.class.getName());
                getActivity().startActivity(intent);
                return false;
            }
        });

        Preference openHintTheme = findPreference(getString(Rchooser.getStringR("preference_key_open_hint_theme")));
        openHintTheme.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Same command intent as above, naming the hint-theme fragment instead.
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.setAction("com.belnevo.toucher.activity_command");
                intent.putExtra("com.belnevo.toucher.activity_command_open_fragment", FragmentHintTheme.class.getName());
                getActivity().startActivity(intent);
                return false;
            }
        });

        Preference openSize = findPreference(getString(Rchooser.getStringR("preference_key_size")));
        openSize.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The size, VibroSoundDialog and permissions entries each just open a dialog; the
                // tag passed to show identifies it in the fragment manager.
                SizeDialog dialog = new SizeDialog();
                dialog.show(getFragmentManager(), "preference_size");
                return false;
            }
        });

        Preference openVibroSound = findPreference(getString(Rchooser.getStringR("preference_key_vibro_sound")));
        openVibroSound.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                VibroSoundDialog dialog = new VibroSoundDialog();
                dialog.show(getFragmentManager(), "preference_vibro_sound");
                return false;
            }
        });

        Preference openPermissions = findPreference(getString(Rchooser.getStringR("preference_key_permissions")));
        openPermissions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                PermissionsDialog dialog = new PermissionsDialog();
                dialog.show(getFragmentManager(), PermissionsDialog.class.getName());
                return false;
            }
        });

        // Shared by the list preferences: it applies the new value to the list, refreshes the
        // summary from the selection and announces the change. Because the lists are
        // non-persistent, callers store the value before calling it.
        final Preference.OnPreferenceChangeListener updater = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ((ListPreference) preference).setValue(newValue.toString());
                updateSummary(preference);

                sendMessageUpdateSetting(preference);

                return true;
            }
        };

        // For preferences that keep their own value, so only the change is announced.
        final Preference.OnPreferenceChangeListener updaterAllOther = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                sendMessageUpdateSetting(preference);
                return true;
            }
        };

        // For check boxes: the Boolean is written to TrayAppPreferences under the preference key
        // before the change is announced, so newValue must be a Boolean.
        final Preference.OnPreferenceChangeListener updaterCheck = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                new TrayAppPreferences(getActivity()).put(preference.getKey(), (Boolean) newValue);
                sendMessageUpdateSetting(preference);
                return true;
            }
        };

        // The dialog and its app list are built once per fragment instance and reused when the
        // view is created again.
        if (selectAppLink == null) {
            selectAppLink = new SelectLinkDialog(getActivity());
            selectAppLink.loadAppsLinks();
        }

        // Listener for the four gesture lists. A normal entry is stored and applied at once; the
        // "pref_key_other" entry waits until the link dialog is dismissed before storing anything.
        final Preference.OnPreferenceChangeListener updateTap = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object newValue) {
                if (((String) newValue).equals("pref_key_other")) {
                    // The dialog exchanges a five-slot array in which only slot 2 carries the
                    // operation. It is preset to the stored operation, or to the list's default
                    // entry, so the dialog opens on the current choice.
                    String[] result = new String[]{"operation:nop", "operation:nop", "operation:nop", "operation:nop", "operation:nop"};
                    result[2] = new TrayAppPreferences(getActivity()).getString(preference.getKey(),
                            ((ListPreference) preference).getEntryValues()[getDefIdxByKey(preference.getKey())].toString());

                    selectAppLink.setResult(result);
                    selectAppLink.show();
                    selectAppLink.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            String[] result = selectAppLink.getResult();

                            // A null result is replaced by five "operation:nop" slots, so slot 2
                            // always holds a value to store.
                            if (result == null) {
                                result = new String[]{"operation:nop", "operation:nop", "operation:nop", "operation:nop", "operation:nop"};
                            }

                            new TrayAppPreferences(getActivity()).put(preference.getKey(), result[2]);
                            // The updater sets the list value and a summary, and the next lines
                            // replace that summary with the operation's description, because the
                            // chosen operation need not be one of the list's entries. The hold
                            // gesture's summary gets an extra prefix string.
                            updater.onPreferenceChange(preference, result[2]);

                            if (preference.getKey().equals(Utilities.getPreferenceKey(getActivity(), "preference_key_stick_hold"))) {
                                preference.setSummary(getString(Rchooser.getStringR("preference_act_hold_release_other_prefix")) + Operations.getDescriptionByOpCode(getActivity(), result[2]));
                            } else {
                                preference.setSummary(Operations.getDescriptionByOpCode(getActivity(), result[2]));
                            }

                            // Selects the entry whose value equals the stored operation. If none
                            // matches, the last entry is selected, the same way updateListIndex
                            // handles an unknown stored value. Example: with four entries and no
                            // match, index 3 is selected.
                            if (new ArrayList<>(Arrays.asList(((ListPreference) preference).getEntryValues())).indexOf(result[2]) >= 0)
                                ((ListPreference) preference).setValueIndex(new ArrayList<>(Arrays.asList(((ListPreference) preference).getEntryValues())).indexOf(result[2]));
                            else
                                ((ListPreference) preference).setValueIndex(((ListPreference) preference).getEntryValues().length - 1);

                            Log.d("Saver", result[2]);

                            if (preference instanceof IconListPreference) {
                                // Index 0 is only a fallback for when nothing is stored; the
                                // operation was just stored, so the icon is drawn from it.
                                updateListIcon((IconListPreference) preference, 0);
                            }
                        }
                    });
                } else {
                    // Stored before updateListIcon runs, since that method reads the operation
                    // back from TrayAppPreferences.
                    new TrayAppPreferences(getActivity()).put(preference.getKey(), (String) newValue);

                    if (preference instanceof IconListPreference) {
                        updateListIcon((IconListPreference) preference, 0);
                    }
                    updater.onPreferenceChange(preference, newValue);
                }
                // Returning true lets the list accept the chosen entry, even in the
                // "pref_key_other" case, where the dismiss handler later replaces the value.
                return true;
            }
        };

        // Looked up by a literal key rather than through Rchooser; the activity is handed over
        // here, before onResume registers its updates.
        hintPreference = (HintPreference) findPreference("preference_key_stick_all_commands");
        hintPreference.setActivity(getActivity());

        // Each gesture list is non-persistent, so the framework does not store it. Its selection,
        // summary and icon are loaded from TrayAppPreferences, using the gesture's default index
        // as fallback.
        prefStickTap = (IconListPreference) findPreference(getString(Rchooser.getStringR("preference_key_stick_click")));
        prefStickTap.setPersistent(false);
        prefStickTap.setOnPreferenceChangeListener(updateTap);
        updateListIndex(prefStickTap, getDefIdxByKey(prefStickTap.getKey()));
        updateListIcon(prefStickTap, getDefIdxByKey(prefStickTap.getKey()));

        prefStickTapLock = (IconListPreference) findPreference(getString(Rchooser.getStringR("preference_key_stick_click_lock")));
        prefStickTapLock.setPersistent(false);
        prefStickTapLock.setOnPreferenceChangeListener(updateTap);
        updateListIndex(prefStickTapLock, getDefIdxByKey(prefStickTapLock.getKey()));
        updateListIcon(prefStickTapLock, getDefIdxByKey(prefStickTapLock.getKey()));

        prefStickDouble = (IconListPreference) findPreference(getString(Rchooser.getStringR("preference_key_stick_dblclick")));
        prefStickDouble.setPersistent(false);
        prefStickDouble.setOnPreferenceChangeListener(updateTap);
        updateListIndex(prefStickDouble, getDefIdxByKey(prefStickDouble.getKey()));
        updateListIcon(prefStickDouble, getDefIdxByKey(prefStickDouble.getKey()));

        prefStickHold = (IconListPreference) findPreference(getString(Rchooser.getStringR("preference_key_stick_hold")));
        prefStickHold.setPersistent(false);
        prefStickHold.setOnPreferenceChangeListener(updateTap);
        updateListIndex(prefStickHold, getDefIdxByKey(prefStickHold.getKey()));
        updateListIcon(prefStickHold, getDefIdxByKey(prefStickHold.getKey()));

        // The hint trigger follows the same pattern without an icon; its default index is 1.
        prefHintShow = (ListPreference) findPreference(getString(Rchooser.getStringR("preference_key_hint_show_trigger")));
        prefHintShow.setPersistent(false);
        prefHintShow.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        new TrayAppPreferences(getActivity()).put(preference.getKey(), (String) newValue);
                        updater.onPreferenceChange(preference, newValue);
                        return true;
                    }
                }
        );
        updateListIndex(prefHintShow, getDefIdxByKey(prefHintShow.getKey()));

        levelsPreference = (LevelsPreference) findPreference(getString(Rchooser.getStringR("preference_key_active_levels")));
        levelsPreference.setPersistent(false);
        levelsPreference.setActivity(getActivity());
        levelsPreference.setOnPreferenceChangeListener(updaterAllOther);

        // Non-premium users get a level limit of 1, and a higher current progress is clamped down
        // to 1; premium passes -1 to setLevLimit. The premium flag also sets the pro state of the
        // autostart box. A view created again first drops the listener of the previous view, since
        // onDestroy removes only the last one.
        MainActivity.checker.removeQuertListener(listener);
        listener = new NewChecker.OnQueryFinished() {
            @Override
            public void queryResult(boolean premium) {
                prefAutostart.setPro(premium);
                if (premium) {
                    levelsPreference.setLevLimit(-1);
                } else {
                    levelsPreference.setLevLimit(1);
                    if (levelsPreference.getProgress() > 1) {
                        levelsPreference.setProgress(1);
                    }
                }
            }
        };
        // The callback uses prefAutostart, which is assigned only below this point; registration
        // goes through levelsPreference.post instead of a direct call here.
        levelsPreference.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.checker.addQueryListener(listener);
            }
        });
        // The checked state comes from PrefGetter, not from the framework's own storage.
        prefAutostart = (CheckBoxPreferencePro) findPreference(getString(Rchooser.getStringR("preference_key_autostart")));
        prefAutostart.setPersistent(false);
        prefAutostart.setChecked(PrefGetter.getInstance(getActivity()).getStartOnBoot());
        prefAutostart.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Only premium users may change autostart: "boot_time" is reset and the new value
                // is saved through updaterCheck. For other users the box is unchecked, the
                // purchase flow starts and false is returned, so the change is rejected.
                boolean result = false;
                if (MainActivity.checker.getPremium()) {
                    new TrayAppPreferences(getActivity()).put("boot_time", "0:0");
                    result = updaterCheck.onPreferenceChange(preference, newValue);
                } else {
                    prefAutostart.setChecked(false);
                    BuyRateButtons buyRateButtons = new BuyRateButtons();
                    buyRateButtons.setFragmentManager(getFragmentManager());
                    buyRateButtons.buyClickFlow(getActivity());
                }
                return result;
            }
        });

        // Show-on-lock has no premium check and goes straight to updaterCheck.
        prefShowOnLock = (CheckBoxPreferenceCustom) findPreference(getString(Rchooser.getStringR("preference_key_show_on_lock")));
        prefShowOnLock.setPersistent(false);
        prefShowOnLock.setChecked(PrefGetter.getInstance(getActivity()).getShowOnLock());
        prefShowOnLock.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return updaterCheck.onPreferenceChange(preference, newValue);
            }
        });

        return view;
    }

    /**
     * Selects the entry whose value equals the stored operation, falling back to
     * entryValues[defIdx] when nothing is stored, and sets the summary. A stored value that
     * matches no entry selects the last entry and shows the operation's description, with the hold
     * prefix for the hold gesture. Example: entries [a, b, c] and stored "x" end the loop with i
     * == 3, so index 2 is selected.
     */
    private void updateListIndex(ListPreference pref, int defIdx) {
        String key = pref.getKey();
        String op = new TrayAppPreferences(getActivity()).getString(key, pref.getEntryValues()[defIdx].toString());
        int i = 0;
        for (CharSequence value : pref.getEntryValues()) {
            // A match breaks the loop and leaves i at the matched index; with no match, i ends
            // equal to the entry count.
            if (op.equals(value)) {
                pref.setValueIndex(i);
                break;
            }
            i++;
        }

        if (i == pref.getEntryValues().length) {
            pref.setValueIndex(i - 1);

            if (pref.getKey().equals(Utilities.getPreferenceKey(getActivity(), "preference_key_stick_hold"))) {
                pref.setSummary(getString(Rchooser.getStringR("preference_act_hold_release_other_prefix")) + Operations.getDescriptionByOpCode(getActivity(), op));
            } else {
                pref.setSummary(Operations.getDescriptionByOpCode(getActivity(), op));
            }
        } else {
            pref.setValueIndex(i);
            pref.setSummary(pref.getEntries()[i]);
        }
    }

    /**
     * Returns the default entry index for each known key; any other key gives -1. Only these five
     * keys may be passed to updateListIndex and updateListIcon, which use the result as an index
     * into entryValues.
     */
    private int getDefIdxByKey(String key) {
        int result = -1;
        if (key.equals(getString(Rchooser.getStringR("preference_key_stick_click")))) {
            result = 0;
        } else if (key.equals(getString(Rchooser.getStringR("preference_key_stick_dblclick")))) {
            result = 1;
        } else if (key.equals(getString(Rchooser.getStringR("preference_key_stick_hold")))) {
            result = 0;
        } else if (key.equals(getString(Rchooser.getStringR("preference_key_hint_show_trigger")))) {
            result = 1;
        } else if (key.equals(getString(Rchooser.getStringR("preference_key_stick_click_lock")))) {
            result = 0;
        }
        return result;
    }

    /**
     * The icon is the sector bitmap of the stored operation's image from Hint; defIdx matters only
     * when nothing is stored under the key.
     */
    private void updateListIcon(IconListPreference pref, int defIdx) {
        String key = pref.getKey();
        String op = new TrayAppPreferences(getActivity()).getString(key, pref.getEntryValues()[defIdx].toString());

        Bitmap bmp = Hint.getInstance(getActivity()).getOperationImage(getActivity(), op, true, 2.0F).sectorBitmap;
        pref.setIcon(bmp);
    }

    @Override
    public void updateView() {
        if (levelsPreference != null) {
            levelsPreference.update();
        }
        if (hintPreference != null) {
            hintPreference.hintReload();
            hintPreference.hintUpdate();
            hintPreference.hintIconUpdate();
        }
        if (prefAutostart != null) {
            // Autostart is reloaded only for premium users; otherwise its checked state stays as
            // it is.
            if (MainActivity.checker.getPremium()) {
                prefAutostart.setChecked(PrefGetter.getInstance(getActivity()).getStartOnBoot());
            }
        }
        if (prefNotif != null) {
            ((CheckBoxPreference) prefNotif).setChecked(PrefGetter.getInstance(getActivity()).getShowNotif());
        }
        if (prefHintShow != null) {
            updateListIndex(prefHintShow, getDefIdxByKey(prefHintShow.getKey()));
        }
        if (prefStickTap != null) {
            updateListIndex(prefStickTap, getDefIdxByKey(prefStickTap.getKey()));
            updateListIcon(prefStickTap, getDefIdxByKey(prefStickTap.getKey()));
        }
        if (prefStickTapLock != null) {
            updateListIndex(prefStickTapLock, getDefIdxByKey(prefStickTapLock.getKey()));
            updateListIcon(prefStickTapLock, getDefIdxByKey(prefStickTapLock.getKey()));
        }
        if (prefStickDouble != null) {
            updateListIndex(prefStickDouble, getDefIdxByKey(prefStickDouble.getKey()));
            updateListIcon(prefStickDouble, getDefIdxByKey(prefStickDouble.getKey()));
        }
        if (prefStickHold != null) {
            updateListIndex(prefStickHold, getDefIdxByKey(prefStickHold.getKey()));
            updateListIcon(prefStickHold, getDefIdxByKey(prefStickHold.getKey()));
        }
    }

    @Override
    public void onDestroy() {
        // Removes the premium callback so the checker stops calling into this fragment once it is
        // destroyed.
        MainActivity.checker.removeQuertListener(listener);
        super.onDestroy();
    }
}
