package com.motorola.android.motophoneportal.handlers.contact;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * CSVExporter implements CSV Export features.
 */

abstract class CSVExporter implements Exporter {

    /**
     * This buffer is reused for every line, so one exporter must not format from two threads at
     * once.
     */
    private StringBuilder mBuilder = new StringBuilder(STRINGBUILDER_BUFFER_SIZE);

    private static final int STRINGBUILDER_BUFFER_SIZE = 128;

    private static final char DQUOTE = '\"';

    private static final String UNESCAPED_DQUOTE = "\"";

    private static final String ESCAPED_DQUOTE = "\"\"";

    private static final char SEPARATOR = ',';

    private static final String CRLF = "\r\n";

    private static final String DEFAULT_ENCODING = "UTF-8";

    public CSVExporter() {
    }

    /**
     * exportData. export records from onPhone contacts database into OutputStream.
     * 
     * @param context Android context object.
     * @param group Group to export, or null to export all contacts.
     * @param outputStream OutputStream to write to.
     * 
     * @return Number of records exported.
     * 
     * @throws IOException if physically unable to open or write into OutputStream.
     */
    public int exportData(Context context, String group, OutputStream outputStream)
            throws IOException {
        // Writes the header from getFieldMap first, then one line per id. The count excludes the
        // header, so an empty id list writes only the header and returns 0. Restricted data is
        // excluded (includeRestrictedData is false).
        int rCount = 0;

        final List<Long> ids = ContactAccessor.getInstance(context).getContactIds(context, group,
                false);

        String encoding = getCharacterEncoding();
        // A subclass may return null here; UTF-8 is used then.
        if(encoding == null) {
            encoding = DEFAULT_ENCODING;
        }
        outputStream.write(formatCSVrecord(getFieldMap()).getBytes(encoding));
        for(final Long id : ids) {
            // exportRecord receives whatever the accessor returns, null included.
            final ContactRecord contactRecord = ContactAccessor.getInstance(context)
                    .getNonRestrictedContact(context, id);
            outputStream.write(formatCSVrecord(exportRecord(contactRecord)).getBytes(encoding));
            ++rCount;
        }

        return rCount;
    }

    /**
     * exportData. export records from onPhone to CSV and writing into output stream.
     * 
     * @param context Android context object.
     * @param ids List containing the ids of the contacts to export.
     * @param outputStream OutputStream to write to.
     * 
     * @return Number of records exported.
     * 
     * @throws IOException if OutputStream cannot be written into.
     */
    public int exportData(Context context, List<Long> ids, OutputStream outputStream)
            throws IOException {
        // Same output as the group variant, but only for the given ids, in list order.
        int rCount = 0;

        String encoding = getCharacterEncoding();
        if(encoding == null) {
            encoding = DEFAULT_ENCODING;
        }
        outputStream.write(formatCSVrecord(getFieldMap()).getBytes(encoding));
        for(final Long id : ids) {
            final ContactRecord contactRecord = ContactAccessor.getInstance(context)
                    .getNonRestrictedContact(context, id);
            outputStream.write(formatCSVrecord(exportRecord(contactRecord)).getBytes(encoding));
            ++rCount;
        }

        return rCount;
    }

    /**
     * getCharacterEncoding. Get the character encoding used in exported CSV file.
     * 
     * @return Character Encoding to use for Export.
     */
    protected String getCharacterEncoding() {
        return DEFAULT_ENCODING;
    }

    /**
     * getFieldMap. Get the field map for Export. This method is to be implemented by subclasses
     * implementing export of different CSV format and versions.
     * 
     * @return Field map to be exported.
     */
    protected abstract String[] getFieldMap();

    /**
     * exportRecord. Convert a ContactRecord into string array to export into CSV. This method is to
     * be implemented by subclasses with different versions and formats of CSV export.
     * 
     * @param record ContactRecord to export.
     * 
     * @return String array containing the field elements to be formatted into CSV and written into
     *         OutputStream.
     */
    protected abstract String[] exportRecord(ContactRecord record);

    /**
     * formatCSVrecord. Convert string array to a properly formatted string for CSV export.
     * 
     * @param line Input string array to format.
     * 
     * @return Properly formatted CSV line.
     */
    private String formatCSVrecord(String[] line) {
        // Quotes every non-empty field and doubles inner quotes; empty fields stay bare. E.g.
        // {"a", "", "b\"c"} gives "a",,"b""c" plus CRLF. An empty array gives only CRLF, and a
        // null element throws NullPointerException.
        String ti;

        final StringBuilder value = mBuilder;
        value.setLength(0);
        final int n = line.length;
        if (n > 0) {
            // A separator follows each field except the last.
            for (int i = 0; i < n - 1; ++i) {
                ti = line[i];
                if (ti.length() > 0) {
                    value.append(DQUOTE).append(ti.replace(UNESCAPED_DQUOTE, ESCAPED_DQUOTE)).append(DQUOTE);
                }      
                value.append(SEPARATOR);
            }
            ti = line[n - 1];
            if (ti.length() > 0) {
                value.append(DQUOTE).append(ti.replace(UNESCAPED_DQUOTE, ESCAPED_DQUOTE)).append(DQUOTE);
            }          
        }
        value.append(CRLF);
        return value.toString();
    }	
}
