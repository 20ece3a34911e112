package com.motorola.android.motophoneportal.webserver;

import android.content.res.Resources;

/**
 * Class to hide resources dependencies. The resources are set in the constructor which is called once when the server is
 * invoked. Then instead of calling resources directly the functions here can be used.
 * 
 */
public class ServerProperties
{

    private static final String TAG = "ServerProperties";

    static Resources mResources = null;

    /**
     * Stores resources statically; every getter needs one instance created first, and the latest
     * wins.
     */
    ServerProperties(Resources res)
    {
        mResources = res;
    }

    public synchronized static boolean getPropertyAsBool(int prop)
    {
        // Any text other than "true", ignoring case, gives false.
        return Boolean.valueOf(mResources.getString(prop)).booleanValue();
    }

    public synchronized static String getPropertyAsString(int prop)
    {
        return mResources.getString(prop);
    }

    public synchronized static int getPropertyAsInt(int prop)
    {
        // Throws NumberFormatException on non-integer text.
        return Integer.valueOf(mResources.getString(prop)).intValue();
    }

    public synchronized static String[] getPropertyAsStringArray(int prop)
    {
        return mResources.getStringArray(prop);
    }
}
