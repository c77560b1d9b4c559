/*
 * Immutable bus message that carries the new connectivity state as a single flag.
 */
package com.gallavio.client.source;

import com.gallavio.util.bus.BusMessage;

/**
 * Sent when the network connectivity changes.
 */
public class ConnectivityChangeMessage extends BusMessage {

    private final boolean connected;

    public ConnectivityChangeMessage(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }
}
