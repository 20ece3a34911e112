/*
 * A plain record grouping a cookie array, one Session and a second cookie array.
 */
package com.motorola.android.motophoneportal.webserver;

import javax.servlet.http.Cookie;

public class CookieSessionRec
{
    Cookie[] inputCookies = null;
    Session validSession = null;
    Cookie[] invalidCookieSessions = null;
}
