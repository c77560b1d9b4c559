/*
 * Concatenates child list adapters into one. Positions run through the active children in the
 * order they were added, so a global position is found by subtracting each child's count until it
 * falls inside one. View types are numbered in blocks, one per child in adding order, active or
 * not, so the numbers stay stable when children are switched on and off. One shared observer
 * forwards every child's change to this adapter's own observers.
 */
package com.gallavio.android.activities.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the active child adapters one after the other, in the order they were added, and relays
 * their data-set changes.
 */
public class MultipleAdapterWrapper extends BaseAdapter implements SectionedAdapter {

    private final List<ListAdapter> adapters = new ArrayList<ListAdapter>();
    /**
     * Holds membership only; order always comes from adapters, so a reactivated child goes back to
     * its original place.
     */
    private final List<ListAdapter> active = new ArrayList<ListAdapter>();
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void addAdapter(ListAdapter adapter) {
        adapters.add(adapter);
        active.add(adapter);
        adapter.registerDataSetObserver(observer);
        notifyDataSetChanged();
    }

    public void setActive(ListAdapter adapter, boolean isActive) {
        // The contains check keeps a child from being listed twice, so its items are counted once.
        if (isActive && !active.contains(adapter)) {
            active.add(adapter);
        } else if (!isActive) {
            active.remove(adapter);
        }
        notifyDataSetChanged();
    }

    public boolean isActive(ListAdapter adapter) {
        return active.contains(adapter);
    }

    /** The active adapters in insertion order. */
    private List<ListAdapter> activeAdapters() {
        List<ListAdapter> result = new ArrayList<ListAdapter>();
        for (ListAdapter a : adapters) {
            if (active.contains(a)) {
                result.add(a);
            }
        }
        return result;
    }

    public int getCount() {
        int count = 0;
        for (ListAdapter a : activeAdapters()) {
            count += a.getCount();
        }
        return count;
    }

    /** Finds the child adapter of a position; pos[0] becomes the position inside it. */
    private ListAdapter locate(int[] pos) {
        for (ListAdapter a : activeAdapters()) {
            if (pos[0] < a.getCount()) {
                return a;
            }
            // Example: with counts 3 and 5 and position 4, 4 is not below 3, so 1 remains, which
            // is below 5 and selects the second child at position 1.
            pos[0] -= a.getCount();
        }
        // Null when the position is at or beyond the sum of all active counts.
        return null;
    }

    public Object getItem(int position) {
        int[] pos = {position};
        ListAdapter a = locate(pos);
        return a != null ? a.getItem(pos[0]) : null;
    }

    public long getItemId(int position) {
        int[] pos = {position};
        ListAdapter a = locate(pos);
        // Returns -1 for a position past the end.
        return a != null ? a.getItemId(pos[0]) : -1;
    }

    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (ListAdapter a : adapters) {
            count += a.getViewTypeCount();
        }
        // At least one, since a list needs a positive view type count even before any child is
        // added.
        return Math.max(1, count);
    }

    @Override
    public int getItemViewType(int position) {
        int[] pos = {position};
        ListAdapter target = locate(pos);
        int offset = 0;
        for (ListAdapter a : adapters) {
            if (a == target) {
                int type = a.getItemViewType(pos[0]);
                // Example: with children of 2 and 3 types, a type-1 row of the second child gives
                // 3; negative values such as IGNORE_ITEM_VIEW_TYPE pass through unchanged.
                return type < 0 ? type : offset + type;
            }
            offset += a.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        int[] pos = {position};
        ListAdapter a = locate(pos);
        return a.getView(pos[0], convertView, parent);
    }

    @Override
    public boolean isEnabled(int position) {
        int[] pos = {position};
        ListAdapter a = locate(pos);
        return a != null && a.isEnabled(pos[0]);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False, so the list asks isEnabled for each row, which a child may decline.
        return false;
    }

    public Section getSectionForPosition(int position) {
        int[] pos = {position};
        ListAdapter a = locate(pos);
        return a instanceof SectionedAdapter ? ((SectionedAdapter) a).getSectionForPosition(pos[0]) : null;
    }
}
