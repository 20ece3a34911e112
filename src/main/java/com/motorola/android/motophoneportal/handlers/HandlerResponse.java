package com.motorola.android.motophoneportal.handlers;

import com.motorola.android.motophoneportal.webserver.Transaction;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.Cookie;

/**
 * 
 * This is the interface for the HandlerResponse for each handler.
 */
public interface HandlerResponse {
	/** See RFC 2616, section 10 for more information on the following: */
	public static final int RESP_CONTINUE = 100;
	public static final int RESP_SWITCHING_PROTOCOLS = 101;
	public static final int RESP_OK = 200;
	public static final int RESP_CREATED = 201;
	public static final int RESP_ACCEPTED = 202;
	public static final int RESP_NON_AUTHORITATIVE_INFORMATION = 203;
	public static final int RESP_NO_CONTENT = 204;
	public static final int RESP_RESET_CONTENT = 205;
	public static final int RESP_PARTIAL_CONTENT = 206;
	public static final int RESP_MULTIPLE_CHOICES = 300;
	public static final int RESP_MOVED_PERMANENTLY = 301;
	public static final int RESP_MOVED_TEMPORARILY = 302;
	public static final int RESP_SEE_OTHER = 303;
	public static final int RESP_NOT_MODIFIED = 304;
	public static final int RESP_USE_PROXY = 305;
	public static final int RESP_BAD_REQUEST = 400;
	public static final int RESP_UNAUTHORIZED = 401;
	public static final int RESP_PAYMENT_REQUIRED = 402;
	public static final int RESP_FORBIDDEN = 403;
	public static final int RESP_NOT_FOUND = 404;
	public static final int RESP_METHOD_NOT_ALLOWED = 405;
	public static final int RESP_NOT_ACCEPTABLE = 406;
	public static final int RESP_PROXY_AUTHENTICATION_REQUIRED = 407;
	public static final int RESP_REQUEST_TIMEOUT = 408;
	public static final int RESP_CONFLICT = 409;
	public static final int RESP_GONE = 410;
	public static final int RESP_LENGTH_REQUIRED = 411;
	public static final int RESP_PRECONDITION_FAILED = 412;
	public static final int RESP_REQUEST_ENTITY_TOO_LARGE = 413;
	public static final int RESP_REQUEST_URI_TOO_LONG = 414;
	public static final int RESP_UNSUPPORTED_MEDIA_TYPE = 415;
	public static final int RESP_REQUESTED_RANGE_NOT_SATISFIABLE = 416;
	public static final int RESP_EXPECTATION_FAILED = 417;
	public static final int RESP_INTERNAL_SERVER_ERROR = 500;
	public static final int RESP_NOT_IMPLEMENTED = 501;
	public static final int RESP_BAD_GATEWAY = 502;
	public static final int RESP_SERVICE_UNAVAILABLE = 503;
	public static final int RESP_GATEWAY_TIMEOUT = 504;
	public static final int RESP_HTTP_VERSION_NOT_SUPPORTED = 505;

	public void init(Transaction trans);

	/** See HttpServletResponse.addCookie header for information on this method. */
	public void addCookie(Cookie cookie);

	/**
	 * See HttpServletResponse.addDateHeader header for information on this method.
	 * @param key name the name of the header to be set
	 * @param value date the assigned date value
	 */
	public void addDateHeader(String key, long value);

	/** See HttpServletResponse.addHeader header for information on this method. */
	public void addHeader(String key, String value);

	/** See HttpServletResponse.addIntHeader header for information on this method. */
	public void addIntHeader(String key, int value);

	/** See HttpServletResponse.containsHeader header for information on this method. */
	public boolean containsHeader(String key);

	/** See HttpServletResponse.flushBuffer header for information on this method. */
	public void flushBuffer() throws IOException;

	/** See HttpServletResponse.getOutputStream header for information on this method. */
	public HandlerOutputStream getOutputStream() throws IOException;

	/** See HttpServletResponse.getWriter header for information on this method. */
	public PrintWriter getWriter() throws IOException;

	/** See HttpServletResponse.isCommitted header for information on this method. */
	public boolean isCommitted();

	/** See HttpServletResponse.sendError  header for information on this method. */
	public void sendError(int code) throws IOException;

	/** See HttpServletResponse.sendError header for information on this method. */
	public void sendError(int code, String msg) throws IOException;

	/** See HttpServletResponse.sendRedirect header for information on this method. */
	public void sendRedirect(String location) throws IOException;

	/**
	 * See HttpServletResponse.setContentLength header for information on this method.
	 */
	public void setContentLength(int len);

	/** See HttpServletResponse.setContentType header for information on this method.*/
	public void setContentType(String type);

	/**
	 * See HttpServletResponse.setDateHeader header for information on this method.
	 * @param key name the name of the header to be set
	 * @param value date the assigned date value
	 */
	public void setDateHeader(String key, long value);

	/** See HttpServletResponse.setHeader header for information on this method. */
	public void setHeader(String key, String value);

	/** See HttpServletResponse.setIntHeader header for information on this method. */
	public void setIntHeader(String key, int value);

	/**
	 * See HttpServletResponse.setStatus header for information on this method.
	 * The value passed in must be a valid HTTP status code; all valid HTTP 1.1
	 * status codes are declared as constants.
	 */
	public void setStatus(int sc);
}
