/*
 * Decides whether a device file may join a plugin's items. The file must exist as a regular file,
 * the source must be enabled when that is required, the file must fit the configured maximum size,
 * and a GallavioMediaSyncSource must support it. allows never reads the bandwidth-saver controller
 * or the ignore flag; this class only stores them and hands them back.
 */
package com.gallavio.client.source.local;

import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.SourcePlugin;

import java.io.File;

/**
 * Decides whether a local file may join the source's items (the user's "digital life"): a
 * supported, existing file no bigger than the source's maximum, and (when required) an enabled
 * source.
 */
public class SourceDigitalLifeConstraint {

    private final SourcePlugin plugin;
    private final BandwidthSaverController bandwidthSaverController;
    private final boolean requireEnabledSource;
    private boolean ignoreBandwidthSaverStatus;

    public SourceDigitalLifeConstraint(SourcePlugin plugin, BandwidthSaverController bandwidthSaverController,
            boolean requireEnabledSource) {
        this.plugin = plugin;
        this.bandwidthSaverController = bandwidthSaverController;
        this.requireEnabledSource = requireEnabledSource;
    }

    /**
     * Returns this, so it can be chained after the constructor.
     */
    public SourceDigitalLifeConstraint setIgnoreBandwidthSaverStatus(boolean ignore) {
        this.ignoreBandwidthSaverStatus = ignore;
        return this;
    }

    public boolean isBandwidthSaverStatusIgnored() {
        return ignoreBandwidthSaverStatus;
    }

    public BandwidthSaverController getBandwidthSaverController() {
        return bandwidthSaverController;
    }

    public boolean allows(File file) {
        if (file == null || !file.isFile()) {
            return false;
        }
        if (requireEnabledSource && !plugin.getConfig().getEnabled()) {
            return false;
        }
        // A size equal to the maximum passes: with a maximum of 1000, a 1000-byte file passes and
        // a 1001-byte file is refused.
        if (file.length() > plugin.getConfig().getMaxItemSize()) {
            return false;
        }
        if (plugin.getSyncSource() instanceof GallavioMediaSyncSource) {
            return ((GallavioMediaSyncSource) plugin.getSyncSource()).isSupported(file);
        }
        // Other sync sources accept any file type.
        return true;
    }
}
