package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Tuple;

/**
 * A player that skips the items it must not play: items gone or with the "not supported" sync
 * status, remote items when only local ones were chosen, and remote items off Wi-Fi when the
 * user allows transfers on Wi-Fi only.
 */
public abstract class FilterableItemPlayer extends ItemPlayer {

    private final int itemStatusWhenNotSupported;
    private final Configuration configuration;

    protected FilterableItemPlayer(RefreshablePlugin refreshablePlugin, int itemStatusWhenNotSupported,
                                   Configuration configuration) {
        super(refreshablePlugin);
        this.itemStatusWhenNotSupported = itemStatusWhenNotSupported;
        this.configuration = configuration;
    }

    /**
     * Checks run in this order: missing row, unsupported status, local item (always plays),
     * local-only playback, and finally Wi-Fi only saver off Wi-Fi.
     */
    public boolean isToBeSkipped(ItemLocation item) {
        Tuple tuple = item == null ? null : item.getTuple();
        if (tuple == null) {
            return true;
        }
        try {
            int idx = tuple.getColIndexOrThrow("sync_status");
            // An undefined status counts as supported.
            if (!tuple.isUndefined(idx) && tuple.getLongField(idx) == itemStatusWhenNotSupported) {
                return true;
            }
        } catch (RuntimeException e) {
            // no sync status column: the item is playable
        }
        if (item.getFullItem().isLocal()) {
            return false;
        }
        // With no playback set, remote items are not held back by the mode.
        if (playback != null && playback.getPlaybackMode() == Playback.PlaybackMode.LOCAL_ONLY) {
            return true;
        }
        return configuration.getBandwidthSaverStatus() == BandwidthSaverController.STATUS_WIFI_ONLY
                && !PlatformFactory.createNetworkStatus().isWiFiConnected();
    }
}
