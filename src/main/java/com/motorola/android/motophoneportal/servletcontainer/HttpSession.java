/*
 * Adapts the web server's Session to the servlet HttpSession interface, so servlets can keep
 * values for each client. The id and the inactivity interval are read from the wrapped Session
 * each time they are asked for. Attributes are kept in a Hashtable owned by this object, and
 * invalidate passes the Session to Session.removeSession.
 */
package com.motorola.android.motophoneportal.servletcontainer;

import com.motorola.android.motophoneportal.webserver.Session;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionContext;

/**
 * HttpSession implementation over the web server's own Session. The id and the inactivity
 * interval come from that session; attributes live with this object.
 */
@SuppressWarnings("deprecation")
public class HttpSession implements javax.servlet.http.HttpSession {

    /** The web server session this object stands for */
    private Session mSession = null;

    /** Attributes that servlets bind to the session */
    private Hashtable<String, Object> mAttributes = new Hashtable<String, Object>();

    /** Set when the object is made */
    private long mCreationTime = System.currentTimeMillis();

    public HttpSession(Session session) {
        mSession = session;
    }

    public long getCreationTime() {
        return mCreationTime;
    }

    public String getId() {
        // Asked of the wrapped Session on every call, so it follows that session.
        return mSession.getID();
    }

    public long getLastAccessedTime() {
        // No access time is kept, so the creation time is returned instead.
        return mCreationTime;
    }

    public ServletContext getServletContext() {
        return null;
    }

    public void setMaxInactiveInterval(int interval) {
    }

    /**
     * Read from the wrapped Session; setMaxInactiveInterval above does not change it.
     */
    public int getMaxInactiveInterval() {
        return mSession.getMaxInactiveInterval();
    }

    public HttpSessionContext getSessionContext() {
        return null;
    }

    public Object getAttribute(String name) {
        // Hashtable rejects a null name with a NullPointerException.
        return mAttributes.get(name);
    }

    public Object getValue(String name) {
        return getAttribute(name);
    }

    public Enumeration getAttributeNames() {
        return mAttributes.keys();
    }

    public String[] getValueNames() {
        // Returns a copy of the names as they are at the time of the call.
        return mAttributes.keySet().toArray(new String[0]);
    }

    public void setAttribute(String name, Object value) {
        // Hashtable cannot hold null values, so a null value removes the name instead.
        if (value == null) {
            removeAttribute(name);
        } else {
            mAttributes.put(name, value);
        }
    }

    public void putValue(String name, Object value) {
        setAttribute(name, value);
    }

    public void removeAttribute(String name) {
        mAttributes.remove(name);
    }

    public void removeValue(String name) {
        removeAttribute(name);
    }

    public void invalidate() {
        // Removes the web server session; the attributes stay in this object.
        Session.removeSession(mSession);
    }

    public boolean isNew() {
        // Always false.
        return false;
    }
}
