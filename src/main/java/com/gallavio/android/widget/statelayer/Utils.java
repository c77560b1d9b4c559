package com.gallavio.android.widget.statelayer;

import android.util.AttributeSet;

import com.gallavio.util.Log;

/**
 * Helpers of the state layer views.
 */
public class Utils {

    private static final String TAG_LOG = Utils.class.getSimpleName();

    /** Logs, at debug level, each attribute of the set as name=value; nothing for a null set. */
    public static void logAttributes(AttributeSet attrs) {
        // The level check comes first so no strings are built when debug logging is off.
        if (attrs == null || !Log.isLoggable(Log.DEBUG)) {
            return;
        }
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            Log.debug(TAG_LOG, attrs.getAttributeName(i) + "=" + attrs.getAttributeValue(i));
        }
    }
}
