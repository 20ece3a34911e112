/*
 * Keeps one process-wide, ordered list of HandlerEntry objects and routes each request to the
 * first entry whose pattern matches the start of its path. loadHandlers reads "name,class,pattern"
 * strings from a resource array, creates each handler class by reflection and calls its init with
 * the shared HandlerContext, so setContext must run first or handlers receive null. Lookups,
 * additions, dispatch and destroyHandlers all take the same ReentrantLock; because it is
 * reentrant, handleRequest can call the URL lookup while already holding it.
 */
package com.motorola.android.motophoneportal.handlermanager;

import android.content.Context;
import android.os.Handler;

import com.motorola.android.motophoneportal.androidui.R;
import com.motorola.android.motophoneportal.handlers.HandlerContext;
import com.motorola.android.motophoneportal.utility.Log;
import com.motorola.android.motophoneportal.webserver.HttpCode;
import com.motorola.android.motophoneportal.webserver.ServerProperties;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

public class HandlerManager {
	static final String TAG = "HandlerManager";
	static final boolean DEBUG = false;
	
	private static final String APPLICATION_CONTEXT = "applicationContext";
	private static final String CONTENT_RESOLVER = "contentResolver";

	private static HandlerManager sInstance = null;
	
	private Vector<HandlerEntry> mHandlers = new Vector<HandlerEntry>();	
	private ReentrantLock mLock = new ReentrantLock();
	
	private HandlerContext mContext = null;
	
	private HandlerManager() {		
	}

	/**
	 * Reflection failures while creating the instance are rethrown as IllegalStateException, which
	 * callers such as ResponseHandler catch and log.
	 */
	public static synchronized HandlerManager getInstance() throws IllegalStateException {
		if (null == sInstance) {
			try {
				sInstance = HandlerManager.class.newInstance();
			}
			catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		
		return sInstance;
	}
	
    public void setContext(Context ctx, Handler han) {
    	mLock.lock();
    	
    	try
    	{
	    	// A new context replaces the old one, but handlers that were already initialized keep
	    	// the context they were given.
	    	mContext = new HandlerContextImpl();
	    	mContext.setAttribute(CONTENT_RESOLVER, ctx.getContentResolver());
	    	mContext.setAttribute(APPLICATION_CONTEXT, ctx);
	    	mContext.setAttribute("com.motorola.android.motophoneportal.Server.ServerEventHandler", han);
    	}
    	finally
    	{
    		mLock.unlock();
    	}
    }
	
	public void loadHandlers() throws Exception  {		
		String[] handlerMappings = ServerProperties.getPropertyAsStringArray(R.array.SERVER_URL_TO_HANDLER_MAPPING);
		
		for (int i = 0; i < handlerMappings.length; ++i) {
			// A pattern that contains a comma splits into more than three items, so that line is
			// logged and skipped rather than loaded.
			String[] item = handlerMappings[i].split(",");
			if (item.length == 3) {
				HandlerEntry he = new HandlerEntry(item[0]);
				he.mClass = item[1];
				he.setURLPattern(item[2]);
				addHandlerEntry(he);
			} else {
				Log.e(TAG, "Invalid Hanler Mapping Entry!");
			}
		}
		
		initHandlers();
	}
	
	public HandlerEntry getHandlerEntryByName(String handlerName) {
		boolean found = false;
		
		HandlerEntry cur = null;
		
		try {
			mLock.lock();
			
			Enumeration<HandlerEntry> entries = mHandlers.elements();
			
			while (entries.hasMoreElements() && !found) {
				cur = entries.nextElement();
				
				if (cur.mName.equals(handlerName))
					found = true;
			}
		} finally {
			mLock.unlock();
		}

		return found ? cur : null;
	}

	public HandlerEntry getHandlerEntryByURLMatch(String urlPattern) {
		boolean found = false;
		
		HandlerEntry cur = null;
		
		try {
			mLock.lock();
			
			Enumeration<HandlerEntry> entries = mHandlers.elements();
			
			// List order decides priority: if an entry with pattern "/" comes first, every path
			// starting with "/" goes to it and later entries are never reached.
			while (entries.hasMoreElements() && !found) {
				cur = entries.nextElement();
				
				if (cur.URLMatch(urlPattern))
					found = true;
			}
		} finally {
			mLock.unlock();
		}

		return found ? cur : null;
	}
		
	public void addHandlerEntry(HandlerEntry se) {
		try {
			mLock.lock();
			// There is no duplicate check, so getHandlerEntryByName returns the first entry with a
			// given name.
			mHandlers.add(se);
		} finally {
			mLock.unlock();
		}
	}
	
	private void initHandlers() throws Exception {
		HandlerEntry se = null;
		
		try {
			mLock.lock();

			Enumeration<HandlerEntry> entries = mHandlers.elements();
				
			while (entries.hasMoreElements()) {
				se = entries.nextElement();
				// Each class needs an accessible no-argument constructor and must implement the
				// handlers Handler interface. The first failure stops the loop, leaves earlier
				// handlers initialized and surfaces as a generic Exception.
				Class<?> srvcls = Class.forName(se.mClass);
				se.mHandler = (com.motorola.android.motophoneportal.handlers.Handler) srvcls.newInstance();
				
				se.mHandler.init(mContext);
			}		
		} catch (Exception e) {
			Log.e(TAG, "Failed to init: " + se.mClass + "with " + e.toString());
			throw new Exception("Failed to init handler(s)");
		} finally {
			mLock.unlock();
		}
	}
	
	public void handleRequest(HandlerRequestImpl request, HandlerResponseImpl response) {
		HandlerEntry se = null;
		
		mLock.lock();
		// The lock is held across the handler call, so requests are handled one at a time. A path
		// with no matching entry leaves the response untouched, and any exception from the handler
		// becomes a 500 response.
		try {
			se = getHandlerEntryByURLMatch(request.getPath());
			
			if (se != null)
				se.mHandler.handleRequest(request, response);
		} catch (Exception e) {
			if (se != null) {
				Log.e(TAG, e.toString() + " for class: " + se.mClass);
			}
			
			try {
				response.sendError(HttpCode.INTERNAL_SERVER_ERROR.code());
			} catch (IOException e1) {
				Log.e(TAG, "Unable to send error!");
			}
		} finally {
			mLock.unlock();
		}
	}
	
	public void destroyHandlers() {		
		
		try
		{
			mLock.lock();
			
			Enumeration<HandlerEntry> entries = mHandlers.elements();
			
			while (entries.hasMoreElements())
			{
				HandlerEntry se = entries.nextElement();
				// Entries whose handler was never created, for example after init stopped early,
				// are skipped. Clearing the list lets loadHandlers start fresh.
				if (se != null && se.mHandler != null)
				{
					se.mHandler.destroy();
				}
			}			

			mHandlers.clear();
		}
		finally
		{
			mLock.unlock();
		}
	}
	
}
