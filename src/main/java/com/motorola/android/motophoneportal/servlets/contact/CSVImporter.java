package com.motorola.android.motophoneportal.servlets.contact;

import android.content.ContentResolver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * This class is a helper class to handle the process of import
 * contacts from a CSV formatted set of data files
 */
public abstract class CSVImporter implements Importer {
    private static final String TAG = "CSVImporter";
    private static final boolean LOCAL_LOGV = false;
    private static final char SEPARATOR = ',';
    private static final char DQUOTE = '"';
    private static final int IO_BUFFER_SIZE = 8 * 1024; //8K
    private static final int STRINGBUILDER_BUFFER_SIZE = 128;

    private static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * This is used to pass to ArrayList.toArray to guarantee the type of the
     * array.
     */
    private static final String[] cEmptyStringArray = new String[0];

    /**
     * These buffers are shared by every parseNextLine call, so one instance must not parse two
     * streams at once.
     */
    private StringBuilder mBuilder;
    private ArrayList<String> mTokensList;

    /**
     * Constructor.  Prepares the <code>StringBuffer</code> for use.
     */
    public CSVImporter() {
        mBuilder = new StringBuilder(STRINGBUILDER_BUFFER_SIZE);
        mTokensList = new ArrayList<String>();
    }

    /**
     * Checks if the stream is CSV formated.
     *
     * @param is <code>InputStream</code> instance
     * @return true if the InputStream contains a valid data
     * @throws IOException if the InputStream can't be read.
     */
    public boolean isDataValid(InputStream is) throws IOException {
        boolean result = true;
        BufferedReader reader = null;

        final String encoding;

        encoding = getCharacterEncoding();
        final String encoder = (encoding == null) ? DEFAULT_ENCODING : encoding;

        /* Check if the CSV format is valid*/
        try {
            /* Fall back to the default charset if the encoding is unsupported*/
            try {
                // An unsupported encoding falls back to the platform default charset.
                reader = new BufferedReader(new InputStreamReader(is, encoder), IO_BUFFER_SIZE);
            } catch (UnsupportedEncodingException e) {
                reader = new BufferedReader(new InputStreamReader(is), IO_BUFFER_SIZE);
            }

            /* Get and check the header*/
            String[] fields = parseNextLine(reader, false);
            // Both an empty stream and a blank first line make parseNextLine return null, so
            // either counts as invalid.
            if (fields != null) {
                if (!isFieldMapValid(fields)) {
                    return false;
                }
            } else {
                return false;
            }

            int numFields = fields.length;

            /* Process the record*/
            while ((fields = parseNextLine(reader, true)) != null) {
                // One field more than the header is allowed, and fewer is always allowed. With 3
                // header fields, 4 passes and 5 fails.
                if (fields.length > (numFields + 1)) {
                    /* Too many fields in this record */
                    return false;
                }
            }
        } finally {
            IOUtilities.closeStream(reader);
        }

        return result;
    }

    /**
     * Checks whether the field map read from the header is valid.
     *
     * @param fieldMap field names read from the header
     * @return boolean true fields are valid false otherwise
     */
    protected boolean isFieldMapValid(String[] fieldMap) {
        return true;
    }

    /**
     * Sets the field map (names) that will be used during the import process.
     *
     * @param fields a <code>String[]</code> array
     */
    protected abstract void setFieldMap(String[] fields);

    /**
     * Imports data from <code>InputStream</code> into the
     * <code>ContentResolver</code>'s contacts.
     *
     * @param cr <code>ContentResolver</code> instance
     * @param is <code>InputStream</code> instance
     * @return number of Contacts imported
     * @see Importer#importData(ContentResolver,InputStream)
     */
    public int importData(ContentResolver cr, InputStream is) throws IOException {
        BufferedReader reader = null;
        int numImportedContacts = 0;

        final String encoding;

        encoding = getCharacterEncoding();
        final String encoder = (encoding == null) ? DEFAULT_ENCODING : encoding;

        try {
            /* Fall back to the default charset if the encoding is unsupported*/
            try {
                reader = new BufferedReader(new InputStreamReader(is, encoder), IO_BUFFER_SIZE);
            } catch (UnsupportedEncodingException e) {
                reader = new BufferedReader(new InputStreamReader(is), IO_BUFFER_SIZE);
            }

            /* Get and check the header*/
            String[] fields = parseNextLine(reader, false);
            if (fields != null) {
                setFieldMap(fields);
            } else {
                // With no header line, nothing is imported and the failure carries no message.
                throw new IOException();
            }

            /* Process the records */
            while ((fields = parseNextLine(reader, true)) != null) {
                // Records may have more or fewer fields than the field map, and every parsed line
                // is counted whatever importRecord does with it.
                importRecord(cr, fields);
                numImportedContacts++;
            }
        } finally {
            IOUtilities.closeStream(reader);
        }

        return numImportedContacts;
    }


