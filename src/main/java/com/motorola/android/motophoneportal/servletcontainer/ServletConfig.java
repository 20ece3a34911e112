package com.motorola.android.motophoneportal.servletcontainer;

import java.util.Enumeration;

/**
 * Implementation of the javax.servlet.ServletConfig interface that
 * provides the underlying servlet configuration details to the
 * servlet itself.
 *
 * @see javax.servlet.ServletConfig for details
 */
public class ServletConfig implements javax.servlet.ServletConfig {

    /** The ServletContext instance associated with this servlet */
    private javax.servlet.ServletContext mContext = null;

    /**
     * Constructs a new ServletConfig object.
     *
     * @param sc A valid ServletContext object.
     */
    public ServletConfig(javax.servlet.ServletContext sc) {
        mContext = sc;
    }

    /**
     * Return the init parameter value for a given servlet init parameter.
     * Init parameters are not supported, so null is always returned.
     *
     * @param name The name of an initialization parameter (arbitrary).
     * @return A string value associated with the parameter name.
     */
    public String getInitParameter(String name) {
        return null;
    }

    /**
     * Return an enumeration of the servlet initialization parameter names.
     * Init parameters are not supported, so null is always returned.
     *
     * @return An enumeration of the initialization parameter names as strings.
     */
    public Enumeration getInitParameterNames() {
        return null;
    }

    /**
     * Return the ServletContext object
     * associated with the servlet config object.
     *
     * @return A valid ServletContext object.
     */
    public javax.servlet.ServletContext getServletContext() {
        return mContext;
    }

    /**
     * Return the servlet name. Always returns null.
     *
     * @return The servlet name.
     */
    public String getServletName() {
        return null;
    }
}
