/*
 * Shows a color chooser dialog with two tabs: a grid of preset swatches and a manual wheel with
 * opacity, saturation and value bars. The chosen color lives in colorValue, which callers set with
 * setColor before the dialog is built and read back with getColor, usually from the OK listener.
 * Picking a swatch pushes the color into the wheel and its bars. Moving the wheel while the manual
 * tab is current writes the color back and, after 500 ms without further change, redraws the
 * swatch grid so that the new color is added and marked.
 */
package com.belnevo.toucher.dialog;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;
import com.belnevo.toucher.Rchooser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.xdty.preference.colorpicker.ColorPickerPalette;
import org.xdty.preference.colorpicker.ColorPickerSwatch;

public class ColorPickerTabDialog extends DialogFragment {

	String LOG_TAG = getClass().getSimpleName();
	int yesId = android.R.string.ok;
	int noId = android.R.string.cancel;
	/**
	 * Default title string id, looked up by resource name through Rchooser; setHeadId replaces it.
	 */
	int headId = Rchooser.getStringR("dialog_color_picker_head");
	int textId = -1;
	TextView tvSatPerc, tvValPerc, tvOpaPerc;
	ColorPicker picker;
	OpacityBar opacity;
	SaturationBar saturation;
	ValueBar value;
	/**
	 * Current color as ARGB, shared by the swatch listener, the wheel listener and updatePalette.
	 */
	int colorValue;
	
	public void setTextId(int textId) {
		this.textId = textId;
	}

	public void setHeadId(int headId) {
		this.headId = headId;
	}

	public void setNoId(int noId) {
		this.noId = noId;
	}

	public void setYesId(int yesId) {
		this.yesId = yesId;
	}

	/**
	 * Both listeners are read only when onCreateDialog builds the AlertDialog, so they must be set
	 * before the dialog is shown; a null listener leaves the button just closing the dialog.
	 */
	DialogInterface.OnClickListener yesClick = null;
	DialogInterface.OnClickListener noClick = null;

	public void setYesClick(DialogInterface.OnClickListener yesRun) {
		this.yesClick = yesRun;
	}

	public void setNoClick(DialogInterface.OnClickListener noRun) {
		this.noClick = noRun;
	}
	/**
	 * Sixteen preset ARGB swatches; updatePalette rebuilds the working list from this array each
	 * time the current color is not among the swatches.
	 */
	public Integer[] defColArray = {
		0x99ffffff, 0x26000000, 0x99000000, 0x26ffffff,
		0x99673ab7, 0x99aa00ff, 0x99f50057, 0x99f44336,
		0x992962ff, 0x9918ffff, 0x99009688, 0x9900dc00,
		0x99ff5000, 0x99ffc107, 0x99ffff00, 0x99b2ff59,
		};
	/**
	 * Working swatch list: the presets plus at most one extra entry for a color that is not a
	 * preset.
	 */
	public ArrayList<Integer> defaultPalette = new ArrayList<Integer>(Arrays.asList(defColArray));
	private int saturateCleanColor(int base, int alpha) {
		int color = base;
		if (color == 255) {
		} else if (color == 0) {
			color = alpha;
		} else {
			color = (int) ((alpha / 255f) * color);
		}
		return color;
	}
	private int darkenCleanColor(int base, int alpha) {
		int color = alpha;
		if (base == 255) {
		} else if (base == 0) {
			color = base;
		} else {
			color = (int) (((255f - alpha) / 255f) * base);
		}
		return color;
	}
	/**
	 * Only seeds the wheel and bars if it is called before onCreateDialog runs, because the
	 * widgets read colorValue there.
	 */
	public void setColor(int val) {
		colorValue = val;
	}
	public int getColor() {
		return colorValue;
	}
	/**
	 * Unboxes the list into the int array that drawPalette takes; a null element would throw
	 * NullPointerException in intValue.
	 */
	public static int[] convertIntegers(List<Integer> integers)
	{
	    int[] ret = new int[integers.size()];
	    Iterator<Integer> iterator = integers.iterator();
	    for (int i = 0; i < ret.length; i++)
	    {
	        ret[i] = iterator.next().intValue();
	    }
	    return ret;
	}
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = this.getActivity().getLayoutInflater();
		View headV = inflater.inflate(Rchooser.getLayoutR("dialog_tabbed_picker"), null, false);
		TabHost host = (TabHost) headV.findViewById(Rchooser.getIdR("tab_host"));
		// TabHost.setup() must run before addTab when the host is not inside a TabActivity, or
		// adding tabs fails.
		host.setup();

