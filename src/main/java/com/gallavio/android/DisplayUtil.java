package com.gallavio.android;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * Display measures.
 */
public class DisplayUtil {

    /** The screen size in pixels, in the current orientation. */
    public static Point getScreenSize(Context context) {
        // Comes from the resources' display metrics, so width and height swap when the device
        // rotates.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
