package com.motorola.android.motophoneportal.webserver.security;

import java.util.List;

import javax.servlet.http.Cookie;

/**
 * A class used to hold cookies and sessions
 */
public class CookieSessionRec
{
    Cookie[] inputCookies = null; //Cookies we found
    Session validSession = null;  //Valid session found
    List <Cookie> invalidCookieSessions = null; //Invalid session cookies
}
