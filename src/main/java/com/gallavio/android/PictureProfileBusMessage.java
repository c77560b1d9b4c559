package com.gallavio.android;

import com.gallavio.storage.Tuple;
import com.gallavio.util.bus.BusMessage;

/**
 * Sent when a picture is picked as the profile picture; the item is null when the pick was cleared.
 */
public class PictureProfileBusMessage extends BusMessage {

    /**
     * Null when the pick was cleared; receivers must check before using it.
     */
    private final Tuple itemSelected;

    public PictureProfileBusMessage(Tuple itemSelected) {
        this.itemSelected = itemSelected;
    }

    /**
     * Null when the pick was cleared.
     */
    public Tuple getItemSelected() {
        return itemSelected;
    }
}