    /**
     * Import: imports a single record parsed from the CSV data.
     *
     * @param cr     <code>ContentResolver</code> instance
     * @param fields a line of CSV fields
     */
    protected abstract void importRecord(ContentResolver cr, String[] fields);

    /**
     * Gets the canonical name for the character enconding
     * to be used when reading the CSV file.
     *
     * @return String canonical name.  If the operation
     * fails/unsupported, <code>null</code> may be returned.  If
     * <code>null</code> returned, a default of UTF-8 will be used.
     */
    protected String getCharacterEncoding() {
        // override this method in subclasses if needed
        return DEFAULT_ENCODING;
    }

    /**
     * Import: breaks a single line specifying a contact into tokens.
     * Handles double quote encapsulation, escaped double quotes and
     * newlines within quoted fields.
     *
     * @param reader <code>BufferedReader</code> instance
     * @return <code>String[]</code> array, where each element is an unquoted
     * field value, or <code>null</code> at the end of the stream, or on an empty line unless
     * skipBlankLines is set
     * @throws IOException if there's a problem reading from the stream
     */
    private String[] parseNextLine(BufferedReader reader, boolean skipBlankLines) throws IOException {
        final char sep = SEPARATOR;
        final char dquote = DQUOTE;

        /* Clear any previous values from the previous calls */
        StringBuilder tokenBuilder = mBuilder;
        ArrayList<String> tokenList = mTokensList;
        tokenBuilder.setLength(0);
        tokenList.clear();

        boolean inside = false;
        char c;
        /* Let's keep whitespace in preWhiteSpaceBuilder, it is only kept
		 * when it's inside a token */
        StringBuilder preWhiteSpaceBuilder = new StringBuilder();

        // Between records blank lines are skipped; for the header a blank line returns null.
        String record = reader.readLine();
        while (skipBlankLines && record != null && record.length() == 0) {
            record = reader.readLine();
        }
        if (record != null) {
            int n = record.length();
            if (n != 0) {
                do {
                    for (int i = 0; i < n; i++) {
                        c = record.charAt(i);

                        if (c == dquote) {
                            // A quote opens a field only at the start of the line or straight
                            // after a comma. A stray quote outside a field is dropped, not kept.
                            if (!inside && (i == 0 || record.charAt(i - 1) == SEPARATOR)) {
                                /* This mark starts a field definition */
                                inside = true;
                            } else if (inside && (i < n - 1 ? record.charAt(i + 1) == dquote : false)) {
                                /* Found two double quotes next to each other; This is an escape char for a single double quote */
                                // Whitespace held back before it is text that the quote follows.
                                if (tokenBuilder.length() > 0) {
                                    tokenBuilder.append(preWhiteSpaceBuilder);
                                }
                                preWhiteSpaceBuilder.setLength(0);
                                tokenBuilder.append(dquote);
                                i++;
                            } else if (i == n - 1 || record.charAt(i + 1) == sep) {
                                /* This mark ends a field definition */
                                inside = false;
                            }
                        } else if (c == sep && !inside) {    /* It marks end of a field*/
                            /* Add this token to the list */
                            tokenList.add(tokenBuilder.toString());
                            tokenBuilder.setLength(0);
                        } else {
                            // Whitespace is held back and added only when more text follows in the
                            // same token. Leading and trailing blanks are trimmed, even inside
                            // quotes: ` a  b ` gives "a  b".
                            if (Character.isWhitespace(c)) {
                                preWhiteSpaceBuilder.append(c);
                            } else {
                                if (preWhiteSpaceBuilder.length() > 0) {
                                    if (tokenBuilder.length() > 0) {
                                        tokenBuilder.append(preWhiteSpaceBuilder);
                                    }
                                    preWhiteSpaceBuilder.setLength(0);    // Clear the pre-whitespace builder
                                }

                                /* Just build this configuration */
                                tokenBuilder.append(c);
                            }
                        }
                    }

                    /* Now, if we're still inside, we're here because we bumped into a newline inside quotes */
                    if (inside) {
                        // Each line break inside a quoted field becomes '\n'. If the stream ends
                        // while still inside, the text gathered so far becomes the last field.
                        tokenBuilder.append('\n');
                        if ((record = reader.readLine()) == null) {
                            break;
                        }
                        n = record.length();
                    }
                } while (inside);

                /* At this time, we finished parsing a line */
                tokenList.add(tokenBuilder.toString());
                // The list is reused, so the caller gets its own exactly sized array.
                return tokenList.toArray(cEmptyStringArray);
            }
        }

        return null;
    }

}
