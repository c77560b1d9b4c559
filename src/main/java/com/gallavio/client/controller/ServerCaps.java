/*
 * Parses the configuration's SAPI version into major and minor numbers and compares them with the
 * minimum version each Feature needs. from throws UnknownSapiVersionException when no version is
 * stored or when its first two parts are not integers; isSupported then answers for each feature.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;

/**
 * The features the server offers, derived from its SAPI version ("major.minor[.patch]").
 */
public class ServerCaps {

    /** Server features with the lowest SAPI version that offers each. */
    public enum Feature {
        XCLOUD(1, 6);

        private final int major;
        private final int minor;

        Feature(int major, int minor) {
            this.major = major;
            this.minor = minor;
        }
    }

    private final int major;
    private final int minor;

    private ServerCaps(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public static ServerCaps from(Configuration configuration) throws UnknownSapiVersionException {
        String version = configuration.getSapiVersion();
        if (version == null) {
            throw new UnknownSapiVersionException(null);
        }
        // Any patch part is ignored: "1.6.2" gives 1 and 6, and "2" gives minor 0.
        String[] parts = version.trim().split("\\.");
        try {
            int major = Integer.parseInt(parts[0]);
            int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            return new ServerCaps(major, minor);
        } catch (NumberFormatException e) {
            throw new UnknownSapiVersionException(version);
        }
    }

    public boolean isSupported(Feature feature) {
        // Compares major first, then minor: with XCLOUD at 1.6, versions 1.6 and 2.0 pass but 1.5
        // fails.
        return major > feature.major || (major == feature.major && minor >= feature.minor);
    }
}
