/*
 * Immutable pair of done and total counts for a transfer.
 */
package com.gallavio.client.engine;

/**
 * Progress of a transfer.
 */
public class Progress {

    private final long done;
    private final long total;

    public Progress(long done, long total) {
        this.done = done;
        this.total = total;
    }

    public long getDone() {
        return done;
    }

    public long getTotal() {
        return total;
    }

    /** 0 when unknown, otherwise 1..100. */
    public int getPercentage() {
        // Small progress shows as 1 and overshoot as 100: done 5 of 1000 gives 0, raised to 1;
        // done 1200 of 1000 gives 120, cut to 100.
        if (total <= 0) {
            return 0;
        }
        int p = (int) (done * 100 / total);
        return Math.max(1, Math.min(100, p));
    }
}
