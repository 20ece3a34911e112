package com.motorola.android.motophoneportal.handlermanager;

import android.net.Uri;

import com.motorola.android.motophoneportal.handlers.HandlerRequest;
import com.motorola.android.motophoneportal.handlers.HandlerSession;
import com.motorola.android.motophoneportal.servletcontainer.BodyInputStream;
import com.motorola.android.motophoneportal.utility.Log;
import com.motorola.android.motophoneportal.utility.Streams;
import com.motorola.android.motophoneportal.webserver.RequestType;
import com.motorola.android.motophoneportal.webserver.Server;
import com.motorola.android.motophoneportal.webserver.Transaction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.Cookie;

/**
 * Request view for handlers. Instances are pooled and reused, so init must run for each
 * transaction. Handlers should not keep a reference after handleRequest returns.
 */
public class HandlerRequestImpl implements HandlerRequest {
	private static final String TAG = "HttpRequest";
	private static final String mFORM_URLENCODED = "application/x-www-form-urlencoded";

	private Transaction mTransaction = null;
	private Hashtable<String, String[]> mParameters = new Hashtable<String, String[]>();
	private BodyInputStream mBis = null;
	private HandlerSessionImpl mSession = null;

	/**
	 * Create a new Http Request
	 */
	public HandlerRequestImpl() {		
	}

	/**
	 * Initialize the request from the given transaction
	 * @param trns
	 */
	public void init(Transaction trns) {
		mTransaction = trns;
		// mBis must exist before parseParameters, which may consume the form body from it.
		mBis = new BodyInputStream(mTransaction.getInputStream());
		
		mSession = null;
		mParameters.clear();
		parseParameters();
	}

	/**
	 * Parse all the parameters passed in to the server
	 */
	private void parseParameters() {
		Log.v(TAG, "parseParameters");

		if (mTransaction != null) {
			Log.v(TAG, "Parse query string");
			if (getQueryString() != null) {
				// The encoded query is split first, so an encoded '&' or '=' (%26, %3D) stays
				// inside its name or value and is decoded afterwards.
				parseQueryString(mTransaction.getUri().getEncodedQuery().replaceAll("\\+", " "));
			}

			Log.v(TAG, "Parse post data string");
			String ct = getHeader("CONTENT-TYPE");
			// Only form-encoded POST bodies are parsed. Once parsed, those body bytes are already
			// consumed from mBis, so a handler reading getInputStream will not see them.
			if (mTransaction.getRequestType() == RequestType.POST && ct != null && ct.startsWith(mFORM_URLENCODED)) {
				parsePostData(getContentLength(), mBis);
			}
		}
	}

	/**
	 * Parse the query string and build the parameters table
	 * @param queryString		The query string passed in by the request
	 */
	private void parseQueryString(String queryString) {
		if (queryString != null && queryString.length() != 0) {
			// Example: "a=1&a=2&b&c=" gives a:["1","2"], b:[null], c:[""]. "a=b=c" gives a:["b=c"].
			// "=x" stores "x" under the empty name.
			String[] params = queryString.split("\\&");

			for (int i = 0; i < params.length; ++i) {
				String[] item = params[i].split("=", 2);

				if (item.length == 2 && item[0] != null && item[1] != null) {
					addParameter(Uri.decode(item[0]), Uri.decode(item[1]));
				} else if (item.length == 1 && item[0] != null) {
					addParameter(Uri.decode(item[0]), null);
				} else {
					Log.e(TAG, "Invalid query parameter!");
				}
			}
		}
	}

	/**
	 * Parse the post data and build the parameters table
	 * @param contentLength		The content length of the post data
	 * @param is				The handler input stream to read
	 */
	private void parsePostData(int contentLength, BodyInputStream is) {
		// getIntHeader returns 0 for a missing or non-numeric Content-Length, so then no body is
		// read.
		if (contentLength <= 0) {
			return;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			// Copies at most contentLength bytes, decoded below as UTF-8.
			Streams.copy(is, baos, contentLength);

			String queryString = baos.toString("utf-8");
			// Form bodies encode spaces as '+', which Uri.decode leaves as is, so they become
			// spaces before decoding. An encoded %2B still comes out as '+'.
			queryString = queryString.replaceAll("\\+", " ");

			parseQueryString(queryString);
		} catch (IOException ioe) {
			Log.e(TAG, "parsePostData: " + ioe.toString());
		}
	}

	/**
	 * Adds a name/value pair to the parameters table.  If the name is already in the table
	 * the value is added to the array of values already there.
	 * @param key		The name of the value to add to the table
	 * @param value		The value to be added to the table
	 */
	private void addParameter(String key, String value) {
		// getParameter returns the first value. A name with no '=' contributes a null entry to the
		// array.
		String[] vals = mParameters.get(key);
		String[] newvals;

		// Need to add this parameter to the list
		if (vals != null) {
			newvals = new String[vals.length + 1];
			System.arraycopy(vals, 0, newvals, 0, vals.length);
			newvals[vals.length] = value;
			mParameters.remove(key);
		} else {
			newvals = new String[1];
			newvals[0] = value;
		}

		mParameters.put(key, newvals);
	}

