/*
 * Writes messages to android.util.Log and keeps each one as a timestamped line in a capped
 * in-memory list. Lower level numbers are more severe, and a message passes when its level is at
 * most the current one, which starts at INFO. error skips that check and is always written.
 */
package com.gallavio.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Level-filtered static logger writing through android.util.Log. The most recent lines are also
 * kept in memory, so that the log can be sent on the user's request (getLogContent).
 */
public final class Log {

    public static final int ERROR = 0;
    public static final int INFO = 1;
    public static final int DEBUG = 2;
    public static final int TRACE = 3;

    private static final String DEFAULT_TAG = "Gallavio";
    private static final int MAX_KEPT_LINES = 2000;
    private static final String[] LEVEL_NAMES = {"E", "I", "D", "T"};

    /**
     * Volatile, so a level set on one thread is seen by logging calls on other threads without
     * locking.
     */
    private static volatile int level = INFO;
    private static final LinkedList<String> lines = new LinkedList<String>();

    private Log() {
    }

    public static void setLogLevel(int newLevel) {
        level = newLevel;
    }

    /**
     * Example: at DEBUG (2), trace (3) is dropped while info (1) and debug (2) pass.
     */
    public static boolean isLoggable(int msgLevel) {
        return msgLevel <= level;
    }

    public static void error(String msg) {
        error(DEFAULT_TAG, msg);
    }

    public static void error(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
        keep(ERROR, tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        android.util.Log.e(tag, String.valueOf(msg), t);
        // The kept line gets only the throwable's toString; its stack trace goes only to the
        // platform log.
        keep(ERROR, tag, msg + (t != null ? " - " + t.toString() : ""));
    }

    public static void info(String tag, String msg) {
        if (isLoggable(INFO)) {
            android.util.Log.i(tag, String.valueOf(msg));
            keep(INFO, tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (isLoggable(DEBUG)) {
            android.util.Log.d(tag, String.valueOf(msg));
            keep(DEBUG, tag, msg);
        }
    }

    public static void trace(String msg) {
        trace(DEFAULT_TAG, msg);
    }

    public static void trace(String tag, String msg) {
        if (isLoggable(TRACE)) {
            android.util.Log.v(tag, String.valueOf(msg));
            keep(TRACE, tag, msg);
        }
    }

    /** The kept log lines, oldest first, one per line. */
    public static String getLogContent() {
        StringBuilder sb = new StringBuilder();
        synchronized (lines) {
            for (String line : lines) {
                sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }

    private static void keep(int msgLevel, String tag, String msg) {
        // A new SimpleDateFormat is made for each call because that class is not thread-safe and
        // keep runs on any calling thread.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        String line = time + " " + LEVEL_NAMES[msgLevel] + " [" + tag + "] " + msg;
        synchronized (lines) {
            lines.addLast(line);
            // One removal after each addition keeps at most MAX_KEPT_LINES (2000) lines, dropping
            // the oldest.
            if (lines.size() > MAX_KEPT_LINES) {
                lines.removeFirst();
            }
        }
    }
}
