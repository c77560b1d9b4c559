package com.gallavio.util.bus;

public interface BusMessageHandler {

    /**
     * May be called on the sender's thread or a pool thread, depending on runOnSeparateThread.
     */
    void receiveMessage(BusMessage message);

    /**
     * @return false to receive messages synchronously on the sender's thread, true to receive them
     *         on a background thread
     */
    boolean runOnSeparateThread();
}
