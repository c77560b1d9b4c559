package com.gallavio.platform;

import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/** Runs tasks once at a given wall-clock time; a task is pending until it runs or is cancelled. */
public class TimerHandler {

    /**
     * Daemon thread, so a pending timer does not keep the JVM from exiting.
     */
    private final Timer timer = new Timer("TimerHandler", true);
    private final Hashtable<Runnable, TimerTask> pending = new Hashtable<Runnable, TimerTask>();

    /** Schedules task at atTimeMillis (epoch ms), replacing an earlier schedule of the same task. */
    public synchronized void setTimer(long atTimeMillis, final Runnable task) {
        cancelTimer(task);
        TimerTask timerTask = new TimerTask() {
            public void run() {
                synchronized (TimerHandler.this) {
                    // A run already under way when its task was cancelled or rescheduled finds
                    // another entry or none, and does nothing.
                    if (pending.get(task) != this) {
                        return;
                    }
                    pending.remove(task);
                }
                // Runs outside the lock, so the task may call setTimer or cancelTimer, and callers
                // are not blocked while it runs.
                task.run();
            }
        };
        pending.put(task, timerTask);
        timer.schedule(timerTask, new Date(atTimeMillis));
    }

    public synchronized void cancelTimer(Runnable task) {
        TimerTask timerTask = pending.remove(task);
        if (timerTask != null) {
            timerTask.cancel();
        }
    }
}
