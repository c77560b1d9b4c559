package com.gallavio.android.widget.statelayer;

import android.util.AttributeSet;

import java.util.EnumMap;
import java.util.Map;

/**
 * The thumbnail states a layout sets on a view, read by attribute name (whatever its namespace);
 * a state the layout does not set keeps its default.
 */
public class ThumbnailStateAttributeSet {

    private final Map<ThumbnailState, Boolean> values = new EnumMap<ThumbnailState, Boolean>(ThumbnailState.class);

    private ThumbnailStateAttributeSet() {
    }

    public static ThumbnailStateAttributeSet from(AttributeSet attrs) {
        ThumbnailStateAttributeSet result = new ThumbnailStateAttributeSet();
        // Every state gets its default first, so is() never unboxes a missing value.
        for (ThumbnailState state : ThumbnailState.values()) {
            result.values.put(state, state.getDefaultValue());
        }
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                for (ThumbnailState state : ThumbnailState.values()) {
                    // Matched by bare name, so the namespace is ignored; if a name appears twice,
                    // the later attribute wins.
                    if (state.getAttributeName().equals(attrs.getAttributeName(i))) {
                        result.values.put(state, attrs.getAttributeBooleanValue(i, state.getDefaultValue()));
                    }
                }
            }
        }
        return result;
    }

    public boolean is(ThumbnailState state) {
        return values.get(state);
    }
}
