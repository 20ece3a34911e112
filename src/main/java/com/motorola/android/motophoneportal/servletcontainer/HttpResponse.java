package com.motorola.android.motophoneportal.servletcontainer;

import com.motorola.android.motophoneportal.utility.Log;
import com.motorola.android.motophoneportal.webserver.HttpCode;
import com.motorola.android.motophoneportal.webserver.IResponseHandler;
import com.motorola.android.motophoneportal.webserver.Server;
import com.motorola.android.motophoneportal.webserver.Transaction;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * This class implements the HttpServletResponse interface for use by a servlet.
 *
 * <p>A HttpServletResponse object is sent to a servet's service method to assist
 * in the genration and setting of HTTP response headers. There are methods for
 * setting and retrieving HTTP headers. There are also methods for sending the
 * headers via and OutputStream or Writer.
 *
 */
public class HttpResponse implements HttpServletResponse {

    /** static string value used in debug logging */
    static final String TAG = "HttpResponse";

    /** instance of response object that will be used by this instance for ouput */
    Transaction mResponse = null;

    /** the output stream used to return body data to the client */
    BodyOutputStream mBos = null;

    /** the output write used to return text to the client */
    PrintWriter mPW = null;

    /** gzip output stream instance, used only if response is compressed */
    GZIPOutputStream mGOS = null;

    /** boolean value, showing whether response is closed for editing */
    boolean mIsCommitted = false;

    /**
     * Initailizes a new HttpResponse object with an initialized
     * Transaction object. The Tranaction object will be used to
     * respond to the client.
     *
     * @param trns Tranaction object.
     */
    public void init(Transaction trns) {
        mResponse = trns;
        mBos = null;
        mPW = null;
        mGOS = null;
        mIsCommitted = false;
    }

    /**
     * Returns a boolean indicating if the response
     * has been commited. A commited response has
     * already had its status code and header written.
     *
     * @return Committed
     */
    public boolean isCommitted() {
        return mIsCommitted;
    }

    /**
     * Add the specified Cookie to the response.
     * This method can be called multiple times to set more than one cookie.
     *
     * @param cookie Cookie.
     */
    public void addCookie(Cookie cookie) {
        //TODO implement addCookie
    }

    /**
     * Add a response header with the given name and date value.
     * This method allows response headers to have multiple values.
     *
     * @param name String name of header.
     * @param value Long value of header.
     */
    public void addDateHeader(String name, long value) {
        Date d = new Date(value);
        mResponse.addHeader(name, Server.getTimeString(d));
    }

    /**
     * Add a response header with the given name and value.
     *
     * <p>This method allows response headers to have multiple values.
     *
     * @param name String name of header.
     * @param value String value of header.
     */
    public void addHeader(String name, String value) {
        mResponse.addHeader(name, value);
    }

    /**
     * Add a response header with the given name and integer value.
     *
     * <p>Any existing header with the same name is replaced.
     *
     * @param name String name of header.
     * @param value Integer value of header.
     */
    public void addIntHeader(String name, int value) {
        new String();
        String cl = String.valueOf(value);

        if (mResponse.getHeaders().hasHeader(name)) {
            mResponse.getHeaders().removeHeader(name);
        }
        mResponse.addHeader(name, cl);
    }

    /**
     * Return a boolean indicating whether the named response header has already been set.
     *
     * @param name String header name.
     * @return True if the named response header has already been set; false otherwise.
     */
    public boolean containsHeader(String name) {
        return mResponse.getHeaders().hasHeader(name);
    }

    /**
     * Encode an URL for use in the sendRedirect method.
     *
     * <p>Not implemented, always returns null.
     *
     * @return String
     */
    public String encodeRedirectURL(String url) {
        return null;
    }

    /**
     * Encode an URL for use in the sendRedirect method.
     *
     * <p>Not implemented, always returns null.
     *
     * @deprecated Use encodeRedirectURL instead.
     * @return String
     */
    public String encodeRedirectUrl(String url) {
        return null;
    }

