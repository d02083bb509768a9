/*
 * Stick window that inflates the "stick" layout and sets a window scale speed of 0.8.
 */
package com.belnevo.toucher.standout;

import com.belnevo.toucher.Rchooser;
import com.belnevo.toucher.standout.ui.Window;

public class StickWindow extends FloatBaseWindow {
    int getLayout() {
        return Rchooser.getLayoutR("stick");
    }

    public void setWindowParams(Window window) {
        window.scaleSpeed = 0.8f;
    }
}
