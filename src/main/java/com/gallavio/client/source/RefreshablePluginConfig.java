/*
 * Keeps one plugin's settings as string properties, in memory and in a file. The constructor seeds
 * the enabled default and then loads the file; setters change only memory, and save or
 * saveSourceSyncConfig write the whole set back. Numbers are parsed on read and fall back to a
 * default when absent or malformed. A bound SourceConfig gets its sync anchor from the file when
 * it is bound, and saveSourceSyncConfig copies the anchor back, so binding comes before a sync and
 * saving after it. Getters and setters synchronize on the instance.
 */
package com.gallavio.client.source;

import com.gallavio.sync.SourceConfig;
import com.gallavio.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Per-plugin settings and sync state, kept in a properties file.
 */
public class RefreshablePluginConfig {

    private static final String TAG_LOG = RefreshablePluginConfig.class.getSimpleName();

    public static final int LAST_SYNC_STATUS_OK = 128;

    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_LAST_SYNC_STATUS = "last_sync_status";
    private static final String KEY_SERVER_LAST_SYNC_END_TIME = "server_last_sync_end_time";
    private static final String KEY_MAX_ITEM_SIZE = "max_item_size";
    private static final String KEY_ANCHOR = "sync_anchor";

    private final File file;
    private final Properties properties = new Properties();
    private SourceConfig sourceConfig;

    /**
     * @param file where the settings are kept (loaded now if it exists)
     * @param enabledByDefault the enabled state before the user changes it
     */
    public RefreshablePluginConfig(File file, boolean enabledByDefault) {
        this.file = file;
        // Set before load, so a stored enabled value overrides the default.
        properties.setProperty(KEY_ENABLED, String.valueOf(enabledByDefault));
        load();
    }

    /** Binds the sync source's config, whose anchor saveSourceSyncConfig() persists and restores. */
    public synchronized void setSourceConfig(SourceConfig sourceConfig) {
        // Binding the same config again does nothing, so the anchor in memory is not reset from
        // the file.
        if (this.sourceConfig == sourceConfig) {
            return;
        }
        this.sourceConfig = sourceConfig;
        if (sourceConfig != null) {
            // With no stored anchor the source starts from 0.
            sourceConfig.getSyncAnchor().setLast(getLong(KEY_ANCHOR, 0));
        }
    }

    public synchronized boolean getEnabled() {
        // Any stored value other than "true", in any letter case, reads as false.
        return Boolean.valueOf(properties.getProperty(KEY_ENABLED)).booleanValue();
    }

    public synchronized void setEnabled(boolean enabled) {
        properties.setProperty(KEY_ENABLED, String.valueOf(enabled));
    }

    /** 128 when the last sync completed; anything else forces a deep sync. */
    public synchronized int getLastSyncStatus() {
        // Gives -1 when no status was ever stored, which never equals LAST_SYNC_STATUS_OK.
        return (int) getLong(KEY_LAST_SYNC_STATUS, -1);
    }

    public synchronized void setLastSyncStatus(int status) {
        properties.setProperty(KEY_LAST_SYNC_STATUS, String.valueOf(status));
    }

    public synchronized long getServerLastSyncEndTime() {
        return getLong(KEY_SERVER_LAST_SYNC_END_TIME, 0);
    }

    public synchronized void setServerLastSyncEndTime(long time) {
        properties.setProperty(KEY_SERVER_LAST_SYNC_END_TIME, String.valueOf(time));
    }

    /** Largest item (bytes) uploaded; Long.MAX_VALUE when unlimited. */
    public synchronized long getMaxItemSize() {
        return getLong(KEY_MAX_ITEM_SIZE, Long.MAX_VALUE);
    }

    public synchronized void setMaxItemSize(long size) {
        properties.setProperty(KEY_MAX_ITEM_SIZE, String.valueOf(size));
    }

    protected synchronized String getValue(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    protected synchronized void setValue(String key, String value) {
        // A null value removes the key, so the typed getters fall back to their defaults.
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
    }

    /** Copies the sync anchor of the bound sync source into the settings and saves them. */
    public synchronized void saveSourceSyncConfig() {
        if (sourceConfig != null) {
            properties.setProperty(KEY_ANCHOR, String.valueOf(sourceConfig.getSyncAnchor().getLast()));
        }
        // The file is written even when no source config is bound.
        save();
    }

    public synchronized void save() {
        // With no file, the settings live only in memory.
        if (file == null) {
            return;
        }
        OutputStream out = null;
        try {
            File dir = file.getParentFile();
            // Missing parent folders are created first, so the first save can open the file.
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            out = new FileOutputStream(file);
            properties.store(out, null);
        } catch (IOException e) {
            // Write errors are logged, not thrown, and the settings stay in memory.
            Log.error(TAG_LOG, "Cannot save plugin config " + file, e);
        } finally {
            close(out);
        }
    }

    private void load() {
        // A missing file leaves the defaults in place.
        if (file == null || !file.exists()) {
            return;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            properties.load(in);
        } catch (IOException e) {
            // Read errors are logged, not thrown.
            Log.error(TAG_LOG, "Cannot load plugin config " + file, e);
        } finally {
            close(in);
        }
    }

    private long getLong(String key, long defaultValue) {
        String value = properties.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            // A malformed value such as "abc" gives the default instead of throwing.
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
