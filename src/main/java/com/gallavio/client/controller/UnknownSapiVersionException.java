package com.gallavio.client.controller;

/** The server's SAPI version is missing or not one the client knows. */
public class UnknownSapiVersionException extends Exception {
    public UnknownSapiVersionException(String version) {
        // A null version appears as "null" in the message.
        super("Unknown SAPI version: " + version);
    }
}
