/*
 * Parses a multipart/form-data request body entirely inside the constructor, so the object is
 * ready to query once built. Plain fields become strings in mParameters and file parts become
 * temporary files under the given directory in mFiles, both keyed by the part's name; the getters
 * only read these maps. The body is read line by line through two helpers, one decoding lines to
 * strings for headers and fields, one copying raw bytes for file content. A malformed or truncated
 * body throws IllegalArgumentException, and finalize deletes the temp files once the parser is
 * collected.
 */
package com.motorola.android.motophoneportal.handlers.contact;

import com.motorola.android.motophoneportal.handlers.HandlerRequest;
import com.motorola.android.motophoneportal.servletcontainer.BodyInputStream;
import com.motorola.android.motophoneportal.servlets.contact.IOUtilities;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

class MultipartFormDataParser {
    private static final String MULTIPART_FORMDATA_CONTENTTYPE = "multipart/form-data";

    private static final String PARAMETER_BOUNDARY = "boundary";
    private static final String PARAMETER_FILENAME = "filename";
    private static final String PARAMETER_NAME = "name";

    private static final String CONTENTDISPOSITION = "content-disposition";
    private static final String CONTENTTYPE = "content-type";
    private static final String CONTENTTRANSFERENCODING = "content-transfer-encoding";

    private static final String BOUNDARY_PREFIX = "--";
    private static final String BOUNDARY_SUFFIXLAST = "--";

    private static final int STRINGBUILDER_BUFFER_SIZE = 256;
    private static final int IO_BUFFER_SIZE = 8 * 1024;

    private Map<String, String> mParameters;
    private Map<String, File> mFiles;

    /**
     * A cheap pre-check: case-sensitive substring tests for the media type and the word boundary,
     * with no parsing of the boundary value.
     */
    static boolean isMultipartFormDataRequest(HandlerRequest request) {
        String contentType = request.getContentType();
        return contentType != null && contentType.contains(MULTIPART_FORMDATA_CONTENTTYPE)
                && contentType.contains(PARAMETER_BOUNDARY);
    }

    MultipartFormDataParser(HandlerRequest request, File tempDir) throws IOException {
        mParameters = new HashMap<String, String>();
        mFiles = new HashMap<String, File>();
        if (tempDir.mkdirs()) {
            tempDir.mkdir();
        }
        // After the creation attempt the directory must exist, be writable and be a directory,
        // else IllegalArgumentException.
        if (!tempDir.exists() || !tempDir.canWrite() || !tempDir.isDirectory()) {
            throw new IllegalArgumentException();
        }
        String contentType = request.getContentType();
        if (contentType == null || !contentType.contains(MULTIPART_FORMDATA_CONTENTTYPE)) {
            throw new IllegalArgumentException();
        }
        // For "multipart/form-data; boundary=abc" this yields "abc", giving delimiter "--abc" and
        // closing delimiter "--abc--".
        String boundaryValue = extractParameterValue(contentType, PARAMETER_BOUNDARY);
        if (boundaryValue == null) {
            throw new IllegalArgumentException();
        }
        final String boundary = new StringBuilder(BOUNDARY_PREFIX)
                .append(boundaryValue).toString();
        final String boundaryLast = new StringBuilder(boundary)
                .append(BOUNDARY_SUFFIXLAST).toString();
        BodyInputStream is = null;
        try {
            final byte[] buffer = new byte[IO_BUFFER_SIZE];
            is = request.getInputStream();
            final StringBuilder sb = new StringBuilder(STRINGBUILDER_BUFFER_SIZE);
            // Skip preamble and pre-first-boundary trash
            while (readLine(is, sb, buffer) && sb.indexOf(boundary) != 0)
                ;
            // Each pass handles one part; sb holds the delimiter line that ended the previous
            // part, and the closing delimiter "--abc--" ends the loop.
            while (sb.indexOf(boundaryLast) < 0) {
                String name = null;
                String filename = null;
                if (!readLine(is, sb, buffer))
                    throw new IllegalArgumentException();
                // Headers run until the empty line; only a Content-Disposition line, matched
                // case-insensitively, supplies the part name and file name.
                while (sb.length() > 0) {
                    String value;
                    final String line = sb.toString();
                    final String lineLcase = line.toLowerCase();
                    if (lineLcase.startsWith(CONTENTDISPOSITION)) {
                        value = sb.toString();
                        name = extractParameterValue(value, PARAMETER_NAME);
                        filename = extractParameterValue(value, PARAMETER_FILENAME);
                    }
                    if (!readLine(is, sb, buffer))
                        throw new IllegalArgumentException();
                }
                // Whether non-file
                if (filename == null) {
                    // Text field: lines are joined with CRLF until a line containing the
                    // delimiter, which stays in sb for the outer test; lines "a", "b", "--abc"
                    // give "a\r\nb".
                    if (!readLine(is, sb, buffer))
                        throw new IllegalArgumentException();
                    final StringBuilder sb2 = new StringBuilder();
                    boolean firstLine = true;
                    while (sb.indexOf(boundary) < 0) {
                        if (!firstLine)
                            sb2.append("\r\n");
                        firstLine = false;
                        sb2.append(sb);
                        if (!readLine(is, sb, buffer))
                            throw new IllegalArgumentException();
                    }
                    mParameters.put(name, sb2.toString());
                } else {
                    // File part: content goes through a byte stream so binary data is written
                    // without being decoded as text.
                    final File outputFile = File.createTempFile(String.valueOf(System
                            .currentTimeMillis()), null, tempDir);
                    final ByteArrayOutputStream ba = new ByteArrayOutputStream();
                    BufferedOutputStream fos = null;
                    boolean completed = false;
                    try {
                        fos = new BufferedOutputStream(new FileOutputStream(outputFile),
                                IO_BUFFER_SIZE);
                        if (!readLine(is, ba, buffer))
                            throw new IllegalArgumentException();
                        // Each line's trailing CRLF is held back and written only when another
                        // content line follows, so the CRLF before the delimiter is dropped:
                        // "xy\r\n", "z\r\n", "--abc\r\n" produce the file bytes "xy\r\nz".
                        boolean pendingCrLf = false;
                        while (ba.toString().indexOf(boundary) < 0) {
                            if (pendingCrLf) {
                                fos.write('\r');
                                fos.write('\n');
                            }
                            final byte[] bytes = ba.toByteArray();
                            final int len = bytes.length;
                            pendingCrLf = len >= 2 && bytes[len - 2] == '\r'
                                    && bytes[len - 1] == '\n';
                            fos.write(bytes, 0, pendingCrLf ? len - 2 : len);
                            ba.reset();
                            if (!readLine(is, ba, buffer))
                                throw new IllegalArgumentException();
                        }
                        // Hands the delimiter line back to sb so the outer loop can detect the
                        // closing delimiter.
                        sb.setLength(0);
                        sb.append(ba.toString());
                        fos.flush();
                        completed = true;
                    } finally {
                        IOUtilities.closeStream(fos);
                        // A part that fails mid-copy loses its temp file, and only completed files
                        // reach mFiles.
                        if (!completed)
                            outputFile.delete();
                    }
                    mFiles.put(name, outputFile);
                }
            }
        } catch (final NumberFormatException e) {
            // Reported as malformed input, like the other parse failures here.
            throw new IllegalArgumentException();
        } finally {
            IOUtilities.closeStream(is);
        }
    }

