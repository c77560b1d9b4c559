package com.gallavio.util;

import java.io.UnsupportedEncodingException;

/** Standard Base64 without line breaks. */
public class Base64 {

    /**
     * NO_WRAP keeps the output on one line, with no line breaks inserted.
     */
    public static byte[] encode(byte[] data) {
        return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
    }

    /** Decodes base64 and reads the bytes as text in the given charset. */
    public static String decode(String base64, String charsetName) throws UnsupportedEncodingException {
        // DEFAULT decoding also accepts input that contains line breaks. An unknown charset name
        // throws UnsupportedEncodingException.
        return new String(android.util.Base64.decode(base64, android.util.Base64.DEFAULT), charsetName);
    }
}
