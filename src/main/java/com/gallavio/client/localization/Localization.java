package com.gallavio.client.localization;

import com.gallavio.util.StringUtil;

/**
 * The app's texts by key. A platform gives the text of a resource name ({@link #lookup}); the
 * name of a key is the key with every character other than a letter, digit or '_' turned into
 * '_'. A key with no text reads as the key itself.
 * <ul>
 * <li>with a source tag: the text named key_TAG if present, else the key's text with ${SOURCE}
 * replaced by the text of source_name_TAG (or the tag);</li>
 * <li>with a number: for 1 the variant key_one is preferred; ${N} is replaced by the number;</li>
 * <li>error codes: the text named error_code_CODE, "" when there is none.</li>
 * </ul>
 */
public abstract class Localization {

    /** @return the text of the resource with the given name, or null when there is none */
    protected abstract String lookup(String resourceName);

    public abstract String getDateFormattedLikeOSSettings(long millis);

    /**
     * Falls back to the key itself, so a missing text shows the key instead of null.
     */
    public String getLanguage(String key) {
        String text = find(key);
        return text != null ? text : key;
    }

    /**
     * A per-tag text key_TAG wins over the generic one. Either way ${SOURCE} is filled afterwards.
     */
    public String getLanguageWithSource(String key, String sourceTag) {
        String text = sourceTag != null ? find(key + "_" + sourceTag) : null;
        if (text == null) {
            text = getLanguage(key);
        }
        return fillSource(text, sourceTag);
    }

    public String getLanguageWithNumber(String key, int n) {
        return getLanguageWithNumber(key, null, n);
    }

    public String getLanguageWithNumber(String key, String sourceTag, int n) {
        String text = null;
        // Lookup order for tag "x" and n = 1: key_x_one, key_x, key_one, then key. A tag text
        // therefore beats key_one.
        if (sourceTag != null) {
            text = n == 1 ? find(key + "_" + sourceTag + "_one") : null;
            if (text == null) {
                text = find(key + "_" + sourceTag);
            }
        }
        if (text == null && n == 1) {
            text = find(key + "_one");
        }
        if (text == null) {
            text = getLanguage(key);
        }
        return StringUtil.replaceAll(fillSource(text, sourceTag), "${N}", String.valueOf(n));
    }

    /** The text for a server error code, or "" when the code has none. */
    public String getLanguageWithErrorCode(String errorCode) {
        // A null code gives "" just like a code with no text, so callers only test for empty.
        if (errorCode == null) {
            return "";
        }
        String text = find("error_code_" + errorCode);
        return text != null ? text : "";
    }

    /** The resource name for a key. */
    public static String resourceName(String key) {
        // Only ASCII letters, digits and '_' pass, so "status.ok-1" becomes "status_ok_1". Keys
        // differing only in other characters share one resource name.
        StringBuilder name = new StringBuilder(key.length());
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            boolean plain = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_';
            name.append(plain ? c : '_');
        }
        return name.toString();
    }

    private String find(String key) {
        // A null key finds nothing, which sends callers to their fallbacks.
        return key == null ? null : lookup(resourceName(key));
    }

    private String fillSource(String text, String sourceTag) {
        // The source name is looked up only when a tag is given and the text contains ${SOURCE}.
        if (sourceTag == null || text.indexOf("${SOURCE}") < 0) {
            return text;
        }
        String sourceName = find("source_name_" + sourceTag);
        return StringUtil.replaceAll(text, "${SOURCE}", sourceName != null ? sourceName : sourceTag);
    }
}
