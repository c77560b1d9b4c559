package com.gallavio.sapisync;

/**
 * The server does not offer the SAPI call (it answered 404 or 501 without a SAPI error).
 */
public class NotSupportedCallException extends Exception {

    /**
     * This is not a SapiException, so a catch of SapiException does not catch it.
     */
    public NotSupportedCallException(String message) {
        super(message);
    }
}
