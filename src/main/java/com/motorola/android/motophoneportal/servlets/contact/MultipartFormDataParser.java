/*
 * Reads a multipart/form-data request body in one pass inside the constructor, keeping text parts
 * as strings and file parts as temporary files in a caller-given directory, and serves both
 * through the getters. The constructor first skips to the first boundary line. For each part it
 * reads MIME header lines up to a blank line and takes name and filename from Content-Disposition,
 * then reads the body up to a line containing the boundary. A part with a filename goes to the
 * file map and any other part goes to the parameter map; parsing ends once a boundary line carries
 * the closing "--" suffix. The two readLine overloads split the stream into lines, and finalize
 * deletes the stored files.
 */
package com.motorola.android.motophoneportal.servlets.contact;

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

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * Parser of content-type "multipart/form-data" request
 * This parser provides features to retrieve parameters and files from the HTTP request
 */
class MultipartFormDataParser {
    private static final String TAG = "MultipartFormDataParser";
    private static final boolean LOCAL_LOGV = false;

    /** Prefix of boundary string */
    private static final String BOUNDARY_PREFIX = "--";
    /** Appended suffix of last boundary string */
    private static final String BOUNDARY_SUFFIXLAST = "--";

    private static final String MULTIPART_FORMDATA_CONTENTTYPE = "multipart/form-data";
    
    /** Content-Type field names */
    private static final String CONTENTDISPOSITION = "content-disposition";
    private static final String CONTENTTYPE = "content-type";
    private static final String CONTENTTRANSFERENCODING = "content-transfer-encoding";

    /** Extract parameter value strings */
    private static final String PARAMETER_BOUNDARY = "boundary";
    private static final String PARAMETER_NAME = "name";
    private static final String PARAMETER_FILENAME = "filename";

    /** Default size of IO buffering */
    private static final int IO_BUFFER_SIZE = 8 * 1024;
    /** Default size of StringBuilder used for contents */
    private static final int STRINGBUILDER_BUFFER_SIZE = 256;

    /** HTTP request parameters */
    private Map<String, String> mParameters = new HashMap<String, String>();

    /** HTTP uploaded files */
    private Map<String, File> mFiles = new HashMap<String, File>();
    
    /**
     * Request character encoding used to turn text lines into strings; when it is null the
     * platform default charset is used instead.
     */
    private String encoding;