		//Tab 1
		TabHost.TabSpec spec = host.newTabSpec("Tab One");
		ColorPickerPalette palette = (ColorPickerPalette) headV.findViewById(Rchooser.getIdR("color_picker"));
		// Tab contents are view ids inside the inflated layout, so both tabs share headV and all
		// lookups below come from it.
		spec.setContent(Rchooser.getIdR("color_picker"));
		spec.setIndicator(getString(Rchooser.getStringR("dialog_color_picker_preset")));
		host.addTab(spec);
		
		//Tab 2
		spec = host.newTabSpec("Tab Two");
		spec.setContent(Rchooser.getIdR("holo_manual"));
		spec.setIndicator(getString(Rchooser.getStringR("dialog_color_picker_manual")));
		host.addTab(spec);
		
		
		
	    picker = (ColorPicker) headV.findViewById(Rchooser.getIdR("holo_circle"));
	    opacity = (OpacityBar) headV.findViewById(Rchooser.getIdR("holo_opacity"));
	    saturation = (SaturationBar) headV.findViewById(Rchooser.getIdR("holo_saturation"));
	    value = (ValueBar) headV.findViewById(Rchooser.getIdR("holo_value"));
		
		// The wheel and the bars are linked in both directions, so moving a bar changes the wheel
		// and the reverse.
		picker.addOpacityBar(opacity);
	    picker.addSaturationBar(saturation);
	    picker.addValueBar(value);

	    opacity.setColorPicker(picker);
	    saturation.setColorPicker(picker);
	    value.setColorPicker(picker);

	    // Old and new center both start at the incoming color; later swatch picks update only the
	    // new center, so the old one keeps the starting color for comparison.
	    picker.setOldCenterColor(colorValue);
	    picker.setNewCenterColor(colorValue);
	    picker.setColor(colorValue);
	    opacity.setColor(colorValue);
	    saturation.setColor(colorValue);
	    value.setColor(colorValue);

	    tvSatPerc = (TextView) headV.findViewById(Rchooser.getIdR("tvSatPerc"));
	    tvValPerc = (TextView) headV.findViewById(Rchooser.getIdR("tvValPerc"));
	    tvOpaPerc = (TextView) headV.findViewById(Rchooser.getIdR("tvOpaPerc"));
	    // Must follow the three TextView lookups, because updatePerc writes to them.
	    updatePerc(colorValue);
	    opacity.setOnOpacityChangedListener(new OpacityBar.OnOpacityChangedListener() {
			
			@Override
			public void onOpacityChanged(int value) {
				// Converts the 0..255 alpha to a truncated percent, e.g. 128 / 2.55 = 50.19, shown
				// as 50%.
				tvOpaPerc.setText((int) (value / 2.55f) + "%");
			}
		});

	    saturation.setOnSaturationChangedListener(new SaturationBar.OnSaturationChangedListener() {
			
			@Override
			public void onSaturationChanged(int value) {
				// The callback argument is ignored; saturation is read from the wheel's full color
				// as HSV, where hsv[1] lies in 0..1, e.g. 0.456 gives 45%.
				float[] hsv = new float[3];
				Color.colorToHSV(picker.getColor(), hsv);
				tvSatPerc.setText((int) (hsv[1] * 100f) + "%");
			}
		});

