/*
 * Immutable value for one server label, identified by its id.
 */
package com.gallavio.client.source;

import java.io.Serializable;

/**
 * An album, playlist or set of a source (server label).
 */
public class Label implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String name;
    private final String displayName;
    private final boolean shared;

    public Label(long id, String name, String displayName, boolean shared) {
        this.id = id;
        this.name = name;
        this.displayName = displayName;
        this.shared = shared;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        // A null display name falls back to the name.
        return displayName != null ? displayName : name;
    }

    public boolean haveBeenShared() {
        return shared;
    }

    /**
     * Equality uses only the id, so labels with the same id but different names are equal;
     * hashCode folds the 64-bit id into 32 bits to stay consistent with equals.
     */
    public boolean equals(Object o) {
        return o instanceof Label && ((Label) o).id == id;
    }

    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }
}
