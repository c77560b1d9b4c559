package com.gallavio.platform;

/** The process-wide platform environment; the app sets it once at start-up. */
public abstract class PlatformEnvironment {

    private static PlatformEnvironment instance;

    public static synchronized PlatformEnvironment getInstance() {
        // Reading before setInstance fails at once rather than returning null. setInstance(null)
        // brings back that state.
        if (instance == null) {
            throw new IllegalStateException("PlatformEnvironment not set");
        }
        return instance;
    }

    public static synchronized void setInstance(PlatformEnvironment environment) {
        instance = environment;
    }
}
