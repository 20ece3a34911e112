package com.motorola.android.motophoneportal.utility;

/**
 * The project's logging front, handing each message on to android.util.Log.
 */
public final class Log
{
    private Log()
    {
    }

    public static void e(String tag, String msg)
    {
        android.util.Log.e(tag, msg);
    }

    public static void w(String tag, String msg)
    {
        android.util.Log.w(tag, msg);
    }

    public static void i(String tag, String msg)
    {
        android.util.Log.i(tag, msg);
    }

    public static void v(String tag, String msg)
    {
        android.util.Log.v(tag, msg);
    }
}
