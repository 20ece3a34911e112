/*
 * Wraps a webserver Session for handlers. A null session gives a null id, and invalidate removes
 * the session through Session.removeSession once, then drops the reference so later calls do
 * nothing.
 */
package com.motorola.android.motophoneportal.handlermanager;

import com.motorola.android.motophoneportal.handlers.HandlerSession;
import com.motorola.android.motophoneportal.webserver.Session;

public class HandlerSessionImpl implements HandlerSession {
	Session mSession = null;
	
	public HandlerSessionImpl(Session ses) {
		mSession = ses;
	}
	
	public String getId() {
		return (mSession != null) ? mSession.getID() : null;
	}

	public void invalidate() {
		if (mSession != null) {
			Session.removeSession(mSession);
		}
		mSession = null;
	}
}
