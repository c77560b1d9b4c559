package com.gallavio.sync;

/**
 * Gives the credentials the SAPI requests authenticate with: a user name and password
 * (HTTP Basic) or OAuth2 tokens (a Bearer access token).
 */
public interface CredentialsProvider {

    BasicCredentials getBasicCredentials();

    void updateBasicCredentials(BasicCredentials credentials);

    /**
     * True while OAuth2 tokens are set; the basic pair is then not used.
     */
    boolean isOAuth2Credentials();

    /** The OAuth2 tokens, or null when the credentials are basic ones. */
    OAuth2Credentials getOAuth2Credentials();
}
