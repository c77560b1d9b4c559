/*
 * Base class for bus messages that report one step of an item's content transfer; subclasses only
 * choose the constructor arguments. Every field is final and exposed by a getter, and the message
 * code is one of the four constants. toString gives the class name with item and code, e.g.
 * UploadTaskMessage[item=42,code=2] for an upload in progress.
 */
package com.gallavio.client.engine;

import com.gallavio.sync.SyncSource;
import com.gallavio.util.bus.BusMessage;

/**
 * State of a content transfer of one item. Codes: 0 started, 1 done, 2 in progress, 3 failed.
 */
public abstract class TaskMessage extends BusMessage {

    public static final int STARTED = 0;
    public static final int DONE = 1;
    public static final int IN_PROGRESS = 2;
    public static final int FAILED = 3;

    private final SyncSource syncSource;
    /**
     * Boxed Long, so the item id may be null; toString then prints item=null.
     */
    private final Long itemId;
    private final int messageCode;
    private final String columnName;
    private final String fullName;
    private final Progress progress;
    private final boolean deviceFull;

    /**
     * Protected, so every instance is of a concrete subclass, whose simple name toString prints.
     */
    protected TaskMessage(SyncSource syncSource, Long itemId, int messageCode, String columnName,
            String fullName, Progress progress, boolean deviceFull) {
        this.syncSource = syncSource;
        this.itemId = itemId;
        this.messageCode = messageCode;
        this.columnName = columnName;
        this.fullName = fullName;
        this.progress = progress;
        this.deviceFull = deviceFull;
    }

    public SyncSource getSyncSource() {
        return syncSource;
    }

    public Long getItemId() {
        return itemId;
    }

    public int getMessageCode() {
        return messageCode;
    }

    /** The column the transfer fills ("item_path" for the item content). */
    public String getColumnName() {
        return columnName;
    }

    public String getFullName() {
        return fullName;
    }

    public Progress getProgress() {
        return progress;
    }

    public boolean isDeviceFull() {
        return deviceFull;
    }

    public String toString() {
        return getClass().getSimpleName() + "[item=" + itemId + ",code=" + messageCode + "]";
    }
}
