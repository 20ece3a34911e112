/*
 * Loads a web application's descriptor from a root directory, builds a list of servlet entries
 * from it, creates and initializes each servlet, and sends each request to the first entry whose
 * URL pattern matches the request path. loadWeb reads web-inf/web.xml, or its .gz form, through
 * readXML. During that parse a WebXMLHandler calls back into addServletEntry and
 * getServletEntryByName to fill the list, and initServlets then creates the servlet objects. One
 * reentrant lock guards the list, so readXML can hold it while the handler's callbacks take it
 * again.
 */
package com.motorola.android.motophoneportal.servletcontainer;

import android.content.Context;
import android.os.Handler;

import com.motorola.android.motophoneportal.utility.Log;
import com.motorola.android.motophoneportal.webserver.HttpCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServlet;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Represents application and servlet contexts. Manages everything.
 */
public class ServletManager {
    final static String TAG = "ServletManager";

    static final boolean DEBUG = false;

    private static final String APPLICATION_CONTEXT = "applicationContext";
    private static final String CONTENT_RESOLVER = "contentResolver";

    private static final String WEB_XML = "/web-inf/web.xml";

    /**
     * Entries are kept in the order their servlet elements appear, and both lookups return the
     * first match, so an earlier entry hides a later one with the same name or an overlapping
     * pattern.
     */
    private Vector mServlets = new Vector();
    private ServletConfig mConfig = null;
    /**
     * Static, so every ServletManager shares one loader, and each constructor call overwrites
     * mAppContext.
     */
    private static ServletLoader mServletLoader = new ServletLoader();
    private static Context mAppContext = null;
    /**
     * Set by loadWeb; loadServlets builds its directory paths from it, so those paths point at the
     * application only after loadWeb has run.
     */
    private String mRootPath = null;

    /**
     * Reentrant because handleRequest takes it and then calls getServletEntryByURLMatch, which
     * takes it again, and because readXML holds it while the SAX handler calls addServletEntry.
     */
    private ReentrantLock mLock = new ReentrantLock();

    /**
     * Places the content resolver, the application context and the event handler into one
     * ServletContext under fixed attribute names, and every servlet is later initialized with this
     * same ServletConfig.
     */
    public ServletManager(Context appContext, Handler han) {
        ServletContext sc = new ServletContext();

        mAppContext = appContext;
        sc.setAttribute(CONTENT_RESOLVER, appContext.getContentResolver());
        sc.setAttribute(APPLICATION_CONTEXT, appContext);
        sc.setAttribute("com.motorola.android.motophoneportal.Server.ServerEventHandler", han);

        mConfig = new ServletConfig(sc);
    }

    protected void finalize() throws Throwable {
        // Make sure we clean up, even if unintentional.
        destroyServlets();
    }

    /**
     * With path "/data/app" this tries "/data/app/web-inf/web.xml", then
     * "/data/app/web-inf/web.xml.gz", and throws if neither exists; servlets are created only
     * after a parse that did not throw.
     */
    public void loadWeb(String path) throws Exception {
        File webxml = null;
        mRootPath = path;
        StringBuilder webpath = new StringBuilder(128);

        webpath.append(mRootPath);
        webpath.append(WEB_XML);
        
        webxml = new File(webpath.toString());
        if (webxml.exists()) {
            FileInputStream fin = new FileInputStream(webxml);
            try {
                readXML(fin);
            }
            finally {
                fin.close();
            }
        }
        else {
            webpath.append(".gz");
            webxml = new File(webpath.toString());
            if (webxml.exists()) {
                FileInputStream fin = new FileInputStream(webxml);
                try {
                    // The gzip stream wraps fin, and the nested finally blocks close the gzip
                    // stream first and fin second, even if parsing throws.
                    GZIPInputStream gis = new GZIPInputStream(fin);
                    try {
                        readXML(gis);
                    }
                    finally {
                        gis.close();
                    }
                }
                finally {
                    fin.close();
                }
            }
            else {
                throw new Exception("web.xml not found or corrupted!");
            }
        }

        initServlets();
    }

    public void loadServlets() {
        mServletLoader.loadServlets(mRootPath + "/web-inf/lib");
        mServletLoader.loadServlets(mRootPath +  "/web-inf/classes");
    }

