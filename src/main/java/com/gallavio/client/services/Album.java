package com.gallavio.client.services;

/**
 * An album on an external service. Two albums are equal when their ids are.
 */
public class Album {

    private final String id;
    private final String name;
    private final String privacy;

    public Album(String id, String name, String privacy) {
        this.id = id;
        this.name = name;
        this.privacy = privacy;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The album's privacy, or null when the service has none. */
    public String getPrivacy() {
        return privacy;
    }

    /**
     * Equality uses the id only; name and privacy are ignored. Two albums with null ids are equal.
     */
    public boolean equals(Object o) {
        if (!(o instanceof Album)) {
            return false;
        }
        String otherId = ((Album) o).id;
        return id == null ? otherId == null : id.equals(otherId);
    }

    /**
     * Hashes the id alone, matching equals.
     */
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    /**
     * Returns the bare name, which may be null.
     */
    public String toString() {
        return name;
    }
}
