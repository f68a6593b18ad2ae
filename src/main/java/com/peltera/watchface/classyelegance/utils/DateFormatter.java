package com.peltera.watchface.classyelegance.utils;

import android.icu.text.DateFormat;

import java.util.Date;
import java.util.Locale;

/**
 * Today's date in the device locale, as one or two lines. dateFormat picks the style: 0 numeric
 * day and month, 1 day and month name, 2 (the default, and any other value) day, month name and
 * year. With two lines the weekday stands on the first; isAbrev shortens the names.
 */
public class DateFormatter {

    private static final String[] DATE_SKELETONS = {"Md", "MMMMd", "yMMMMd"};

    private final int dateLines;
    private final int dateFormat;
    private final boolean isAbrev;

    public DateFormatter(int dateLines, int dateFormat, boolean isAbrev) {
        this.dateLines = dateLines;
        this.dateFormat = dateFormat;
        this.isAbrev = isAbrev;
    }

    // A line that is not used stays null, so the caller keeps its old text.
    public String[] getDateStringArray() {

        String daySkeleton = isAbrev ? "EEE" : "EEEE";
        // An out-of-range dateFormat, negative or past the table, falls back to index 2, the
        // skeleton with the year.
        String dateSkeleton = DATE_SKELETONS[dateFormat >= 0 && dateFormat < DATE_SKELETONS.length ? dateFormat : 2];
        if (isAbrev) {
            // Only the month name is shortened: "Md" holds no MMMM and stays numeric.
            dateSkeleton = dateSkeleton.replace("MMMM", "MMM");
        }

        String[] lines = new String[2];
        if (dateLines == 1) {
            // One skeleton for both parts lets the locale place the weekday and its separator, in
            // US English "Tuesday, March 4".
            lines[0] = format(daySkeleton + dateSkeleton);
        } else {
            lines[0] = format(daySkeleton);
            lines[1] = format(dateSkeleton);
        }
        return lines;
    }

    private String format(String skeleton) {
        return DateFormat.getInstanceForSkeleton(skeleton, Locale.getDefault()).format(new Date());
    }
}
