// Stand-in for the xdty colour-picker's ColorPickerPalette: a table of clickable colour swatches.
// A click on a swatch hands its colour to the listener given to init; the selected colour's swatch
// has a border.
package org.xdty.preference.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

public class ColorPickerPalette extends TableLayout {
    private int swatchSide;
    private int swatchMargin;
    private int columns;
    private ColorPickerSwatch.OnColorSelectedListener listener;

    public ColorPickerPalette(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * size: swatch side in steps of 24dp (2 gives 48dp swatches); columns: swatches per row.
     */
    public void init(int size, int columns, ColorPickerSwatch.OnColorSelectedListener listener) {
        float density = getResources().getDisplayMetrics().density;
        this.swatchSide = (int) (24 * size * density);
        this.swatchMargin = (int) (4 * density);
        this.columns = columns;
        this.listener = listener;
    }

    public void drawPalette(int[] colors, int selected) {
        removeAllViews();
        TableRow row = null;
        for (int i = 0; i < colors.length; i++) {
            if (i % columns == 0) {
                row = new TableRow(getContext());
                addView(row);
            }
            row.addView(createSwatch(colors[i], colors[i] == selected));
        }
    }

    private View createSwatch(final int color, boolean selected) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        // The selected swatch gets a contrasting border in this stub, while the xdty palette marks
        // it with a check mark drawn over the swatch.
        if (selected) {
            // Dark border on light colours, light border on dark ones.
            int bright = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
            shape.setStroke(swatchMargin, bright > 127 ? Color.BLACK : Color.WHITE);
        }
        View swatch = new View(getContext());
        swatch.setBackgroundDrawable(shape);
        TableRow.LayoutParams params = new TableRow.LayoutParams(swatchSide, swatchSide);
        params.setMargins(swatchMargin, swatchMargin, swatchMargin, swatchMargin);
        swatch.setLayoutParams(params);
        swatch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onColorSelected(color);
            }
        });
        return swatch;
    }
}
