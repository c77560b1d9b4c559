/*
 * Fetches the whole folder list from the server through a SapiHandler and builds every row in
 * memory. Only then does it clear the folders table and insert the rows, so a network or parse
 * failure leaves the old tree in place. The plugin's monitor is told when the sync starts and when
 * it ends. Failure is signalled by a -1 return, with the cause read through getLastErrorCode().
 */
package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.GallavioSyncContext;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Vector;

/**
 * Replaces the local folder tree with the server's (SAPI "folder", action "get":
 * data.folders[] with a numeric id, parentid, name, magic, deviceid). A server without folders leaves the
 * tree empty.
 */
public class FolderSyncTask {

    private static final String TAG_LOG = FolderSyncTask.class.getSimpleName();

    /**
     * These are the values a failed sync() leaves in lastErrorCode; 0 means the last sync had no
     * error.
     */
    public static final int ERROR_GENERIC = 1000;
    public static final int ERROR_NETWORK = 1001;
    public static final int ERROR_CANCELLED = 1002;

    private final FoldersPlugin foldersPlugin;
    private final Controller controller;
    private GallavioSyncContext syncContext;
    /**
     * Volatile because cancel() is called from a thread other than the one blocked in sync().
     */
    private volatile boolean cancelled;
    private int lastErrorCode;

    public FolderSyncTask(FoldersPlugin foldersPlugin, Controller controller) {
        this.foldersPlugin = foldersPlugin;
        this.controller = controller;
    }

    public void setSyncContext(GallavioSyncContext syncContext) {
        this.syncContext = syncContext;
    }

    public GallavioSyncContext getSyncContext() {
        return syncContext;
    }

    public int getLastErrorCode() {
        return lastErrorCode;
    }

    public void cancel() {
        cancelled = true;
    }

    /** Blocking; returns the number of folders, or -1 on failure (see getLastErrorCode()). */
    public int sync() {
        // Both are cleared on entry, so a cancel() made before sync() starts has no effect.
        cancelled = false;
        lastErrorCode = 0;
        // Without a plugin there is no table, so this returns 0 folders and makes no monitor
        // calls.
        if (foldersPlugin == null) {
            return 0;
        }
        foldersPlugin.getMonitor().syncStarted();
        try {
            Configuration configuration = controller.getConfiguration();
            SapiHandler sapiHandler = new SapiHandler(configuration, configuration.getCredentialsProvider());
            Vector<Tuple> rows = new Vector<Tuple>();
            Table table = foldersPlugin.getFoldersTable();
            try {
                JSONObject response = sapiHandler.query("folder", "get", null, null, null, "GET");
                if (response != null && response.has("data") && response.getJSONObject("data").has("folders")) {
                    JSONArray folders = response.getJSONObject("data").getJSONArray("folders");
                    for (int i = 0; i < folders.length(); i++) {
                        JSONObject f = folders.getJSONObject(i);
                        Tuple row = table.createNewRow();
                        // The id is stored twice: as the numeric row key and as its string form in
                        // the GUID column. A non-numeric id throws and ends as ERROR_GENERIC.
                        row.setField(table.getColIndexOrThrow(Table.KEY_COLUMN), Long.valueOf(f.getLong("id")));
                        row.setField(table.getColIndexOrThrow(FoldersPlugin.COL_GUID), f.getString("id"));
                        row.setField(table.getColIndexOrThrow(FoldersPlugin.COL_PARENT_ID),
                                Long.valueOf(f.has("parentid") ? f.getLong("parentid") : -1));
                        row.setField(table.getColIndexOrThrow(FoldersPlugin.COL_NAME), f.optString("name"));
                        row.setField(table.getColIndexOrThrow(FoldersPlugin.COL_MAGIC),
                                Long.valueOf(f.has("magic") && f.getBoolean("magic") ? 1 : 0));
                        row.setField(table.getColIndexOrThrow(FoldersPlugin.COL_DEVICE_ID), f.optString("deviceid"));
                        rows.addElement(row);
                    }
                }
            } catch (NotSupportedCallException e) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "The server keeps no folders");
                }
            }
            // Cancellation is checked only here, after the fetch and before the table is cleared,
            // so a cancelled sync keeps the old tree.
            if (cancelled) {
                lastErrorCode = ERROR_CANCELLED;
                return -1;
            }
            table.reset();
            for (Tuple row : rows) {
                table.insert(row);
            }
            return rows.size();
        } catch (IOException e) {
            Log.error(TAG_LOG, "Folders sync failed", e);
            lastErrorCode = ERROR_NETWORK;
            return -1;
        } catch (Exception e) {
            Log.error(TAG_LOG, "Folders sync failed", e);
            lastErrorCode = ERROR_GENERIC;
            return -1;
        } finally {
            // Runs on every path after syncStarted, including the cancelled return, so started and
            // ended calls stay paired.
            foldersPlugin.getMonitor().syncEnded();
        }
    }
}