    /**
     * Encode an URL for use in the service method.
     *
     * <p>Not implemented, always returns null.
     *
     * @return String
     */
    public String encodeURL(String url) {
        return null;
    }

    /**
     * Encode an URL for use in the service method.
     *
     * <p>Not implemented, always returns null.
     *
     * @deprecated Use encodeURL instead.
     * @return String
     */
    public String encodeUrl(String url) {
        return null;
    }

    /**
     * Send an error response to the client using the specified status code.
     *
     * @param statuscode Integer status Code.
     * @exception IOException if an i/o error occures interacting with the client.
     */
    public void sendError(int statuscode) throws IOException {
        IResponseHandler.sendError(mResponse, HttpCode.code(statuscode));
    }

    /**
     * Send an error response to the client using the specified status code and a message string.
     *
     * @param statuscode - integer status code to send.
     * @param message - messeage string to print iwithin the error response.
     * @exception IOException if an i/o error occures interacting with the client.
     */
    public void sendError(int statuscode, String message) throws IOException {
        IResponseHandler.sendError(mResponse, HttpCode.code(statuscode), message);
    }

    /**
     * Send a re-direct response to the client using the specified re-direc URL.
     *
     * <p>A temporary redirect status code will be returned.
     *
     * @param location String URL to re-direct to, relative URLs are not currently supported.
     * @exception IOException if an i/o error occures interacting with the client.
     */
    public void sendRedirect(String location) throws IOException {
        IResponseHandler.sendRedirect(mResponse, location, HttpCode.TEMPORARY_REDIRECT);

    }

    /**
     * Set a response header with the given name and date value.
     *
     * <p>If the header was already set it will be replaced.
     *
     * @param name String header name.
     * @param value Long date value.
     */
    public void setDateHeader(String name, long value) {
        Date d = new Date(value);

        if (mResponse.getHeaders().hasHeader(name)) {
            mResponse.getHeaders().removeHeader(name);
        }

        mResponse.addHeader(name, Server.getTimeString(d));
    }

    /**
     * Set a response header with the given name and value.
     *
     * <p>If the header was already set it will be replaced.
     *
     * @param name String header name.
     * @param value String value.
     */
    public void setHeader(String name, String value) {
        if (mResponse.getHeaders().hasHeader(name)) {
            mResponse.getHeaders().removeHeader(name);
        }

        mResponse.addHeader(name, value);
    }

    /**
     * Set a response header with the given name and integer value.
     *
     * <p>If the header was already set it will be replaced.
     *
     * @param name String header name.
     * @param value Integer value.
     */
    public void setIntHeader(String name, int value) {
        new String();
        String cl = String.valueOf(value);

        if (mResponse.getHeaders().hasHeader(name)) {
            mResponse.getHeaders().removeHeader(name);
        }
        mResponse.addHeader(name, cl);
    }

    /**
     * Set the status code for this response.
     *
     * @param statusCode Integer status code to return.
     */
    public void setStatus(int statusCode) {
        mResponse.setHttpStatusCode(HttpCode.code(statusCode));
    }

    /**
     * Set the status code for this response. The message is ignored.
     *
     * @param  statusCode Integer status code to return.
     * @param  message String Message string (unused).
     * @deprecated Use sendError instead.
     */
    public void setStatus(int statusCode, String message) {
        mResponse.setHttpStatusCode(HttpCode.code(statusCode));
    }

    /**
     * Flush any text written through the writer and, if the response has
     * not been commited yet, send the status and headers using chunked
     * transfer encoding.
     *
     * @exception IOException if an error occures interacting with the client.
     */
    public void flushBuffer() throws IOException {
        Log.v(TAG, "flushBuffer");
        if (mPW != null) {
            mPW.flush();
        }
        if (!mIsCommitted) {
            mResponse.setTransferEncoding(true);
            setHeader("TRANSFER-ENCODING", "chunked");
            mResponse.setChunkTerminate(false);
            IResponseHandler.sendResponseStatic(mResponse);
            mIsCommitted = true;
        }
    }

