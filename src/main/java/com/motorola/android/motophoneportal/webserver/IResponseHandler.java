/*
 * Base for handlers that build HTTP responses and write them to a Transaction's DataOutputStream.
 * Subclasses supply init, destroy, canHandleRequest and processResponse; handleRequest runs
 * processResponse, then sends headers and body unless the subclass already did. Static helpers
 * send status-only replies, errors and redirects, add Date, Server and caching headers once per
 * response, and write the status line and header block. Byte buffers and header StringBuilders are
 * borrowed from static pools, filled by the first handler constructed, and returned after use.
 */
package com.motorola.android.motophoneportal.webserver;

import android.content.Context;
import android.net.Uri;

import com.motorola.android.motophoneportal.androidui.R;
import com.motorola.android.motophoneportal.utility.Cache;
import com.motorola.android.motophoneportal.utility.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Map;

public abstract class IResponseHandler  
{
    private static final String       TAG                     = "IResponseHandler";
     
    /**
     * Number of byte buffers, and separately of header builders, each pool starts with.
     */
    protected static final int        MAX_BUFFER_CNT          = 10;
    protected static final int        MAX_HEADER_BUILDER_SIZE = 1024;
    
    public static Context             mContext                = null;  
    
    /**
     * CRLF, and the zero-length last chunk followed by CRLF CRLF: the byte sequences HTTP chunked
     * transfer coding puts between chunks and after the last one.
     */
    public static final byte[]        CHUNK_SEP               =  {'\r', '\n'}; 
    public static final byte[]        CHUNK_TERMINATOR        =  {'0', '\r', '\n', '\r', '\n'}; 
    
    /**
     * These pools are shared by every subclass and read by the static helpers. A handler must
     * therefore be constructed before addCacheControl or copy is called.
     */
    protected static Cache<byte[]>        mBufferCache        = null;      
    protected static Cache<StringBuilder> mHeaderBuilderCache = null;
        
    
    public IResponseHandler() 
    {
        int   i;
        
        // The null checks make later constructors reuse the existing pools instead of adding more
        // entries.
        if (mBufferCache == null) 
        {
            mBufferCache = new Cache<byte[]>();
            for (i = 0; i < MAX_BUFFER_CNT; i++) 
                mBufferCache.addCacheEntry(new byte[Server.mDefaultBufferSize]);  
        }
        
        if (mHeaderBuilderCache == null) 
        {
            mHeaderBuilderCache = new Cache<StringBuilder>();
            for (i = 0; i < MAX_BUFFER_CNT; i++) 
                mHeaderBuilderCache.addCacheEntry(new StringBuilder(MAX_HEADER_BUILDER_SIZE));
        }
    }
      


    public abstract void init() ;
    
    public abstract void destroy();
    
    public abstract boolean canHandleRequest(Transaction request);
    
