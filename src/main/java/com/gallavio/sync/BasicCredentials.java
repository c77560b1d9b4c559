/*
 * Holds a user name and password, built directly or decoded from Base64 text of "user:password".
 * from() turns any decoding failure and any text without a usable separator into an
 * InvalidParameterException. equals and hashCode compare both fields, with null equal only to
 * null.
 */
package com.gallavio.sync;

import java.security.InvalidParameterException;

import com.gallavio.util.Base64;

/**
 * A user name and password pair.
 */
public class BasicCredentials {

    private final String username;
    private final String password;

    public BasicCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Parses the Base64 text of "user:password" that the web sign-in pages hand back.
     *
     * @throws InvalidParameterException when the text is not such a pair
     */
    public static BasicCredentials from(String text) {
        String decoded;
        try {
            // A null text is decoded as empty text, so it is rejected by the separator check below
            // rather than failing here.
            decoded = Base64.decode(text == null ? "" : text.trim(), "UTF-8");
        } catch (Exception e) {
            throw new InvalidParameterException("Credentials are not Base64: " + text);
        }
        // The split is at the first colon, so the password may hold colons: "u:a:b" gives user "u"
        // and password "a:b". A result of sep <= 0 rejects both a missing colon and an empty user
        // name, as in ":pw", while "u:" is accepted with an empty password.
        int sep = decoded == null ? -1 : decoded.indexOf(':');
        if (sep <= 0) {
            throw new InvalidParameterException("Credentials are not user:password");
        }
        return new BasicCredentials(decoded.substring(0, sep), decoded.substring(sep + 1));
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean equals(Object o) {
        if (!(o instanceof BasicCredentials)) {
            return false;
        }
        BasicCredentials other = (BasicCredentials) o;
        return same(username, other.username) && same(password, other.password);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public int hashCode() {
        return (username == null ? 0 : username.hashCode()) * 31 + (password == null ? 0 : password.hashCode());
    }
}
