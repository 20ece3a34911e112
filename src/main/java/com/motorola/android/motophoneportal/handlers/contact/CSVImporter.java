package com.motorola.android.motophoneportal.handlers.contact;

import android.content.Context;

import com.motorola.android.motophoneportal.servlets.contact.IOUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Super class to support multiple versions of CSV contact formats
 */

abstract class CSVImporter implements Importer {

    /**
     * Parse buffers shared across calls, so one importer must not read two streams at once.
     */
    private ArrayList<String> mTokensList = new ArrayList<String>();

    private StringBuilder mBuilder = new StringBuilder(STRINGBUILDER_BUFFER_SIZE);

    private static final String[] cEmptyStringArray = new String[0];

    private static final int STRINGBUILDER_BUFFER_SIZE = 128; 
    private static final int IO_BUFFER_SIZE = 8 * 1024;
    private static final char DQUOTE = '\"';
    private static final char SEPARATOR = ',';
    private static final String DEFAULT_ENCODING = "UTF-8";

    public CSVImporter() {
    }

    /**
     * importData. Import contact into Android database.
     *
     * @param applicationContext application context
     * @param inputStream stream import from.
     * @param accountName Account imported to.
     *
     * @return Number of entries imported into database.
     *
     * @throws IOException if there is a problem accessing OutputStream.
     */
    public int importData(Context applicationContext, InputStream inputStream, String accountName) throws IOException {
        int rCount = 0, rCommittedCount = 0;
        String accName = null;
        String accType = null;
        int accIdx;

        long totalSize = 0;
        long singleRecordSize = 0;

        BufferedReader in = null;

        // accountName is "name;type", split at the first ';', e.g. "a;b;c" gives name "a" and type
        // "b;c". When the value is null or has no ';', both stay null.
        if (accountName != null) {
            accIdx = accountName.indexOf(";");
            if ((accIdx >= 0) && (accIdx < accountName.length())) {
                accName = accountName.substring(0, accIdx);
                accType = accountName.substring(accIdx + 1);
            }
        }

        String encoding = getCharacterEncoding();
        if(encoding == null) {
            encoding = DEFAULT_ENCODING;
        }

        try {
            try {
                in = new BufferedReader(new InputStreamReader(inputStream, encoding), IO_BUFFER_SIZE);
            } catch (final UnsupportedEncodingException e) {
                in = new BufferedReader(new InputStreamReader(inputStream), IO_BUFFER_SIZE);
            }

            // The first line is the header and sets the field map. An empty stream or an empty
            // first line throws IOException.
            String[] token = parseNextLine(in, false);
            if (token == null) {
                throw new IOException();
            } else {
                setFieldMap(token);
            }

            final List<ContactRecord> vecTemp = new LinkedList<ContactRecord>();

            // Blank lines between records are skipped.
            while ((token = parseNextLine(in, true)) != null) {

                final ContactRecord aInput = importRecord(applicationContext, token, accName, accType);
                if (aInput == null) {
                    continue;
                }
                if (aInput != null) {
                    // Record size is the total character count of all its fields.
                    singleRecordSize=0;
                    for(int iter=0;iter<token.length;iter++) {
                        singleRecordSize+=token[iter].length();
                    }
                }

                // Records of 50*1024 = 51200 chars or more are created one at a time, outside the
                // batch.
                if((singleRecordSize) >= 50*1024) {
                    if(ContactAccessor.getInstance(applicationContext).createContact(applicationContext, aInput) > 0) {
                        ++rCommittedCount;
                    }
                }
                else {
                    totalSize += singleRecordSize;
                    vecTemp.add(aInput);
                    ++rCount;
                    // The batch is flushed at 51200 accumulated chars or 100 records, whichever
                    // comes first. rCount counts only the current batch.
                    if((totalSize >= 50*1024) || (rCount >= 100)){

                        totalSize = 0;
                        singleRecordSize=0;
                        rCount = 0;
                        int returned = ContactAccessor.getInstance(applicationContext).createContacts(applicationContext, vecTemp);
                        rCommittedCount += returned;
                        vecTemp.clear();
                    }
                }

            }
            // Remaining records are flushed only when their accumulated size is non-zero.
            if (totalSize != 0) {
                int returned = ContactAccessor.getInstance(applicationContext).createContacts(applicationContext, vecTemp);
                rCommittedCount += returned;
            }
        }
        finally {
            IOUtilities.closeStream(in);
        }

        // Counts contacts the accessor reports as created, not lines read.
        return rCommittedCount;

    }
    /**
     * isDataValid.  Check if the input stream is a valid import of the format.
     *
     * @param inputStream InputStream to verify.
     *
     * @return Whether it's validate input. true is valid, false is invalid.
     *
     * @throws IOException if unable to read InputStream.
     */
    public boolean isDataValid(InputStream inputStream) throws IOException {
        // Valid means a non-empty header that isFieldMapValid accepts, with no later line holding
        // more than two extra fields. E.g. with 10 header fields, a 13-field line fails. Checking
        // stops at the first blank line, and the stream is read through.
        BufferedReader in = null;
        String encoding = getCharacterEncoding();
        if(encoding == null) {
            encoding = DEFAULT_ENCODING;
        }
        try {
            try {
                in = new BufferedReader(new InputStreamReader(inputStream, encoding), IO_BUFFER_SIZE);
            } catch (final UnsupportedEncodingException e) {
                in = new BufferedReader(new InputStreamReader(inputStream), IO_BUFFER_SIZE);
            }

            String[] token;

            token = parseNextLine(in, false);
            int fieldSize = 0;
            if (token == null) {
                return false;
            } else if(!isFieldMapValid(token)) {
                return false;
            }
            else {
                fieldSize = token.length;
            }
            while ((token = parseNextLine(in, true)) != null) {
                // a record with more than two extra fields makes the data invalid
                if(token.length > fieldSize +2){
                    return false;
                }
            }
        }
        finally {
            IOUtilities.closeStream(in);
        }
        return true;
    }

