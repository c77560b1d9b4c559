/*
 * Collects the outcome of one source's sync. It holds a status code that starts as STATUS_OK, an
 * optional error, and four counters of items and deletes sent and received, which the sync bumps
 * one call at a time. isSuccess reads only the status code, so a report stays successful until
 * some call sets another code.
 */
package com.gallavio.sync;

/**
 * The outcome of one sync of a source.
 */
public class SyncReport {

    public static final int STATUS_OK = 128;
    public static final int STATUS_ERROR = 129;
    public static final int STATUS_CANCELLED = 130;
    public static final int STATUS_CLIENT_FULL = 153;
    public static final int STATUS_SERVER_FULL = 154;
    public static final int STATUS_PAYMENT_REQUIRED = 157;
    public static final int STATUS_NETWORK_ERROR = 1001;

    private final String sourceName;
    private int statusCode = STATUS_OK;
    private Throwable error;
    private int sentItems;
    private int sentDeletes;
    private int receivedItems;
    private int receivedDeletes;

    public SyncReport(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getSourceName() {
        return sourceName;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public Throwable getError() {
        return error;
    }

    /**
     * Sets the code and its cause together; a later setStatusCode changes only the code and leaves
     * this error in place.
     */
    public void setError(int statusCode, Throwable error) {
        this.statusCode = statusCode;
        this.error = error;
    }

    public boolean isSuccess() {
        return statusCode == STATUS_OK;
    }

    public int getSentItems() {
        return sentItems;
    }

    public int getSentDeletes() {
        return sentDeletes;
    }

    public int getReceivedItems() {
        return receivedItems;
    }

    public int getReceivedDeletes() {
        return receivedDeletes;
    }

    /**
     * Each call counts one item, and the flag picks the deletes counter instead of the items
     * counter.
     */
    public void itemSent(boolean delete) {
        if (delete) {
            sentDeletes++;
        } else {
            sentItems++;
        }
    }

    public void itemReceived(boolean delete) {
        if (delete) {
            receivedDeletes++;
        } else {
            receivedItems++;
        }
    }

    /**
     * Example: "photos status=128 sent=3/1 received=0/2" means 3 items and 1 delete sent, and 0
     * items and 2 deletes received.
     */
    public String toString() {
        return sourceName + " status=" + statusCode + " sent=" + sentItems + "/" + sentDeletes
                + " received=" + receivedItems + "/" + receivedDeletes;
    }
}
