package com.gallavio.client.source;

/**
 * A folder of the server's folder tree (items uploaded from a desktop client keep their folders).
 */
public class Folder {

    /**
     * ROOT_ID (-1) is kept for the tree root.
     */
    private final long id;
    private final long parentId;
    private final String name;
    private final boolean magicFolder;

    public Folder(long id, long parentId, String name, boolean magicFolder) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.magicFolder = magicFolder;
    }

    public long getId() {
        return id;
    }

    public long getParentId() {
        return parentId;
    }

    public String getName() {
        return name;
    }

    /** A folder the server manages itself (e.g. the camera uploads), shown with its own icon. */
    public boolean isMagicFolder() {
        return magicFolder;
    }

    /**
     * Equality compares every field, but any two equal folders share an id, so they also share
     * hashCode().
     */
    public boolean equals(Object o) {
        if (!(o instanceof Folder)) {
            return false;
        }
        Folder f = (Folder) o;
        return f.id == id && f.parentId == parentId && f.magicFolder == magicFolder
                && (name == null ? f.name == null : name.equals(f.name));
    }

    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    public String toString() {
        return "Folder[" + id + "," + name + "]";
    }
}
