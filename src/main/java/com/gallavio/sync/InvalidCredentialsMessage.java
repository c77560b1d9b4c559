package com.gallavio.sync;

import com.gallavio.util.bus.BusMessage;

/**
 * Sent on the bus when the server refused the credentials, with the HTTP status it answered.
 */
public class InvalidCredentialsMessage extends BusMessage {

    /**
     * The HTTP status as received; nothing here checks it.
     */
    private final int code;

    public InvalidCredentialsMessage(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
