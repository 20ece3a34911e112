package com.motorola.android.motophoneportal.handlers;

import java.io.IOException;

/**
 * The interface that must be implemented if a class is going to be used
 * as a request handler in the mobile server.
 */
public interface Handler {
	/**
	 * Gets the Handler Context
	 * @return
	 */
	public abstract HandlerContext getHandlerContext();

	/**
	 * Initializes the handler
	 * @param context
	 * @throws HandlerException
	 */
	public abstract void init(HandlerContext context) throws HandlerException;

	/**
	 * Shuts the handler down.
	 */
	public abstract void destroy();

	/**
	 * Handles the HTTP request
	 * @param req
	 * @param resp
	 * @throws HandlerException
	 * @throws IOException
	 */
	public abstract void handleRequest(HandlerRequest req,
			HandlerResponse resp) throws HandlerException, IOException;

	/**
	 * Logs a message.
	 * @param msg
	 */
	public abstract void log(String msg);

}
