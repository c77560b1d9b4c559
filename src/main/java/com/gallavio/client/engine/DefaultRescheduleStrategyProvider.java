/*
 * Maps a zero-based retry attempt to a delay in milliseconds, with -1 meaning stop.
 */
package com.gallavio.client.engine;

/**
 * Retries after 1, 5, 15, 30 and 60 minutes, then gives up.
 */
public class DefaultRescheduleStrategyProvider implements RescheduleStrategyProvider {

    private static final long MINUTE = 60 * 1000L;
    private static final long[] DELAYS = {MINUTE, 5 * MINUTE, 15 * MINUTE, 30 * MINUTE, 60 * MINUTE};

    public long computeNextRescheduleDelay(int retryAttempt) {
        // Attempt 2 gives 15 * 60000 = 900000 ms; attempt 5 or any negative attempt gives -1.
        if (retryAttempt < 0 || retryAttempt >= DELAYS.length) {
            return -1;
        }
        return DELAYS[retryAttempt];
    }
}
