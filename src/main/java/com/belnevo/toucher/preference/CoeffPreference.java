/*
 * A preference row whose seek bar picks a percentage between minPerc and maxPerc in steps of 10.
 * The value is kept as an int in Tray app preferences under the preference key, not through the
 * framework's persistence. onCreateView inflates and wires the row once per parent and caches it.
 * The stored value, defaulting to 100, sets the starting position, and the label follows the thumb
 * while dragging. The value is written and the change listener called only when a drag ends.
 * onBindView then sets the title and value label sizes and theme colors.
 */
package com.belnevo.toucher.preference;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnevo.toucher.Rchooser;

import net.grandcentrix.tray.TrayAppPreferences;

public class CoeffPreference extends Preference {
    View view;
    ViewGroup oldParent;

    /**
     * The seek bar's maximum is computed from these bounds only when the view is built, while the
     * listeners read minPerc on every change.
     */
    private int minPerc = 50;
    private int maxPerc = 300;

    public int getMinPerc() {
        return minPerc;
    }

    public void setMinPerc(int minPerc) {
        this.minPerc = minPerc;
    }

    public int getMaxPerc() {
        return maxPerc;
    }

    public void setMaxPerc(int maxPerc) {
        this.maxPerc = maxPerc;
    }

    public CoeffPreference(Context context) {
        super(context);
    }

    public CoeffPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CoeffPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        // Asking again with the same parent returns the cached view; a new parent causes a fresh
        // inflate with new listeners.
        if(view == null || oldParent != parent) {
            setPersistent(false);
            oldParent = parent;

            LayoutInflater viewInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = viewInflater.inflate(Rchooser.getLayoutR("preference_size"), parent, false);

            TrayAppPreferences appPreferences = new TrayAppPreferences(getContext());
            final int storedPerc = appPreferences.getInt(getKey(), 100);

            final SeekBar sb = (SeekBar) view.findViewById(Rchooser.getIdR("sbSize"));
            // Each step is 10 percent, so the defaults give (300 - 50) / 10 = 25 steps.
            sb.setMax((maxPerc - minPerc)/10);
            final TextView tv = (TextView)view.findViewById(Rchooser.getIdR("tvSize"));
            TextView title = (TextView)view.findViewById(android.R.id.title);
            title.setText(getTitle());
            tv.setText(storedPerc + "%");
            // Integer division maps the stored value to a step, e.g. 100 becomes (100 - 50) / 10 =
            // 5. A value off the 10 percent grid is rounded toward zero on the bar, while the
            // label shows the exact stored number.
            sb.setProgress((storedPerc - minPerc)/10);

            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){


                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Inverse of the mapping above: step 5 shows 5 * 10 + 50 = 100%.
                    tv.setText(i*10 + minPerc + "%");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Saving happens once, at release, rather than on each step. Any exception is
                    // printed and swallowed, so the label can then differ from what is stored.
                    try {
                        TrayAppPreferences appPreferences = new TrayAppPreferences(getContext());
                        appPreferences.put(getKey(), seekBar.getProgress()*10 + minPerc);
                        if(getOnPreferenceChangeListener() != null)
                            getOnPreferenceChangeListener().onPreferenceChange(CoeffPreference.this, seekBar.getProgress()*10 + minPerc);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
        return view;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView textTitle = (TextView)view.findViewById(android.R.id.title);
        TextView textSummary = (TextView)view.findViewById(Rchooser.getIdR("tvSize"));
        textTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textSummary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        textTitle.setTextColor(getColor(android.R.attr.textColorPrimary));
        textSummary.setTextColor(getColor(android.R.attr.textColorSecondary));
    }

    /**
     * Resolves the attribute in the current theme, then reads the same attribute as a color from
     * the resolved data, falling back to -1 when none is found; the array is recycled before
     * returning.
     */
    private int getColor(int attrId) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getContext().getTheme();
        theme.resolveAttribute(attrId, typedValue, true);
        TypedArray arr =  getContext().obtainStyledAttributes(typedValue.data, new int[] { attrId });
        int color = arr.getColor(0, -1);
        arr.recycle();
        return color;
    }
}
