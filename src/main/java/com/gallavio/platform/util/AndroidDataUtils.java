package com.gallavio.platform.util;

import android.database.Cursor;

import com.gallavio.client.source.Label;

/** Reads app objects from Android cursors. */
public class AndroidDataUtils {

    /** Columns of a label row. */
    public static final String LABEL_ID = "_id";
    public static final String LABEL_NAME = "name";
    public static final String LABEL_DISPLAY_NAME = "displayname";
    public static final String LABEL_SHARED = "shared";

    /**
     * The label at the cursor's current row. The display name and shared columns are optional:
     * missing or NULL, they give no display name and not shared.
     */
    public static Label parseLabel(Cursor c) {
        // _id and name are required: getColumnIndexOrThrow throws IllegalArgumentException when
        // either column is missing.
        long id = c.getLong(c.getColumnIndexOrThrow(LABEL_ID));
        String name = c.getString(c.getColumnIndexOrThrow(LABEL_NAME));
        int displayIdx = c.getColumnIndex(LABEL_DISPLAY_NAME);
        String displayName = displayIdx >= 0 && !c.isNull(displayIdx) ? c.getString(displayIdx) : null;
        int sharedIdx = c.getColumnIndex(LABEL_SHARED);
        // Any non-zero value counts as shared, for example 1 or 2.
        boolean shared = sharedIdx >= 0 && !c.isNull(sharedIdx) && c.getLong(sharedIdx) != 0;
        return new Label(id, name, displayName, shared);
    }
}
