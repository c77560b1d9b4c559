package com.gallavio.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Date-time parsing for the server's values. */
public class DateUtil {

    /** Formats tried in order; a trailing "Z" or "+hh:mm" zone is first turned into "+hhmm". */
    private static final String[] FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss",
            "yyyyMMdd'T'HHmmssZ", "yyyyMMdd'T'HHmmss", "yyyy-MM-dd", "yyyyMMdd"
    };

    /**
     * Parses an ISO-8601 style date-time (extended or basic form, with or without a zone; no zone
     * means UTC), or a number of milliseconds since the epoch.
     *
     * @return the calendar, or null when the text cannot be parsed
     */
    public static Calendar parseDateTime(String text) {
        // Null, empty and blank input all give null rather than an exception.
        if (text == null) {
            return null;
        }
        String s = text.trim();
        if (s.length() == 0) {
            return null;
        }
        // The result is in UTC whatever the device zone is.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // More than 8 digits is read as epoch milliseconds. Exactly 8 digits goes on to the
        // "yyyyMMdd" format instead. So a millisecond count of 8 digits or fewer is never taken as
        // one.
        if (s.length() > 8 && s.matches("\\d+")) {
            cal.setTimeInMillis(Long.parseLong(s));
            return cal;
        }
        // "Z" is not understood by SimpleDateFormat's "Z" pattern letter, so it becomes the
        // equivalent "+0000".
        if (s.endsWith("Z") || s.endsWith("z")) {
            s = s.substring(0, s.length() - 1) + "+0000";
        } else if (s.matches(".*T.*[+-]\\d\\d:\\d\\d")) {
            s = s.substring(0, s.length() - 3) + s.substring(s.length() - 2);
        }
        // The order matters: longer formats come first, so a full date-time is not taken by a
        // shorter pattern.
        for (String format : FORMATS) {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // over.
            sdf.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = sdf.parse(s, pos);
            // The whole text must be consumed. Otherwise "yyyy-MM-dd" would accept the prefix of a
            // longer value and drop its time.
            if (d != null && pos.getIndex() == s.length()) {
                cal.setTime(d);
                return cal;
            }
        }
        return null;
    }
}
