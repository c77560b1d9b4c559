package com.gallavio.client.account;

/**
 * The user's storage quota on the server, in bytes.
 */
public class AccountQuota {

    private final long quota;
    private final long free;
    private final long used;
    private final long trash;

    /**
     * Values are stored as given; nothing checks that used and free add up to quota.
     */
    public AccountQuota(long quota, long free, long used, long trash) {
        this.quota = quota;
        this.free = free;
        this.used = used;
        this.trash = trash;
    }

    public long getQuota() {
        return quota;
    }

    public long getFree() {
        return free;
    }

    public long getUsed() {
        return used;
    }

    /** The space taken by items in the trash. */
    public long getTrash() {
        return trash;
    }
}
