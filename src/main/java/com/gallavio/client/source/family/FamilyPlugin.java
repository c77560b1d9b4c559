package com.gallavio.client.source.family;

import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.ItemCastInfo;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.RefreshablePluginConfig;
import com.gallavio.client.source.RefreshablePluginMonitor;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncSource;

/**
 * The family hub: items shared by the family members. Its rows carry the item's "media_type"
 * (the SAPI data type of the source it belongs to) and its "owner" (user id).
 */
public class FamilyPlugin implements RefreshablePlugin {

    /**
     * The family bit of the plugin ids.
     */
    public static final int ID = 1024;
    public static final String SAPI_DATA_TYPE = "family";

    private final GallavioMediaSyncSource syncSource;
    private final RefreshablePluginConfig config;
    private final RefreshablePluginMonitor monitor = new RefreshablePluginMonitor();
    private final String label;

    public FamilyPlugin(GallavioMediaSyncSource syncSource, RefreshablePluginConfig config, String label) {
        this.syncSource = syncSource;
        this.config = config;
        this.label = label;
    }

    /** True when the server offers the family to the user, whether or not they belong to one. */
    public boolean isEnabled() {
        // Not the same as config.getEnabled(), which is the user's switch.
        return FamilyHelper.getInstance().familyEnabled();
    }

    public String getSideMenuLabel() {
        return label;
    }

    /** The visible name of the member who posted the item, or null. */
    public String getUsernameFromFamilyItem(long itemId) {
        Tuple item = MediaMetadataUtils.retrieveItemTuple(Long.valueOf(itemId), getMetadataTable());
        String owner = MediaMetadataUtils.getString(item, MediaMetadata.OWNER);
        if (owner == null) {
            return null;
        }
        FamilyModel.Member member = FamilyHelper.getInstance().getFamilyModel().getMember(owner);
        // An owner who is not in the family model is shown by raw user id.
        return member != null ? member.getVisibleName() : owner;
    }

    /** The family items, newest first. */
    public MediaOrderedView createFamilyOrderedView() {
        return new MediaOrderedView(getMetadataTable());
    }

    public int getId() {
        return ID;
    }

    public String getTag() {
        // Tag and SAPI data type are both "family".
        return SAPI_DATA_TYPE;
    }

    public String getLabel() {
        return label;
    }

    public String getSapiDataType() {
        return SAPI_DATA_TYPE;
    }

    public boolean isMedia() {
        return true;
    }

    public RefreshablePluginConfig getConfig() {
        return config;
    }

    public SyncSource getSyncSource() {
        return syncSource;
    }

    public Table getMetadataTable() {
        // Read from the sync source on each call, so the plugin and its sync source share one
        // table.
        return syncSource.getMetadataTable();
    }

    public RefreshablePluginMonitor getMonitor() {
        return monitor;
    }

    public ItemCastInfo getItemCastInfo() {
        // Family items cannot be cast.
        return null;
    }
}
