/*
 * Serves SMS requests by lending one of five pooled Sms handlers to each GET, POST or
 * last-modified call and returning it afterwards. init must run first: it reads the application
 * context and event handler from servlet-context attributes, sets up the MessageUtils singleton,
 * registers the two observers and fills the pool. The SMS and contacts observers both mark Sms
 * data as changed and post an update delay through MessageUtils. destroy tears the same state down
 * in reverse.
 */
package com.motorola.android.motophoneportal.servlets.messaging;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Contacts;

import com.motorola.android.motophoneportal.servlets.status.StatusServlet;
import com.motorola.android.motophoneportal.utility.Cache;
import com.motorola.android.motophoneportal.utility.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class SmsServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final String cTag = "SmsServlet";
	private static final byte POOL_SIZE = 5;
	
	private ContentResolver mCtResolver = null;
	private ContentObserver mSmsObserver = null;
	private ContentObserver mContactsObserver = null;
	private Cache<Sms> mSmsPool = null;

	@Override
	public void init() throws ServletException {
		super.init();
		
		Context ctx = (Context) getServletContext().getAttribute("applicationContext");
		mCtResolver = ctx.getContentResolver();
		Handler handler = (Handler) getServletContext().getAttribute("com.motorola.android.motophoneportal.Server.ServerEventHandler");
		
		// The MessageUtils instance must exist before the observers or the initial update below
		// call getInstance().
		MessageUtils.createInstance(ctx, handler);
		addSMSObserver(handler);
		addContactsObserver(handler);
		
		mSmsPool = new Cache<Sms>();
		for(byte i=0; i<POOL_SIZE; ++i)
			mSmsPool.addCacheEntry(new Sms(ctx));
		
        // Marks the data stale so the first request rebuilds its output instead of using anything
        // already on disk.
        Sms.setChangedStatus();
		// Uses a separate Sms, not one from the pool, so the pool keeps all five entries for
		// requests.
		MessageUtils.getInstance().postInitUpdateDelay(new Sms(ctx));
	}
	
	@Override
	public void destroy() {
		MessageUtils.clearSelf();
		mSmsPool = null;
		
		if (mSmsObserver != null) {
			mCtResolver.unregisterContentObserver(mSmsObserver);
			mSmsObserver = null;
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
		Sms sms = mSmsPool.getEntry();
		
		try {
			// Method byte 0 picks the GET command set; the final true lets handleRequest write a
			// response.
			sms.handleRequest(req, resp, (byte) 0, sms.new SmsParameter(), true);
		} finally {
			mSmsPool.releaseEntry(sms);
		}
	}
	
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		Sms sms = mSmsPool.getEntry();
		
		try {
			// Method byte 1 picks the POST command set; otherwise the same as doGet.
			sms.handleRequest(req, resp, (byte) 1, sms.new SmsParameter(), true);
		} finally {
			mSmsPool.releaseEntry(sms);
		}
	}
	
	@Override
	protected long getLastModified(HttpServletRequest req) {
		Sms sms = mSmsPool.getEntry();
		
		try {
			// The entry is released in finally even though the value is returned from inside the
			// try.
			return sms.getLastModified(req);
		} finally {
			mSmsPool.releaseEntry(sms);
		}
	}
	
	private void addSMSObserver(Handler handler) {
		mSmsObserver = new ContentObserver(handler) {
			@Override
			public void onChange(final boolean selfChange) {
				try {
					super.onChange(selfChange);
					// An SMS change only marks Sms stale and flags the SMS slot in StatusServlet;
					// the name table is left alone, so the update delay gets false.
					Sms.setChangedStatus();
	                MessageUtils.getInstance().postNextUpdateDelay(false);
					((StatusServlet) getServletContext().getAttribute(
							"com.motorola.android.motophoneportal.servlets.StatusServlet")).setUpdate(StatusServlet.SMS_IDX);
				} catch(Exception e) {
					// Exceptions are logged and swallowed so that one failed notification does not
					// stop the observer.
					Log.e(cTag, e.toString());
				}
			}
		};
		
		mCtResolver.registerContentObserver(Uri.parse("content://sms"), true, mSmsObserver);
	}
	
	private void addContactsObserver(Handler handler) {
		mContactsObserver = new ContentObserver(handler) {
			@Override
			public void onChange(final boolean selfChange) {
				try {
					super.onChange(selfChange);
					// A contacts change can alter the names shown for SMS addresses, so the name
					// table is flagged as well as the SMS data.
					MessageUtils.getInstance().setNameTableChanged();
					Sms.setChangedStatus();
	                MessageUtils.getInstance().postNextUpdateDelay(true);
				} catch(Exception e) {
					Log.e(cTag, e.toString());
				}
			}
		};
		
		mCtResolver.registerContentObserver(Contacts.People.CONTENT_URI, true, mContactsObserver);
	}
}
