package com.gallavio.sync;

/**
 * The sync settings of one source: its name, the remote data type it syncs and its anchor.
 */
public class SourceConfig {

    private final String name;
    /**
     * Changing it points later syncs to another data type, while the anchor stays the same.
     */
    private String remoteUri;
    private final SyncAnchor syncAnchor;

    public SourceConfig(String name, String remoteUri) {
        // A new anchor starts at 0, so the first sync fetches every item.
        this(name, remoteUri, new SyncAnchor());
    }

    public SourceConfig(String name, String remoteUri, SyncAnchor syncAnchor) {
        this.name = name;
        this.remoteUri = remoteUri;
        this.syncAnchor = syncAnchor;
    }

    public String getName() {
        return name;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public void setRemoteUri(String remoteUri) {
        this.remoteUri = remoteUri;
    }

    public SyncAnchor getSyncAnchor() {
        return syncAnchor;
    }
}
