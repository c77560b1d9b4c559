/*
 * Shows an adapter's item count and item ids as a MediaSetView, asking the adapter on every call
 * so later changes show at once.
 */
package com.gallavio.android.controller;

import android.widget.Adapter;

import com.gallavio.client.source.MediaSetView;

/** The items an adapter holds, read live. */
public class AdapterMediaSetView implements MediaSetView {

    private final Adapter adapter;

    public AdapterMediaSetView(Adapter adapter) {
        this.adapter = adapter;
    }

    public int getCount() {
        // A null adapter counts as zero items.
        return adapter != null ? adapter.getCount() : 0;
    }

    public Long getItemId(int position) {
        // The adapter's long id is boxed into a Long.
        return adapter.getItemId(position);
    }
}
