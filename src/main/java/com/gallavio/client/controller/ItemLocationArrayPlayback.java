/*
 * Backs a playback with the array given at construction, which is kept as is rather than copied.
 */
package com.gallavio.client.controller;

/** A playback of a fixed list of items. */
public class ItemLocationArrayPlayback extends Playback {

    private final ItemLocation[] items;

    public ItemLocationArrayPlayback(ItemLocation... items) {
        this.items = items;
    }

    @Override
    public int size() {
        return items.length;
    }

    @Override
    public ItemLocation getItemLocation(int index) {
        // An index outside 0 to size()-1 throws ArrayIndexOutOfBoundsException.
        return items[index];
    }
}