    /**
     * Return the character encoding used for the response body.
     *
     * @return String Character encoding used..
     */
    public String getCharacterEncoding() {
        return null;
    }

    /**
     * Return a ServletOutputStream that allows binary data
     * to be written to the response body.
     *
     * @return ServletOutputStream
     * @exception IOException if an error occures interacting with the client.
     */
    public ServletOutputStream getOutputStream() throws IOException {
        if (mPW != null) {
            throw new IOException("Writer all ready in use");
        }

        if (mBos == null) {
            if (!mIsCommitted) {
                mResponse.setTransferEncoding(true);
                setHeader("TRANSFER-ENCODING", "chunked");
                mResponse.setChunkTerminate(false);
                IResponseHandler.sendHeadersStatic(mResponse);
                mIsCommitted = true;
            }

            mBos = new BodyOutputStream(mResponse.getDataOutputStream());
        }

        return mBos;
    }

    /**
     * Return a PrinterWriter object used to write text to the response body.
     *
     * <p>The text is encoded with the platform default character set.
     *
     * @return PrinterWriter object used to write text to the response body.
     * @exception IOException if an error occures interacting with the client.
     */
    public PrintWriter getWriter() throws IOException {
        if (mPW == null) {
            if (mBos != null) {
                throw new IOException("Output stream all ready in use");
            }

            if (!mIsCommitted) {
                mResponse.setTransferEncoding(true);
                setHeader("TRANSFER-ENCODING", "chunked");
                mResponse.setChunkTerminate(false);
                IResponseHandler.sendHeadersStatic(mResponse);
                mIsCommitted = true;
            }

            mBos = new BodyOutputStream(mResponse.getDataOutputStream());
            mPW = new PrintWriter(mBos);
        }

        return mPW;
    }

    /**
     * Set the content length of the response body.
     *
     * <p>This method is used to set  the HTTPHeader Content-Length .
     */
    public void setContentLength(int length) {
        new String();
        String cl = String.valueOf(length);

        if (mResponse.getHeaders().hasHeader("CONTENT-LENGTH")) {
            mResponse.getHeaders().removeHeader("CONTENT-LENGTH");
        }

        mResponse.addHeader("CONTENT-LENGTH", cl);
    }

    /**
     * Set the contents MIME content type of the response sent to the client.
     *
     * @param type String MMIME content type.
     */
    public void setContentType(String type) {
        if (mResponse.getHeaders().hasHeader("CONTENT-TYPE")) {
            mResponse.getHeaders().removeHeader("CONTENT-TYPE");
        }

        mResponse.addHeader("CONTENT-TYPE", type);
    }

    /**
     * Configures the response buffer size. Not implemented, does nothing.
     *
     * @param size Integer buffer size in bytes.
     */
    public void setBufferSize(int size) {
        //TODO implement setBufferSize
    }

    /**
     * Clear the response buffer, the status code and headers.
     * Not implemented, does nothing.
     */
    public void reset() {
        //TODO implement reset
    }

    /**
     * Clear the response buffer. Not implemented, does nothing.
     */
    public void resetBuffer() {
        //TODO implement resetBuffer
    }

    /**
     * Set the language to use when returning data to client.
     * Not implemented, does nothing.
     *
     * @param locale Locale object indicating the preffered language.
     */
    public void setLocale(Locale locale) {
        //TODO use setLocale
    }

    /**
     * Set the character set used to encode the response to the client.
     * Not implemented, does nothing.
     *
     * @param charset Character set to be used for encoding.
     */
    public void setCharacterEncoding(String charset) {
        //TODO implement setCharacterEncoding
    }

    /**
     * getContentType - Return the MIME content type of the response
     * body. Not implemented, null is always returned.
     *
     * @return String Content type of the response body.
     */
    public String getContentType() {
        return null;
    }

    /**
     * @return Locale set for the response body.
     */
    public Locale getLocale() {
        // TODO use getLocale
        return null;
    }

    /**
     * Return the size of the response buffer.
     *
     * @return The buffer size of the response.
     */
    public int getBufferSize() {
        // TODO use getBufferSize
        return 0;
    }
}
