package com.gallavio.sapisync;

/**
 * The server answered 402: the account needs a paid subscription for this call.
 */
public class PaymentRequiredException extends SapiException {

    public static final String CODE = "HTTP-402";

    /**
     * This is also a SapiException, so catch it before SapiException to handle it on its own.
     */
    public PaymentRequiredException(String cause) {
        super(CODE, cause);
    }
}
