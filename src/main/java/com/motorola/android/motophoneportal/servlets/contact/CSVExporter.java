package com.motorola.android.motophoneportal.servlets.contact;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.Contacts;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class is helper class to handle the process of export of contacts.
 */
public abstract class CSVExporter implements Exporter {
    private static final String TAG = "CSVExporter";
    private static final boolean LOCAL_LOGV = false;
    private static final String CRLF = "\r\n";
    private static final char SEPARATOR = ',';
    private static final char DQUOTE = '"';
    private static final String UNESCAPED_DQUOTE = "\"";
    private static final String ESCAPED_DQUOTE = "\"\"";
    private static final int STRINGBUILDER_BUFFER_SIZE = 128;

    private static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * Only the id is read here; each person's full data is loaded separately through ContactEntry.
     */
    private static final String[] cMinProjection = new String[]{
            Contacts.People._ID,
    };

    /**
     * This buffer is reused by every formatCSVrecord call, so one instance must not run two
     * exports at once.
     */
    private StringBuilder mBuilder;

    /**
     * Constructor.  Prepares the <code>StringBuffer</code> for use.
     */
    public CSVExporter() {
        mBuilder = new StringBuilder(STRINGBUILDER_BUFFER_SIZE);
    }

    /**
     * Gets the field name, delimited by commas (CSV format).
     *
     * @return String[] CSV-delimited list of fields to export
     */
    protected abstract String[] getFieldMap();

    /**
     * Exports all data.  Writes the data into an OutputStream in
     * CSV format.
     *
     * @param cr <code>ContentResolver</code> instance
     * @param os <code>OutputStream</code> instance
     * @return number of Contacts exported
     * @see Exporter#exportData(ContentResolver,OutputStream)
     */
    public int exportData(ContentResolver cr, OutputStream os) throws IOException {
        final String encoding;
        int numItems = 0;

        encoding = getCharacterEncoding();
        // null falls back to UTF-8. An unsupported name makes getBytes throw
        // UnsupportedEncodingException, which is an IOException.
        final String encoder = (encoding == null) ? DEFAULT_ENCODING : encoding;

        // Write the first line, which is the CSV field map
        // and then write the values using that same field map
        String csvFieldMap = formatCSVrecord(getFieldMap());
        // The header is written before the query, so with no contacts the output is the header
        // line alone and 0 is returned.
        os.write(csvFieldMap.getBytes(encoder));

        // Get all people
        Cursor allPeople = cr.query(Contacts.People.CONTENT_URI, cMinProjection, null, null, null);
        try {
            if (allPeople.moveToFirst()) {
                int columnIndex;
                columnIndex = allPeople.getColumnIndex(Contacts.People._ID);

                // One entry is reused for every person; setContactEntry clears it before each
                // load.
                ContactEntry dualContact = new ContactEntry();
                do {
                    long resourceID = allPeople.getLong(columnIndex);
                    dualContact.setContactEntry(cr, resourceID);
                    String[] record = exportRecord(dualContact);
                    String result = formatCSVrecord(record);
                    os.write(result.getBytes(encoder));
                    numItems++;
                } while (allPeople.moveToNext());
            }
        } finally {
            if (allPeople != null) {
                allPeople.close();
            }
        }
        return numItems;
    }

    /**
     * Gets the canonical name for the character enconding
     * to be used when writing the CSV file.
     *
     * @return String canonical name.  If the operation
     * fails/unsupported, <code>null</code> may be returned.  If
     * <code>null</code> returned, a default of UTF-8 will be used.
     */
    protected String getCharacterEncoding() {
        // override this method in subclasses
        return DEFAULT_ENCODING;
    }

    /**
     * Export: formats a record into a CSV-delimited <code>String</code>.
     *
     * @param tokens a <code>String[]</code> array
     * @return a <code>String</code> representing the CSV conversion.
     */
    private String formatCSVrecord(String[] tokens) {
        // The buffer can be reused because toString at the end copies its contents.
        StringBuilder csv = mBuilder;

        // Start with a clean (empty)'ish data structure
        csv.setLength(0);

        int columns = tokens.length;
        // An empty array gives just CRLF.
        if (columns > 0) {
            final char sep = SEPARATOR;

            for (int i = 0; i < columns - 1; i++) {
                String token = tokens[i];
                int tokenLen = token.length();

                // Every token must be non-null. Empty tokens get no quotes. For example {"a", "",
                // "b\"c"} gives "a",,"b""c" followed by CRLF.
                if (tokenLen > 0) {
                    // Write with quotes to handle comma, newline and quote chars
                    csv.append(DQUOTE).
                            append(token.replace(UNESCAPED_DQUOTE, ESCAPED_DQUOTE)).
                            append(DQUOTE);
                }
                csv.append(sep);
            }

            // Get the last field, without adding the trailing delimiter (sep)
            String token = tokens[columns - 1];
            int tokenLen = token.length();

            if (tokenLen > 0) {
                // Write with quotes to handle comma, newline and quote chars
                csv.append(DQUOTE).
                        append(token.replace(UNESCAPED_DQUOTE, ESCAPED_DQUOTE)).
                        append(DQUOTE);
            }
        }

        // Finally add trailing CRLF
        csv.append(CRLF);

        return csv.toString();
    }

    /**
     * Export: parses a dual contact into the columns representing a record.
     *
     * @param dualContact a <code>ContactEntry</code> instance
     * @return String[] an array of columns
     */
    protected abstract String[] exportRecord(ContactEntry dualContact);

}
