package com.gallavio.client.source;

/**
 * Tells whether the sync of a plugin has started and whether it is still running.
 */
public class RefreshablePluginMonitor {

    /**
     * Volatile so that hasStarted() and isRunning() can read without the lock.
     */
    private volatile boolean started;
    private volatile boolean running;

    /** Clears the flags before a sync is requested. */
    public synchronized void init() {
        started = false;
        running = false;
    }

    public synchronized void syncStarted() {
        started = true;
        running = true;
    }

    /**
     * hasStarted() true with isRunning() false means a sync ran to its end since init().
     */
    public synchronized void syncEnded() {
        started = true;
        running = false;
    }

    public boolean hasStarted() {
        return started;
    }

    public boolean isRunning() {
        return running;
    }
}
