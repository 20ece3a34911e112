package com.motorola.android.motophoneportal.servlets.mobileinbox;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.Contacts;

import com.motorola.android.motophoneportal.servlets.messaging.MessageUtils;
import com.motorola.android.motophoneportal.servlets.status.StatusServlet;
import com.motorola.android.motophoneportal.utility.Cache;
import com.motorola.android.motophoneportal.utility.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * Mobile Inbox Servlet
 * 
 * 1. init(): sets up ContentObservers for SMS/Contacts/CallLog, creates the
 * MessageUtils instance and fills 'mMIPool' with 'MobileInbox' objects.
 * 
 * 2. doXxx() : before entering MobileInbox.handleRequest(), an object is taken
 * from the pool by mMIPool.getEntry(). It is returned by
 * mMIPool.releaseEntry() at method end.
 * 
 * 3. Observers: every change marks the inbox as changed and posts a delayed
 * update through MessageUtils; a contacts change also marks the name table as
 * changed.
 */

public final class MobileInboxServlet extends HttpServlet {
    /**
     * serial ID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Log tag shared by the three observers below.
     */
    private static final String cTag = "MobileInboxServlet";

    /**
     * Context resolver used to subscribe SMS/Contacts/CallLog update events
     */
    private ContentResolver mCtResolver = null;

    /**
     * Observer used to capture the SMS change event
     */
    private ContentObserver mSmsObserver = null;

    /**
     * Observer used to capture the Call Log change event
     */
    private ContentObserver mCallLogObserver = null;

    /**
     * Observer used to capture the contacts change event
     */
    private ContentObserver mContactsObserver = null;

    /**
     * The pool used to maintain cached MobileInbox objects
     */
    private Cache<MobileInbox> mMIPool = null;

    /**
     * The size of pool used to maintain cached MobileInbox objects.
     */
    private static final byte POOL_SIZE = 5;

    @Override
    public void init() throws ServletException {
        super.init();
        // The Context and the Handler both come from servlet context attributes. Every observer
        // and MessageUtils run their callbacks on this one Handler.
        Context ctx = (Context) getServletContext().getAttribute(
                "applicationContext");
        mCtResolver = ctx.getContentResolver();
        Handler handler = (Handler) getServletContext().getAttribute(
                "com.motorola.android.motophoneportal.Server.ServerEventHandler");

        // Must run before the observers are registered, because each onChange calls
        // MessageUtils.getInstance().
        MessageUtils.createInstance(ctx, handler);

        addSMSObserver(handler);
        addContactsObserver(handler);
        addCallLogObserver(handler);
        // Fixed pool of POOL_SIZE (5) MobileInbox objects. Each request borrows one for its whole
        // duration.
        mMIPool = new Cache<MobileInbox>();
        for (int i = 0; i < POOL_SIZE; i++) {
            mMIPool.addCacheEntry(new MobileInbox(ctx));
        }
        // schedule the initial inbox update
        MobileInbox.setChangedStatus();
        // The initial update gets its own MobileInbox rather than a pooled one, so it never holds
        // a pool entry.
        MessageUtils.getInstance().postInitUpdateDelay(new MobileInbox(ctx));
    }

    @Override
    public void destroy() {
        // Order of release: MessageUtils is cleared first, then the pool, then each registered
        // observer. An observer is unregistered only if it was created.
        MessageUtils.clearSelf();
        mMIPool = null;

        if (mSmsObserver != null) {
            mCtResolver.unregisterContentObserver(mSmsObserver);
            mSmsObserver = null;
        }
        if (mContactsObserver != null) {
            mCtResolver.unregisterContentObserver(mContactsObserver);
            mContactsObserver = null;
        }
        if (mCallLogObserver != null) {
            mCtResolver.unregisterContentObserver(mCallLogObserver);
            mCallLogObserver = null;
        }
        mCtResolver = null;
        super.destroy();
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // Releasing in finally returns the entry even when handleRequest throws. Otherwise each
        // failed request would shrink the pool for good.
        MobileInbox mi = mMIPool.getEntry();
        try {
            // The byte argument tells handleRequest the method: 0 for GET, 1 for POST.
            mi.handleRequest(req, resp, (byte) 0, mi.new MIParameter(), true);
        } finally {
            mMIPool.releaseEntry(mi);
        }
    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        MobileInbox mi = mMIPool.getEntry();
        try {
            mi.handleRequest(req, resp, (byte) 1, mi.new MIParameter(), true);
        } finally {
            mMIPool.releaseEntry(mi);
        }
    }

    @Override
    protected long getLastModified(HttpServletRequest req) {
        // Computing last-modified also borrows an entry and returns it in finally, like doGet and
        // doPost.
        MobileInbox mi = mMIPool.getEntry();
        try {
            return mi.getLastModified(req);
        } finally {
            mMIPool.releaseEntry(mi);
        }
    }

    /**
     * Add content observer upon SMS, it is implemented with the same handler
     * used by Server.
     * 
     * @param handler
     *            Handler used to install above content observer
     */
    private void addSMSObserver(Handler handler) {
        mSmsObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                // Any exception is logged and swallowed so it does not escape the Handler
                // callback.
                try {
                    super.onChange(selfChange);

                    MobileInbox.setChangedStatus(); // force inbox update
                    MessageUtils.getInstance().postNextUpdateDelay(false);
                    ((StatusServlet) getServletContext().getAttribute(
                            "com.motorola.android.motophoneportal.servlets.StatusServlet")).setUpdate(StatusServlet.SMS_IDX);
                } catch (Exception e) {
                    Log.e(cTag, e.toString());
                }
            }
        };

        mCtResolver.registerContentObserver(Uri.parse("content://sms"), true,
                mSmsObserver);
    }

    /**
     * Add content observer upon contacts, it is implemented with the same
     * handler used by Server.
     * 
     * @param handler
     *            Handler used to install above content observer
     */
    private void addContactsObserver(Handler handler) {
        mContactsObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                try {
                    super.onChange(selfChange);

                    // mark the name table as changed
                    MessageUtils.getInstance().setNameTableChanged();
                    // Unlike the SMS and call log observers, this one passes true to
                    // postNextUpdateDelay.
                    MobileInbox.setChangedStatus();
                    MessageUtils.getInstance().postNextUpdateDelay(true);
                } catch (Exception e) {
                    Log.e(cTag, e.toString());
                }
            }
        };

        mCtResolver.registerContentObserver(Contacts.People.CONTENT_URI, true,
                mContactsObserver);
    }

    /**
     * Add content observer upon call log, it is implemented with the same
     * handler used by Server.
     * 
     * @param handler
     *            Handler used to install above content observer
     */
    private void addCallLogObserver(Handler handler) {
        mCallLogObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                try {
                    super.onChange(selfChange);

                    MobileInbox.setChangedStatus(); // force inbox update
                    MessageUtils.getInstance().postNextUpdateDelay(false);
                    ((StatusServlet) getServletContext().getAttribute(
                            "com.motorola.android.motophoneportal.servlets.StatusServlet")).setUpdate(StatusServlet.CALL_LOGS_IDX);
                } catch (Exception e) {
                    Log.e(cTag, e.toString());
                }
            }
        };

        mCtResolver.registerContentObserver(CallLog.Calls.CONTENT_URI, true,
                mCallLogObserver);
    }
}
