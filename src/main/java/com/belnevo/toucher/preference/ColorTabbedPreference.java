/*
 * A color preference whose value lives in Tray app preferences under its key, with 0xFFFFFF as the
 * default. A click opens a tabbed color picker seeded with the stored color and an optional
 * default palette. Confirming stores the picked color, updates the swatch and notifies the change
 * listener, while cancelling does nothing. Binding and updateColor re-read the stored value, so
 * the swatch follows writes made elsewhere.
 */
package com.belnevo.toucher.preference;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnevo.toucher.Rchooser;
import com.belnevo.toucher.Utilities;
import com.belnevo.toucher.dialog.ColorPickerTabDialog;

import java.util.ArrayList;
import java.util.Arrays;

import net.grandcentrix.tray.TrayAppPreferences;

import org.xdty.preference.ColorPreference;

public class ColorTabbedPreference extends ColorPreference {
    /**
     * When set before a click, this becomes the dialog's default palette; while it is null, the
     * dialog keeps its own.
     */
    public Integer[] defColArray;

    public ColorTabbedPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Seeds the displayed color from Tray storage instead of the framework's persisted value.
        super.onSetInitialValue(false, new TrayAppPreferences(getContext()).getInt(getKey(), 0xFFFFFF));
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        setPersistent(false);
        return super.onCreateView(parent);
    }

    @Override
    protected void onClick() {
        final ColorPickerTabDialog colorDialog = new ColorPickerTabDialog();
        final String key = getKey();
        colorDialog.setColor(new TrayAppPreferences(getContext()).getInt(key, 0xFFFFFF));
        if(defColArray != null) {
            colorDialog.defColArray = defColArray;
            colorDialog.defaultPalette = new ArrayList<>(Arrays.asList(defColArray));
        }

        final ColorTabbedPreference preference = this;

        colorDialog.setYesClick(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String key = getKey();
                new TrayAppPreferences(getContext()).put(key, colorDialog.getColor());
                onColorSelected(colorDialog.getColor());
                if(getOnPreferenceChangeListener() != null)
                    getOnPreferenceChangeListener().onPreferenceChange(preference, colorDialog.getColor());
            }
        });

        colorDialog.setNoClick(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { }
        });

        // The cast requires the preference's context to be an Activity; any other context throws
        // ClassCastException here.
        colorDialog.show(((Activity)getContext()).getFragmentManager(), null);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        super.onColorSelected(new TrayAppPreferences(getContext()).getInt(getKey(), 0xFFFFFF));
        TextView textTitle = (TextView)view.findViewById(android.R.id.title);
        TextView textSummary = (TextView)view.findViewById(android.R.id.summary);
        // Below Lollipop, the title size and color and the 8dp side padding of the row are set by
        // hand.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            textTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            textTitle.setTextColor(getContext().getResources().getColor(Rchooser.getColorR("dim_foreground_material_dark")));
            View parent = ((View)textSummary.getParent().getParent());
            parent.setPadding((int)Utilities.convertDpToPixel(8, getContext()), 0, (int)Utilities.convertDpToPixel(8, getContext()), 0);
        }
    }

    public void updateColor() {
        try {
            onColorSelected(new TrayAppPreferences(getContext()).getInt(getKey(), 0xFFFFFF));
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
