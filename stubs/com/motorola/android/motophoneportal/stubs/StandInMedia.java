package com.motorola.android.motophoneportal.stubs;

import android.net.Uri;

/**
 * Stand-in for the OS's media provider (stubs/: not the product), with the images and audio
 * columns that the app's media scanner names. Robolectric's own media provider refuses the
 * _data column, which the OS still takes from an app that targets an SDK below 29, as this one
 * does.
 */
public class StandInMedia extends StandInProvider {

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, date_added INTEGER,"
                    + " date_modified INTEGER, _display_name TEXT, mime_type TEXT, _size INTEGER,"
                    + " title TEXT, bucket_display_name TEXT, bucket_id TEXT, datetaken TEXT,"
                    + " description TEXT, isprivate TEXT, latitude TEXT, longitude TEXT,"
                    + " mini_thumb_magic TEXT, orientation TEXT, picasa_id TEXT)",
            "CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT)",
        };
    }

    @Override
    protected Target target(Uri uri) {
        return row(uri, uri.getPathSegments().contains("images") ? "images" : "audio");
    }
}