    public abstract void processResponse(Transaction request) 
        throws UnsupportedOperationException, IOException ;
    
  
    /**
     * An IOException is logged and switches keep-alive off instead of propagating.
     * UnsupportedOperationException is not caught and reaches the caller.
     */
    public void handleRequest(Transaction request) 
    {
        Transaction response = request.getResponse();
        
        try 
        {
            processResponse(request);
            
            if (! response.getResponseSent()) 
                sendResponse(response);
        }
        catch(IOException ioe) 
        {  
            Log.e(TAG, ioe.toString());
            response.setKeepAlive(false);
        }
    }
   
    
    /**
     * Sends a status with an empty body. Content-Length is 0 and Transfer-Encoding is removed, so
     * the client frames the reply by length. Default headers are added without any cache headers.
     * The two-argument sendError takes the same steps.
     */
    public static void sendMessage(Transaction response, HttpCode status) 
        throws IOException 
    {
        response.setHttpStatusCode(status);
        response.addHeader(Headers.CONTENT_LENGTH, "0");            
        response.removeHeader(Headers.TRANSFER_ENCODING);
            
        addDefaultResponseHeaders(response, false, false);
        response.setFileFlag(false);           
        
        sendResponseStatic(response);
        return;        
    }
     
    
    public static void sendError(Transaction response, HttpCode err) 
        throws IOException 
    {        
        response.setHttpStatusCode(err);
        response.addHeader(Headers.CONTENT_LENGTH, "0");        
        response.removeHeader(Headers.TRANSFER_ENCODING);
 
        addDefaultResponseHeaders(response, false, false);
        response.setFileFlag(false);           
        
        sendResponseStatic(response);
        return;        
    }    
    
    
    public static void sendError(Transaction response, HttpCode err, String message) 
        throws IOException 
    {        
        // Content-Length counts encoded bytes, not characters: "Not found" is 9, while "é" alone
        // is 2.
        byte[] body = message.getBytes("UTF-8");
        response.setHttpStatusCode(err);
        response.addHeader(Headers.CONTENT_LENGTH, String.valueOf(body.length));      
        response.removeHeader(Headers.TRANSFER_ENCODING);
 
        addDefaultResponseHeaders(response, false, false);
        response.setFileFlag(false);           
        
        // The headers must go out before the message; the stream stays open for keep-alive.
        sendHeadersStatic(response);
        response.getDataOutputStream().write(body);
        response.getDataOutputStream().flush();
        return;        
    }  
    
    
    public static void sendRedirect(Transaction response, String relativeUri, HttpCode redirectCode) 
        throws IOException 
    {
        String  host = null;
        Transaction request = response.getRequest();
        
        Uri location;

        if(request.getHeaders().hasHeader(Headers.HOST)) 
            host = request.getHeaders().getHeaderValue(Headers.HOST)[0];

        if(host != null) 
        {
            Uri.Builder ub = new Uri.Builder();
            
            ub.path(relativeUri);
            
            if (response.getRequest().getSSLSession() != null)
                ub.scheme("https");
            else
                ub.scheme("http");
            ub.encodedAuthority(host);
            
            location = ub.build();
            
        }
        else 
            location = Uri.parse(relativeUri);
        
        sendRedirect(response, location, redirectCode);      
    }    
    
    
    public static void sendRedirect(Transaction response, Uri newLoc, HttpCode redirectCode) 
        throws IOException 
    {
        // Location, status and a zero length all go out together in sendResponseStatic, with no
        // body.
        response.addHeader(Headers.LOCATION, newLoc.toString());
        response.setHttpStatusCode(redirectCode);
        response.addHeader(Headers.CONTENT_LENGTH, "0");            
        response.removeHeader(Headers.TRANSFER_ENCODING);
        addDefaultResponseHeaders(response, false, false);
        response.setFileFlag(false);
        
        sendResponseStatic(response);        
    }
    
    
    public static void addDefaultResponseHeaders(Transaction response, boolean cacheable, boolean cacheExpires) 
    {
        // The flag makes this idempotent, so a second call adds no second Date or Server header.
        if(!response.defaultHeaderFlag()) 
        { 
            String cc = ServerProperties.getPropertyAsString(R.string.CONTENT_CACHE_DELTA);
            int    exp = ServerProperties.getPropertyAsInt(R.string.CONTENT_EXPIRES_DELTA);
            
            response.addHeader(Headers.DATE, Server.getCurrentTimeString());
            response.addHeader(Headers.SERVER, Server.getServerVersionString()); 
            
            // Cache headers go only on responses below 300 or on 304 Not Modified. Cache-Control
            // requires a cacheable response whose file path ends in ".html" and a configured cache
            // property, and it is always "no-cache, public".
            if (response.getHttpStatusCode().code() < 300 || response.getHttpStatusCode() == HttpCode.NOT_MODIFIED) 
            {
                if (cc != null && cacheable && response.getAbsoluteFilePath() != null
                        && response.getAbsoluteFilePath().endsWith(".html")) 
                {
                    addCacheControl(response, -1, true, false, true);
                }
    
                // Expires is set the configured number of days ahead; a property of 0 turns it
                // off.
                if (exp != 0 && cacheExpires) 
                    addExpires(response, exp);
            }
                
            response.setDefaultHeaderFlag(true);
        }   
    }
    
    
    /**
     * Joins the chosen directives with ", " in a fixed order: max-age, no-cache, no-store, public.
     * A negative maxAge leaves out max-age. Example: (3600, false, true, false) gives
     * "max-age=3600, no-store".
     */
    public static void addCacheControl(Transaction response, 
                                      int maxAge, 
                                      boolean noCache,
                                      boolean noStore,
                                      boolean publicCache) 
    {
        StringBuilder sb = mHeaderBuilderCache.getEntry();
        
        try 
        {    
            if (maxAge >= 0) 
                sb.append("max-age=").append(maxAge);
                
            if (noCache) 
            {
                if (sb.length() > 0) 
                    sb.append(", ");
                sb.append("no-cache");
            }
                
            if (noStore) 
            {
                if (sb.length() > 0) 
                   sb.append(", ");
                sb.append("no-store");
            }
                
            if (publicCache) 
            {
                if (sb.length() > 0) 
                    sb.append(", ");
                sb.append("public");
            }
            
            response.addHeader(Headers.CACHE_CONTROL, sb.toString());
        }
        finally 
        {
            // The builder is emptied and returned to the pool even if addHeader throws, so the
            // next borrower starts from an empty builder.
            sb.setLength(0);
            sb.ensureCapacity(MAX_HEADER_BUILDER_SIZE);
            mHeaderBuilderCache.releaseEntry(sb);
        }
    }     
    
    
    /**
     * delta counts days from now: 0 stamps the current time, 2 stamps two days ahead, and a
     * negative delta adds no header.
     */
    static void addExpires(Transaction response, int delta)     
    {
        if (delta >= 0) 
        {
            Calendar cal = Calendar.getInstance();
    
            if (delta > 0)
                cal.add(Calendar.DATE, delta);
            
            response.addHeader(Headers.EXPIRES, Server.getTimeString(cal.getTime()));
        }
    }        
    
    
    public static void sendResponseStatic(Transaction response) 
        throws IOException 
    {  
        try 
        {
            sendHeadersStatic(response);      
            sendBodyStatic(response);            
        }
        catch(IOException ioe) 
        {
            Log.e(TAG, "SendBody excpetion:" + ioe.getMessage());
            throw ioe;
        }
    }


