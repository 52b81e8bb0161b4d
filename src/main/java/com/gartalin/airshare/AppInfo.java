/*
 * Holds a display label and icon pair, both public and mutable.
 */
package com.gartalin.airshare;

import android.graphics.drawable.Drawable;

public class AppInfo {
    public CharSequence label;
    public Drawable icon;

    public AppInfo(CharSequence label, Drawable icon) {
        this.label = label;
        this.icon = icon;
    }
}