    Enumeration<String> getParameterNames() {
        return Collections.enumeration(mParameters.keySet());
    }

    String getParameter(String name) {
        return mParameters.get(name);
    }

    Enumeration<String> getFileNames() {
        return Collections.enumeration(mFiles.keySet());
    }

    File getFile(String name) {
        return mFiles.get(name);
    }

    /**
     * Deletes every stored temp file when the parser is garbage collected, so callers must keep
     * the parser reachable while they use a File from getFile.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            for (final Map.Entry<String, File> entry : mFiles.entrySet()) {
                entry.getValue().delete();
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * Clears sb, then keeps reading while a read fills the whole buffer, taking that as a line
     * longer than the buffer. Returns false only when nothing was read; otherwise strips a
     * trailing CRLF or LF, so "name\r\n" becomes "name".
     */
    private boolean readLine(BodyInputStream is, StringBuilder sb, byte[] buffer)
            throws IOException {
        int length;
        sb.setLength(0);
        do {
            length = is.readLine(buffer, 0, buffer.length);
            if (length != -1) {
                sb.append(new String(buffer, 0, length));
            }
        } while (length == buffer.length);
        if (sb.length() == 0)
            return false;
        length = sb.length();
        if (length >= 2 && sb.charAt(length - 2) == '\r') {
            sb.setLength(length - 2);
        } else if (length >= 1 && sb.charAt(length - 1) == '\n') {
            sb.setLength(length - 1);
        }
        return true;
    }

    /**
     * Raw variant: appends bytes to os without clearing it or stripping the line end, so callers
     * reset ba themselves; true when at least one byte was read.
     */
    private boolean readLine(BodyInputStream is, OutputStream os, byte[] buffer)
            throws IOException {
        int length;
        int lengthTotal = 0;
        do {
            length = is.readLine(buffer, 0, buffer.length);
            if (length != -1) {
                lengthTotal += length;
                os.write(buffer, 0, length);
            }
        } while (length == buffer.length);
        return lengthTotal != 0;
    }

    /**
     * Splits on ';' and takes the text after the first "key=" found, dropping surrounding double
     * quotes: the segment ' name="file1"' with key name gives file1; null when no segment has the
     * key.
     */
    private static String extractParameterValue(String data, String name) {
        String value = null;
        final String keyMatch = new StringBuilder(name).append("=").toString();
        for (final String element : data.split(";")) {
            if (element.contains(keyMatch)) {
                value = element.substring(element.indexOf(keyMatch) + keyMatch.length());
                if (value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
                    value = value.substring(1, value.length() - 1);
                }
                break;
            }
        }
        return value;
    }
}
