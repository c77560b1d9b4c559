package com.gallavio.client.engine;

/**
 * Decides retry timing. A result of -1 from computeNextRescheduleDelay means no further retry.
 */
public interface RescheduleStrategyProvider {

    /** Delay in ms before retry number retryAttempt (0, 1, ...), or -1 to give up. */
    long computeNextRescheduleDelay(int retryAttempt);
}
