package com.motorola.android.motophoneportal.webserver.security;

import com.motorola.android.motophoneportal.webserver.Cookie;

import java.util.List;

/**
 * A class used to hold cookies and sessions
 */
public class CookieSessionRec
{
    List <Cookie> inputCookies = null; //Cookies we found
    Session validSession = null;  //Valid session found
    List <Cookie> invalidCookieSessions = null; //Invalid session cookies
}
