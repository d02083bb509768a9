/*
 * Hosts the hint appearance settings screen. It inflates preferences from XML and wires each color
 * preference and the animation checkbox to listeners that report changes through
 * sendMessageUpdateSetting. It also gives the icon color picker its own palette. The live hint
 * preview is found in onCreateView, registered for updates in onResume and unregistered in
 * onDestroy. updateView re-reads every held preference so the screen matches the stored values
 * after an outside change, and its null checks cover calls made before onCreateView has run.
 */
package com.belnevo.toucher.fragments;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnevo.toucher.MainActivity;
import com.belnevo.toucher.Rchooser;
import com.belnevo.toucher.preference.ColorTabbedPreference;
import com.belnevo.toucher.preference.HintPreference;
import com.belnevo.toucher.preference.PrefGetter;

import net.grandcentrix.tray.TrayAppPreferences;

public class FragmentHintTheme extends FragmentPreferenceBase
{
    private final String LOG_TAG = getClass().getSimpleName();
    ColorTabbedPreference bgColorPref;
    ColorTabbedPreference highlightColorPref;
    ColorTabbedPreference iconColorPref;
    Preference prefAnimation;

    HintPreference hintPreference = null;

    /**
     * Shared by the three color preferences. Returning true accepts the change so the preference
     * saves it. Android calls this callback before the value is stored, so the update notice goes
     * out first.
     */
    final Preference.OnPreferenceChangeListener updaterAllOther = new Preference.OnPreferenceChangeListener()
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
            sendMessageUpdateSetting(preference);
            return true;
        }
    };

    public static FragmentHintTheme newInstance()
    {
        FragmentHintTheme mFragmentHintTheme = new FragmentHintTheme();
        Bundle bundle = new Bundle();
        mFragmentHintTheme.setArguments(bundle);
        return mFragmentHintTheme;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The hint preview exists only after onCreateView, so a resume before that skips the
        // registration.
        if(hintPreference!=null)
        {
            hintPreference.registerUpdate();
            hintPreference.hintIconUpdate();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Removes the update registered in onResume once the fragment is destroyed.
        if(hintPreference!=null) hintPreference.unregisterUpdate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(Rchooser.getLayoutR("fragment_hint_theme"), container, false);

        //set toolbar instead actionbar
        Toolbar myToolbar = (Toolbar) view.findViewById(Rchooser.getIdR("my_toolbar"));
        ((MainActivity) getActivity()).setSupportActionBar(myToolbar);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle( Fragmenter.getInstance().getNameByClassName(getActivity(), getClass().getName()) );
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // The app theme is set on the activity before the preferences are inflated from XML.
        getActivity().setTheme(Rchooser.getStyleR("AppTheme"));

        addPreferencesFromResource(Rchooser.getXmlR("preferences_hint"));

        // Apply key updaters

        Preference.OnPreferenceChangeListener updaterCheck = new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                TrayAppPreferences prefs = new TrayAppPreferences(getActivity());
                prefs.put(preference.getKey(),((Boolean) newValue).booleanValue());
                sendMessageUpdateSetting(preference);
                return true;
            }
        };

        //color preferences

        bgColorPref = (ColorTabbedPreference) findPreference(getString(Rchooser.getStringR("preference_key_hint_bg_color")));
        bgColorPref.setOnPreferenceChangeListener(updaterAllOther);

        highlightColorPref = (ColorTabbedPreference) findPreference(getString(Rchooser.getStringR("preference_key_hint_highlight_color")));
        highlightColorPref.setOnPreferenceChangeListener(updaterAllOther);

        iconColorPref = (ColorTabbedPreference) findPreference(getString(Rchooser.getStringR("preference_key_hint_icon_color")));
        iconColorPref.setOnPreferenceChangeListener(updaterAllOther);

        // Replaces the picker's default palette for icons with 16 ARGB colors. The 0x7f alpha in
        // the second pair makes black and white about half transparent, 127 of 255.
        iconColorPref.defColArray = new Integer[] {
                0xffffffff, 0xff000000,		//white, black
                0x7f000000, 0x7fffffff,     //half-black, half-white

                0xff673ab7, 0xffaa00ff,
                0xfff50057, 0xfff44336,

                0xff2962ff, 0xff18ffff,
                0xff009688, 0xff00dc00,

                0xffff5000, 0xffffc107,
                0xffffff00, 0xffb2ff59
        };



        hintPreference = (HintPreference) findPreference(getString(Rchooser.getStringR("preference_key_hint_present")));
        hintPreference.setPresentation(true);

        prefAnimation = findPreference(getString(Rchooser.getStringR("preference_key_animation_for_hint")));
        // Because persistence is off, the checked state is seeded from PrefGetter here and again
        // in updateView, not read from the default preferences.
        prefAnimation.setPersistent(false);
        ((CheckBoxPreference) prefAnimation).setChecked(PrefGetter.getInstance(getActivity()).getAnimHint());
        prefAnimation.setOnPreferenceChangeListener(updaterCheck);

        return view;
    }

    @Override
    public void updateView()
    {
        if(bgColorPref!=null)
        {
            bgColorPref.updateColor();
        }
        if(highlightColorPref!=null)
        {
            highlightColorPref.updateColor();
        }
        if(iconColorPref!=null)
        {
            iconColorPref.updateColor();
        }


        if(hintPreference!=null)
        {// simulate View Creation
            // Reload, update and icon refresh run in this order to rebuild the preview as if its
            // view were created again.
            hintPreference.hintReload();
            hintPreference.hintUpdate();
            hintPreference.hintIconUpdate();
        }

        if(prefAnimation!=null)
        {
            ((CheckBoxPreference) prefAnimation).setChecked(PrefGetter.getInstance(getActivity()).getAnimHint());
        }
    }
}
