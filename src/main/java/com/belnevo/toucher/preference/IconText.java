/*
 * Plain holder pairing a drawable icon with a title; the no-argument constructor leaves both null.
 */
package com.belnevo.toucher.preference;

import android.graphics.drawable.Drawable;

public class IconText {
    public Drawable icon;
    public String title;

    public IconText(Drawable icon, String title) {
        this.icon = icon;
        this.title = title;
    }

    public IconText() {
    }
}
