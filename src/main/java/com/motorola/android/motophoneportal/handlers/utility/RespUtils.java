/*
 * Builds HTTP replies for the handlers: JSON success bodies, raw streamed bodies, JSON error
 * bodies and 304 replies. Success paths set status 200 and caching headers through
 * createSendHeaders before anything is written, then write through the response's writer or output
 * stream. Errors also use status 200 and put the failure code in the JSON body. Stream copies
 * borrow 8 KB byte buffers from a static cache shared by all callers and return them in a finally
 * block.
 */
package com.motorola.android.motophoneportal.handlers.utility;

import com.motorola.android.motophoneportal.handlers.HandlerOutputStream;
import com.motorola.android.motophoneportal.handlers.HandlerResponse;
import com.motorola.android.motophoneportal.utility.Cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Vector;

import org.json.JSONObject;

public class RespUtils {

    /**
     * Negative bases, 100 apart, for each feature area's error codes; the codes below derive from
     * the general base.
     */
    public static final short CODE_ID_GENERAL_BASE = -100;

    public static final short CODE_ID_SMS_BASE = -200;

    public static final short CODE_ID_MOBILE_INBOX_BASE = -700;
    
    public static final short CODE_ID_MMS_BASE = -300;
    
    public static final short CODE_ID_CONTACT_LIST_BASE = -400;
    
    public static final short CODE_ID_CALL_LOG_BASE = -600;
    
    public static final short CODE_ID_SETTINGS_BASE = -500;

    /**
     * Name of the request parameter that carries the command id.
     */
    public static final String cCommandName = "c";

    public static final String cRandom = "_";

    /**
     * Constant expressions that fit a short, so no cast is needed: -100 - 1 gives -101, and so on
     * down to -112 for an unexpected parameter.
     */
    public static final short CODE_ID_GLOBAL_REQ_PARSING_ERROR = CODE_ID_GENERAL_BASE - 1;

    public static final short CODE_ID_GLOBAL_REQUEST_IS_EMPTY = CODE_ID_GENERAL_BASE - 2;

    public static final short CODE_ID_GLOBAL_NO_CMD = CODE_ID_GENERAL_BASE - 3;

    public static final short CODE_ID_GLOBAL_DUPLICATE_CMD = CODE_ID_GENERAL_BASE - 4;

    public static final short CODE_ID_GLOBAL_UNKNOWN_CMD = CODE_ID_GENERAL_BASE - 5;

    public static final short CODE_ID_GLOBAL_PARAM_MISSING = CODE_ID_GENERAL_BASE - 6;

    public static final short CODE_ID_GLOBAL_INVALID_PARAM_VALUE = CODE_ID_GENERAL_BASE - 7;

    public static final short CODE_ID_GLOBAL_OUT_OF_MEMORY_ERR = CODE_ID_GENERAL_BASE - 8;

    public static final short CODE_ID_GLOBAL_DUPLICATE_PARAM_VALUE = CODE_ID_GENERAL_BASE - 9;

    public static final short CODE_ID_GLOBAL_FAIL_TO_WRITE_OUTPUT = CODE_ID_GENERAL_BASE - 10;
    
    public static final short CODE_ID_GLOBAL_UNKNOWN_PARAM = CODE_ID_GENERAL_BASE - 11;
    
    public static final short CODE_ID_GLOBAL_UNEXPECTED_PARAM = CODE_ID_GENERAL_BASE - 12;

    public static final String cDescReqParsingError = "Request parsing error";

    public static final String cDescReqIsEmpty = "Request is empty";

    public static final String cDescNoCmdInReq = "No command in request";

    public static final String cDescUnknownCmd = "Unknown command";

    public static final String cDesDuplicateCmd = "Duplicate command in request";

    public static final String cDescInvalidParam = "Invalid parameter value";

    public static final String cDescParamMissing = "Missing parameter";

    public static final String cDescOutOfMemory = "Out of memory";

    public static final String cDescDuplicateParam = "Duplicate parameter";

    public static final String cDescFailToWriteOutput = "Fail to write to ouput file";

    public static final String cDescUnknownParam = "Unknown parameter";

    public static final String cDescUnexpectedParam = "Unexpected parameter";

    /**
     * Size of each pooled copy buffer, 8192 bytes, so one in.read call moves at most 8 KB.
     */
    private static final int DEFAULT_BUFFER_SIZE = 0x2000; // 8k

    private static final int MAX_BUFFER_COUNT = 10;
    
    // buffer cache
    private static Cache<byte[]> sBufferCache = new Cache<byte[]>();
    
    static {
        // Pre-add a certain number of buffer in the cache
        for (int i = 0; i < MAX_BUFFER_COUNT; i++) {
            // Fills the cache with ten buffers at class load, so the first copies find entries
            // ready.
            sBufferCache.addCacheEntry(new byte[DEFAULT_BUFFER_SIZE]);
        }
    }

    /**
     * Serializes the JSON object with toString and sends it as a text message with the given
     * headers.
     */
    public static void createSendResp(HandlerResponse response, JSONObject resp, Date date,
            String contentType, int age) throws IOException {
        RespUtils.createSendMessage(response, resp.toString(), date, contentType, age);
    }

