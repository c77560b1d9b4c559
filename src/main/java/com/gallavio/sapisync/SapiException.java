package com.gallavio.sapisync;

/**
 * An error answered by the SAPI server: an application code such as "SUB-1002", or
 * "HTTP-&lt;status&gt;" for an HTTP-level refusal (e.g. "HTTP-403").
 */
public class SapiException extends Exception {

    private final String code;

    public SapiException(String code, String cause) {
        // The message is, for example, "SUB-1002: quota", just "SUB-1002" for an empty cause, or
        // the cause alone for a null code.
        super(code == null ? cause : code + (cause == null || cause.length() == 0 ? "" : ": " + cause));
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** An error whose code the answer did not tell. */
    public static class Unknown extends SapiException {
        /**
         * The code is null, so getCode() returns null for this error.
         */
        public Unknown() {
            super(null, "unknown SAPI error");
        }
    }
}
