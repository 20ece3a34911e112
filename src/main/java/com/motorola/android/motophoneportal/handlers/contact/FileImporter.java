/*
 * Wraps another Importer. The stream methods pass straight through. The File overloads open a
 * FileInputStream on the file, hand it to the wrapped importer and pass it to
 * IOUtilities.closeStream in a finally block, so that step runs even when validation or import
 * throws.
 */
package com.motorola.android.motophoneportal.handlers.contact;

import android.content.Context;

import com.motorola.android.motophoneportal.servlets.contact.IOUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

class FileImporter implements Importer{
    Importer mImporter;

    FileImporter(Importer importer) {
        mImporter = importer;
    }

    @Override
    public boolean isDataValid(InputStream is) throws IOException{
        return mImporter.isDataValid(is);
    }

    @Override
    public int importData(Context context, InputStream is, String accountPair) throws IOException {
        return mImporter.importData(context, is, accountPair);
    }

    /**
     * A missing or unreadable file makes the FileInputStream constructor throw
     * FileNotFoundException before any validation runs.
     */
    public boolean isDataValid(File f) throws IOException {
        boolean isValid = false;
        InputStream is = new FileInputStream(f);
        if (is != null) {
            try {
                isValid = mImporter.isDataValid(is);
            } finally {
                IOUtilities.closeStream(is);
            }
        }
        return isValid;
    }

    /**
     * Returns the wrapped importer's count; an exception from it propagates after the finally
     * block runs.
     */
    public int importData(Context context, File f, String accountPair) throws IOException {
        int count = 0;
        InputStream is = new FileInputStream(f);
        if (is != null) {
            try {
                count = mImporter.importData(context, is, accountPair);
            } finally {
                IOUtilities.closeStream(is);
            }
        }
        return count;
    }
}
