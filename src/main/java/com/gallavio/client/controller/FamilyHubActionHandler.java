/*
 * Carries out the three family hub actions: post items, import items into the own account, and
 * remove an item. Each public entry point fills in the table, media type and message keys and
 * hands them to run. run shows an optional start message, then on a new thread turns local ids
 * into server ids and POSTs them to a "family/item" action. It then shows a success or failure
 * message. Only on success does it refresh the family plugin, and after an import the enabled
 * working sources as well.
 */
package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The family hub actions of the user: post own items to the hub, import hub items into the own
 * account, remove an item from the hub. Each runs in the background and tells the user the outcome.
 */
public class FamilyHubActionHandler {

    private static final String TAG_LOG = FamilyHubActionHandler.class.getSimpleName();

    /** Metadata column holding an item's id on the server. */
    static final String REMOTE_ID_COLUMN = MediaMetadata.GUID;

    private final Controller controller;
    private final Localization localization;
    private final DisplayManager displayManager;

    /**
     * Localization and display manager are taken once here, and every action of this handler then
     * uses the same instances.
     */
    public FamilyHubActionHandler(Controller controller) {
        this.controller = controller;
        this.localization = controller.getLocalization();
        this.displayManager = controller.getDisplayManager();
    }

    /**
     * Only forwards to the shared FamilyHelper, which reads the family from the server and
     * announces the change.
     */
    public void updateFamilyMembersAndEnabledStatus() {
        FamilyHelper.getInstance().updateFamilyMembersAndEnabledStatus();
    }

    /**
     * Posting takes ids from the caller's own metadata table and sends the plugin's media type
     * along.
     */
    public void postItemsToFamilyHub(Vector<Long> ids, Table metadata, SourcePlugin plugin, Screen screen) {
        run("post", ids, metadata, plugin.getSapiDataType(), screen,
                "family_post_in_progress", "family_post_successful", "family_post_failed");
    }

    public void importItemsToMyAccount(Vector<Long> ids, Screen screen) {
        importItemsToMyAccount(ids, controller.getSourcePluginManager().getFamilyPlugin().getMetadataTable(), screen);
    }

    /**
     * Import sends no media type; the ids are looked up in the family table passed in.
     */
    public void importItemsToMyAccount(Vector<Long> ids, Table familyMetadata, Screen screen) {
        run("import", ids, familyMetadata, null, screen,
                "family_wall_importing_toast", "family_import_successful", "family_import_failed");
    }

    /**
     * Removal shows no start message (null key) and works on one item of the family table.
     */
    public void removeFromFamilyHub(Long itemId, Screen screen) {
        Vector<Long> ids = new Vector<Long>();
        ids.add(itemId);
        run("delete", ids, controller.getSourcePluginManager().getFamilyPlugin().getMetadataTable(), null, screen,
                null, "family_remove_successful", "family_remove_failed");
    }

    /**
     * The start message is shown on the caller's thread before the work begins. Any exception,
     * including a missing GUID column in remoteIds, counts as failure, shows failKey, and skips
     * the refresh.
     */
    private void run(final String action, final Vector<Long> ids, final Table metadata, final String mediaType,
                     final Screen screen, String startKey, final String okKey, final String failKey) {
        if (startKey != null) {
            displayManager.showMessage(screen, localization.getLanguage(startKey));
        }
        new Thread() {
            public void run() {
                boolean ok;
                try {
                    send(action, remoteIds(ids, metadata), mediaType);
                    ok = true;
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Family hub " + action + " failed", e);
                    ok = false;
                }
                displayManager.showMessage(screen, localization.getLanguage(ok ? okKey : failKey));
                if (ok) {
                    refreshAfter("import".equals(action));
                }
            }
        }.start();
    }

    /**
     * The action name is the request's method, and the body is {"data":{"ids":...,
     * "mediatype":...}}, where mediatype appears only when given.
     */
    private void send(String action, String remoteIds, String mediaType) throws Exception {
        JSONObject data = new JSONObject();
        data.put("ids", remoteIds);
        if (mediaType != null) {
            data.put("mediatype", mediaType);
        }
        JSONObject body = new JSONObject();
        body.put("data", data);
        PropertiesHandler.query(controller.getConfiguration(), "family/item", action, null, body, "POST");
    }

    /**
     * Joins the GUIDs of the found rows with commas and skips ids with no row or a null GUID. For
     * ids 1, 2, 3 where 2 has no row, the result is "g1,g3". If none are found, the empty string
     * is sent.
     */
    private String remoteIds(Vector<Long> ids, Table metadata) {
        StringBuffer result = new StringBuffer();
        for (Long id : ids) {
            Tuple tuple = MediaMetadataUtils.retrieveItemTuple(id, metadata);
            String remoteId = tuple == null ? null
                    : tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow(REMOTE_ID_COLUMN));
            if (remoteId != null) {
                if (result.length() > 0) {
                    result.append(',');
                }
                result.append(remoteId);
            }
        }
        return result.toString();
    }

    /**
     * The family plugin is always refreshed. Because ownSourcesToo is tested first in the loop
     * condition, the sources enumeration is not walked at all when it is false.
     */
    private void refreshAfter(boolean ownSourcesToo) {
        Vector<RefreshablePlugin> plugins = new Vector<RefreshablePlugin>();
        plugins.add(controller.getSourcePluginManager().getFamilyPlugin());
        Enumeration<SourcePlugin> sources = controller.getSourcePluginManager().getEnabledAndWorkingSources();
        while (ownSourcesToo && sources.hasMoreElements()) {
            plugins.add(sources.nextElement());
        }
        controller.getRefreshTrigger().start(RefreshTrigger.MANUAL, plugins);
    }
}