    /**
     * Constructor
     */
    MultipartFormDataParser(HttpServletRequest request, File tempDir) throws IOException {
        
        // Creates the directory if it is missing; the check below then rejects, with
        // IllegalArgumentException, a path that is not a writable directory.
        tempDir.mkdirs();
        tempDir.mkdir();
        
        if (!tempDir.exists() || !tempDir.canWrite() || !tempDir.isDirectory()) {
            throw new IllegalArgumentException();
        }
        
        String contentType = request.getContentType();

        if (contentType == null || !contentType.contains(MULTIPART_FORMDATA_CONTENTTYPE)) {
            throw new IllegalArgumentException();
        }
        encoding = request.getCharacterEncoding();
        
        // For a content type of multipart/form-data; boundary=XyZ this yields XyZ, so the
        // delimiter lines become --XyZ and --XyZ--.
        String boundary = extractParameterValue(contentType, PARAMETER_BOUNDARY);

        if (boundary == null) {
            throw new IllegalArgumentException();
        }

        boundary = BOUNDARY_PREFIX + boundary;
        String boundarylast = boundary + BOUNDARY_SUFFIXLAST;
        int contentLength = request.getContentLength();

        ServletInputStream in = null;
        byte[] buf = new byte[IO_BUFFER_SIZE];

        try {
            in = request.getInputStream();

            StringBuilder sbuf = new StringBuilder(STRINGBUILDER_BUFFER_SIZE);
            boolean isDataRead = true;

            // seek start boundary
            while (isDataRead = readLine(in, sbuf, buf)) {
                // Skips any preamble up to the first line that starts with the boundary; if the
                // stream ends first, sbuf is left empty and the first read in the part loop throws
                // IllegalArgumentException.
                if (sbuf.indexOf(boundary) == 0) {
                    break;
                }
            }

            // parse multipart/form-data
            while (sbuf.indexOf(boundarylast) < 0) {
                // Each pass handles one part; sbuf enters holding the boundary line that closed
                // the previous part, and the loop condition stops parsing when that line is the
                // closing boundary.
                String partcdname = null;
                String partcdfilename = null;
                isDataRead = readLine(in, sbuf, buf);
                if (!isDataRead) {
                    throw new IllegalArgumentException();
                }

                // seek Mime header field
                while (sbuf.length() > 0) {
                    // Header names are matched case-insensitively; readLine strips the blank line
                    // that ends the headers to an empty sbuf, which ends this loop. A part with no
                    // Content-Disposition keeps a null name.
                    String fieldname = sbuf.toString().toLowerCase();
                    if (fieldname.startsWith(CONTENTDISPOSITION)) {
                        String fielddata = sbuf.toString();
                        // Matching is by substring, and filename= also contains name=, so the
                        // first ;-separated token that matches wins; this gives the name token
                        // only while it precedes filename.
                        partcdname = extractParameterValue(fielddata, PARAMETER_NAME);
                        partcdfilename = extractParameterValue(fielddata, PARAMETER_FILENAME);
                    }
                    isDataRead = readLine(in, sbuf, buf);
                    if (!isDataRead) {
                        throw new IllegalArgumentException();
                    }
                }

                // cache Mime body
                if (partcdfilename == null) {
                    // Text values are decoded line by line, and the line breaks that readLine
                    // strips are put back as CRLF between lines only, so the break before the
                    // boundary is not part of the value; lines a, b, then the boundary give a CRLF
                    // b.
                    isDataRead = readLine(in, sbuf, buf);
                    if (!isDataRead) {
                        throw new IllegalArgumentException();
                    }

                    StringBuilder sb = new StringBuilder();
                    boolean firstLine = true;
                    while (sbuf.indexOf(boundary) < 0) {
                        if (!firstLine) {
                            sb.append("\r\n");
                        }
                        firstLine = false;
                        sb.append(sbuf);
                        if (isDataRead = readLine(in, sbuf, buf)) {
                            continue;
                        } else {
                            throw new IllegalArgumentException();
                        }
                    }

                    // A repeated field name replaces the earlier value.
                    mParameters.put(partcdname, sb.toString());
                } else if (partcdfilename != null) {
                    // File bodies are copied as raw bytes through baos and are not decoded by
                    // charset; the temp file is created before reading and is removed in the
                    // finally block if the body did not complete.
                    File file = File.createTempFile("upload", null, tempDir);
                    BufferedOutputStream fout = null;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    boolean completed = false;
                    try {
                        fout = new BufferedOutputStream(new FileOutputStream(file), IO_BUFFER_SIZE);
                        
                        isDataRead = readLine(in, baos, buf);
                        if (!isDataRead) {
                            throw new IllegalArgumentException();
                        }

                        // Each line's trailing CRLF is held back and written only when another
                        // data line follows, so the CRLF before the boundary stays out of the
                        // file; lines abc CRLF, def CRLF, then the boundary, write abc, CRLF, def.
                        boolean pendingCrlf = false;
                        while (baos.toString().indexOf(boundary) < 0) {
                            if (pendingCrlf) {
                                fout.write('\r');
                                fout.write('\n');
                            }
                            byte[] data = baos.toByteArray();
                            int n = data.length;
                            pendingCrlf = n >= 2 && data[n - 2] == '\r' && data[n - 1] == '\n';
                            fout.write(data, 0, pendingCrlf ? n - 2 : n);
                            // baos must be cleared before the next read because readLine appends
                            // to it.
                            baos.reset();

                            if (isDataRead = readLine(in, baos, buf)) {
                                continue;
                            } else {
                                throw new IllegalArgumentException();
                            }
                        }

                        fout.flush();
                        completed = true;
                    } finally {
                        IOUtilities.closeStream(fout);
                        if (!completed) {
                            file.delete();
                        }
                    }

                    // A repeated file field name replaces the earlier map entry.
                    mFiles.put(partcdname, file);
                    // let the loop condition see whether this was the closing boundary
                    sbuf.append(baos.toString());
                }
            }
        } catch (NumberFormatException e) {
            // Reported the same way as malformed input; the finally block closes the input stream
            // in every case.
            throw new IllegalArgumentException();
        } finally {
            IOUtilities.closeStream(in);
        }
    }

