/*
 * A ListPreference that takes its icon as a Bitmap. The bitmap is wrapped in a BitmapDrawable
 * built with the context's resources, so it is scaled for the screen density.
 */
package com.belnevo.toucher.preference;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference whose row shows a bitmap icon.
 */
public class IconListPreference extends ListPreference {

    public IconListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIcon(Bitmap icon) {
        setIcon(new BitmapDrawable(getContext().getResources(), icon));
    }
}
