package com.gallavio.sync.client;

/**
 * The limit is reached when the free space falls below a percentage of the total.
 */
public class PercentageStorageLimit implements StorageLimit {

    private final int percentage;

    public PercentageStorageLimit(int percentage) {
        this.percentage = percentage;
    }

    public int getPercentage() {
        return percentage;
    }

    /**
     * Multiplying both sides avoids integer division. With percentage 10 and 1000 total bytes, 99
     * free gives 9900 < 10000, so the limit is reached, while 100 free is not.
     */
    public boolean isReached(long freeBytes, long totalBytes) {
        // A zero or negative total counts as full, so an unreadable volume never takes new items.
        if (totalBytes <= 0) {
            return true;
        }
        return freeBytes * 100 < totalBytes * (long) percentage;
    }
}
