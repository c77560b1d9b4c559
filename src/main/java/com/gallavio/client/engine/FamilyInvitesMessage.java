/*
 * Bus message carrying the outcome code of an invitation send, a description and the addresses
 * involved, all fixed at construction.
 */
package com.gallavio.client.engine;

import com.gallavio.util.bus.BusMessage;

/**
 * Result of sending family invitations: code 0 sent, 1 failed.
 */
public class FamilyInvitesMessage extends BusMessage {

    public static final int SENT = 0;
    public static final int FAILED = 1;

    private final int code;
    private final String description;
    private final String[] addresses;

    public FamilyInvitesMessage(int code, String description, String[] addresses) {
        this.code = code;
        this.description = description;
        this.addresses = addresses;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the array it was given, not a copy, so a change made by one receiver is seen by all.
     */
    public String[] getAddresses() {
        return addresses;
    }
}
