/*
 * Servlet for the call log pages. init takes the application Context and the server's event
 * Handler from the servlet context. It then creates the shared MessageUtils instance, registers
 * observers on the call log and on contacts, and fills a pool of CallLog objects. The observers
 * mark the call log as changed and ask MessageUtils to post the next update. destroy clears
 * MessageUtils and unregisters both observers.
 */
package com.motorola.android.motophoneportal.servlets.calllog;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Contacts;

import com.motorola.android.motophoneportal.servlets.messaging.MessageUtils;
import com.motorola.android.motophoneportal.utility.Cache;
import com.motorola.android.motophoneportal.utility.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves call log requests by lending a pooled CallLog handler to each call and always returning
 * it in a finally block.
 */
public final class CallLogServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final String cTag = "CallLogServlet";
	/**
	 * The number of CallLog objects that init places in the pool.
	 */
	private static final byte POOL_SIZE = 5;
	
	private ContentResolver mCtResolver = null;
	private ContentObserver mCallLogObserver = null;
	private ContentObserver mContactsObserver = null;
	private Cache<CallLog> mCLPool = null;

	@Override
	public void init() throws ServletException {
		super.init();
		
		Context ctx = (Context) getServletContext().getAttribute("applicationContext");
		mCtResolver = ctx.getContentResolver();
		Handler handler = (Handler) getServletContext().getAttribute("com.motorola.android.motophoneportal.Server.ServerEventHandler");
		
		// Created before the observers are registered and before the first update is posted, since
		// both reach it through MessageUtils.getInstance().
		MessageUtils.createInstance(ctx, handler);
		addCallLogObserver(handler);
		addContactsObserver(handler);
		
		mCLPool = new Cache<CallLog>();
		for(byte i=0; i<POOL_SIZE; ++i)
			mCLPool.addCacheEntry(new CallLog(ctx));
		
		// Marks the call log as changed from the start and posts the first update with a CallLog
		// made outside the pool.
		CallLog.setChangedStatus();
		MessageUtils.getInstance().postInitUpdateDelay(new CallLog(ctx));
	}
	
	@Override
	public void destroy() {
		MessageUtils.clearSelf();
		mCLPool = null;
		
		if (mCallLogObserver != null) {
			mCtResolver.unregisterContentObserver(mCallLogObserver);
			mCallLogObserver = null;
		}
		
		if (mContactsObserver != null) {
			mCtResolver.unregisterContentObserver(mContactsObserver);
			mContactsObserver = null;
		}
		
		mCtResolver = null;
		super.destroy();
	}
	
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		CallLog callLog = mCLPool.getEntry();
		
		try {
			// Method 0 stands for GET here and 1 for POST; a new CallLogParameter is made for each
			// request, so none of it carries over between borrowers.
			callLog.handleRequest(req, resp, (byte) 0, callLog.new CallLogParameter(), true);
		} finally {
			mCLPool.releaseEntry(callLog);
		}
	}
	
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		CallLog callLog = mCLPool.getEntry();
		
		try {
			callLog.handleRequest(req, resp, (byte) 1, callLog.new CallLogParameter(), true);
		} finally {
			mCLPool.releaseEntry(callLog);
		}
	}
	
	@Override
	protected long getLastModified(HttpServletRequest req) {
		CallLog callLog = mCLPool.getEntry();
		
		try {
			return callLog.getLastModified(req);
		} finally {
			mCLPool.releaseEntry(callLog);
		}
	}
	
	private void addCallLogObserver(Handler handler) {
		mCallLogObserver = new ContentObserver(handler) {
			@Override
			public void onChange(final boolean selfChange) {
				try {
					super.onChange(selfChange);
					CallLog.setChangedStatus();
					MessageUtils.getInstance().postNextUpdateDelay(false);
				} catch(Exception e) {
					Log.e(cTag, e.toString());
				}
			}
		};
		
		// Passing true also reports changes to URIs below the calls URI.
		mCtResolver.registerContentObserver(android.provider.CallLog.Calls.CONTENT_URI, true, mCallLogObserver);
	}
	
	private void addContactsObserver(Handler handler) {
		mContactsObserver = new ContentObserver(handler) {
			@Override
			public void onChange(final boolean selfChange) {
				try {
					super.onChange(selfChange);
					// A contact change marks the cached name table as changed as well as the call
					// log, and posts the update with true where the call log observer passes
					// false.
					MessageUtils.getInstance().setNameTableChanged();
					CallLog.setChangedStatus();
					MessageUtils.getInstance().postNextUpdateDelay(true);
				} catch(Exception e) {
					Log.e(cTag, e.toString());
				}
			}
		};
		
		mCtResolver.registerContentObserver(Contacts.People.CONTENT_URI, true, mContactsObserver);
	}
}
