/*
 * Shared base for preference screens: subclasses call updateSummary to show a list preference's
 * chosen entry as its summary and sendMessageUpdateSetting to broadcast an update-settings command
 * naming the changed key; updateView is an empty hook to override.
 */
package com.belnevo.toucher.fragments;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.belnevo.toucher.Constants;

public class FragmentPreferenceBase extends PreferenceFragment {
    protected void updateSummary(Preference preference){
        ListPreference listPreference = (ListPreference) preference;
        String textValue = listPreference.getValue();
        int index = listPreference.findIndexOfValue(textValue);
        CharSequence[] entries = listPreference.getEntries();
        // An index of -1, from a null or unknown value, clears the summary.
        preference.setSummary(index >= 0 ? entries[index] : null);
    }
    protected void updateView(){}
    protected void sendMessageUpdateSetting(Preference preference){
        Intent cmdInt = new Intent("com.belnevo.toucher.command");
        cmdInt.setAction("com.belnevo.toucher.command");
        cmdInt.putExtra("command", Constants.SERVICE_COMMAND_UPDATE_SETTINGS);
        cmdInt.putExtra("subtype", preference.getKey());
        getActivity().sendBroadcast(cmdInt);
    }
}
