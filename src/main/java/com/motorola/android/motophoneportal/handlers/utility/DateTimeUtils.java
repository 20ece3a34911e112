/*
 * Formats and parses timestamps for response headers and for display, through two shared
 * SimpleDateFormat instances: one in the device's default zone and locale, one fixed to GMT with
 * English day and month names. SimpleDateFormat keeps mutable state, so every use of either shared
 * formatter holds the class monitor, through static synchronized or a block on sLock.
 */
package com.motorola.android.motophoneportal.handlers.utility;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class DateTimeUtils {
    /**
     * Is the Class object itself, so blocks on it use the same monitor as the static synchronized
     * methods and exclude them.
     */
    private static final Object sLock = DateTimeUtils.class;

    private static final SimpleDateFormat cFormatter = new SimpleDateFormat(
            "E, d MMM yyyy HH:mm:ss");

    private static final SimpleDateFormat cGmtFormatter = new SimpleDateFormat(
            "E, d MMM yyyy HH:mm:ss", Locale.ENGLISH);

    static {
        cFormatter.setTimeZone(TimeZone.getDefault());
        // The pattern has no zone letter, so the GMT methods append " GMT" themselves.
        cGmtFormatter.setTimeZone(new SimpleTimeZone(0, "GMT+00"));
    }

    public static synchronized String getFormatedTime(Date date) {
        return cFormatter.format(date);
    }

    public static synchronized String getGMTFormatedTime(Date date) {
        return cGmtFormatter.format(date) + " GMT";
    }

    public static synchronized String getFormatedTime(long timeMs) {
        return cFormatter.format(new Date(timeMs));
    }

    public static synchronized String getGMTFormatedTime(long timeMs) {
        return cGmtFormatter.format(new Date(timeMs)) + " GMT";
    }

    /**
     * Calendar.getInstance() is built from the current instant, so this matches the wall clock in
     * milliseconds.
     */
    public static long getCurrentTimeMs() {
        return Calendar.getInstance().getTimeInMillis();
    }

    public static Date getCurrentTimeDate() {
        return new Date(Calendar.getInstance().getTimeInMillis());
    }

    public static String getCurrentTimeString() {
        synchronized (sLock) {
            return cFormatter.format(Calendar.getInstance().getTime());
        }
    }

    public static String getGMTCurrentTimeString() {
        synchronized (sLock) {
            return cGmtFormatter.format(Calendar.getInstance().getTime()) + " GMT";
        }
    }

    /**
     * Parsing stops after the seconds field, so a trailing " GMT" as written by the GMT methods is
     * ignored; text that fails the pattern from its start throws ParseException.
     */
    public static synchronized Date getDate(String gmtFomattedTime) throws ParseException {

        return cGmtFormatter.parse(gmtFomattedTime);

    }

    public static String getFormatedDate(String timeMsString) {
        return getFormatedDate(Long.parseLong(timeMsString));
    }

    /**
     * Builds a new medium-style formatter in the default locale on each call, so no lock is
     * needed; the String overload throws NumberFormatException for non-numeric input.
     */
    public static String getFormatedDate(long timeMs) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(
                new Date(timeMs));
    }
}
