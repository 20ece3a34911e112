package com.motorola.android.motophoneportal.handlers;

import java.util.Enumeration;

/**
 * 
 * The HandlerContext is an interface that allows handlers to interact with the
 * web server.
 */
public interface HandlerContext {
	/**
	 * Retrieves an object from the context based on the specific named object
	 * bound to it.
	 * @param key
	 * @return the object bound to the key
	 */
	public abstract Object getAttribute(String key);

	/**
	 * Returns a list of all the attributes contained within the context.
	 * @return An enumeration containing the attributes contained by the area.
	 */
	public abstract Enumeration<String> getAttributeNames();

	/**
	 * Binds a new object to the context
	 * @param key
	 * @param obj
	 */
	public abstract void setAttribute(String key, Object obj);

	/**
	 * Unbinds an object from the context.
	 * @param key
	 */
	public abstract void removeAttribute(String key);

	/**
	 * Gets the server information string.
	 * @return
	 */
	public abstract String getServerInfo();

	/**
	 * Writes a message to the log.
	 * @param msg the log message to write
	 */
	public abstract void log(String msg);

	/**
	 * Writes out both a msg and an exception to the associated logger.
	 * @param e The exception to output to the log.
	 * @param msg the log message to write
	 */
	public abstract void log(Exception e, String msg);

	/**
	 * Gets the absolute path of a file which the provided path maps to in the
	 * context.
	 * @param path
	 * @return
	 */
	public abstract String getAbsolutePath(String path);

	/**
	 * Gets the mime type of a file based on the provided path
	 * @param path
	 * @return
	 */
	public abstract String getMimeType(String path);

	/**
	 * Gets the virtual path of a file based on the provided absolute path
	 * @param filePath
	 * @return
	 */
	public abstract String getVirtualPath(String filePath);
}