	/* (non-Javadoc)
	 * @see com.motorola.android.motophoneportal.handlers.HandlerRequest#getCookies()
	 */
	public Cookie[] getCookies() {
		return mTransaction.getCookies();
	}

	/* (non-Javadoc)
	 * @see com.motorola.android.motophoneportal.handlers.HandlerRequest#getDateHeader(java.lang.String)
	 */
	public long getDateHeader(String name) {
		String val;
		// -1 when the header is absent or Server.getDate cannot parse it.
		long ret = -1;
		
		val = getHeader(name);
		
		if (val != null) {
			try {
				Date rlm = Server.getDate(val);
				ret = rlm.getTime();
			} catch(Exception e) {
				Log.e(TAG, e.toString());
				return ret;
			}
		}

		return ret;
	}

	/* (non-Javadoc)
	 * @see com.motorola.android.motophoneportal.handlers.HandlerRequest#getHeader(java.lang.String)
	 */
	public String getHeader(String name) {
		String[] vals = mTransaction.getHeaders().getHeaderValue(name);
		return (vals != null) ? vals[0] : null;
	}

	/* (non-Javadoc)
	 * @see com.motorola.android.motophoneportal.handlers.HandlerRequest#getHeaderNames()
	 */
	public Enumeration<String> getHeaderNames() { 	
		return mTransaction.getHeaders().getHeaderMap().keys();
	}

	/* (non-Javadoc)
	 * @see com.motorola.android.motophoneportal.handlers.HandlerRequest#getIntHeader(java.lang.String)
	 */
	public int getIntHeader(String name) {
		String val;
		// Integer.parseInt throws NumberFormatException for null too, so an absent or non-numeric
		// header yields 0.
		int cl = 0;
		
		try {
				val = getHeader(name);
			
				cl = Integer.parseInt(val);
		} catch (NumberFormatException e) {
		}
		
		return cl;
	}

	/* (non-Javadoc)
	 * @see com.motorola.android.motophoneportal.handlers.HandlerRequest#getMethod()
	 */
	public String getMethod() {
		return mTransaction.getRequestType().type();
	}

	/* (non-Javadoc)
	 * @see com.motorola.android.motophoneportal.handlers.HandlerRequest#getPath()
	 */
	public String getPath() {
		return mTransaction.getUri().getPath();
	}

	public String getAbsolutePath() {
		String ret = null;
		
		try {
			ret = Server.getAbsolutePath(mTransaction.getUri().getPath());
		} catch (IllegalStateException e) {
			Log.e(TAG, e.toString());
		}
		
		return ret;
	}

	/* (non-Javadoc)
	 * @see com.motorola.android.motophoneportal.handlers.HandlerRequest#getQueryString()
	 */
	public String getQueryString() {
		// Returns the decoded query; parameters are parsed from the encoded form instead.
		return mTransaction.getUri().getQuery();
	}

	/* (non-Javadoc)
	 * @see com.motorola.android.motophoneportal.handlers.HandlerRequest#getRequestURI()
	 */
	public String getRequestURI() {
		return mTransaction.getUri().toString();
	}

	/* (non-Javadoc)
	 * @see com.motorola.android.motophoneportal.handlers.HandlerRequest#getRequestedSessionId()
	 */
	public String getRequestedSessionId() {
		// The wrapper is created lazily from the transaction's session; this and getSession share
		// it.
		if (mSession == null) {
			mSession = new HandlerSessionImpl(mTransaction.getSession());
		}
		
		return mSession.getId();
	}

	/* (non-Javadoc)
	 * @see com.motorola.android.motophoneportal.handlers.HandlerRequest#getSession()
	 */
	public HandlerSession getSession() {
		if (mSession == null) {
			mSession = new HandlerSessionImpl(mTransaction.getSession());
		}
		
		return mSession;
	}

	/* (non-Javadoc)
	 * @see com.motorola.android.motophoneportal.handlers.HandlerRequest#getContentLength()
	 */
	public int getContentLength() {
		return getIntHeader("CONTENT-LENGTH");
	}

	/* (non-Javadoc)
	 * @see com.motorola.android.motophoneportal.handlers.HandlerRequest#getContentType()
	 */
	public String getContentType() {
		return getHeader("CONTENT-TYPE");
	}

	/* (non-Javadoc)
	 * @see com.motorola.android.motophoneportal.handlers.HandlerRequest#getInputStream()
	 */
	public BodyInputStream getInputStream() throws IOException {
		return mBis;
	}

	/* (non-Javadoc)
	 * @see com.motorola.android.motophoneportal.handlers.HandlerRequest#getParameter(java.lang.String)
	 */
	public String getParameter(String name) {
		String[] params = mParameters.get(name);

		// Null only when the name is absent. A present name may still map to a null first value.
		return (params != null) ? params[0] : null;
	}

	/* (non-Javadoc)
	 * @see com.motorola.android.motophoneportal.handlers.HandlerRequest#getParameterNames()
	 */
	public Enumeration<String> getParameterNames() {
		return mParameters.keys();
	}

	/* (non-Javadoc)
	 * @see com.motorola.android.motophoneportal.handlers.HandlerRequest#getParameterValues(java.lang.String)
	 */
	public String[] getParameterValues(String name) {
		return (mParameters.containsKey(name)) ? mParameters.get(name) : null;
	}
}
