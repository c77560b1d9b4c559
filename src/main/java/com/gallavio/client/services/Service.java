package com.gallavio.client.services;

import java.util.Vector;

/**
 * An external service (a cloud or a social network) the user's items can be imported from or
 * shared to.
 */
public class Service {

    private final String serviceName;
    private final String displayName;
    private final Vector<String> importedSources;
    private final Vector<String> albumPrivacy;
    private final Vector<String> albumAttributes;

    public Service(String serviceName, String displayName, Vector<String> importedSources,
                   Vector<String> albumPrivacy, Vector<String> albumAttributes) {
        this.serviceName = serviceName;
        this.displayName = displayName;
        // The vectors are stored and returned as given, not copied, so later changes to them show
        // here.
        this.importedSources = importedSources;
        this.albumPrivacy = albumPrivacy;
        this.albumAttributes = albumAttributes;
    }

    /** The service key, e.g. "facebook", "picasa", "mail". */
    public String getServiceName() {
        return serviceName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** True when the items of the source with this remote URI are imported from this service. */
    public boolean getIsSourceImported(String remoteUri) {
        // A null URI is never imported. Otherwise the match is exact, and the list must not be
        // null.
        return remoteUri != null && importedSources.contains(remoteUri);
    }

    public boolean hasImportedSources() {
        // Assumes a non-null list, which fromJSON always supplies.
        return !importedSources.isEmpty();
    }

    /** The privacy values an album on this service can take (e.g. "everyone", "friends"). */
    public Vector getAlbumPrivacy() {
        return albumPrivacy;
    }

    /** The attribute names an album on this service has (e.g. "description", "location"). */
    public Vector<String> getAlbumAttributes() {
        return albumAttributes;
    }

    public String toString() {
        return "Service[" + serviceName + "]";
    }
}
