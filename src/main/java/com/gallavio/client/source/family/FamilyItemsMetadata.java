package com.gallavio.client.source.family;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Tuple;

/**
 * Reads the family metadata of the family hub items.
 */
public class FamilyItemsMetadata {

    /** True when the item was posted by the user. */
    public boolean isOwnedBy(Long itemId, String userId) {
        FamilyPlugin plugin = Controller.getInstance().getSourcePluginManager().getFamilyPlugin();
        // With no family plugin or no user id, nobody owns anything.
        if (plugin == null || userId == null) {
            return false;
        }
        Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, plugin.getMetadataTable());
        // userId is the receiver, so a missing owner gives false.
        return userId.equals(MediaMetadataUtils.getString(item, MediaMetadata.OWNER));
    }
}
