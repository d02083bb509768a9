/*
 * A ListPreference that adds no behaviour, with only the constructor used when it is inflated from
 * preference XML.
 */
package com.belnevo.toucher.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class CustomListPreference extends ListPreference {

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
