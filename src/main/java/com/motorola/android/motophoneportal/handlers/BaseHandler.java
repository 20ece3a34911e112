package com.motorola.android.motophoneportal.handlers;

import java.io.IOException;

/**
 *
 * Handler classes should derive this class.
 */
public abstract class BaseHandler implements Handler{
	private HandlerContext mHandlerContext;
	
	/** 
	 * The initialization method for the handler. This method is called by the
	 * underlying web server when a handler is loaded in order to place the web 
	 * context within the handler.
	 * @param context
	 * @throws HandlerException
	 */
	@Override
	public void init(HandlerContext context) throws HandlerException {
		mHandlerContext = context;
		init();
	}
			
	/** 
	 * The initialization method for the handler. This method is called 
	 * after the web context has been placed within the handler. This method
	 * should be overridden by children objects for initialization purposes.
	 * @throws HandlerException
	 */
	public void init() throws HandlerException{
		
	}

	/**
	 * This method is called by the web server just before the handler is
	 * unloaded. Children objects should override this method for cleanup
	 * purposes.
	 */
	@Override
	public void destroy() {

	}
	
	/**
	 * Gets the Handler Context
	 * @return
	 */
	@Override
	public HandlerContext getHandlerContext() {
		return mHandlerContext;
	}

	/**
	 * Logs a message
	 * @param msg
	 */
	@Override
	public void log(String msg) {
		mHandlerContext.log(getClass().getName() + ": " + msg);
	}
	
	/**
	 * Handles an HTTP request.
	 * @param req	The request object to use.
	 * @param resp	The response object to use.
	 * @throws HandlerException
	 * @throws IOException
	 */
	public abstract void handleRequest(HandlerRequest req, HandlerResponse resp) throws HandlerException, IOException;
}
