/*
 * Delivers each message to the handlers registered for exactly its runtime class, through a
 * singleton created on first use. Registration and lookup lock the instance. sendMessage copies
 * the handler list under that lock and delivers outside it, so handlers may register or unregister
 * while a message is in flight without changing who receives it. Each handler runs either on the
 * sender's thread or on a shared cached thread pool, as it asks. A RuntimeException from one
 * handler is logged, and the remaining handlers still receive the message.
 */
package com.gallavio.util.bus;

import com.gallavio.util.Log;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** In-process publish/subscribe: a message goes to every handler registered for its exact class. */
public class Bus {

    private static final String TAG_LOG = Bus.class.getSimpleName();

    private static Bus instance;

    private final Hashtable<Class, Vector<BusMessageHandler>> handlers = new Hashtable<Class, Vector<BusMessageHandler>>();
    private final ExecutorService separateThreadExecutor = Executors.newCachedThreadPool();

    public static synchronized Bus getInstance() {
        if (instance == null) {
            instance = new Bus();
        }
        return instance;
    }

    public synchronized void registerMessageHandler(Class messageClass, BusMessageHandler handler) {
        Vector<BusMessageHandler> list = handlers.get(messageClass);
        if (list == null) {
            list = new Vector<BusMessageHandler>();
            handlers.put(messageClass, list);
        }
        // A handler registered twice for the same class is still called only once per message.
        if (!list.contains(handler)) {
            list.addElement(handler);
        }
    }

    public synchronized void unregisterMessageHandler(Class messageClass, BusMessageHandler handler) {
        Vector<BusMessageHandler> list = handlers.get(messageClass);
        if (list != null) {
            list.removeElement(handler);
            // Dropping the emptied list lets sendMessage take its early return for a class that
            // has no handlers left.
            if (list.isEmpty()) {
                handlers.remove(messageClass);
            }
        }
    }

    public void sendMessage(final BusMessage message) {
        Vector<BusMessageHandler> targets;
        synchronized (this) {
            // Lookup uses the exact class, so a handler registered for a superclass gets nothing
            // from a subclass message.
            Vector<BusMessageHandler> list = handlers.get(message.getClass());
            if (list == null) {
                return;
            }
            targets = new Vector<BusMessageHandler>(list);
        }
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Sending " + message.getClass().getSimpleName() + " to " + targets.size() + " handlers");
        }
        for (final BusMessageHandler handler : targets) {
            if (handler.runOnSeparateThread()) {
                separateThreadExecutor.execute(new Runnable() {
                    public void run() {
                        deliver(handler, message);
                    }
                });
            } else {
                deliver(handler, message);
            }
        }
    }

    private void deliver(BusMessageHandler handler, BusMessage message) {
        try {
            handler.receiveMessage(message);
        } catch (RuntimeException e) {
            Log.error(TAG_LOG, "Handler failed on " + message.getClass().getSimpleName(), e);
        }
    }
}
