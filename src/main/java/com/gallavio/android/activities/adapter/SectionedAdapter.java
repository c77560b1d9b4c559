package com.gallavio.android.activities.adapter;

import android.widget.ListAdapter;

/** A list adapter whose items fall into titled sections (e.g. time buckets). */
public interface SectionedAdapter extends ListAdapter {

    /**
     * A titled bucket of items. The title is what the scroll label shows.
     */
    interface Section {
        String getTitle();
    }

    /** @return the section of the item at the position, null if none */
    Section getSectionForPosition(int position);
}
