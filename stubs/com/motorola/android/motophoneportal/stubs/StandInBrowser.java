package com.motorola.android.motophoneportal.stubs;

import android.net.Uri;

/**
 * Stand-in for the browser's bookmarks provider (stubs/: not the product), authority "browser":
 * one table of bookmarks and history, content://browser/bookmarks[/id].
 */
public class StandInBrowser extends StandInProvider {

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT,"
                + " date INTEGER, visits INTEGER, created INTEGER, bookmark INTEGER)"
        };
    }

    @Override
    protected Target target(Uri uri) {
        return row(uri, "bookmarks");
    }
}
