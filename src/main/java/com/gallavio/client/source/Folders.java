package com.gallavio.client.source;

/**
 * Holds the root of the folder tree; filtering by it lists the devices that own folders.
 */
public class Folders {

    /**
     * The root is its own parent: both its id and its parent id are ROOT_ID.
     */
    public static final long ROOT_ID = -1;

    private static Folder root;

    /**
     * Lazily creates the one root shared by all callers; the lock ensures only one is ever made.
     */
    public static synchronized Folder createOrRetrieveFolderRoot() {
        if (root == null) {
            root = new Folder(ROOT_ID, ROOT_ID, "", false);
        }
        return root;
    }
}