    /**
     * Namespace awareness makes SAX pass the local element name, which WebXMLHandler compares
     * against. The reader decodes with the platform default charset. Any error is logged and
     * rethrown to loadWeb.
     */
    private void readXML(InputStream webxml) throws Exception {
        try {
            mLock.lock();

            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader parser = sp.getXMLReader();
            ContentHandler handler = new WebXMLHandler(this);
            parser.setContentHandler(handler);

            InputStreamReader r = new InputStreamReader(webxml);
            parser.parse(new InputSource(r));

        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
            throw e;
        }
        finally {
            mLock.unlock();
        }
    }

    /**
     * Linear scan; returns the first entry whose name equals servletName, or null when none does
     * or the list is empty.
     */
    public ServletEntry getServletEntryByName(String servletName) {
        ServletEntry se = null;
        boolean found = false;
        try {
            mLock.lock();

            Enumeration entries = mServlets.elements();
            while (entries.hasMoreElements() && !found) {
                se = (ServletEntry)entries.nextElement();

                if (se.mName.equals(servletName)) {
                    found = true;
                }

            }
        }
        finally {
            mLock.unlock();
        }

        return found?se:null;
    }

    /**
     * Returns the first entry, in descriptor order, whose URLMatch accepts the path, or null when
     * none does.
     */
    public ServletEntry getServletEntryByURLMatch(String urlPattern) {
        ServletEntry se = null;
        boolean found = false;

        try {
            mLock.lock();

            Enumeration entries = mServlets.elements();
            while (entries.hasMoreElements() && !found) {
                se = (ServletEntry)entries.nextElement();

                if (se.URLMatch(urlPattern)) {
                    found = true;
                }
            }
        }
        finally {
            mLock.unlock();
        }

        return found?se:null;
    }

    public void addServletEntry(ServletEntry se) {
        try {
            mLock.lock();
            mServlets.add(se);
        }
        finally {
            mLock.unlock();
        }
    }

    /**
     * Each class is loaded by name, built with its no-argument constructor, cast to HttpServlet
     * and initialized with the shared config. The first failure stops the loop, logs that entry's
     * class and throws a generic exception, and servlets already initialized stay as they are.
     */
    private void initServlets() throws Exception {
        ServletEntry se = null;
        try {
            mLock.lock();

            Enumeration entries = mServlets.elements();
            while (entries.hasMoreElements()) {

                se = (ServletEntry)entries.nextElement();
                Class<?> srvcls = Class.forName(se.mClass);
                se.mServlet = (HttpServlet)srvcls.newInstance();
                se.mServlet.init(mConfig);

            }
        }
        catch (Exception e) {
            Log.e(TAG, "Failed to init: " + se.mClass + "with " + e.toString());
            throw new Exception("Failed to init servlet(s)");
        }
        finally {
            mLock.unlock();
        }
    }

    /**
     * The lock covers only the lookup and is released before service runs, so servlets can run at
     * the same time on different threads. When no pattern matches, nothing is written to the
     * response.
     */
    public void handleRequest(HttpRequest request, HttpResponse response) {
        mLock.lock();
        ServletEntry se = getServletEntryByURLMatch(request.getPathInfo());
        mLock.unlock();

        if (se != null) {
            try {
                se.mServlet.service(request, response);
            }
            catch (Exception e) {
                Log.e(TAG, e.toString() + " for class: " + se.mClass);
                try {
                    // A servlet that has already answered keeps its answer; a second one would
                    // be read as the answer to the client's next request.
                    if (!response.isCommitted()) {
                        response.sendError(HttpCode.INTERNAL_SERVER_ERROR.code());
                    }
                }
                catch (IOException e2) {
                    Log.e(TAG, "Unable to send error!");
                }
            }
        }
    }

    /**
     * Calls destroy on every entry's servlet while holding the lock; finalize relies on this.
     */
    private void destroyServlets() {
        try {
            mLock.lock();
            Enumeration entries = mServlets.elements();
            while (entries.hasMoreElements()) {
                ServletEntry se = (ServletEntry)entries.nextElement();

                se.mServlet.destroy();
            }
        }
        finally {
            mLock.unlock();
        }
    }
}
