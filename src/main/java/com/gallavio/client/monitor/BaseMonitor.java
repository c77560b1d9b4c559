package com.gallavio.client.monitor;

/**
 * A platform-neutral sink for analytics information.
 */
public interface BaseMonitor {

    /**
     * Reports one named numeric value; how it is delivered is up to the implementation.
     */
    void sendAppInfo(String key, long value);
}
