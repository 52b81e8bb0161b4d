package com.gartalin.airshow;

import android.content.ComponentName;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * One launcher activity of the app list that the phone is sent.
 */
final class AppEntry {
    String label;
    String className;
    String packageName;
    Bitmap icon;
    ComponentName componentName;

    /**
     * The icon as PNG bytes, the data that follows an app event; null without an icon.
     */
    static byte[] encodeIcon(Bitmap icon) {
        if (icon == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
