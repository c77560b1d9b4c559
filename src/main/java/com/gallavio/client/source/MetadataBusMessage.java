/*
 * Carries one row change on the bus: which plugin and table changed, which operation ran and the
 * key of the row.
 */
package com.gallavio.client.source;

import com.gallavio.storage.Table;
import com.gallavio.util.bus.BusMessage;

/**
 * Sent when rows of a plugin's metadata (or excluded) table change.
 */
public class MetadataBusMessage extends BusMessage {

    public static final int INSERT = 0;
    public static final int UPDATE = 1;
    public static final int DELETE = 2;

    private final RefreshablePlugin refreshablePlugin;
    private final Table table;
    /**
     * Expected to be INSERT, UPDATE or DELETE.
     */
    private final int operation;
    private final Long itemId;

    public MetadataBusMessage(RefreshablePlugin refreshablePlugin, Table table, int operation, Long itemId) {
        this.refreshablePlugin = refreshablePlugin;
        this.table = table;
        this.operation = operation;
        this.itemId = itemId;
    }

    public RefreshablePlugin getRefreshablePlugin() {
        return refreshablePlugin;
    }

    public Table getTable() {
        return table;
    }

    public int getOperation() {
        return operation;
    }

    public Long getItemId() {
        return itemId;
    }
}
