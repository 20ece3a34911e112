package com.motorola.android.motophoneportal.handlers;

import java.io.IOException;
import java.text.MessageFormat;

/**
 * 
 * An HttpHandler is a class that can be used to implement an HTTP handler
 * within the mobile server.
 */
public abstract class HttpHandler extends BaseHandler {
	// Constants
	private static final String __LASTMOD = "Last-Modified";
	private static final String __IFMODSINCE = "If-Modified-Since";
	private static final String __DELETE = "DELETE";
	private static final String __GET = "GET";
	private static final String __HEAD = "HEAD";
	private static final String __OPTIONS = "OPTIONS";
	private static final String __POST = "POST";
	private static final String __PUT = "PUT";
	private static final String __TRACE = "TRACE";

	/**
	 * Defines the behavior for the DELETE method response.
	 * @param req	The request object to use.
	 * @param resp	The response object to use.
	 * @throws HandlerException
	 * @throws IOException
	 */
	protected void handleDelete(HandlerRequest req, HandlerResponse resp) throws HandlerException, IOException {
		resp.sendError(HandlerResponse.RESP_METHOD_NOT_ALLOWED);
	}

	/**
	 * Defines the behavior for the GET method response.
	 * @param req	The request object to use.
	 * @param resp	The response object to use.
	 * @throws HandlerException
	 * @throws IOException
	 */
	protected void handleGet(HandlerRequest req, HandlerResponse resp) throws HandlerException, IOException {
		resp.sendError(HandlerResponse.RESP_METHOD_NOT_ALLOWED);
	}

	/**
	 * Defines the behavior for the HEAD method response.
	 * @param req	The request object to use.
	 * @param resp	The response object to use.
	 * @throws HandlerException
	 * @throws IOException
	 */
	protected void handleHead(HandlerRequest req, HandlerResponse resp) throws HandlerException, IOException {
		resp.sendError(HandlerResponse.RESP_METHOD_NOT_ALLOWED);
	}

	/**
	 * Defines the behavior for the OPTIONS method response.
	 * @param req	The request object to use.
	 * @param resp	The response object to use.
	 * @throws HandlerException
	 * @throws IOException
	 */
	protected void handleOptions(HandlerRequest req, HandlerResponse resp) throws HandlerException, IOException {
		resp.sendError(HandlerResponse.RESP_METHOD_NOT_ALLOWED);
	}

	/**
	 * Defines the behavior for the POST method response.
	 * @param req	The request object to use.
	 * @param resp	The response object to use.
	 * @throws HandlerException
	 * @throws IOException
	 */
	protected void handlePost(HandlerRequest req, HandlerResponse resp) throws HandlerException, IOException {
		resp.sendError(HandlerResponse.RESP_METHOD_NOT_ALLOWED);
	}

	/**
	 * Defines the behavior for the PUT method response.
	 * @param req	The request object to use.
	 * @param resp	The response object to use.
	 * @throws HandlerException
	 * @throws IOException
	 */
	protected void handlePut(HandlerRequest req, HandlerResponse resp) throws HandlerException, IOException {
		resp.sendError(HandlerResponse.RESP_METHOD_NOT_ALLOWED);
	}

	/**
	 * Defines the behavior for the TRACE method response.
	 * @param req	The request object to use.
	 * @param resp	The response object to use.
	 * @throws HandlerException
	 * @throws IOException
	 */
	protected void handleTrace(HandlerRequest req, HandlerResponse resp) throws HandlerException, IOException {
		resp.sendError(HandlerResponse.RESP_METHOD_NOT_ALLOWED);
	}

	/**
	 * Returns the time the HandlerRequest object was last modified,
	 * in milliseconds since midnight January 1, 1970 GMT.
	 * If the modification time is not known, -1 is returned.
	 * @param req
	 * @return the time (in ms) the request was last modified.
	 */
	protected long getLastModified(HandlerRequest req) {
		return -1;
	}

	/**
	 * Handles an HTTP request.
	 * @param req	The request object to use.
	 * @param resp	The response object to use.
	 * @throws HandlerException
	 * @throws IOException
	 */
	@Override
	public void handleRequest(HandlerRequest req, HandlerResponse resp) throws HandlerException, IOException {
		String method = req.getMethod();
		// if it is a GET method, handle it.
		if (method.equals(HttpHandler.__GET)) {
			long lastModifiedTime = getLastModified(req);
			if (lastModifiedTime == -1)
				handleGet(req, resp);
			else {
				long ifModifiedSince = req.getDateHeader(HttpHandler.__IFMODSINCE);
				if (ifModifiedSince == -1)
					handleGet(req, resp);
				else {
					 if (lastModifiedTime >= 0)
						 resp.setDateHeader(HttpHandler.__LASTMOD, lastModifiedTime);
					 long time = System.currentTimeMillis();
					 if (time >= ifModifiedSince && ifModifiedSince >= lastModifiedTime)
						 resp.sendError(HandlerResponse.RESP_NOT_MODIFIED);
					 else
						 handleGet(req, resp);
				}
			}
		}
		// If it is a HEAD method, apply last-modified header, then process.
		else if (method.equals(HttpHandler.__HEAD)) {
			long lastModifiedTime = getLastModified(req);
			if (lastModifiedTime >= 0)
				resp.setDateHeader(HttpHandler.__LASTMOD, lastModifiedTime);
			handleHead(req, resp);
		}
		// Otherwise process properly
		else if (method.equals(HttpHandler.__POST))
			handlePost(req,resp);
		else if (method.equals(HttpHandler.__PUT))
			handlePut(req,resp);
		else if (method.equals(HttpHandler.__DELETE))
			handleDelete(req,resp);
		else if (method.equals(HttpHandler.__OPTIONS))
			handleOptions(req,resp);
		else if (method.equals(HttpHandler.__TRACE))
			handleTrace(req, resp);
		// send error, as it is not defined
		else {
			String err_msg = "Method {0} is not defined or supported";
			Object[] errArgs = {method};
			err_msg = MessageFormat.format(err_msg, errArgs);
			resp.sendError(HandlerResponse.RESP_NOT_IMPLEMENTED, err_msg);
		}
	}
}
