/*
 * Decoration window that inflates the "decorations" layout and sets a window scale speed of 0.8.
 */
package com.belnevo.toucher.standout;

import com.belnevo.toucher.Rchooser;
import com.belnevo.toucher.standout.ui.Window;

public class StickDecorationsWindow extends FloatBaseDecorationsWindow {
    int getLayout() {
        return Rchooser.getLayoutR("decorations");
    }

    public void setWindowParams(Window window) {
        window.scaleSpeed = 0.8f;
    }
}
