package com.motorola.android.motophoneportal.stubs;

import android.net.Uri;

/**
 * Stand-in for the phone's sms and call_log providers (stubs/: not the product), which
 * Robolectric lacks: content://sms is the table sms and content://call_log/calls the table
 * calls, with the columns that the app's messaging and call log code names. A Uri that ends in
 * a row id stands for that row.
 */
public class MessagingProvider extends StandInProvider {

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, date INTEGER,"
                    + " read INTEGER DEFAULT 0, type INTEGER, body TEXT)",
            "CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER,"
                    + " duration INTEGER, type INTEGER, new INTEGER)",
        };
    }

    @Override
    protected Target target(Uri uri) {
        return row(uri, "sms".equals(uri.getAuthority()) ? "sms" : "calls");
    }
}
