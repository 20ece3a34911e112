package com.motorola.android.motophoneportal.servletcontainer;

import android.net.Uri;

import com.motorola.android.motophoneportal.utility.Log;
import com.motorola.android.motophoneportal.utility.Streams;
import com.motorola.android.motophoneportal.webserver.RequestType;
import com.motorola.android.motophoneportal.webserver.Server;
import com.motorola.android.motophoneportal.webserver.Transaction;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * HttpServletRequest implementaion that supports servlets.
 *
 * This class passes parameters to a servlet and provides
 * all the HTTP request information from a client.  There
 * are methods for parsing and returning form data and HTTP
 * headers, along with an InputStream for reading body data.
 *
 */
public class HttpRequest implements HttpServletRequest {

    /** Static string value used in debug logging */
    private static final String TAG = "HttpRequest";

    /** Form submission content type constant */
    private static final String mFORM_URLENCODED = "application/x-www-form-urlencoded";

    /** transaction reference passed into init method */
    private Transaction mTransaction = null;

    /** Hashtable used to store a list of key/value string pairs used by servlets for form parsing */
    private Hashtable<String, String[]> mParameters = new Hashtable<String, String[]>();

    /** The InputStream object used to read POST body data */
    private BodyInputStream mBis = null;

    /** An object used to read POST body data */
    private BufferedReader mBR = null;

    /** Session object managed by the servlet.
     @see javax.servlet.http.HttpSession
     */
    private HttpSession mSession = null;

    /**
     * Initializes the object.
     *
     * <p>Takes an HTTP transaction and initializes
     * required objects and state.
     *
     * @param trns The Tranaction object used to create the HttpRequest object.
     */
    public void init(Transaction trns) {
        mTransaction = trns;
        mBis = new BodyInputStream(mTransaction.getInputStream());
        mBR = null;
        mSession = null;
        mParameters.clear();

        parseParameters();
    }

    /**
     * Parse the query string and body data for parameters.
     *
     * <p>Any key-value pairs found will be stored
     * in member variable processed by the servlet
     * using the getParameter methods.
     *
     */
    private void parseParameters() {
        Log.v(TAG, "parseParameters");
        if (mTransaction != null) {
            Log.v(TAG, "Parse query string");
            if (this.getQueryString() != null) {
                parseQueryString(mTransaction.getUri().getEncodedQuery().replaceAll("\\+", " "));
            }

            Log.v(TAG, "Parse post data string");
            if ((mTransaction.getRequestType() == RequestType.POST) && mTransaction.getHeaders().hasHeader("CONTENT-TYPE")) {
                if (mTransaction.getHeaders().getHeaderValue("CONTENT-TYPE")[0].startsWith(mFORM_URLENCODED)) {
                    parsePostData(this.getContentLength(), mBis);
                }
            }
        }
    }

    /**
     * Parse the query string for parameters.
     *
     * @param queryString Any key-value pairs found will be stored
     *              in member variable processed by the servlet
     *              using the getParameter methods.
     */
    private void parseQueryString(String queryString) {
        if ((queryString != null) && (queryString.length() != 0)) {
            String[] params = queryString.split("\\&");
            String[] item;
            for (int i = 0; i < params.length; i++) {
                item = params[i].split("=", 2);
                if (item.length == 2) {
                    addParameter(Uri.decode(item[0]), Uri.decode(item[1]));
                } else if (item.length == 1) {
                    addParameter(Uri.decode(item[0]), "");
                } else  {
                    Log.e(TAG, "Invalid query parameter!");
                }
            }
        }
    }

    /**
     * Parse any POST data present in the InputStream.
     *
     * @param contentLength The number of bytes to read from the InputStream,
     *        taken from the Content-Length header (0 if the header is not present).
     * @param is The InputStream to read data from.
     */
    private void parsePostData(int contentLength, ServletInputStream is) {
        if (contentLength <= 0) {
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            Streams.copy(is, baos, contentLength);
            String queryString = baos.toString("utf-8").replaceAll("\\+", " ");
            parseQueryString(queryString);
        } catch (IOException ioe) {
            Log.e(TAG, "parsePostData: " + ioe.toString());
        }
    }

