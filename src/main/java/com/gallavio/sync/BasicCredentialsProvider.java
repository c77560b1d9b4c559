package com.gallavio.sync;

/**
 * Holds either a user name and password or OAuth2 tokens.
 */
public class BasicCredentialsProvider implements CredentialsProvider {

    /**
     * Either may be null; isOAuth2Credentials tells which one is in use.
     */
    private BasicCredentials basicCredentials;
    private OAuth2Credentials oauth2Credentials;

    public BasicCredentialsProvider(BasicCredentials credentials) {
        this.basicCredentials = credentials;
    }

    public BasicCredentialsProvider(OAuth2Credentials credentials) {
        this.oauth2Credentials = credentials;
    }

    public BasicCredentials getBasicCredentials() {
        return basicCredentials;
    }

    /** Switches to the given basic credentials, dropping any OAuth2 tokens. */
    public void updateBasicCredentials(BasicCredentials credentials) {
        this.basicCredentials = credentials;
        this.oauth2Credentials = null;
    }

    /** Switches to the given OAuth2 tokens. */
    public void updateOAuth2Credentials(OAuth2Credentials credentials) {
        // The basic credentials are kept, but the tokens are used while they are set.
        this.oauth2Credentials = credentials;
    }

    public boolean isOAuth2Credentials() {
        return oauth2Credentials != null;
    }

    public OAuth2Credentials getOAuth2Credentials() {
        return oauth2Credentials;
    }
}
