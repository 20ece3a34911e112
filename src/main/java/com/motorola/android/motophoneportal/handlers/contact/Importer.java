/*
 * Contract for contact importers: check a stream first, then import it into a named account, under
 * shared per-insert byte and contact-count limits.
 */
package com.motorola.android.motophoneportal.handlers.contact;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

interface Importer {
    public static final long mMaxSizePerInsert = 50 * 1024; // 50k bytes
    public static final long mMaxContacts = 100;
    boolean isDataValid(InputStream is) throws IOException;
    int importData(Context context, InputStream is, String accountName) throws IOException;
}
