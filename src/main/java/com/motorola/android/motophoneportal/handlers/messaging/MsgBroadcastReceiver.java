/*
 * Tracks the send results of one multi-part message. Each successful part counts down mSegCount,
 * and the receiver unregisters after the last. The first failed part marks the message row failed
 * and unregisters at once.
 */
package com.motorola.android.motophoneportal.handlers.messaging;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class MsgBroadcastReceiver extends BroadcastReceiver {

    private Uri mMsgUri = null;
    private int mSegCount = 0;
    private String mType = null;
    private String mFailedType = null;

    public MsgBroadcastReceiver(Uri uri, int segCount, String type, String failed_type) {
        mMsgUri = uri;
        mSegCount = segCount;
        mType = type;
        mFailedType = failed_type;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (getResultCode() == Activity.RESULT_OK) {
            if (--mSegCount == 0) {
                context.unregisterReceiver(this);
            }
        } else {
            ContentResolver resolver = context.getContentResolver();
            ContentValues content_values = new ContentValues();
            // Writes mFailedType into column mType of the row at mMsgUri.
            content_values.put(mType, mFailedType);
            resolver.update(mMsgUri, content_values, null, null);
            context.unregisterReceiver(this);
        }
    }
}
