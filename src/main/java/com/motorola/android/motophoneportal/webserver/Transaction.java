package com.motorola.android.motophoneportal.webserver;

import android.net.Uri;

import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.io.PushbackInputStream;

import javax.net.ssl.SSLSession;
import javax.servlet.http.Cookie;

/**
 * The Class Transaction is the super class that is used to represent
 * both the request sent by the client and the response sent by the server.
 */
public class Transaction {

    // Static -------------------------------------------------------------------------------------
    /** The Constant TAG. */
    static final String TAG = "Request: ";

    // Members ------------------------------------------------------------------------------------
    /** The m http version major. */
    private int m_httpVersionMajor = 1;

    /** The m http version minor. */
    private int m_httpVersionMinor = 1;

    /** The m headers the headers received by the server. */
    private Headers m_headers;

    /** The m keep alive. */
    private boolean m_keepAlive = true;

    /** The m request type. */
    private RequestType m_requestType = RequestType.UNKNOWN;

    /** The m uri. */
    private Uri m_URI = null;

    /** The m response. */
    private Transaction m_response = null;

    /** The m cookies. */
    private Cookie[] m_cookies = null;

    /** The m flash request policy. */
    private boolean m_flashRequestPolicy = false;

    /** The m session. */
    private Session m_session = null;

    /** The m request. */
    private Transaction m_request = null;

    /** The m http status code. */
    private HttpCode m_httpStatus = HttpCode.OK;

    /** The m begin range. */
    private int m_beginRange = 0;

    /** The m end range. */
    private int m_endRange = 0;

    /** The m file flag. */
    private boolean m_FileFlag = false;

    /** The m absolute file path. */
    private String m_AbsFilePath = null;

    /** The m last modified. */
    private long m_LastModified = 0;

    /** The m request header array. */
    private byte[] m_requestHeaderArray = null;

    /** The m body print writer. */
    private PrintWriter m_bodyPrintWriter = null;

    /** The m pis. */
    private PushbackInputStream m_pis = null;

    /** The m dos. */
    private DataOutputStream m_dos = null;

    /** The m ssl session. */
    private SSLSession m_sslSession = null;

    /** If this is a response then this flags indicates
     * whether default headers have been set.
     */
    private boolean m_defaultHeaderFlag = false;

    /** This flag will be set to true of the response headers have been sent. */
    private boolean m_responseSent = false;

    /** This flag will be set when the there is a chunked transfer encoding. */
    private boolean m_transferEncoding = false;

    /** This flag will be set to false if a termination of chunked data is still required. */
    private boolean m_chunkTerminate = true;

    // Constructor --------------------------------------------------------------------------------
    /**
     * Instantiates a new transaction.
     */
    Transaction() {
        // The Headers instance is created once and lives for the whole transaction, since clear()
        // only empties it.
        m_headers = new Headers();
    }

    // Accessors
    /**
     * Gets the http major ver.
     *
     * @return the http major ver
     */
    public int getHttpMajorVer() {
        return m_httpVersionMajor;
    }

    /**
     * Sets the http major ver.
     *
     * @param ver the new http major ver
     */
    public void setHttpMajorVer(int ver) {
        m_httpVersionMajor = ver;
    }

    /**
     * Gets the http minor ver.
     *
     * @return the http minor ver
     */
    public int getHttpMinorVer() {
        return m_httpVersionMinor;
    }

    /**
     * Sets the http minor ver.
     *
     * @param ver the new http minor ver
     */
    public void setHttpMinorVer(int ver) {
        m_httpVersionMinor = ver;
    }

    /**
     * Returns the headers.
     *
     * @return the headers
     */
    public Headers getHeaders() {
        return m_headers;
    }

    /**
     * Adds the header.
     *
     * @param header the header
     * @param value the value
     */
    public void addHeader(String header, String value) {
        m_headers.addHeader(header, value);
    }

    public void removeHeader(String header) {
        m_headers.removeHeader(header);
    }

    /**
     * Gets the keep alive.
     *
     * @return the keep alive
     */
    public boolean getKeepAlive() {
        return m_keepAlive;
    }

    /**
     * Set the Keep Alive switch for the connection.
     *
     * @param ka set to true to keep the connection alive, false otherwise.
     */
    public void setKeepAlive(boolean ka) {
        // The default is true, matching the HTTP/1.1 default version set on the fields.
        m_keepAlive = ka;
    }

    /**
     * Gets the request type.
     *
     * @return the request type
     */
    public RequestType getRequestType() {
        return m_requestType;
    }

    /**
     * Sets the request type.
     *
     * @param rt the request type.
     */
    public void setRequestType(RequestType rt) {
        m_requestType = rt;
    }

