/*
 * Maps file suffixes to MIME types from a string-array resource of "suffix,type" entries. Lookups
 * are lowercased, and an unknown suffix gives application/octet-stream.
 */
package com.motorola.android.motophoneportal.webserver;

import android.content.res.Resources;

import com.motorola.android.motophoneportal.androidui.R;

import java.util.Hashtable;
import java.util.Locale;

public class ContentTypes
{
    private static final String TAG = "CotnentTypes";
    private Resources mResources = null;
    private Hashtable<String, String> mContentTypesTbl = new Hashtable<String, String>();

    public ContentTypes(Resources res)
    {
        mResources = res;
        // read the content type table
        String[] elements = mResources
                .getStringArray(R.array.SERVER_CONTENT_TYPES);
        for (int i = 0; i < elements.length; i++)
        {
            String[] item = elements[i].split(",");
            // Only the first two comma fields are used; a repeated suffix keeps the later entry,
            // and keys are stored as written, so only lowercase keys match.
            mContentTypesTbl.put(item[0], item[1]);
        }
    }

    public synchronized String getContentType(String suffix)
    {
        String ct = mContentTypesTbl.get(suffix.toLowerCase(Locale.ENGLISH));
        if (ct == null)
        {
            ct = "application/octet-stream";
        }

        return ct;
    }
}
