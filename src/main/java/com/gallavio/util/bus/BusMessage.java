package com.gallavio.util.bus;

/** Base class of the messages sent on the Bus; handlers register for a message class. */
public class BusMessage {

    /**
     * Delivery matches the message's runtime class, so every subclass needs handlers of its own.
     */
    public BusMessage() {
    }
}
