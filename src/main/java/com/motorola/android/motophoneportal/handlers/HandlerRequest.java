/*
 * Request side of a handler call: init binds an implementation to a server Transaction, and
 * handlers then read the method, path, headers, parameters, cookies, session and body stream
 * through the getters.
 */
package com.motorola.android.motophoneportal.handlers;

import com.motorola.android.motophoneportal.servletcontainer.BodyInputStream;
import com.motorola.android.motophoneportal.webserver.Transaction;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.http.Cookie;

public interface HandlerRequest {
	public void init(Transaction trans);
	public HandlerSession getSession();
	/**
	 * HttpHandler treats -1 from this call as a missing If-Modified-Since header and then serves
	 * the GET in full.
	 */
	public long getDateHeader(String name);
	public String getHeader(String name);
	public Enumeration<String> getHeaderNames();
	public int getIntHeader(String name);
	public String getMethod();
	public String getPath();
	public String getRequestURI();
	public String getQueryString();
	public String getRequestedSessionId();
	public String getContentType();
	public int getContentLength();
	public String getParameter(String key);
	public Enumeration<String> getParameterNames();
	public String[] getParameterValues(String name);
	public String getAbsolutePath();
	public BodyInputStream getInputStream() throws IOException;
	public Cookie[] getCookies();
}
