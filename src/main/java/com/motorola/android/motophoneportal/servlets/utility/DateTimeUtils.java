/*
 * Turns dates into text with one shared pattern, in the JVM's default zone and locale or in GMT
 * with English day and month names, and parses that GMT text back. SimpleDateFormat is not
 * thread-safe, so each method that uses one of the two static formatters is synchronized on the
 * class; the methods that only read the clock are not.
 */
package com.motorola.android.motophoneportal.servlets.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class DateTimeUtils
{
    private static final SimpleDateFormat cFormatter;
    private static final SimpleDateFormat cGmtFormatter;
    
    static
    {
        cFormatter = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss");
        cGmtFormatter = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss", Locale.ENGLISH);
        
        cFormatter.setTimeZone(TimeZone.getDefault());
        cGmtFormatter.setTimeZone(new SimpleTimeZone(0, "GMT+00"));
    }
    
    public static synchronized String getFormatedTime(Date time)
    {
        return cFormatter.format(time);
    }
    
    public static synchronized String getGMTFormatedTime(Date time)
    {
        // The pattern has no zone field, so the suffix is added by hand, e.g. time 0 gives "Thu, 1
        // Jan 1970 00:00:00 GMT".
        return cGmtFormatter.format(time) + " GMT";
    }
    
    public static synchronized String getFormatedTime(long timeMs)
    {
        return cFormatter.format(new Date(timeMs));
    }
    
    public static synchronized String getGMTFormatedTime(long timeMs)
    {
        return cGmtFormatter.format(new Date(timeMs)) + " GMT";
    }
    
    public static long getCurrentTimeMs()
    {
        return Calendar.getInstance().getTimeInMillis();
    }
    
    public static Date getCurrentTimeDate()
    {
        return new Date(Calendar.getInstance().getTimeInMillis());
    }
    
    public static synchronized String getCurrentTimeString()
    {
        return cFormatter.format(Calendar.getInstance().getTime());
    }
    
    public static synchronized String getGMTCurrentTimeString()
    {
        return cGmtFormatter.format(Calendar.getInstance().getTime()) + " GMT";
    }
    
    /**
     * parse stops where the pattern ends, so the trailing " GMT" written by the GMT methods is
     * accepted; text whose start does not match throws ParseException.
     */
    public static synchronized Date getDate(String gmtFomattedTime) throws ParseException
    {
        return cGmtFormatter.parse(gmtFomattedTime);
    } 

}
