package com.motorola.android.motophoneportal.servlets.contact;

import android.content.ContentResolver;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Implementations write the whole document to os and return how many items went out. CSVExporter
 * counts contacts, not lines.
 */
interface Exporter {
    /**
     * Exports data to the <code>OutputStream</code>, making sure the
     * data is in the proper format to be exported.
     *
     * @param cr <code>ContentResolver</code> instance
     * @param os <code>OutputStream</code> instance
     * @return number of items exported
     * @throws IOException if there's a problem writing to the OutputStream
     */
    public abstract int exportData(ContentResolver cr, OutputStream os)
            throws IOException;
}
