package com.motorola.android.motophoneportal.servlets.utility;

import com.motorola.android.motophoneportal.utility.Cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class RespUtils {
    
    /*
     * global error codes
     */
    public static final short CODE_ID_GENERAL_BASE = -100;
    /**
     * Global codes run from -101 to -112, one below the base each. Other areas start from their
     * own base: -200, -300 and so on.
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
  
    /*
     * contact list error codes
     */
    public static final short CODE_ID_CONTACT_LIST_BASE = -400;
    
    /*
     * settings error codes
     */
    public static final short CODE_ID_SETTINGS_BASE = -500;
    
    /*
     * SMS error codes
     */
    public static final short CODE_ID_SMS_BASE = -200;
    
    /*
     * MMS error codes
     */
    public static final short CODE_ID_MMS_BASE = -300;
    
    /*
     * call log error codes
     */
    public static final short CODE_ID_CALL_LOG_BASE = -600;
    
    /*
     * mobile inbox error codes
     */
    public static final short CODE_ID_MOBILE_INBOX_BASE = -700;

    /*
     * global error descriptions
     */
    public static final String cDescOutOfMemory = "Out of memory";
    public static final String cDescReqIsEmpty = "Request is empty";
    public static final String cDescFailToWriteOutput = "Fail to write to ouput file";

    /**
     * Error description for no command in request
     */
    public static final String cDescNoCmdInReq = "No command in request";
    
    /**
     * Error description for duplicated command in request
     */
    public static final String cDesDuplicateCmd = "Duplicate command in request";
    
    /**
     * Error description for unknown command
     */
    public static final String cDescUnknownCmd = "Unknown command";
    
    /**
     * Error description for request parsing error
     */
    public static final String cDescReqParsingError = "Request parsing error";
    
    /**
     * Error description for unknown parameter
     */
    public static final String cDescUnknownParam = "Unknown parameter";
    
    /**
     * Error description for duplicate parameter
     */
    public static final String cDescDuplicateParam = "Duplicate parameter";
    
    /**
     * Error description for invalid parameter value
     */
    public static final String cDescInvalidParam = "Invalid parameter value";
    
    /**
     * Error description for missing required parameter
     */
    public static final String cDescParamMissing = "Missing parameter";
    
    /**
     * Error description for un-expected parameter
     */
    public static final String cDescUnexpectedParam = "Unexpected parameter";
    
    /**
     * Command ID parameter name
     */
    public static final String cCommandName = "c";
    
    /**
     * Random string to append to RESTful URL to get around browser caching
     */
    public static final String cRandom = "_";
    
    /**
     * jo must not be null. The response is always sent with HTTP 200.
     */
    public static void createSendResp(HttpServletResponse resp, JSONObject jo, 
            Date lastModified, String contentType, int maxAge) throws IOException 
    {
        createSendMessage(resp, jo.toString(), lastModified, contentType, maxAge);
    }
    
    /**
     * Forms, and sends headers specified.
     * @param resp HttpServletResponse object
     * @param lastModified Date last modified
     * @param contentType Content type, defaults to application/json when null
     * @param maxAge Left for befitting caching at client in value of seconds, 0 disables caching
     */
    public static void createSendHeaders(HttpServletResponse resp, Date lastModified, 
            String contentType, int maxAge)
    {
        resp.setStatus(HttpServletResponse.SC_OK);
        if (lastModified != null)
        {
            resp.setHeader("Last-Modified", DateTimeUtils.getGMTFormatedTime(lastModified));
        }
        // With 0 the response expires at once and no Cache-Control is sent. Any other value,
        // including a negative one, is sent as max-age, e.g. 3600 gives "max-age=3600".
        if( maxAge == 0 )
        {
            resp.setHeader("Expires", DateTimeUtils.getGMTCurrentTimeString());
        }
        else
        {
            resp.setHeader("Cache-Control", "max-age=" + String.valueOf(maxAge));
        }
        
        if (contentType == null)
        {
            // if a content type is not specified, default to JSON
            resp.setContentType("application/json");
        }
        else
        {
            resp.setContentType(contentType);
        }
        
        // set Date header
        resp.setHeader("Date", DateTimeUtils.getGMTCurrentTimeString());
    }
    
    /**
     * Forms, and sends HTTP 200 response with actual entity.
     * @param resp HttpServletResponse object
     * @param jsonContent Text to be set as entity.
     * @param lastModified Date to be set as last modified header.
     * @throws IOException
     */
    public static void createSendMessage(HttpServletResponse resp, String jsonContent, 
            Date lastModified, String contentType, int maxAge) throws IOException 
    {
        // Headers must be set before the writer is used, because they are ignored once the body
        // commits the response.
        createSendHeaders(resp, lastModified, contentType, maxAge);
        
        PrintWriter out = resp.getWriter();
        out.println(jsonContent);
        out.flush();
        // The writer is closed, so nothing more can be added to this response.
        out.close();
    }
    
    /**
     * Forms, and sends HTTP 200 response with file attachment.
     * @param resp HttpServletResponse object
     * @param istream InputStream object
     * @param lastModified Date to be set as last modified header.
     * @param contentType contents type such as image/png, image/jpeg
     * @param maxAge
     * @throws IOException
     */
    public static void createSendResp(HttpServletResponse resp, InputStream istream, 
            Date lastModified, String contentType, int maxAge) throws IOException 
    {
        createSendHeaders(resp, lastModified, contentType, maxAge);
        
        // Stream to the response.
        RespUtils.copy(istream, resp);
    }
    
    private static final int DEFAULT_BUFFER_SIZE = 8192; // 8k
    private static final int MAX_BUFFER_COUNT = 10; // elements
    /**
     * Ten 8 KB buffers shared by both copy methods. An eleventh concurrent copy blocks in getEntry
     * until another copy returns a buffer.
     */
    private static Cache<byte[]> sBufferCache = new Cache<byte[]>();
    
    static
    {
        for (int i = 0; i < MAX_BUFFER_COUNT; ++i)
            sBufferCache.addCacheEntry(new byte[DEFAULT_BUFFER_SIZE]);
    }
    
    /**
     * Copy bytes from the input stream to the response output stream and also
     * flushes output stream.  Makes use of a buffer cache to save on creating
     * large temporary arrays.
     * @param istream InputStream object
     * @param resp HttpServletResponse object
     * @throws IOException
     */
    public static void copy(InputStream istream, HttpServletResponse resp) throws IOException {
        int totalBytes = 0;
        
        // The buffer is taken before the try, so the finally only ever releases a buffer that was
        // actually checked out.
        byte[] buf = sBufferCache.getEntry();
        try {
            ServletOutputStream ostream = resp.getOutputStream();
            int bytesWritten = 0;
            while (true) {
                // The return value is the number of bytes read. Fewer than 8192 is normal, and
                // only -1 ends the loop.
                bytesWritten = istream.read(buf);
                if (bytesWritten == -1)
                    break;
                
                ostream.write(buf, 0, bytesWritten);
                totalBytes += bytesWritten;
                
                // Do a flush and update the total
                resp.flushBuffer();             
            }
            ostream.flush();
            ostream.close();
        }
        finally {
            // Releasing on failure too keeps the pool from shrinking. A lost buffer would leave
            // later callers waiting forever.
            sBufferCache.releaseEntry(buf);
        }
    }
    
    /**
     * Copy bytes from the input stream to the output stream specified and also
     * flushes output stream.  Makes use of a buffer cache to save on creating
     * large temporary arrays.
     * @param istream InputStream object
     * @param os OutputStream object
     * @throws IOException
     */
    public static void copy(InputStream istream, OutputStream os) throws IOException {
        int totalBytes = 0;
        
        byte[] buf = sBufferCache.getEntry();
        try {
            int bytesWritten = 0;
            while (true) {
                bytesWritten = istream.read(buf);
                if (bytesWritten == -1)
                    break;
                
                os.write(buf, 0, bytesWritten);
                totalBytes += bytesWritten;
            }
            os.flush();
            os.close();
        }
        finally {
            sBufferCache.releaseEntry(buf);
        }
    }
    
    /**
     * Creates JSON response object that contains error status details.
     * @param resp HttpServletResponse
     * @param codeId Error code identifier.
     * @param desc Customized description of the error
     * @param errorList List of error specific fields EAR:msg2display, Description:value
     *        The can be specific to different error scenario/type
     * @throws IOException
     */
    public static void createSendError(HttpServletResponse resp, short codeId, 
            String desc, Vector<String>[] errorList) throws IOException 
    {
        // Errors are sent as HTTP 200. The failure is reported only by the JSON "Code" field.
        resp.setStatus(HttpServletResponse.SC_OK);
        
        // With no errorList this builds, for example, {"Status":{"Code":-103,"Desc":"No command in
        // request"}}.
        StringBuilder statusDesc = new StringBuilder(100);
        
        statusDesc.append("{\"Status\":");
        statusDesc.append("{\"Code\":").append(codeId);
        statusDesc.append(",\"Desc\":").append('"').append(desc).append('"');
        statusDesc.append("}");
        
        // errorList[0] holds the keys and errorList[1] the values, paired by index. errorList[1]
        // needs at least as many items as errorList[0]. Keys ["EAR"] with values ["x"] append
        // ,"EAR":"x" after the Status object.
        if (errorList != null) {
            int size = errorList[0].size();
            for (int i = 0; i < size; i++) {
                statusDesc.append(",\"").append(errorList[0].get(i)).append("\":");
                statusDesc.append('"').append(errorList[1].get(i)).append('"');
            }
        }
        
        statusDesc.append("}");

        // set headers
        // set content type header before accessing the Writer
        resp.setContentType("application/json");
        
        PrintWriter out = resp.getWriter();
        out.println(statusDesc.toString());
        out.flush();
        out.close();
    }
    
    /**
     * Sends Not Modified status (HTTP 304) response to client.
     * @param resp HttpServletResponse
     * @throws IOException
     */
    public static void sendNoChangeResp(HttpServletResponse resp) throws IOException {
        // The 304 status is sent through sendError and carries no body.
        resp.sendError(HttpServletResponse.SC_NOT_MODIFIED);
    }

    
}