    /**
     * Gets the uri.
     *
     * @return the uri
     */
    public Uri getUri() {
        return m_URI;
    }

    /**
     * Sets the uri.
     *
     * @param u the URI string
     */
    public void setUri(String u) {
        // Uri.parse does not validate its input, so a malformed string gives no exception here.
        m_URI = Uri.parse(u);
    }

    /**
     * Returns a reference to the response object.
     *
     * @return the response
     */
    public Transaction getResponse() {
        return m_response;
    }

    /**
     * Sets the 1 to 1 relationship between the request and the response.
     *
     * @param r the new response
     */
    public void setResponse(Transaction r) {
        // This links both directions. Passing null clears only this side, so the previous response
        // keeps pointing back at this request.
        m_response = r;
        if (r != null)
            m_response.setRequest(this);
    }

    /**
     * Sets the request header array.
     *
     * @param rha the new request header array
     */
    public void setRequestHeaderArray(byte[] rha) {
        // The array is stored by reference, not copied.
        m_requestHeaderArray = rha;
    }

    /**
     * Gets the request header array.
     *
     * @return the request header array
     */
    public byte[] getRequestHeaderArray() {
        return m_requestHeaderArray;
    }

    /**
     * Sets the cookies.
     *
     * @param cookies the cookies
     */
    public void setCookies(Cookie[] cookies) {
        // The array is stored by reference, not copied.
        m_cookies = cookies;
    }

    /**
     * Gets the cookies.
     *
     * @return the cookies
     */
    public Cookie[] getCookies() {
        return m_cookies;
    }

    /**
     * Flash request policy.
     *
     * @return true, if successful
     */
    public boolean flashRequestPolicy() {
        return m_flashRequestPolicy;
    }

    /**
     * Sets the flash request policy.
     *
     * @param value the new flash request policy
     */
    public void setFlashRequestPolicy(boolean value) {
        m_flashRequestPolicy = value;
    }

    /**
     * Gets the session.
     *
     * @return the session
     */
    public Session getSession() {
        return m_session;
    }

    /**
     * Sets the session.
     *
     * @param ses the new session
     */
    public void setSession(Session ses) {
        m_session = ses;
    }

    /**
     * Returns the request Transaction between a response and the request sent by the client.
     *
     * @return the request
     */
    public Transaction getRequest() {
        return m_request;
    }

    /**
     * Sets the 1 to 1 relationship between the request and the response.
     *
     * @param r the new request
     */
    public void setRequest(Transaction r) {
        m_request = r;
    }

    /**
     * Gets the http status code.
     *
     * @return the http status code
     */
    public HttpCode getHttpStatusCode() {
        return m_httpStatus;
    }

    /**
     * Sets the http status code.
     *
     * @param code the new http status code
     */
    public void setHttpStatusCode(HttpCode code) {
        m_httpStatus = code;
    }

    /**
     * Gets the begin range.
     *
     * @return the begin range
     */
    public int getBeginRange() {
        return m_beginRange;
    }

    /**
     * Sets the begin range.
     *
     * @param br the new begin range
     */
    public void setBeginRange(int br) {
        m_beginRange = br;
    }

    /**
     * Gets the end range.
     *
     * @return the end range
     */
    public int getEndRange() {
        return m_endRange;
    }

    /**
     * Sets the end range.
     *
     * @param er the new end range
     */
    public void setEndRange(int er) {
        m_endRange = er;
    }

    /**
     * Gets the file flag.
     *
     * @return the file flag
     */
    public boolean getFileFlag() {
        return m_FileFlag;
    }

    /**
     * Sets the file flag.
     *
     * @param ff the new file flag
     */
    public void setFileFlag(boolean ff) {
        m_FileFlag = ff;
    }

    /**
     * Gets the absolute file path.
     *
     * @return the absolute file path
     */
    public String getAbsoluteFilePath() {
        return m_AbsFilePath;
    }

    /**
     * Sets the absolute file path.
     *
     * @param fp the new absolute file path
     */
    public void setAbsoluteFilePath(String fp) {
        m_AbsFilePath = fp;
    }

    /**
     * Sets the last modified time.
     *
     * @param time the new last modified
     */
    public void setLastModified(long time) {
        m_LastModified = time;
    }

    /**
     * Gets the last modified time.
     *
     * @return when the file was last modified.
     */
    public long getLastModified() {
        return m_LastModified;
    }

    /**
     * Checks whether a body print writer has been created.
     *
     * @return true, if successful
     */
    public boolean hasBodyPrintWriter() {

        // This becomes true only after getBodyPrintWriter has returned a writer, and false again
        // after clear().
        return (m_bodyPrintWriter != null);
    }

