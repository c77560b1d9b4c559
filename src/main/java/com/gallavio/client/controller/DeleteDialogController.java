/*
 * Confirms the deletion of a fixed set of item ids of one source plugin and then carries it out.
 * promptItemDeletion asks an OK/Cancel question whose text carries the plugin tag and the item
 * count; on OK a new thread runs deleteItems and then the caller's callback. deleteItems reads
 * each item's GUID from the plugin's metadata table and sends them all to the server in one
 * "media/delete" POST. It then flags every found row as deleted and announces it on the bus, and
 * finally starts a manual refresh of the plugin. A failing server call does not stop the local
 * marking or the refresh.
 */
package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.Screen;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusService;

import java.util.Vector;

/**
 * Asks the user to confirm the deletion of some items, then marks them deleted and syncs the
 * source so the deletion reaches the server.
 */
public class DeleteDialogController {

    private static final String TAG_LOG = DeleteDialogController.class.getSimpleName();

    private final Vector<Long> itemIds;
    private final SourcePlugin sourcePlugin;
    private final Screen screen;
    private final Controller controller;

    /**
     * All four values are kept as given; the id vector is read again each time a prompt or
     * deletion runs.
     */
    public DeleteDialogController(Vector<Long> itemIds, SourcePlugin sourcePlugin, Screen screen, Controller controller) {
        this.itemIds = itemIds;
        this.sourcePlugin = sourcePlugin;
        this.screen = screen;
        this.controller = controller;
    }

    /** @param onDeleted run (on a background thread) once the items are deleted */
    public void promptItemDeletion(final Runnable onDeleted) {
        Localization localization = controller.getLocalization();
        // The question is localized with a number, so its wording can follow the count of items.
        String question = localization.getLanguageWithNumber("delete_items_question", sourcePlugin.getTag(), itemIds.size());
        // The Runnable is the OK action; nothing is passed for cancel, so cancelling leaves the
        // items untouched.
        controller.getDisplayManager().askOkCancelQuestion(screen, question, new Runnable() {
            public void run() {
                // Deletion makes a network call and table writes, so it runs on its own thread;
                // onDeleted runs on that same thread after deleteItems returns.
                new Thread() {
                    public void run() {
                        deleteItems();
                        if (onDeleted != null) {
                            onDeleted.run();
                        }
                    }
                }.start();
            }
        }, null, 0);
    }

    /**
     * Deletes the items on the server (into its trash) and marks them deleted on the device; when
     * the server cannot be reached, the next sync sends the deletion.
     */
    void deleteItems() {
        // Ids whose row or GUID is missing are left out of the server call, but they still go
        // through the local marking below if their row exists.
        Table table = sourcePlugin.getMetadataTable();
        Vector<String> guids = new Vector<String>();
        for (Long id : itemIds) {
            String guid = MediaMetadataUtils.getString(MediaMetadataUtils.retrieveItemTuple(id, table), MediaMetadata.GUID);
            if (guid != null) {
                guids.add(guid);
            }
        }
        // An empty GUID list skips the request. A failure is only logged, so the items are still
        // marked deleted on the device.
        try {
            if (!guids.isEmpty()) {
                Vector<String> params = new Vector<String>();
                // All GUIDs go in a single parameter; for two items with GUIDs a and b, the list
                // holds both in one comma-separated value.
                params.add("id=" + StringUtil.toCommaSeparatedList(guids));
                PropertiesHandler.query(controller.getConfiguration(), "media", "delete", params, null, "POST");
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot delete items on the server", e);
        }
        // One try around the whole loop means an exception on one item stops the marking of the
        // items after it.
        try {
            for (Long id : itemIds) {
                Tuple tuple = MediaMetadataUtils.retrieveItemTuple(id, table);
                if (tuple != null) {
                    // Each row is flagged with DELETED = 1 and stored, and an UPDATE message for
                    // its id lets views drop it.
                    MediaMetadata.set(tuple, MediaMetadata.DELETED, Long.valueOf(1));
                    table.update(tuple);
                    BusService.sendMessage(new MetadataBusMessage(sourcePlugin, table, MetadataBusMessage.UPDATE, id));
                }
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot delete items", e);
        }
        // Only this plugin is refreshed, which is how the deletion reaches the server through
        // sync.
        Vector<RefreshablePlugin> plugins = new Vector<RefreshablePlugin>();
        plugins.add(sourcePlugin);
        controller.getRefreshTrigger().start(RefreshTrigger.MANUAL, plugins);
    }
}
