/*
 * Reads the servlet and servlet-mapping sections of web.xml with a small state machine driven by
 * SAX events. A state advances only when the expected child element opens inside its parent, so
 * elements elsewhere are ignored. Text is collected only in the four leaf states and handed to
 * handleText when that element closes. A servlet's name creates an entry in the ServletManager and
 * its class is stored on it. A mapping's name selects an existing entry that receives the URL
 * pattern, and a mapping whose name matches no entry is dropped without notice.
 */
package com.motorola.android.motophoneportal.servletcontainer;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX parser event handler
 */
public class WebXMLHandler extends DefaultHandler {
    final static String TAG = "ServletLoader";

    /**
     * Each state stands for the element currently open; leaf states return to their parent when
     * their end tag arrives.
     */
    private enum mStates {
        UNKNOWN,
        WEB_APP,
        WEB_APP_NAME,
        SERVLET,
        SERVLET_NAME,
        SERVLET_CLASS,
        SERVLET_MAPPING,
        SERVLET_MAPPING_NAME,
        SERVLET_MAPPING_URL_PATTERN,
    }

    /**
     * Only a web-app root element moves the handler out of UNKNOWN, so a document with another
     * root adds no entries.
     */
    private mStates mCurrentState = mStates.UNKNOWN;
    /**
     * Receives the entries and is queried by name when class and pattern values arrive.
     */
    private ServletManager mServletManager = null;
    /**
     * Name of the servlet or mapping being read; cleared when its enclosing element ends.
     */
    private String mCurrentName = null;
    /**
     * SAX may deliver one element's text across several characters calls, so the pieces are joined
     * here until the end tag.
     */
    private StringBuilder mText = new StringBuilder();

    public WebXMLHandler(ServletManager sm) {
        mServletManager = sm;
    }

    /**
     * The name parameter is the local name, filled because ServletManager enables namespace
     * awareness. An element not listed, such as a description inside servlet, leaves the state
     * unchanged, and its text is not collected because the state is not a leaf.
     */
    @Override
    public void startElement(String uri, String name, String qName, Attributes atts) {

        if (name.equals("web-app") && (mCurrentState == mStates.UNKNOWN)) {
            mCurrentState = mStates.WEB_APP;
        }
        else if (name.equals("display-name") && (mCurrentState == mStates.WEB_APP)) {
            mCurrentState = mStates.WEB_APP_NAME;
        }
        else if (name.equals("servlet") && (mCurrentState == mStates.WEB_APP)) {
            mCurrentState = mStates.SERVLET;
        }
        else if (name.equals("servlet-name") && (mCurrentState == mStates.SERVLET)) {
            mCurrentState = mStates.SERVLET_NAME;
        }
        else if (name.equals("servlet-class") && (mCurrentState == mStates.SERVLET)) {
            mCurrentState = mStates.SERVLET_CLASS;
        }
        else if (name.equals("servlet-mapping") && (mCurrentState == mStates.WEB_APP)) {
            mCurrentState = mStates.SERVLET_MAPPING;
        }
        else if (name.equals("servlet-name") && (mCurrentState == mStates.SERVLET_MAPPING)) {
            mCurrentState = mStates.SERVLET_MAPPING_NAME;
        }
        else if (name.equals("url-pattern") && (mCurrentState == mStates.SERVLET_MAPPING)) {
            mCurrentState = mStates.SERVLET_MAPPING_URL_PATTERN;
        }
    }

    /**
     * Each matching end tag moves back to the parent state; leaf elements first pass their text to
     * handleText.
     */
    @Override
    public void endElement(String uri, String name, String qName) {
        if (name.equals("web-app") && mCurrentState == mStates.WEB_APP) {
            mCurrentState = mStates.UNKNOWN;
        }
        else if (name.equals("display-name") && mCurrentState == mStates.WEB_APP_NAME) {
            mCurrentState = mStates.WEB_APP;
        }
        else if (name.equals("servlet") && mCurrentState == mStates.SERVLET) {
            mCurrentName = null;
            mCurrentState = mStates.WEB_APP;
        }
        else if (name.equals("servlet-name") && mCurrentState == mStates.SERVLET_NAME) {
            handleText();
            mCurrentState = mStates.SERVLET;
        }
        else if (name.equals("servlet-class") && mCurrentState == mStates.SERVLET_CLASS) {
            handleText();
            mCurrentState = mStates.SERVLET;
        }
        else if (name.equals("servlet-mapping") && mCurrentState == mStates.SERVLET_MAPPING) {
            mCurrentName = null;
            mCurrentState = mStates.WEB_APP;
        }
        else if (name.equals("servlet-name") && mCurrentState == mStates.SERVLET_MAPPING_NAME) {
            handleText();
            mCurrentState = mStates.SERVLET_MAPPING;
        }
        else if (name.equals("url-pattern") && mCurrentState == mStates.SERVLET_MAPPING_URL_PATTERN) {
            handleText();
            mCurrentState = mStates.SERVLET_MAPPING;
        }
    }

    /**
     * Text outside the four leaf states, such as whitespace between elements, is discarded.
     */
    @Override
    public void characters(char[] ch, int start, int length) {
        if (mCurrentState == mStates.SERVLET_NAME || mCurrentState == mStates.SERVLET_CLASS
                || mCurrentState == mStates.SERVLET_MAPPING_NAME
                || mCurrentState == mStates.SERVLET_MAPPING_URL_PATTERN) {
            mText.append(ch, start, length);
        }
    }

    private void handleText() {
        String value = mText.toString();
        // Cleared so the next leaf element starts with empty text.
        mText.setLength(0);
        ServletEntry se = null;

        if (mCurrentState == mStates.SERVLET_NAME) {

            // A repeated servlet name adds another entry, but lookups by name always return the
            // earliest one.
            se = new ServletEntry(value);
            mServletManager.addServletEntry(se);

            mCurrentName = value;

        }
        else if (mCurrentState == mStates.SERVLET_CLASS) {

            // A class that appears before the servlet's name finds no entry and is ignored.
            se = mServletManager.getServletEntryByName(mCurrentName);
            if (se != null) {
                se.mClass = value;
            }
        }
        else if (mCurrentState == mStates.SERVLET_MAPPING_NAME) {

            mCurrentName = value;

        }
        else if (mCurrentState == mStates.SERVLET_MAPPING_URL_PATTERN) {

            se = mServletManager.getServletEntryByName(mCurrentName);
            if (se != null) {
                se.setURLPattern(value);
            }
        }
    }
}
