/*
 * Feeds submitted tasks to the delegate one at a time, in submission order. Each task is queued
 * wrapped so that, when it returns or throws, the next queued task is handed over. The field
 * active holds the task now with the delegate, and execute starts the chain only when it is null.
 * Both methods lock this instance, so the queue and active change together.
 */
package com.gallavio.util;

import java.util.LinkedList;
import java.util.concurrent.Executor;

/** Runs the submitted tasks on the delegate one at a time, in submission order. */
public class SerializedExecutor implements Executor {

    private final Executor delegate;
    private final LinkedList<Runnable> tasks = new LinkedList<Runnable>();
    private Runnable active;

    public SerializedExecutor(Executor delegate) {
        this.delegate = delegate;
    }

    public synchronized void execute(final Runnable task) {
        tasks.addLast(new Runnable() {
            public void run() {
                try {
                    task.run();
                } finally {
                    scheduleNext();
                }
            }
        });
        if (active == null) {
            scheduleNext();
        }
    }

    private synchronized void scheduleNext() {
        active = tasks.poll();
        if (active != null) {
            delegate.execute(active);
        }
    }
}
