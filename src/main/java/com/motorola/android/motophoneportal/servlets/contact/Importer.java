package com.motorola.android.motophoneportal.servlets.contact;

import android.content.ContentResolver;

import java.io.IOException;
import java.io.InputStream;

/**
 * Java interface for all importer objects.
 */
interface Importer {
    /**
     * Checks if the data of the InputStream is correct.
     *
     * @param in InputStream instance
     * @throws IOException if there's a problem reading from the stream
     */
    public abstract boolean isDataValid(InputStream in) throws IOException;

    /**
     * Imports data into the <code>ContentResolver</code>'s existing
     * database.
     *
     * @param cr <code>ContentResolver</code> instance
     * @param in <code>InputStream</code> instance
     * @return number of contacts imported
     * @throws IOException if there's a problem reading from the stream
     */
    public abstract int importData(
            ContentResolver cr,
            InputStream in)
            throws IOException;
}
