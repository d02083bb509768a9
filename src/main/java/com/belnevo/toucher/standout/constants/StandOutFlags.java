package com.belnevo.toucher.standout.constants;

/**
 * Window flags a StandOutWindow returns from getFlags. Each is its own bit, tested with
 * Utils.isSet.
 */
public class StandOutFlags {
    /**
     * The window never takes focus: FLAG_NOT_FOCUSABLE is added to its layout params.
     */
    public static final int FLAG_WINDOW_FOCUSABLE_DISABLE = 1;
    /**
     * Window.Editor.setPosition keeps the window inside the screen.
     */
    public static final int FLAG_WINDOW_EDGE_SIZE_LIMITS_ENABLE = 1 << 1;
    /**
     * Turns off every compatibility fix; this frame applies none, so nothing changes.
     */
    public static final int FLAG_FIX_COMPATIBILITY_ALL_DISABLE = 1 << 2;
}
