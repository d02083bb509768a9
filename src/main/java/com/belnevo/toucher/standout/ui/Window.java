/*
 * Holds one floating window's flags and changes its position and size in place. edit returns an
 * Editor bound to the layout params the window currently has. Its setters change those params and
 * can be chained, and nothing moves on screen until commit passes them to the WindowManager.
 * Because the Editor takes the params when it is created, edit must only be called after the
 * window has been added.
 */
package com.belnevo.toucher.standout.ui;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.belnevo.toucher.standout.StandOutWindow;
import com.belnevo.toucher.standout.Utils;
import com.belnevo.toucher.standout.constants.StandOutFlags;

/**
 * The frame a StandOutWindow adds to the WindowManager. Its layout params are the
 * StandOutLayoutParams it was added with.
 */
public class Window extends FrameLayout {
    /**
     * StandOutFlags bits from StandOutWindow.getFlags.
     */
    public int flags;
    public float scaleSpeed;

    public Window(Context context) {
        super(context);
    }

    @Override
    public StandOutWindow.StandOutLayoutParams getLayoutParams() {
        // The cast holds because StandOutWindow adds every Window with StandOutLayoutParams.
        return (StandOutWindow.StandOutLayoutParams) super.getLayoutParams();
    }

    public Editor edit() {
        return new Editor();
    }

    /**
     * Changes the layout params in place; commit applies them to the shown window.
     */
    public class Editor {
        /**
         * The params are read once, when the Editor is made, and the Editor changes that same
         * object, so the window must already be attached.
         */
        private final StandOutWindow.StandOutLayoutParams params = getLayoutParams();

        public Editor setPosition(int x, int y) {
            if (Utils.isSet(flags, StandOutFlags.FLAG_WINDOW_EDGE_SIZE_LIMITS_ENABLE)) {
                Point size = new Point();
                getWindowManager().getDefaultDisplay().getSize(size);
                // Clamps the window to stay fully on screen: on a 1080-pixel-wide display a
                // 200-wide window at x=1000 moves to x=880, and x=-50 becomes 0. The clamp uses
                // the current params.width and params.height, so call setSize first when both
                // change.
                x = Math.max(0, Math.min(x, size.x - params.width));
                y = Math.max(0, Math.min(y, size.y - params.height));
            }
            params.x = x;
            params.y = y;
            return this;
        }

        public Editor setSize(int w, int h) {
            params.width = w;
            params.height = h;
            return this;
        }

        public void commit() {
            // Pushes the edited params to the already attached view.
            getWindowManager().updateViewLayout(Window.this, params);
        }
    }

    private WindowManager getWindowManager() {
        return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }
}
