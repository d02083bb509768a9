/*
 * Builds the stick theme settings screen from a preferences XML resource: three color pickers and
 * a show-icon list. Color changes are only announced through sendMessageUpdateSetting. The
 * non-persistent list stores its value in TrayAppPreferences and is loaded from there when the
 * view is created. updateView reloads only the three color pickers.
 */
package com.belnevo.toucher.fragments;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnevo.toucher.MainActivity;
import com.belnevo.toucher.Rchooser;
import com.belnevo.toucher.preference.ColorTabbedPreference;
import com.belnevo.toucher.preference.CustomListPreference;

import net.grandcentrix.tray.TrayAppPreferences;

public class FragmentStickTheme extends FragmentPreferenceBase {
    private final String LOG_TAG = this.getClass().getSimpleName();

    ColorTabbedPreference bgColorPref;
    ColorTabbedPreference cenColorPref;
    ColorTabbedPreference iconColorPref;

    int stickCenterColor;

    /**
     * Creates the fragment with an empty arguments bundle.
     */
    public static FragmentStickTheme newInstance() {
        FragmentStickTheme mFragmentStickTheme = new FragmentStickTheme();
        Bundle b = new Bundle();
        mFragmentStickTheme.setArguments(b);
        return mFragmentStickTheme;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(Rchooser.getLayoutR("fragment_stick_theme"), container, false);

        Toolbar myToolbar = (Toolbar) view.findViewById(Rchooser.getIdR("my_toolbar"));
        ((MainActivity) getActivity()).setSupportActionBar(myToolbar);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(Fragmenter.getInstance().getNameByClassName(getActivity(), getClass().getName()));
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        addPreferencesFromResource(Rchooser.getXmlR("preferences_stick"));

        // Applies a list value and refreshes its summary, then announces the change; it is called
        // after the value has been stored.
        final Preference.OnPreferenceChangeListener updater = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ((ListPreference) preference).setValue(newValue.toString());
                updateSummary(preference);
                sendMessageUpdateSetting(preference);
                return true;
            }
        };

        // For the color pickers, which are not marked non-persistent here, so only the change is
        // announced.
        final Preference.OnPreferenceChangeListener updaterAllOther = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                sendMessageUpdateSetting(preference);
                return true;
            }
        };

        cenColorPref = (ColorTabbedPreference) findPreference(getString(Rchooser.getStringR("preference_key_stick_center_color")));
        cenColorPref.setOnPreferenceChangeListener(updaterAllOther);

        bgColorPref = (ColorTabbedPreference) findPreference(getString(Rchooser.getStringR("preference_key_stick_bg_color")));
        bgColorPref.setOnPreferenceChangeListener(updaterAllOther);

        iconColorPref = (ColorTabbedPreference) findPreference(getString(Rchooser.getStringR("preference_key_stick_icon_color")));
        // Replaces the icon picker's default palette with sixteen ARGB values before any change
        // can reach it.
        iconColorPref.defColArray = new Integer[]{0xffffffff, 0xff000000, 0x7f000000, 0x7fffffff, 0xff673ab7, 0xffaa00ff, 0xfff50057, 0xfff44336, 0xff2962ff, 0xff18ffff, 0xff009688, 0xff00dc00, 0xffff5000, 0xffffc107, 0xffffff00, 0xffb2ff59};
        iconColorPref.setOnPreferenceChangeListener(updaterAllOther);

        // The list is non-persistent, so its listener writes the choice to TrayAppPreferences
        // before the updater applies it.
        CustomListPreference prefHintShow = (CustomListPreference) findPreference(getString(Rchooser.getStringR("preference_key_show_icon")));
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
        String key = prefHintShow.getKey();
        // Reads the stored value, with entryValues[1] as fallback, and selects the matching entry.
        // If nothing matches, the selection is left as it was, and updateSummary then shows
        // whatever is selected.
        String op = new TrayAppPreferences(getActivity()).getString(key, prefHintShow.getEntryValues()[getDefIdxByKey(prefHintShow.getKey())].toString());
        int i = 0;
        for (CharSequence value : prefHintShow.getEntryValues()) {
            if (op.equals(value)) {
                prefHintShow.setValueIndex(i);
                break;
            }
            i++;
        }
        updateSummary(prefHintShow);

        return view;
    }

    /**
     * Only the show-icon key has a default, index 1; any other key gives -1.
     */
    private int getDefIdxByKey(String key) {
        int result = -1;
        if (key.equals(getString(Rchooser.getStringR("preference_key_show_icon")))) {
            result = 1;
        }
        return result;
    }

    @Override
    public void updateView() {
        if (bgColorPref != null) {
            bgColorPref.updateColor();
        }
        if (cenColorPref != null) {
            cenColorPref.updateColor();
        }
        if (iconColorPref != null) {
            iconColorPref.updateColor();
        }
    }
}