    /**
     * Gets the body print writer.
     *
     * @return the body print writer
     */
    public PrintWriter getBodyPrintWriter() {
        // Each call wraps m_dos in a new PrintWriter and replaces the previous one. PrintWriter
        // buffers, so text written through an earlier writer must be flushed before another is
        // obtained. With no output stream set, the result is null and hasBodyPrintWriter stays
        // unchanged.
        if (m_dos == null) {
            return null;
        }
        m_bodyPrintWriter = new PrintWriter(m_dos);

        return m_bodyPrintWriter;
    }

    /**
     * Sets the input stream.
     *
     * @param pis the new input stream
     */
    public void setInputStream(PushbackInputStream pis) {
        m_pis = pis;
    }

    /**
     * Sets the data output stream.
     *
     * @param dos the new data output stream
     */
    public void setDataOutputStream(DataOutputStream dos) {
        m_dos = dos;
    }

    /**
     * Gets the input stream.
     *
     * @return the input stream
     */
    public PushbackInputStream getInputStream() {
        return m_pis;
    }

    /**
     * Gets the data output stream.
     *
     * @return the data output stream
     */
    public DataOutputStream getDataOutputStream() {
        return m_dos;
    }

    /**
     * Sets the SSL Session. Will be valid only for SSL connections.
     *
     * @param ses the new sSL session
     */
    public void setSSLSession(SSLSession ses) {
        m_sslSession = ses;
    }

    /**
     * Gets the sSL session will be valid only for SSL connections.
     *
     * @return the sSL session
     */
    public SSLSession getSSLSession() {
        return m_sslSession;
    }

    /**
     * Used to indicate that the headers are the default headers for a Response.
     *
     * @param flag true if the headers are the default headers.
     */
    public void setDefaultHeaderFlag(boolean flag) {
        m_defaultHeaderFlag = flag;
    }

    /**
     * Default Header flag.
     *
     * @return true if the headers are the default headers for this transaction.
     */
    public boolean defaultHeaderFlag() {
        return m_defaultHeaderFlag;
    }

    public boolean getResponseSent() {
        return m_responseSent;
    }

    public void setResponseSent(boolean val) {
        m_responseSent = val;
    }

    /**
     * Tells the connection to use chunked transfer encoding.
     *
     * @param val see flag description above.
     */
    public void setTransferEncoding(boolean val) {
        // When true, the body is sent with chunked transfer encoding, and chunkTerminate tracks
        // whether the final chunk is still owed.
        m_transferEncoding = val;
    }

    /**
     * Gets the tranfer encoding flag.
     *
     * @return the tranfer encoding flag. True for chunked transfer used.
     */
    public boolean transferEncoding() {
        return m_transferEncoding;
    }

    /**
     * Sets the chunk terminate flag.
     *
     * @param val the new chunk terminate flag
     */
    public void setChunkTerminate(boolean val) {
        // False means the chunked body still needs its terminating chunk. The default true means
        // nothing is pending.
        m_chunkTerminate = val;
    }

    /**
     * Chunk terminate.
     *
     * @return the chunk terminate flag.
     */
    public boolean chunkTerminate() {
        return m_chunkTerminate;
    }

    /**
     * Destroys the object and all of it internal reference.
     */
    public void destroy() {
        // This drops the response link and the stream and SSL references as well as everything
        // clear() resets, so the object must not be reused for I/O afterwards.
        clear();
        m_response = null;
        m_pis = null;
        m_dos = null;
        m_sslSession = null;
    }

    /**
     * Clears the transaction in order to reuse it.
     */
    public void clear() {
        // These are the same defaults as the field initializers, so a cleared transaction behaves
        // like a new one. The response link, streams and SSL session are kept, so the object can
        // serve the next request on the same connection.
        m_httpVersionMajor = 1;
        m_httpVersionMinor = 1;
        // The Headers object is emptied, not replaced, so references obtained from getHeaders stay
        // valid.
        m_headers.clear();
        m_keepAlive = true;
        m_requestType = RequestType.UNKNOWN;
        m_URI = null;
        m_cookies = null;
        m_flashRequestPolicy = false;
        m_session = null;
        m_httpStatus = HttpCode.OK;
        m_beginRange = 0;
        m_endRange = 0;
        m_FileFlag = false;
        m_AbsFilePath = null;
        m_LastModified = 0;
        m_requestHeaderArray = null;
        // Only the reference is dropped. Anything still buffered in that writer is not flushed
        // here.
        m_bodyPrintWriter = null;
        m_defaultHeaderFlag = false;
        m_responseSent = false;
        m_transferEncoding = false;
        m_chunkTerminate = true;
    }
}
