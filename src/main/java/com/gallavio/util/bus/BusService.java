/*
 * Static forwarding to the Bus singleton, which is created on first use; each method does exactly
 * what the Bus method of the same name does and keeps no state of its own.
 */
package com.gallavio.util.bus;

/** Static access to the Bus instance. */
public class BusService {

    public static void registerMessageHandler(Class messageClass, BusMessageHandler handler) {
        Bus.getInstance().registerMessageHandler(messageClass, handler);
    }

    public static void unregisterMessageHandler(Class messageClass, BusMessageHandler handler) {
        Bus.getInstance().unregisterMessageHandler(messageClass, handler);
    }

    public static void sendMessage(BusMessage message) {
        Bus.getInstance().sendMessage(message);
    }
}