    public static void sendHeadersStatic(Transaction response)
        throws IOException 
    {
        DataOutputStream dos = response.getDataOutputStream();
        
        try 
        {
            // The response is marked sent before any byte is written, so a write that fails
            // partway still stops handleRequest from sending a second response.
            response.setResponseSent(true);
            
            // Status line, e.g. "HTTP/1.1 404 " followed by the code's message and CRLF.
            dos.writeBytes("HTTP/");
            dos.writeBytes(String.valueOf(response.getHttpMajorVer()));
            dos.writeByte('.');
            dos.writeBytes(String.valueOf(response.getHttpMinorVer()));
            dos.writeByte(' ');
            dos.writeBytes(String.valueOf(response.getHttpStatusCode().code()));
            dos.writeByte(' ');
            dos.writeBytes(response.getHttpStatusCode().message());
            
            dos.writeBytes("\r\n");
                
            // Each value of a multi-valued header goes on its own "NAME: value" line, with names
            // upper-cased as stored. writeBytes keeps only the low byte of each char, so values
            // must be single-byte text.
            for(Map.Entry<String, String[]> entry : response.getHeaders().getHeaderMap().entrySet()) 
            {
                String[] vals = entry.getValue();
                for(int i = 0; i < vals.length; i++) 
                {
                    dos.writeBytes(entry.getKey());
                    dos.writeBytes(": ");
                    dos.writeBytes(vals[i]);
                    dos.writeBytes("\r\n");
                }
            }  
            
            // The empty line ends the header block; any body follows directly after it.
            dos.writeBytes("\r\n");
            
            dos.flush();                  
        }        
        catch(IOException e) 
        {
            Log.e(TAG, "Error sending headers: " + e.toString());
            throw e;
        }        
    }
    
    
    /**
     * Only flushes, so any body must already be on the stream.
     */
    public static void sendBodyStatic(Transaction response) 
        throws IOException 
    {  
        DataOutputStream dos = response.getDataOutputStream();
        dos.flush();  
    } 
    

    /**
     * Instance counterpart of sendResponseStatic that sends the body through sendBody, which
     * subclasses can override to write their own content after the headers.
     */
    public void sendResponse(Transaction response) 
        throws IOException 
    {  
        try 
        {
            sendHeadersStatic(response);      
            sendBody(response);            
        }
        catch(IOException ioe) 
        {
            Log.e(TAG, "SendBody excpetion:" + ioe.getMessage());
            throw ioe;
        }
    }
    
    
    public void sendBody(Transaction response) 
        throws IOException 
    {  
        sendBodyStatic(response);
    } 
    
    
    /**
     * Streams all of is into os through a pooled buffer of Server.mDefaultBufferSize bytes until
     * read returns -1, then flushes; neither stream is closed. The buffer goes back to the pool in
     * finally, even when a read or write throws.
     */
    public static void copy(InputStream is, OutputStream os)
        throws IOException 
    {      
        int nRead;
        byte[] buffer  = null;
        int  totalLength = 0;
        
        try 
        {
            buffer = mBufferCache.getEntry();
                
            while (true) 
            {
                nRead = is.read(buffer);
                    
                if (nRead < 0) 
                    break;
                
                os.write(buffer, 0, nRead);
                totalLength += nRead;
            }
            os.flush();
        }
        finally
        {
            mBufferCache.releaseEntry(buffer);
        }
    }
}
