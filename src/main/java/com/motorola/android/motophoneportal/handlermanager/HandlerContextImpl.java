package com.motorola.android.motophoneportal.handlermanager;

import com.motorola.android.motophoneportal.handlers.HandlerContext;
import com.motorola.android.motophoneportal.utility.Log;
import com.motorola.android.motophoneportal.webserver.Server;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Attribute store and lookup helpers handed to each handler's init. HandlerManager passes this one
 * instance to every handler it loads after setContext.
 */
public class HandlerContextImpl implements HandlerContext {
	static final String TAG = "HandlerContextImpl";
	
	/**
	 * Hashtable rejects null keys and values, so setAttribute with a null name or object throws
	 * NullPointerException. Use removeAttribute instead of storing null.
	 */
	private Hashtable<String,Object> mAttributes = new Hashtable<String, Object>();
	
	public HandlerContextImpl() {
		
	}

	/* (non-Javadoc)
	 * @see com.motorola.android.motophoneportal.handlers.HandlerContext#getAttribute(java.lang.String)
	 */
	public Object getAttribute(String name) {
		// Returns null when the name is absent. A null name throws from containsKey.
		Object ret = null;

		if (mAttributes.containsKey(name))
			ret = mAttributes.get(name);
		
		return ret;
	}

	/* (non-Javadoc)
	 * @see com.motorola.android.motophoneportal.handlers.HandlerContext#getAttributeNames()
	 */
	public Enumeration<String> getAttributeNames() {
		return mAttributes.keys();
	}

	/* (non-Javadoc)
	 * @see com.motorola.android.motophoneportal.handlers.HandlerContext#getMimeType(java.lang.String)
	 */
	public String getMimeType(String file) {
		// Null for a file with no known suffix, or if an IllegalStateException is thrown; that
		// failure is only logged. Otherwise this is whatever Server.getContentType returns.
		String ret = null;
		
		try {
			ret = Server.getContentType(file);
		} catch (IllegalStateException e) {
			Log.e(TAG, e.toString());
		}
		
		return ret;
	}

	/* (non-Javadoc)
	 * @see com.motorola.android.motophoneportal.handlers.HandlerContext#getAbsolutePath(java.lang.String)
	 */
	public String getAbsolutePath(String path) {
		// Same contract as getMimeType: an IllegalStateException from the path lookup is logged and
		// becomes a null result.
		String ret = null;
		
		try {
			ret = Server.getAbsolutePath(path);
		} catch (IllegalStateException e) {
			Log.e(TAG, e.toString());
		}
		
		return ret;
	}

	/* (non-Javadoc)
	 * @see com.motorola.android.motophoneportal.handlers.HandlerContext#getVirtualPath(java.lang.String)
	 */
	public String getVirtualPath(String path) {
		String ret = null;
		
		try {
			ret = Server.getVirtualPath(path);
		} catch (IllegalStateException e) {
			Log.e(TAG, e.toString());
		}
		
		return ret;
	}

	/* (non-Javadoc)
	 * @see com.motorola.android.motophoneportal.handlers.HandlerContext#getServerInfo()
	 */
	public String getServerInfo() {
		return Server.getServerVersionString();
	}

	/* (non-Javadoc)
	 * @see com.motorola.android.motophoneportal.handlers.HandlerContext#log(java.lang.String)
	 */
	public void log(String msg) {
		Log.v(TAG, msg);
	}

	/* (non-Javadoc)
	 * @see com.motorola.android.motophoneportal.handlers.HandlerContext#log(java.lang.Exception, java.lang.String)
	 */
	public void log(Exception exception, String msg) {
		Log.e(TAG, "Exception:" + exception.toString() + ", msg=" + msg);
	}

	/* (non-Javadoc)
	 * @see com.motorola.android.motophoneportal.handlers.HandlerContext#removeAttribute(java.lang.String)
	 */
	public void removeAttribute(String name) {
		mAttributes.remove(name);
	}

	/* (non-Javadoc)
	 * @see com.motorola.android.motophoneportal.handlers.HandlerContext#setAttribute(java.lang.String, java.lang.Object)
	 */
	public void setAttribute(String name, Object object) {
		mAttributes.put(name, object);
	}

}