    /**
     * importRecord. This method should be implemented by subclasses supporting different CSV
     * formats. This method should parse the next CSV line and convert it to ContactRecord.
     *
     * @param ctx Android context object.
     * @param record String array containing a CSV line to import; each String is a field.
     * @param aName Account name to import to.
     * @param aType Account type to import to.
     *
     * @return ContactRecord corresponding to the CSV line to be imported.
     */
    protected abstract ContactRecord importRecord(Context ctx, String[] record, String aName, String aType);

    /**
     * setFieldMap. set the associated field map based on CSV format.
     *
     * @param fields The field array
     */
    protected abstract void setFieldMap(String[] fields);

    /**
     * isFieldMapValid. check the field map based on CSV format.
     * 
     * @param fields The field array
     * 
     * @return Whether it's valid field
     */
    protected boolean isFieldMapValid(String[] fields) {
        return true;
    }
    
    /**
     * getCharacterEncoding. Get character encoding used in CSV input file.
     *
     */
    protected String getCharacterEncoding() {
        return DEFAULT_ENCODING;
    }

    /**
     * parseNextLine.
     *  Attemt to read a line from a BufferedReader and parse it properly into field array.
     */
    private String[] parseNextLine(BufferedReader in, boolean skipBlankLines) throws IOException {
        // Returns null at end of stream, or on an empty line unless skipBlankLines is set. A quote opens a field only at line
        // start or after a comma. Inside quotes, "" gives one quote. A quote closes only before a
        // comma or at line end. E.g. `"x, y",  z ` gives ["x, y", "z"].
        final StringBuilder builder = mBuilder;
        final ArrayList<String> tokensList = mTokensList;

        builder.setLength(0);
        tokensList.clear();
        StringBuilder whiteBuilder = new StringBuilder();

        String line = in.readLine();
        while (skipBlankLines && line != null && line.length() == 0) {
            line = in.readLine();
        }
        if ((line != null) && (line.length() > 0)) {
            int i, n = line.length();
            char c;
            boolean inQuotes = false;

            do {
                for (i = 0; i < n; ++i) {
                    c = line.charAt(i);
                    if (c == DQUOTE) {
                        if (!inQuotes &&  // handle strange quoting issues
                                (i == 0 || line.charAt(i -1) == SEPARATOR) ) {
                            inQuotes = true;
                        } else if (inQuotes && i < n - 1 && line.charAt(i + 1) == DQUOTE) {
                            if (whiteBuilder.length() > 0) {
                                if (builder.length() > 0) {
                                    builder.append(whiteBuilder);
                                }
                                whiteBuilder.setLength(0);
                            }
                            builder.append(DQUOTE);
                            i++;
                        } else if (i ==n -1 || line.charAt(i + 1) == SEPARATOR) {
                            inQuotes = false; //closing quote !!
                        }
                    } else if (c == SEPARATOR && !inQuotes) {
                        tokensList.add(builder.toString());
                        builder.setLength(0);
                    } else if (Character.isWhitespace(c)) {
                        whiteBuilder.append(c);
                    } else {
                        if (whiteBuilder.length() > 0) {
                            if (builder.length() > 0) {
                                builder.append(whiteBuilder);
                            }
                            whiteBuilder.setLength(0);
                        }
                        builder.append(c);
                    }
                }
                if (inQuotes) { // quoted field continues on the next line
                    // A line break inside quotes becomes '\n'. If the stream ends with the quote
                    // open, the field ends there.
                    builder.append('\n');
                    line = in.readLine();
                    if (line != null) {
                        n = line.length();
                    } else {
                        break;
                    }
                }
            } while (inQuotes);

            // The last field is always added, so "a," gives two fields, the second empty.
            tokensList.add(builder.toString());

            // Returns a new array; the list itself is reused on the next call.
            return tokensList.toArray(cEmptyStringArray);
        }
        return null;
    }
}
