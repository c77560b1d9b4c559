package com.gallavio.android.source;

import android.content.Context;

import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.source.pim.contact.ContactView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.source.ItemCastInfo;
import com.gallavio.client.source.RefreshablePluginConfig;
import com.gallavio.client.source.RefreshablePluginMonitor;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.scanner.MediaSourcePluginScanner;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.sync.SyncSource;

import java.io.File;

/**
 * A source of the app on Android (contacts, calendar; the media sources extend it). Its settings
 * are kept in the file "&lt;tag&gt;.config" of the app's files; it is enabled by default as the
 * customization says. Its SAPI data type is the customization's remote URI of the source.
 */
public class AndroidSourcePlugin implements SourcePlugin {

    protected final Context context;
    protected final AndroidCustomization customization;
    private final int id;
    private final String tag;
    private final SyncSource syncSource;
    private final Table metadataTable;
    private final RefreshablePluginConfig config;
    /**
     * Each plugin gets its own monitor, made along with the plugin.
     */
    private final RefreshablePluginMonitor monitor = new RefreshablePluginMonitor();

    public AndroidSourcePlugin(Context context, AndroidCustomization customization, int id, String tag,
            SyncSource syncSource, Table metadataTable) {
        // The tag gives the config file name and the id gives the default enabled state. For
        // example, tag "x" uses "x.config".
        this(context, customization, id, tag, syncSource, metadataTable,
                new RefreshablePluginConfig(configFile(context, tag), customization.isSourceActive(id)));
    }

    protected AndroidSourcePlugin(Context context, AndroidCustomization customization, int id, String tag,
            SyncSource syncSource, Table metadataTable, RefreshablePluginConfig config) {
        this.context = context;
        this.customization = customization;
        this.id = id;
        this.tag = tag;
        this.syncSource = syncSource;
        this.metadataTable = metadataTable;
        this.config = config;
        // A source without a sync source gets no source config in its plugin config.
        if (syncSource != null) {
            config.setSourceConfig(syncSource.getConfig());
        }
    }

    protected static File configFile(Context context, String tag) {
        // Two plugins with the same tag would share one config file.
        return new File(context.getFilesDir(), tag + ".config");
    }

    /** A new account was added on the device: the next sync of the source is a full one. */
    public void accountCreated(String accountName, String accountType) {
        if (syncSource != null) {
            // Resetting the anchor makes the next sync a full one. A source without a sync source
            // skips this step.
            syncSource.getConfig().getSyncAnchor().reset();
        }
        // The status is set and saved at once, so it survives a restart.
        config.setLastSyncStatus(-1);
        config.saveSourceSyncConfig();
    }

    public int getId() {
        return id;
    }

    public String getTag() {
        return tag;
    }

    /** The localized name of the source (text "source_name_&lt;tag&gt;"). */
    public String getLabel() {
        // Looked up through the Controller singleton, which must already exist.
        return Controller.getInstance().getLocalization().getLanguage("source_name_" + tag);
    }

    public String getSapiDataType() {
        // Read from the customization by id on each call; it is not stored.
        return customization.getDefaultSourceUri(id);
    }

    public boolean isMedia() {
        return false;
    }

    public RefreshablePluginConfig getConfig() {
        return config;
    }

    public SyncSource getSyncSource() {
        return syncSource;
    }

    public Table getMetadataTable() {
        return metadataTable;
    }

    public RefreshablePluginMonitor getMonitor() {
        return monitor;
    }

    /** Null: the items of this source cannot be cast. */
    public ItemCastInfo getItemCastInfo() {
        return null;
    }

    /** Null: the items of this source are not played. */
    public ItemPlayer getItemPlayer() {
        return null;
    }

    /** The contacts page for the contacts source; null for a source with no page of its own. */
    public Widget createSourceDetailedWidget() {
        // Only id 1 gets a page, and each call builds a new ContactView.
        return id == 1 ? new ContactView() : null;
    }

    /** Null: the items of this source have no thumbnails. */
    public ThumbnailViewFactory getThumbnailViewFactory() {
        return null;
    }

    public Table getExcludedMetadataTable() {
        // The defaults of a plain source: no excluded items, no labels, no sharing, no family hub
        // posts and no scanner.
        return null;
    }

    public QueryResult getLabelsForSource() {
        return null;
    }

    public boolean supportsShareOfItems() {
        return false;
    }

    public boolean getSupportsPostToFamilyHub() {
        return false;
    }

    public MediaSourcePluginScanner getMediaScanner() {
        return null;
    }
}
