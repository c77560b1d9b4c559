package com.gallavio.android.source.media;

import com.gallavio.client.source.RefreshablePluginConfig;

import java.io.File;

/**
 * The settings of a media source, with the folder its items were last saved to.
 */
public class MediaSourcePluginConfig extends RefreshablePluginConfig {

    private static final String KEY_LAST_SAVE_TO_LOCATION = "last_save_to_location";

    public MediaSourcePluginConfig(File file, boolean enabledByDefault) {
        super(file, enabledByDefault);
    }

    /** The folder path, or null if nothing was saved yet. */
    public String getLastSaveToLocation() {
        // getValue returns this null default for a key never written, so a fresh config reports no
        // location.
        return getValue(KEY_LAST_SAVE_TO_LOCATION, null);
    }

    public void setLastSaveToLocation(String path) {
        setValue(KEY_LAST_SAVE_TO_LOCATION, path);
    }
}
