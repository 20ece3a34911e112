package com.motorola.android.motophoneportal.servletcontainer;

import com.motorola.android.motophoneportal.utility.Log;
import com.motorola.android.motophoneportal.webserver.Server;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletException;

/**
 * The ServletContext interface is implemented by the servlet runner class.
 *
 * <p>You can use the ServletContext to talk to
 * the servlet runner and obtain information
 * like server version info/servlet container info.
 *
 * @see javax.servlet.ServletContext for details
 *
 */
public class ServletContext implements javax.servlet.ServletContext {

    /** Static string value used in debug logging */
    static final String TAG = "ServletContext";

    /** URL context used to resolve / paths into absolute paths. */
    private static URL mUrlContext = null;

    /**
     * A hash table containing the attributes
     * stored in the servlet context.
     */
    private Hashtable<String, Object> mAttributes = new Hashtable<String, Object>();

    /**
     * Constructor builds the URLContext object.
     */
    public ServletContext() {
        try {
            mUrlContext = new URL("http://localhost/");
        } catch (IOException e) {}
    }

    /**
     * Return the specified context attribute value.
     *
     * @param name Name of context attribute.
     * @return Object Object stored in the specified context entry.
     */
    public Object getAttribute(String name) {
        return mAttributes.containsKey(name) ? mAttributes.get(name) : null;
    }

    /**
     * Returns an Enumeration containing the attribute names available in this servlet context.
     *
     * @return Enumeration of attribute names.
     */
    public Enumeration getAttributeNames() {
        return mAttributes.keys();
    }

    /**
     * Return the servlet context instance
     * matching the URI specified by the uripath parameter.
     * Always returns null.
     *
     * @param uripath Resource path.
     * @return ServletContext the servlet context.
     */
    public javax.servlet.ServletContext getContext(String uripath) {
        return null;
    }

    /**
     * Return the major Java Servlet API version implemented
     * by the servlet container this servlet is running in.
     * Note that this value is not the same as the Servlet API docs version.
     *
     * @return 2
     */
    public int getMajorVersion() {
        return 2;
    }

    /**
     * Return the MIME type of the specified file
     * based on the file extension.
     *
     * @param file String file name.
     * @return Mime type string such as "text/html"
     *         Return null if there isnt a known mime type for this file extension.
     */
    public String getMimeType(String file) {
        return Server.getContentType(file);
    }

    /**
     * Return the servlet container's minor
     * Java Servlet API version.
     *
     * @return 1
     */
    public int getMinorVersion() {
        return 1;
    }

    /**
     * Return the real path name associated with
     * the specified partial URI path.
     *
     * @param path String file path.
     * @return String  Return null if the translation cant be performed.
     */
    public String getRealPath(String path) {
        return Server.getAbsolutePath(path);

    }

    /**
     * Return a RequestDispatcher object which acts as a
     * wrapper for the resource located at the given path.
     * Always returns null.
     *
     * @param urlpath String file path and name.
     * @return RequestDispatcher Object which acts as a wrapper for the resource at the specified path.
     */
    public RequestDispatcher getRequestDispatcher(String urlpath) {
        //TODO revisit
        return null;
    }

    /**
     * Return a URL object to a resource
     * that is mapped to a specified path.
     *
     * <p>The path is translated to a virtual path and resolved
     * against the local URL context.
     *
     * @param path String the path to the resource.
     * @return URL to the requested resource.
     * @throws MalformedURLException if the pathname isnt in the correct form.
     */
    public URL getResource(String path) throws MalformedURLException {
        return new URL(mUrlContext, Server.getVirtualPath(path));
    }

    /**
     * Return the resource located at the named
     * path as an InputStream object. Always returns null.
     *
     * @param path Stream path.
     * @return InputStream Null if no resource exists at the specified path.
     */
    public InputStream getResourceAsStream(String path) {
        //TODO revisit
        return null;
    }

    /**
     * Return the name and version of the servlet container that the servlet is running on.
     *
     * @return The product name and version.
     */
    public String getServerInfo() {
        return Server.getServerVersionString();
    }

    /**
     * Return the servlet instance associated with the given name,
     * or null if the named servlet isn't found.
     *
     * @param name String Servlet name.
     * @return Servlet instance.
     * @throws ServletException For backwards compatibility.
     * @deprecated Refer to getServlets method.
     */
    public Servlet getServlet(String name) throws ServletException {
        // TODO revsit.  Deprecated interface
        return null;
    }

    /**
     * Return an Enumeration of servlet names. Always returns null.
     *
     * @return Enumeration list of servlet names.
     * @deprecated Deprecated servlet API method with no replacement.
     */
    public Enumeration getServletNames() {
        // TODO revsit.  Deprecated interface
        return null;
    }

    /**
     * Return an enumeration of the servlets server (Application Context).
     * Always returns null.
     *
     * @return Enumeration of servlets contained within the server.
     * @deprecated Deprecated servlet API method with no replacement.
     */
    public Enumeration getServlets() {
        // TODO revsit.  Deprecated interface
        return null;
    }

    /**
     * Write an exception and message to the error log.
     *
     * @param exception The exception to be logged.
     * @param msg A string message.
     * @deprecated Use log(String message, Throwable throwable) instead.
     */
    public void log(Exception exception, String msg) {
        Log.e(TAG, "Exception:" + exception.toString() + ", msg=" + msg);
    }

    /**
     * Write log messages to the log.
     *
     * @param msg Log message.
     */
    public void log(String msg) {
        Log.v(TAG, msg);
    }

    /**
     * Write the message to the log; the throwable is not logged.
     *
     * @param message Log message.
     * @param throwable Exception (unused).
     */
    public void log(String message, Throwable throwable) {
        Log.v(TAG, message);
    }

    /**
     * Removes the attribute with the given name from the servlet context.
     *
     * After removal, subsequent calls to getAttribute
     * to retrieve the attribute's value will return null.
     *
     * @param name Attribute name.
     */
    public void removeAttribute(String name) {
        mAttributes.remove(name);
    }

    /**
     * Bind an object to a given attribute name in this servlet context.
     *
     * @param name Attribute name.
     * @param object Attribute value.
     */
    public void setAttribute(String name, Object object) {
        if (object == null) {
            mAttributes.remove(name);
        } else {
            mAttributes.put(name, object);
        }
    }

    /**
     * Not used.
     */
    public String getInitParameter(String name) {
        return null;
    }

    /**
     * Not in use.
     */
    public Enumeration getInitParameterNames() {
        return null;
    }

    /**
     * Not in use.
     */
    public RequestDispatcher getNamedDispatcher(String name) {
        return null;
    }

    /**
     * Not in use.
     */
    public Set getResourcePaths(String path) {
        return null;
    }

    /**
     * Not in use.
     */
    public String getServletContextName() {
        return null;
    }
}
