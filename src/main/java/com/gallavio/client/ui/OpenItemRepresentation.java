package com.gallavio.client.ui;

/**
 * What an open-item screen shows now (a Box with a drawable id or a view, or a local file path),
 * with an optional way to fetch a sharper version.
 */
public class OpenItemRepresentation {

    /**
     * A sharper version of the item; get() blocks and returns the resource, or null.
     */
    public interface RemoteNeaterVersion {
        Object get();
    }

    private final Object suggestedVersion;
    private final RemoteNeaterVersion remoteNeaterVersion;

    public OpenItemRepresentation(Object suggestedVersion, RemoteNeaterVersion remoteNeaterVersion) {
        this.suggestedVersion = suggestedVersion;
        this.remoteNeaterVersion = remoteNeaterVersion;
    }

    public Object getSuggestedVersion() {
        return suggestedVersion;
    }

    public RemoteNeaterVersion getRemoteNeaterVersion() {
        return remoteNeaterVersion;
    }

    /**
     * True when the resource already shown is the suggested version itself or a sharper one
     * (a file beats a placeholder), so there is nothing to redraw.
     */
    public boolean isTheSameOrBetterThan(Object currentResource) {
        // With nothing shown, the shown resource counts as the same only when the suggestion is
        // null too.
        if (currentResource == null) {
            return suggestedVersion == null;
        }
        if (currentResource.equals(suggestedVersion)) {
            return true;
        }
        // Box has no equals of its own, so two Boxes are compared by content. For example, two
        // Boxes holding the same drawable id are the same.
        if (currentResource instanceof Box && suggestedVersion instanceof Box) {
            Object a = ((Box) currentResource).getContent();
            Object b = ((Box) suggestedVersion).getContent();
            return a == null ? b == null : a.equals(b);
        }
        // Ranks are: path String 1, Box 0, anything else -1. A shown path beats a suggested Box.
        // Equal ranks give false, so the screen redraws.
        return rank(currentResource) > rank(suggestedVersion);
    }

    private static int rank(Object resource) {
        if (resource instanceof String) {
            return 1;
        }
        return resource instanceof Box ? 0 : -1;
    }
}
