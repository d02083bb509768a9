// Stand-in for the xdty colour-picker's ColorPreference: a Preference holding one colour as a
// persisted int, shown as a swatch in the row's widget frame. Picking a colour goes through
// onColorSelected.
package org.xdty.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.xdty.preference.colorpicker.ColorPickerSwatch;

public class ColorPreference extends Preference implements ColorPickerSwatch.OnColorSelectedListener {
    private int mValue;
    private View mSwatch;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            mValue = getPersistedInt(mValue);
        } else {
            mValue = (Integer) defaultValue;
            persistInt(mValue);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ViewGroup frame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
        if (frame != null) {
            int side = (int) (32 * getContext().getResources().getDisplayMetrics().density);
            frame.removeAllViews();
            mSwatch = new View(getContext());
            mSwatch.setLayoutParams(new LinearLayout.LayoutParams(side, side));
            mSwatch.setBackgroundColor(mValue);
            frame.addView(mSwatch);
            frame.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tapping the row opens no picker in this stub, so a colour arrives only when something calls
     * this directly; the xdty preference opens its colour-picker dialog on a click.
     */
    @Override
    public void onColorSelected(int color) {
        mValue = color;
        persistInt(color);
        if (mSwatch != null)
            mSwatch.setBackgroundColor(color);
    }
}
