/*
 * Serves the call log over HTTP by routing GET and POST requests to a pooled CallLog servlet
 * through ServletAdapter, and keeps that data current from provider change events. init reads the
 * Android application context and the server's event Handler from the handler context, creates the
 * MessageUtils singleton, registers observers on the call log and contacts providers, and fills
 * the pool. Each observer marks CallLog as changed and asks MessageUtils to post a delayed update.
 * destroy clears MessageUtils and unregisters both observers.
 */
package com.motorola.android.motophoneportal.handlers.calllog;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.ContactsContract;

import com.motorola.android.motophoneportal.handlers.HandlerException;
import com.motorola.android.motophoneportal.handlers.HandlerRequest;
import com.motorola.android.motophoneportal.handlers.HandlerResponse;
import com.motorola.android.motophoneportal.handlers.HttpHandler;
import com.motorola.android.motophoneportal.handlers.ServletAdapter;
import com.motorola.android.motophoneportal.servlets.calllog.CallLog;
import com.motorola.android.motophoneportal.servlets.messaging.MessageUtils;
import com.motorola.android.motophoneportal.utility.Cache;
import com.motorola.android.motophoneportal.utility.Log;

import java.io.IOException;

public final class CallLogHandler extends HttpHandler {
	private static final String cTag = "CallLogHandler";
	private static final long serialVersionUID = 1L;
	
	/**
	 * The pool holds a single CallLog, so every GET, POST and last-modified lookup borrows that
	 * same instance through getEntry and releaseEntry.
	 */
	private static final byte POOL_SIZE = 1; 
	
	private ContentResolver mCtResolver = null;
	private ContentObserver mCallLogObserver = null;
	private ContentObserver mContactsObserver = null;
	private Cache<CallLog> mCLPool = null;
	
	public void init() throws HandlerException {
		super.init();
		
		// The server must bind this attribute before init runs; if it is absent, the cast yields
		// null and getContentResolver throws a NullPointerException.
		Context appContext = (Context)getHandlerContext().getAttribute("applicationContext");
		mCtResolver = appContext.getContentResolver();
		
		Handler handler = (Handler)getHandlerContext()
			.getAttribute("com.motorola.android.motophoneportal.Server.ServerEventHandler");
		
		// Created before the observers and before the init update, since both reach it through
		// MessageUtils.getInstance.
		MessageUtils.createInstance(appContext, handler);
		
		// Each observer registers itself in its constructor, so building it is what starts
		// notifications; destroy undoes this.
		mCallLogObserver = new CallLogObserver(handler, mCtResolver);
		mContactsObserver = new ContactObserver(handler, mCtResolver);

		mCLPool = new Cache<CallLog>();
        for (int i = 0; i < POOL_SIZE; i++)
        	mCLPool.addCacheEntry(new CallLog(appContext));

        // The init update uses a fresh CallLog rather than the pooled one.
        CallLog.setChangedStatus();
        MessageUtils.getInstance().postInitUpdateDelay(new CallLog(appContext));
	}
	
	public void destroy() {
		MessageUtils.clearSelf();
		// The null checks cover an init that failed before the observers were built.
		if (null != mCallLogObserver)
			mCtResolver.unregisterContentObserver(mCallLogObserver);
		if (null != mContactsObserver)
			mCtResolver.unregisterContentObserver(mContactsObserver);

		super.destroy();
	}
	
	public void handleGet(HandlerRequest req, HandlerResponse resp) throws HandlerException, IOException {
		// The finally block returns the instance to the pool even when the adapter throws.
		CallLog call_log = mCLPool.getEntry();
		try {
			// Passes (byte) 0 here and (byte) 1 in handlePost. The CallLogParameter inner instance
			// is bound to the borrowed call_log.
			ServletAdapter.handleRequest(call_log, req, resp, (byte) 0,
					call_log.new CallLogParameter());
		}
		finally {
			mCLPool.releaseEntry(call_log);
		}
	}

	public void handlePost(HandlerRequest req, HandlerResponse resp) throws HandlerException, IOException {
		CallLog call_log = mCLPool.getEntry();
		try {
			ServletAdapter.handleRequest(call_log, req, resp, (byte) 1,
					call_log.new CallLogParameter());
		}
		finally {
			mCLPool.releaseEntry(call_log);
		}
	}

	/**
	 * Feeds HttpHandler's conditional GET. A result of -1 skips the If-Modified-Since check, and
	 * any other value may produce a 304.
	 */
	protected long getLastModified(HandlerRequest req) {
		CallLog call_log = mCLPool.getEntry();
		try {
			return call_log.getLastModified(ServletAdapter.request(req));
		}
		finally {
			mCLPool.releaseEntry(call_log);
		}
	}
	
	private static class ContactObserver extends ContentObserver {

		public ContactObserver(Handler responseHandler, ContentResolver ctResolver) {
			super(responseHandler);

			// With the second argument true, changes to any URI under these two also trigger
			// onChange.
			ctResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, this);
			ctResolver.registerContentObserver(ContactsContract.Data.CONTENT_URI, true, this);
		}

		@Override
		public void onChange(boolean selfChange) {
			try {
				super.onChange(selfChange);
				// Contact edits can change the names shown for call entries, so the name table is
				// flagged before the update is posted with true; call log changes post with false.
				MessageUtils.getInstance().setNameTableChanged();
				// name table has been changed.
				CallLog.setChangedStatus();
				MessageUtils.getInstance().postNextUpdateDelay(true);
			} catch (Exception e) { Log.e(cTag, e.toString()); }
		}
	}
	
	private static class CallLogObserver extends ContentObserver {

		public CallLogObserver(Handler responseHandler, ContentResolver ctResolver) {
			super(responseHandler);

			ctResolver.registerContentObserver(android.provider.CallLog.Calls.CONTENT_URI, true, this);
		}

		@Override
		public void onChange(boolean selfChange) {
			try {
				super.onChange(selfChange);
				// call log has changed.
				CallLog.setChangedStatus();
				MessageUtils.getInstance().postNextUpdateDelay(false);
			} catch (Exception e) { Log.e(cTag, e.toString()); }
		}
	}
}