    /**
     * Lighter pre-check than the constructor: it only tests that the content type mentions
     * multipart/form-data and the word boundary, without extracting a boundary value.
     */
    static boolean isMultipartFormDataRequest(HttpServletRequest request) {
        String contentType = request.getContentType();
        return (contentType != null)
                && contentType.contains(MULTIPART_FORMDATA_CONTENTTYPE)
                && contentType.contains(PARAMETER_BOUNDARY);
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

    File getFile(String filename) {
        return mFiles.get(filename);
    }

    /**
     * Deletes the uploaded temporary files.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            // Runs only when the garbage collector finalizes the parser, so a File returned by
            // getFile can disappear after the parser becomes unreachable.
            for (Map.Entry<String, File> entry : mFiles.entrySet()) {
                entry.getValue().delete();
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * Read a line into sbuf, without its trailing line break
     * 
     * @return false if nothing could be read
     * @throws IOException
     */
    private boolean readLine(ServletInputStream in, StringBuilder sbuf, byte[] buf)
            throws IOException {
        boolean ret = true;
        // ServletInputStream.readLine stops after a newline or when buf is full; a read that fills
        // all 8 KB is treated as an unfinished line and continued, so longer lines are joined. The
        // result is false only when nothing was read at end of stream, while a blank line gives
        // true with an empty sbuf.
        sbuf.setLength(0);
        int numRead = 0;
        do {
            numRead = in.readLine(buf, 0, buf.length);
            if (numRead != -1) {
                sbuf.append(encoding != null ? new String(buf, 0, numRead, encoding)
                        : new String(buf, 0, numRead));
            }
        } while (numRead == buf.length);

        if (sbuf.length() == 0) {
            ret = false;
        } else {
            int len = sbuf.length();
            // A CR in the second-to-last position is taken as a CRLF ending and both chars are
            // dropped; otherwise a lone trailing LF is dropped.
            if ((len >= 2) && (sbuf.charAt(len - 2) == '\r')) {
                sbuf.setLength(len - 2);
            } else if ((len >= 1) && (sbuf.charAt(len - 1) == '\n')) {
                sbuf.setLength(len - 1);
            }
            ret = true;
        }
        return ret;
    }
    
    private boolean readLine(ServletInputStream in, OutputStream out, byte[] buf)
            throws IOException {
        // Byte variant for file bodies: it appends the raw line, line break included, to out and
        // returns whether any byte was read.
        int total = 0;
        int numRead = 0;
        do {
            numRead = in.readLine(buf, 0, buf.length);
            if (numRead != -1) {
                out.write(buf, 0, numRead);
                total += numRead;
            }
        } while (numRead == buf.length);

        return total != 0;
    }
    
    /**
     * Extract value of a parameter
     * 
     * @param data data to extract its value
     * @param parameterName name of the parameter to find
     * @return extracted value
     */
    private static String extractParameterValue(String data, String parameterName) {
        // Splits on ';' and returns the text after parameterName= in the first token that contains
        // it, dropping the double quotes only when both ends have one; for the token name="email"
        // it returns email, and it returns null when no token matches.
        String ret = null;
        String target_name = parameterName + "=";
        for (String token : data.split(";")) {
            if (token.contains(target_name)) {
                String tmpval = token.substring(token.indexOf(target_name) + target_name.length());
                if (tmpval.charAt(0) == '"' && tmpval.charAt(tmpval.length() - 1) == '"') {
                    tmpval = tmpval.substring(1, tmpval.length() - 1);
                }
                ret = tmpval;
                break;
            }
        }

        return ret;
    }
}