	    value.setOnValueChangedListener(new ValueBar.OnValueChangedListener() {
			
			@Override
			public void onValueChanged(int value) {
				float[] hsv = new float[3];
				Color.colorToHSV(picker.getColor(), hsv);
				tvValPerc.setText((int) (hsv[2] * 100f) + "%");
			}
		});

		palette.init(2, 4, new ColorPickerSwatch.OnColorSelectedListener() {
			@Override
			public void onColorSelected(int color) {
				// Stores the pick first so that updatePalette marks it and the wheel and bars
				// below receive the same value.
				colorValue = color;
				updatePalette(palette);
				picker.setNewCenterColor(colorValue);
				picker.setColor(colorValue);
				opacity.setColor(colorValue);
				saturation.setColor(colorValue);
				value.setColor(colorValue);
			}
		});
		// First draw of the grid, which adds colorValue as a 17th swatch if it is not a preset.
		updatePalette(palette);
		
	    picker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
	    	
	    	final ColorPickerPalette pal = palette;
	    	final TabHost th = host;
	    	long paletteTime;
	    	Handler paletteHand = null;
	    	Runnable paletteRun;
			@Override
			public void onColorChanged(int color) {
				// Only changes made while the manual tab is current are stored, so wheel updates
				// pushed by a swatch pick on the preset tab are not written back.
				if (th.getCurrentTab() != 0) {
					colorValue = color;
            		paletteTime = System.currentTimeMillis();
					// Redraw the palette only once the color has stopped changing for 500 ms
					if (paletteHand == null) {
						paletteHand = new Handler();
						paletteRun = new Runnable() {
							// Captures the change time seen when the timer is first posted; each
							// run compares it with the latest paletteTime.
							long paletteCurTime = paletteTime;
							@Override
							public void run() {
								if (paletteHand != null) {
									// Example: changes at 0, 300 and 700 ms: the run at 500 sees a
									// newer time and reposts, the run at 1000 reposts again, and
									// the run at 1500 finds no change, redraws and clears the
									// handler so the next change starts a new timer.
									if (paletteTime == paletteCurTime) {
										updatePalette(pal);
										paletteHand = null;
									} else {
										paletteCurTime = paletteTime;
										paletteHand.postDelayed(this, 500);
									}
								}
							}
						};
						paletteHand.postDelayed(paletteRun, 500);
					}
            	}
    	    	
			}
		});

	    
		AlertDialog.Builder bldr = new AlertDialog.Builder(this.getActivity());
		bldr.setTitle(this.getString(headId));
		bldr.setView(headV);
		// Button handlers are the caller's listeners; the dialog itself does not copy colorValue
		// anywhere on OK.
		bldr.setPositiveButton(yesId, yesClick);
		bldr.setNegativeButton(noId, noClick);
		return bldr.create();
	}
	/**
	 * Fills the three percent labels from one ARGB color, using the same formulas as the bar
	 * listeners.
	 */
	private void updatePerc(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		tvSatPerc.setText((int) (hsv[1] * 100f) + "%");
		tvValPerc.setText((int) (hsv[2] * 100f) + "%");
		tvOpaPerc.setText((int) (Color.alpha(color) / 2.55f) + "%");
	}
	private void updatePalette(ColorPickerPalette palette) {
		// Example: a custom color 0xff123456 rebuilds the list as the 16 presets plus that color;
		// choosing another custom color later rebuilds it again, so only the latest extra swatch
		// remains.
		if (!defaultPalette.contains(colorValue)) {
			defaultPalette = new ArrayList<Integer>(Arrays.asList(defColArray));
			defaultPalette.add(colorValue);
		}
		// The palette argument is checked so the method can also run without a palette view and
		// only update the list.
		if (palette != null) {
			palette.drawPalette(convertIntegers(defaultPalette), colorValue);
		}
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
}