    /**
     * Add a parameter to the request.
     *
     * <p>If the parameter already exists, appends it
     * to a parameter array with the same key.
     *
     * @param key Parameter name / key name
     * @param value Paramter value / key value
     */
    private void addParameter(String key, String value) {
        String[] newvals;

        if (mParameters.containsKey(key)) {
            String[] vals = mParameters.get(key);
            newvals = new String[vals.length + 1];
            System.arraycopy(vals, 0, newvals, 0, vals.length);
            newvals[vals.length] = value;
            mParameters.remove(key);
        } else {
            newvals = new String[] { value };
        }

        mParameters.put(key, newvals);
    }

    /**
     * Return the name of the authentication scheme used to protect the servlet.
     *
     * <p>Always returns null, no authentication scheme is reported.
     *
     * @return String Authentication type.
     */
    public String getAuthType() {
        return null;
    }

    /**
     * Return an array of cookies attached to the HTTP request.
     *
     * <p>May return null if none are set.
     *
     * @return Cookie[] Cookies set in the HTTP request.
     */
    public Cookie[] getCookies() {
        return mTransaction.getCookies();
    }

    /**
     * Return the value of the specified request header
     * as a long integer representing a date value.
     *
     * <p>If the named header is not present in the request, a value of -1 is returned.
     *
     * @param name The requested header name.
     * @return long Date value.
     */
    public long getDateHeader(String name) {
        long ret = -1;

        if (mTransaction.getHeaders().hasHeader(name)) {
            try {
                Date rlm = Server.getDate(mTransaction.getHeaders().getHeaderValue(name)[0]);
                ret = rlm.getTime();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }

        return ret;
    }

    /**
     * Return the value of the specified request header
     * as a String. Returns null if not available.
     *
     * <p>This method can be used to return any arbitrary header.
     * Use of one of the other methods defined in the
     * javax.servlet.http.HttpServletRequest interface
     * is preferred for accessing HTTP headers.
     *
     * @param name The request header name.
     * @return String Request header value.
     */
    public String getHeader(String name) {
        return mTransaction.getHeaders().hasHeader(name) ?
            mTransaction.getHeaders().getHeaderValue(name)[0] : null;
    }

    /**
     * Return an enumeration of all the header names
     * the request contains.
     *
     * <p>If the request has no headers, it returns an
     * empty enumeration.
     *
     * @return Enumeration Enumeration of header names.
     */
    public Enumeration getHeaderNames() {
        return mTransaction.getHeaders().getHeaderMap().keys();
    }

    /**
     * Return the value of the specified request header
     * as an int.
     *
     * <p>If the named header isn't present, a
     * value of 0 is returned.
     *
     * @param name The requested header name.
     * @return Integer Request header value.
     */
    public int getIntHeader(String name) {
        return mTransaction.getHeaders().hasHeader(name) ?
                Integer.parseInt(mTransaction.getHeaders().getHeaderValue(name)[0]) : 0;
    }

    /**
     * Return the HTTP method present in the request
     * (i.e. GET,POST,PUT....).
     *
     * @return String The HTTP method used by the client for this request.
     */
    public String getMethod() {
        return mTransaction.getRequestType().type();
    }

    /**
     * Return any extra path information associated
     * with the URL the client sent when it made
     * this servlet request.
     *
     * @return String Extra path information.
     */
    public String getPathInfo() {
        return mTransaction.getUri().getPath();
    }

    /**
     * Return any extra path information after the servlet
     * name but before the query string and translate it
     * to a real path.
     *
     * @return String The URI path modified to be an absolute path.
     */
    public String getPathTranslated() {
        return Server.getAbsolutePath(mTransaction.getUri().getPath());
    }

    /**
     * Return any query string that is part of the HTTP request URL
     * following the ? character.
     *
     * @return String The query string pointed to by the URI.
     */
    public String getQueryString() {
        return mTransaction.getUri().getQuery();
    }

    /**
     * Return the login of any user who has been authenticated for
     * the current requests, or null if the user has not been
     * authenticated.
     *
     * @return String Authenticated user's name.
     */
    public String getRemoteUser() {
        return null;
    }

    /**
     * Return the request URI as a string.
     *
     * @return String The URI which this servlet is handling.
     */
    public String getRequestURI() {
        return mTransaction.getUri().toString();
    }

    /**
     * Return the approved session ID for the specified session.
     *
     * @return String The session id.
     */
    public String getRequestedSessionId() {
        if (mSession == null) {
            mSession = new HttpSession(mTransaction.getSession());
        }
        return mSession.getId();
    }

    /**
     * Return the part of the request URI
     * representing the servlet path information
     * (i.e. what is needed to get to the servlet).
     *
     * @return String The servlet path information.
     */
    public String getServletPath() {
        return null;
    }

    /**
     * Return the current HTTP session object.
     *
     * <p>This method creates a new session if
     * one does not already exist.
     *
     * @return HttpSession The session being used to process this request.
     */
    public HttpSession getSession() {
        if (mSession == null) {
            mSession = new HttpSession(mTransaction.getSession());
        }
        return mSession;
    }

    /**
     * Return the current HTTP session object.
     *
     * <p>A new session is created if none exists,
     * regardless of the create parameter.
     *
     * @param create Ignored.
     * @return HttpSession The session being used to process this request.
     */
    public HttpSession getSession(boolean create) {
        if (mSession == null) {
            mSession = new HttpSession(mTransaction.getSession());
        }
        return mSession;
    }

    /**
     * Return a boolean indicating whether the approved session ID
     * originated from a cookie.
     *
     * @return boolean
     */
    public boolean isRequestedSessionIdFromCookie() {
        return true;
    }

    /**
     * Return a boolean indicating whether the approved session ID
     * originated from a URL.
     *
     * @return boolean
     */
    public boolean isRequestedSessionIdFromURL() {
        return false;
    }

    /**
     * Return true if the requested session ID
     * is still valid for this request. Always returns false.
     *
     * @return boolean
     */
    public boolean isRequestedSessionIdValid() {
        return false;
    }

    /**
     * Return the value of the named attribute as an Object.
     *
     * <p>Attributes are not supported, so null is always returned.
     *
     * @param name - a String specifying the name of the attribute.
     * @return Object containing the value of the attribute, or null if no attribute of the given name exists.
     */
    public Object getAttribute(String name) {
        return null;
    }

    /**
     * Return an Enumeration containing the
     * names of the attributes set on the request.
     *
     * <p>Attributes are not supported, so null is always returned.
     *
     * @return Enumeration of names of attributes.
     */
    public Enumeration getAttributeNames() {
        return null;
    }

    /**
     * Return the character encoding used in the request.
     *
     * @return String
     */
    public String getCharacterEncoding() {
        return null;
    }

    /**
     * Return the length (in bytes) of any attached data
     *  sent after the headers or 0 if the length is unknown.
     *
     * <p> In HTTP servlets, this method is the same as
     * retrieving the value of the Content-Length header.
     *
     * @return integer  or 0 if the length is unknown.
     */
    public int getContentLength() {
        return mTransaction.getHeaders().hasHeader("CONTENT-LENGTH") ?
            Integer.parseInt(mTransaction.getHeaders().getHeaderValue("CONTENT-LENGTH")[0]) : 0;
    }

    /**
     * Return the MIME content type of the request
     *   or null if the type is unknown.
     *
     * <p>In HTTP servlets, this method is the same as
     * retrieving the value of the Content-Type header.
     *
     * @return Mime type or null
     */
    public String getContentType() {
        return mTransaction.getHeaders().hasHeader("CONTENT-TYPE") ?
            mTransaction.getHeaders().getHeaderValue("CONTENT-TYPE")[0] : null;
    }

    /**
     * Return the servlet input stream for reading request data.
     *
     * @return ServletInputStream
     * @exception IOException If an I/O error occurs
     */
    public ServletInputStream getInputStream() throws IOException {
        return mBis;
    }

    /**
     * Return the string value that the given
     * string parameter matches.
     *
     * @param name parameter name.
     * @return String parameter value.
     */
    public String getParameter(String name) {
        return mParameters.containsKey(name) ? mParameters.get(name)[0] : null;
    }

    /**
     * Return an Enumeration of all the
     * parameter string parameters that were passed in.
     *
     * @return Enumeration Enmeration of parameter names.
     */
    public Enumeration getParameterNames() {
        return mParameters.keys();
    }

    /**
     * Return an array of string objects containing
     * all the values the given string parameter has,
     * or null if the parameter does not exist.
     *
     * @param name Parameter name.
     * @return String returns array of string objects.
     */
    public String[] getParameterValues(String name) {
        return mParameters.containsKey(name)? mParameters.get(name) : null;
    }

    /**
     * Return the protcol name and version of the request.
     */
    public String getProtocol() {
        return "HTTP/" + mTransaction.getHttpMajorVer() + "." + mTransaction.getHttpMinorVer();
    }

    /**
     * Return a buffered reader for reading text data
     * returned in the client's request.
     *
     * <p>The reader uses the platform default character set.
     *
     * @return BufferedReader object used to read body data.
     */
    public BufferedReader getReader() throws IOException {
        if (mBR == null) {
            mBR = new BufferedReader(new InputStreamReader(mBis));
        }
        return mBR;
    }

    /**
     * @param path The partial path used to lookup the real path.
     * @return An absolute path.
     */
    public String getRealPath(String path) {
        return Server.getAbsolutePath(path);
    }

    /**
     * Return the internet protocol address of the client
     * or last proxy that sent the request.
     *
     * @return String The remote IP address.
     */
    public String getRemoteAddr() {
        //TODO implement getRemoteAddr
        return null;
    }

    /**
     * Return the fully qualified name of the client
     * or the last proxy that sent the request for this connection.
     *
     * @return String Host name.
     */
    public String getRemoteHost() {
        //TODO implement getRemoteHost
        return null;
    }

    /**
     * Return the name of the scheme used to make this request,
     * for example: http, https, or ftp. Different schemes
     * have different rules for constructing URLs, as noted in RFC 1738.
     *
     * @return String The scheme name of the URL used in the request.
     */
    public String getScheme() {
        return mTransaction.getUri().getScheme();
    }

    /**
     * Return the host name of the server to which
     * the request was sent.
     *
     * @return String Host and port name.
     */
    public String getServerName() {
        //TODO implement getServerName
        return null;
    }

    /**
     * Return the port number to which the request was sent.
     *
     * @return The port to which the HTTP request was sent.
     */
    public int getServerPort() {
        //TODO implement getServerPort
        return 0;
    }

    /**
     * Set an attribute in the request.
     *
     * @param arg0 Global unique name of attribute.
     * @param arg1 Attribute value.
     */
    public void setAttribute(String arg0, Object arg1) {
        //TODO implement setAttribute
    };

    /**
     * Remove an attribute from the request.
     *
     * @param arg0 Global unique name of attribute.
     */
    public void removeAttribute(String arg0) {
        //TODO implement removeAttribute
    };

    /**
     * Set the character set for the request.
     *
     * @param arg0 The character set name.
     */
    public void setCharacterEncoding(String arg0) throws UnsupportedEncodingException {
        //TODO implement setCharacterEncoding
    };

    public Locale getLocale() {
        // TODO implement getLocale
        return null;
    }

    public Enumeration getLocales() {
        // TODO implement getLocales
        return null;
    }

    public Map getParameterMap() {
        return mParameters;
    }

    public RequestDispatcher getRequestDispatcher(String arg0) {
        // TODO implement getRequestDispatcher
        return null;
    }

    public boolean isSecure() {
        // TODO implement isSecure
        return false;
    }

    public boolean isRequestedSessionIdFromUrl() {
        return false;
    }

    public String getContextPath() {
        return null;
    }

    public Enumeration getHeaders(String arg0) {
        return null;
    }

    public StringBuffer getRequestURL() {
        return null;
    }

    public Principal getUserPrincipal() {
        return null;
    }

    public boolean isUserInRole(String arg0) {
        return false;
    }

    public String getLocalAddr() {
        return null;
    }

    public String getLocalName() {
        return null;
    }

    public int getLocalPort() {
        return 0;
    }

    public int getRemotePort() {
        return 0;
    }
}
