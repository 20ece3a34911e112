package com.motorola.android.motophoneportal.servletcontainer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;

/**
 * An instance of this class will be constructed and stored for each servlet deployed to the server.
 *
 * <p>An instance of this class will be consulted to determine the servlet
 * to use for servicing a particular URL.
 *
 */
public class ServletEntry {
    /**
     * Regular expression pattern representing the URL pattern
     * to be used to match a URL to this servlet.
     */
    Pattern mPattern;

    /**
     * Instance of a Matcher object for the mPattern set.
     */
    Matcher mMatcher;

    /**
     * Name of the servlet
     */
    String mName = null;

    /**
     * URL pattern used to match incoming
     * HTTP requests to a particular servlet.
     */
    String mURLPattern = null;

    /**
     * String representation of the servlet class
     * used for this particular servlet.
     */
    String mClass = null;

    /**
     * Instance of the HttpServlet that will be
     * used to respond to requests to this servlet
     */
    HttpServlet mServlet = null;

    /**
     * Constructs an new ServletEntry object.
     *
     * @param name to be assigned.
     */
    public ServletEntry(String name) {
        mName = name;
        mMatcher = null;
    }

    /**
     * Sets the regular expression used to match request URLs to this servlet.
     *
     * @param pat URL pattern to handle servlet callback URLs.
     */
    public void setURLPattern(String pat) {
        mURLPattern = pat;
        mPattern = Pattern.compile(mURLPattern);
        mMatcher = mPattern.matcher("");
    }

    /**
     * Returns the servlet name assigned to this servlet.
     *
     * @return Servlet name.
     */
    public String getServletName() {
        return mName;
    }

    /**
     * Returns the class represented by this instance of the servlet
     *
     * @return Servlet class name or string representation of class.
     */
    public String getServletClass() {
        return mClass;
    }

    /**
     * Returns the URL pattern associated with this servlet
     *
     * @return String representing the URL pattern.
     */
    public String getURLPattern() {
        return mURLPattern;
    }

    /**
     * Returns a Boolean value based on whether the URL matches the URL
     * pattern assigned to this servle, starting at the beginning of the URL.
     *
     * @param url URL to be matched.
     * @return Boolean value indicating if the URL was matched to this servlet.
     */
    public Boolean URLMatch(String url) {
        mMatcher.reset(url);
        return mMatcher.find() && (mMatcher.start()==0) ? true : false;
    }
}
