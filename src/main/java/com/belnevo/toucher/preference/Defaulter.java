/*
 * Writes the default stick and hint colors from resources into Tray app preferences, but only when
 * no stick center color is stored. The check reads that key with 0x80000001 as a sentinel default.
 * If the key already holds a color, nothing is written, so colors already chosen are kept. All six
 * keys are written together, so the center key stands for the whole set.
 */
package com.belnevo.toucher.preference;

import android.content.Context;

import com.belnevo.toucher.Rchooser;

import net.grandcentrix.tray.TrayAppPreferences;

public class Defaulter {
    public Defaulter(Context context) {
        int stickInline = new TrayAppPreferences(context)
                .getInt(context.getString(Rchooser.getStringR("preference_key_stick_center_color")), 0x80000001);
        if(stickInline == 0x80000001) {
            TrayAppPreferences pref = new TrayAppPreferences(context);
            pref.put(context.getString(Rchooser.getStringR("preference_key_stick_center_color")), context.getResources().getColor(Rchooser.getColorR("stick_inline")));
            pref.put(context.getString(Rchooser.getStringR("preference_key_stick_bg_color")), context.getResources().getColor(Rchooser.getColorR("stick_outline")));
            pref.put(context.getString(Rchooser.getStringR("preference_key_stick_icon_color")), context.getResources().getColor(Rchooser.getColorR("stick_icon")));
            pref.put(context.getString(Rchooser.getStringR("preference_key_hint_bg_color")), context.getResources().getColor(Rchooser.getColorR("unselectedSectorFillColor")));
            pref.put(context.getString(Rchooser.getStringR("preference_key_hint_highlight_color")), context.getResources().getColor(Rchooser.getColorR("selectedSectorFillColor")));
            pref.put(context.getString(Rchooser.getStringR("preference_key_hint_icon_color")), context.getResources().getColor(Rchooser.getColorR("sectorIconColor")));
        }
    }
}
