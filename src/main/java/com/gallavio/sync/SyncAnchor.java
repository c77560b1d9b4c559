package com.gallavio.sync;

/**
 * The server time of the last completed sync of a source; 0 means never synced.
 */
public class SyncAnchor {

    private long last;

    public SyncAnchor() {
    }

    public SyncAnchor(long last) {
        this.last = last;
    }

    public long getLast() {
        return last;
    }

    public void setLast(long last) {
        this.last = last;
    }

    public boolean isEmpty() {
        // A negative value also counts as never synced.
        return last <= 0;
    }

    public void reset() {
        last = 0;
    }

    public String toString() {
        return String.valueOf(last);
    }
}
