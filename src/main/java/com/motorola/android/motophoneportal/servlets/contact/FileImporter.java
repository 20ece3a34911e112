package com.motorola.android.motophoneportal.servlets.contact;

import android.content.ContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An <code>Importer</code> for files.
 */
class FileImporter implements Importer {
    /**
     * Every call is passed unchanged to this importer, which must be non-null.
     */
    Importer mImporter;

    /**
     * Constructor.
     *
     * @param importer Importer instance to delegate the calls to.
     */
    FileImporter(Importer importer) {
        mImporter = importer;
    }

    /**
     * Checks if the data of the InputStream is correct.
     *
     * @param in InputStream instance
     * @throws IOException if there's a problem reading from the stream
     */
    public boolean isDataValid(InputStream in) throws IOException {
        return (this.mImporter.isDataValid(in));
    }

    /**
     * Imports data into the <code>ContentResolver</code>'s existing
     * database.
     *
     * @param cr <code>ContentResolver</code> instance
     * @param in <code>InputStream</code> instance
     * @return number of contacts imported
     * @throws IOException if there's a problem reading from the stream
     */
    public int importData(ContentResolver cr, InputStream in)
            throws IOException {
        return (this.mImporter.importData(cr, in));
    }


    /**
     * Checks if the data of the file is correct.
     *
     * @param f <code>File</code> instance
     * @throws IOException if there's a problem reading from the stream
     */
    public boolean isDataValid(File f) throws IOException {
        // Each call opens a new stream, so validating and then importing reads the file twice from
        // the start. A missing file throws FileNotFoundException before the delegate runs.
        return (this.mImporter.isDataValid(new FileInputStream(f)));
    }

    /**
     * Imports data from the <code>File</code> into the
     * <code>ContentResolver</code>'s existing database.
     *
     * @param cr <code>ContentResolver</code> instance
     * @param f  <code>File</code> instance
     * @return number of contacts imported
     * @throws IOException if there's a problem reading data from the stream
     */
    public int importData(ContentResolver cr, File f)
            throws IOException {
        // The delegate owns the stream. CSVImporter closes it through its reader in a finally
        // block.
        return (this.mImporter.importData(cr, new FileInputStream(f)));
    }


}