    /**
     * Sets status 200 plus headers; it writes no body, and a null response is skipped.
     */
    public static void createSendHeaders(HandlerResponse response, Date date,
            String contentType, int age) {
        if (response != null) {
            response.setStatus(HttpURLConnection.HTTP_OK);
            if (date != null) {
                // Add Last-Modified Header
                response.setHeader("Last-Modified", DateTimeUtils.
                        getGMTFormatedTime(date));
            }
            // An age of 0 sets Expires to the current GMT time, so the reply is stale as soon as
            // it arrives; any other age, e.g. 60, sends "Cache-Control: max-age=60" instead.
            if (age == 0) { // no-cache
                // Add Expires Header
                response.setHeader("Expires", DateTimeUtils.
                        getGMTCurrentTimeString());
            } else {
                // Add Cache Header
                response.setHeader("Cache-Control", "max-age=" 
                        + String.valueOf(age));  
            }
            // A null content type falls back to JSON, the format of most replies here.
            if (contentType == null) {
                // Set default
                response.setContentType("application/json");
            } else {
                response.setContentType (contentType);
            }
            // Add Date Header
            response.setHeader("Date", DateTimeUtils.getGMTCurrentTimeString());
        }
    }
    
    /**
     * Sets headers first, then writes the message with println, which appends a line terminator,
     * and closes the writer, so nothing more can be sent on this response.
     */
    public static void createSendMessage(HandlerResponse response, String message,
            Date date, String contentType, int age)
            throws IOException {
        if (response != null) {
            createSendHeaders(response, date, contentType, age);
            PrintWriter out = response.getWriter();
            out.println(message);
            out.flush();
            out.close();
        }
    }

    /**
     * Streams the input to the response body after the headers.
     */
    public static void createSendResp(HandlerResponse response, InputStream is, Date date, String contentType, int age)
    throws IOException {
        createSendHeaders(response, date, contentType, age);
        copy(is, response);
    }
    
    /**
     * Copies the stream in buffer-sized chunks and flushes the response after each one, so output
     * goes out as it is read instead of being held in full.
     */
    public static void copy(InputStream in, HandlerResponse resp) throws IOException {
        // Must be paired with releaseEntry, which the finally block does even when a read or write
        // throws.
        byte[] buffer = sBufferCache.getEntry();
        
        int overallReadBytes = 0;
        try {
        
            HandlerOutputStream out = resp.getOutputStream();
            int readBytes = 0;
    
            while ((readBytes = in.read(buffer)) != -1) {
                out.write(buffer, 0, readBytes);
                overallReadBytes += readBytes;
                resp.flushBuffer();
            }
            // Flush buffer
            out.flush();
            // Closed only after a complete copy; if an exception escapes the loop, the stream
            // stays open and only the buffer is released.
            out.close();
            
        } finally {
            // Release the buffer
            sBufferCache.releaseEntry(buffer);
        }
    }
    
    /**
     * Same chunked copy, but it closes the output in the finally block, so the stream is closed
     * whether or not the copy succeeds.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = sBufferCache.getEntry();
        
        int overallReadBytes = 0;
        try {
            
            int readBytes = 0;
    
            while ((readBytes = in.read(buffer)) != -1) {
                out.write(buffer, 0, readBytes);
                overallReadBytes += readBytes;
            }
            // Flush buffer
            out.flush();
            
        } finally {
            // Release the buffer
            out.close();
            sBufferCache.releaseEntry(buffer);
        }
    }


    /**
     * Writes an error body such as {"Status":{"Code":-103,"Desc":"No command in request"}}. When
     * descParam is given, descParam[0] holds keys and descParam[1] the values at the same index;
     * each pair is added after Status, as in {"Status":{...},"key":"value"}.
     */
    public static void createSendError(HandlerResponse response, int errorCode, String desc, Vector<String>[] descParam) throws IOException {
        if (response != null) {
            // Status stays 200, so clients read the failure from the Code field, not from the HTTP
            // status.
            response.setStatus(HttpURLConnection.HTTP_OK);
            StringBuilder errorResp = new StringBuilder(100);
            errorResp.append("{\"Status\":{\"Code\":").append(errorCode).append(",\"Desc\":\"").append(desc).append("\"}");
            // Add additional parameters
            if (descParam != null) {
                // The pair count comes from the key list only, so the value list needs at least as
                // many entries.
                int len = descParam[0].size();
                for (int i = 0; i < len; i++) {
                    errorResp.append(",\"").append(descParam[0].get(i)).append("\":\"").
                            append(descParam[1].get(i)).append('\"');
                }
            }
            errorResp.append('}');
            response.setContentType("application/json");
            PrintWriter out = null;
            try {

                out = response.getWriter();
                out.println(errorResp.toString());
                out.flush();
            } finally {
                // Closing in finally releases the writer even when println or flush throws.
                if (out != null) {
                    out.close();
                }
            }
        }
    }
    
    /**
     * Replies 304 with no body, telling the client its cached copy is still current.
     */
    public static void sendNoChangeResp(HandlerResponse response) throws IOException {
        if (response != null) {
            response.sendError(HttpURLConnection.HTTP_NOT_MODIFIED);
        }
    }
}
