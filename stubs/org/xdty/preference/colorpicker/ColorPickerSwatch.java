// Stand-in for the xdty colour-picker's ColorPickerSwatch: here it only holds the listener that a
// colour swatch reports its colour to.
package org.xdty.preference.colorpicker;

/**
 * Unlike the xdty class, which is a FrameLayout drawing one swatch, this stub is no View.
 */
public class ColorPickerSwatch {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }
}
