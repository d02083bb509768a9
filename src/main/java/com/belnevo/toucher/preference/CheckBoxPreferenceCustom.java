/*
 * A CheckBoxPreference that adds no behaviour, with only the constructor used when it is inflated
 * from preference XML.
 */
package com.belnevo.toucher.preference;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

public class CheckBoxPreferenceCustom extends CheckBoxPreference {

    public CheckBoxPreferenceCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
