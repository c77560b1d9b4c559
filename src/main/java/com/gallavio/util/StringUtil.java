package com.gallavio.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Pattern;

/** String helpers. */
public final class StringUtil {

    /**
     * Local part of 1 to 256 characters. The domain needs at least one dot, and every label must
     * start with a letter or digit.
     */
    private static final Pattern EMAIL = Pattern.compile(
            "[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

    private static final long MB = 1024L * 1024L;
    private static final long GB = 1024L * MB;

    private StringUtil() {
    }

    /**
     * Whitespace-only text is not empty.
     */
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotNullNorEmpty(String s) {
        return !isNullOrEmpty(s);
    }

    /** Replaces every occurrence of target (taken literally) with replacement. */
    public static String replaceAll(String src, String target, String replacement) {
        // An empty target would match between every character, so it leaves src unchanged. A null
        // replacement removes each match.
        if (src == null || isNullOrEmpty(target)) {
            return src;
        }
        return src.replace(target, replacement == null ? "" : replacement);
    }

    /** Splits s at every occurrence of the literal separator, keeping empty parts. */
    public static String[] split(String s, String separator) {
        // Neither s nor separator may be null. "a,,b" split at "," gives "a", "", "b", and a
        // trailing separator adds a trailing "".
        Vector<String> parts = new Vector<String>();
        int start = 0;
        int idx;
        while ((idx = s.indexOf(separator, start)) >= 0) {
            parts.addElement(s.substring(start, idx));
            start = idx + separator.length();
        }
        parts.addElement(s.substring(start));
        String[] res = new String[parts.size()];
        parts.copyInto(res);
        return res;
    }

    /**
     * Form encoding: a space becomes "+".
     */
    public static String encodeURLString(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this is not expected to be
            // reached.
            throw new IllegalStateException(e);
        }
    }

    /** Adds to the first-run-and-login page URL the parameter telling whether this is the first run. */
    public static String getFirstRunAndLoginWebviewUrlWithParameters(String url, boolean firstRun) {
        String sep = url.indexOf('?') >= 0 ? "&" : "?";
        return url + sep + "firstrun=" + firstRun;
    }

    /** The scheme part of url including "://" (e.g. "https://"), or "" when there is none. */
    public static String getProtocolFromUrl(String url) {
        if (url == null) {
            return "";
        }
        int idx = url.indexOf("://");
        return idx < 0 ? "" : url.substring(0, idx + 3);
    }

    /** url without its leading protocol. */
    public static String extractAddressFromUrl(String url, String protocol) {
        if (url == null) {
            return null;
        }
        // A protocol that does not prefix url leaves url unchanged.
        if (isNotNullNorEmpty(protocol) && url.startsWith(protocol)) {
            return url.substring(protocol.length());
        }
        return url;
    }

    public static String removeProtocolFromUrl(String url) {
        return extractAddressFromUrl(url, getProtocolFromUrl(url));
    }

    /** url without its query string. */
    public static String removeParameters(String url) {
        if (url == null) {
            return null;
        }
        // Everything from the first '?' on is dropped, a fragment after it included.
        int idx = url.indexOf('?');
        return idx < 0 ? url : url.substring(0, idx);
    }

    /** Formats a duration in milliseconds as m:ss, or h:mm:ss from one hour up. */
    public static String getStringDuration(long duration) {
        // Sub-second parts are truncated. 65000 ms gives "1:05" and 3725000 ms gives "1:02:05".
        long totalSeconds = duration / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;
        StringBuilder sb = new StringBuilder();
        // Minutes are zero-padded only when hours are shown, so "1:05" but "1:02:05".
        if (hours > 0) {
            sb.append(hours).append(':');
            if (minutes < 10) {
                sb.append('0');
            }
        }
        sb.append(minutes).append(':');
        if (seconds < 10) {
            sb.append('0');
        }
        sb.append(seconds);
        return sb.toString();
    }

    public static boolean isValidEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    /**
     * Items are joined as they are, with no escaping of commas. An empty vector gives "".
     */
    public static String toCommaSeparatedList(Vector<String> items) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(items.elementAt(i));
        }
        return sb.toString();
    }

    /** Upper-cases the first letter of every word. */
    public static String capitalizeFirsts(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        boolean wordStart = true;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            sb.append(wordStart ? Character.toUpperCase(c) : c);
            // Only the character after whitespace is upper-cased; the rest are kept. "hello WORLD"
            // gives "Hello WORLD" and "o'neil" gives "O'neil".
            wordStart = Character.isWhitespace(c);
        }
        return sb.toString();
    }

    /** A size in bytes as text: in GB (one decimal at most) from 1 GB up, otherwise in whole MB. */
    public static String getFormattedSize(long bytes, String mbLabel, String gbLabel) {
        // 1610612736 bytes gives "1.5 GB". The separator follows the default locale, so it may be
        // a comma.
        if (bytes >= GB) {
            return new DecimalFormat("#.#").format((double) bytes / GB) + " " + gbLabel;
        }
        // Rounded to whole MB, so 1073741823 bytes, just under 1 GB, still reads "1024 MB".
        return Math.round((double) bytes / MB) + " " + mbLabel;
    }

    /**
     * A size text ("1.5 GB", "300 MB", "2,5 Go", "1024" for bytes...) as a number of MB, so that
     * sizes in different units can be compared. The unit is read from its first letter (K, M, G,
     * T, or bytes otherwise).
     */
    public static String getTheSameUnitsSizeValue(String size) {
        if (isNullOrEmpty(size)) {
            return "0";
        }
        // Accepts a decimal comma: "2,5 Go" is read as 2.5 G.
        String s = size.trim().replace(',', '.');
        int i = 0;
        while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.' || s.charAt(i) == '-')) {
            i++;
        }
        // Text without a leading number counts as 0.
        double value = i == 0 ? 0 : Double.parseDouble(s.substring(0, i));
        String unit = s.substring(i).trim().toUpperCase(Locale.US);
        double factor = 1;
        if (unit.startsWith("K")) {
            factor = 1024;
        } else if (unit.startsWith("M")) {
            factor = MB;
        } else if (unit.startsWith("G")) {
            factor = GB;
        } else if (unit.startsWith("T")) {
            factor = 1024.0 * GB;
        }
        // The result is a double as text: "1.5 GB" gives "1536.0", "300 MB" gives "300.0", and
        // "1024" (bytes) gives "9.765625E-4".
        return String.valueOf(value * factor / MB);
    }
}
