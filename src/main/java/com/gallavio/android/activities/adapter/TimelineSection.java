/*
 * Names the calendar month of a timestamp as a full month name and four-digit year, formatted in
 * the default locale and time zone.
 */
package com.gallavio.android.activities.adapter;

import com.gallavio.client.localization.Localization;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The month bucket of an item date, e.g. "March 2015". */
public class TimelineSection implements SectionedAdapter.Section {

    private final String title;

    public TimelineSection(Localization localization, long timestamp) {
        title = new SimpleDateFormat("MMMM yyyy").format(new Date(timestamp));
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use only the title, so any two timestamps in the same month give equal
        // sections.
        return o instanceof TimelineSection && title.equals(((TimelineSection) o).title);
    }

    @Override
    public int hashCode() {
        return title.hashCode();
    }

    @Override
    public String toString() {
        return title;
    }
}
