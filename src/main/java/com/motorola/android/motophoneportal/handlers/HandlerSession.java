package com.motorola.android.motophoneportal.handlers;

/**
 * 
 * This interface is a framework to support session handling.
 */
public interface HandlerSession {
	/**
	 * Retrieves a cookie based session ID.
	 * @return a session ID.
	 */
	public String getId();
	
	/**
	 * Invalidates a HandlerSession.
	 */
	public void invalidate();
}
