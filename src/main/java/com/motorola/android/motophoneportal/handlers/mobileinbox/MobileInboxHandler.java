/*
 * Serves mobile inbox HTTP requests by borrowing a MobileInbox from a pool, handing it to
 * ServletAdapter with a fresh parameter object, and returning it to the pool in a finally block.
 * init reads the application context and the server event Handler from the handler context,
 * creates the MessageUtils singleton, registers observers for SMS, contacts and call log changes,
 * fills the pool and posts an initial update. Each observer flags the shared static MobileInbox
 * change status and asks MessageUtils to post a delayed update. destroy clears MessageUtils and
 * unregisters the observers.
 */
package com.motorola.android.motophoneportal.handlers.mobileinbox;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.motorola.android.motophoneportal.handlers.HandlerException;
import com.motorola.android.motophoneportal.handlers.HandlerRequest;
import com.motorola.android.motophoneportal.handlers.HandlerResponse;
import com.motorola.android.motophoneportal.handlers.HttpHandler;
import com.motorola.android.motophoneportal.handlers.ServletAdapter;
import com.motorola.android.motophoneportal.servlets.messaging.MessageUtils;
import com.motorola.android.motophoneportal.servlets.mobileinbox.MobileInbox;
import com.motorola.android.motophoneportal.utility.Cache;
import com.motorola.android.motophoneportal.utility.Log;

import java.io.IOException;

/**
 * Mobile Inbox handling.
 */
public final class MobileInboxHandler extends HttpHandler {

    private static final String cTag = "MobileInboxHandler"; //$NON-NLS-1$
    private static final long serialVersionUID = 1L;
    /**
     * Number of MobileInbox instances created for the pool in init; with 1, every request borrows
     * the same instance.
     */
    private static final byte POOL_SIZE = 1;

    /**
     * Kept so destroy can unregister the observers through the same resolver they registered with.
     */
    private ContentResolver mCtResolver = null;
    /**
     * Each observer registers itself in its constructor, so constructing one is enough to start
     * receiving notifications.
     */
    private ContentObserver mSmsObserver = null;
    private ContentObserver mCallLogObserver = null;
    private ContentObserver mContactsObserver = null;
    private Cache<MobileInbox> mMIPool = null;

    @Override
    public void init() throws HandlerException {
        super.init();
        // If the attribute is absent, context is null and the getContentResolver call below throws
        // NullPointerException.
        final Context context =
                (Context) this.getHandlerContext().getAttribute(
                        "applicationContext"); //$NON-NLS-1$
        this.mCtResolver = context.getContentResolver();
        // The observers deliver onChange on this Handler, and MessageUtils receives it as well.
        final Handler handler =
                (Handler) this.getHandlerContext().getAttribute(
                        "com.motorola.android.motophoneportal.Server.ServerEventHandler"); //$NON-NLS-1$
        // Must run before the observers are created and before getInstance below, since both the
        // observers and the initial update go through the MessageUtils singleton.
        MessageUtils.createInstance(context, handler);
        this.mSmsObserver = new SMSObserver(handler, this.mCtResolver);
        this.mContactsObserver = new ContactsObserver(handler, this.mCtResolver);
        this.mCallLogObserver = new CallLogObserver(handler, this.mCtResolver);
        this.mMIPool = new Cache<MobileInbox>();
        for (int i = 0; i < POOL_SIZE; i++) {
            this.mMIPool.addCacheEntry(new MobileInbox(context));
        }
        // Sets the change status before the first update is posted; the update uses its own
        // MobileInbox, not a pooled one.
        MobileInbox.setChangedStatus();
        MessageUtils.getInstance().postInitUpdateDelay(new MobileInbox(context));
    }

    @Override
    public void destroy() {
        // Releases the MessageUtils singleton created in init.
        MessageUtils.clearSelf();

        // The null checks let destroy run even when init failed before the observers were created.
        if (this.mSmsObserver != null)
            this.mCtResolver.unregisterContentObserver(this.mSmsObserver);
        if (this.mContactsObserver != null)
            this.mCtResolver.unregisterContentObserver(this.mContactsObserver);
        if (this.mCallLogObserver != null)
            this.mCtResolver.unregisterContentObserver(this.mCallLogObserver);
        super.destroy();

    }

    private static class SMSObserver extends ContentObserver {
        public SMSObserver(Handler handler, ContentResolver ctResolver) {
            super(handler);
            ctResolver.registerContentObserver(
                    Uri.parse("content://sms"), true, this); //$NON-NLS-1$
        }

        @Override
        public void onChange(boolean localChange) {
            try {
                super.onChange(localChange);
                MobileInbox.setChangedStatus();
                MessageUtils.getInstance().postNextUpdateDelay(false);
            } catch (Exception e) {
                Log.e(MobileInboxHandler.cTag, e.toString());
            }
        }
    }

    private static class ContactsObserver extends ContentObserver {
        public ContactsObserver(Handler handler, ContentResolver ctResolver) {
            super(handler);
            // The same observer is registered on both contacts and data URIs, so a change under
            // either one calls onChange.
            ctResolver.registerContentObserver(
                    ContactsContract.Contacts.CONTENT_URI, true, this);
            ctResolver.registerContentObserver(
                    ContactsContract.Data.CONTENT_URI, true, this);

        }

        @Override
        public void onChange(boolean localChange) {
            try {
                super.onChange(localChange);
                // Flags the name table before scheduling, and passes true where the SMS and call
                // log observers pass false.
                MessageUtils.getInstance().setNameTableChanged();
                MobileInbox.setChangedStatus();
                MessageUtils.getInstance().postNextUpdateDelay(true);
            } catch (Exception e) {
                Log.e(MobileInboxHandler.cTag, e.toString());
            }
        }
    }

    private static class CallLogObserver extends ContentObserver {
        public CallLogObserver(Handler handler, ContentResolver ctResolver) {
            super(handler);
            ctResolver.registerContentObserver(
                    CallLog.Calls.CONTENT_URI, true, this);
        }

        @Override
        public void onChange(boolean localChange) {
            try {
                super.onChange(localChange);
                MobileInbox.setChangedStatus();
                MessageUtils.getInstance().postNextUpdateDelay(false);
            } catch (Exception e) {
                Log.e(MobileInboxHandler.cTag, e.toString());
            }
        }
    }

    /**
     * Handle HTTP GET request.
     *
     * @param request HTTP request
     * @param response HTTP response
     * @throws HandlerException
     */
    @Override
    public void handleGet(HandlerRequest request, HandlerResponse response)
            throws HandlerException, IOException {
        // The finally block returns the entry to the pool on success and on every exception path.
        MobileInbox mobile_inbox = this.mMIPool.getEntry();
        try {
            // The method code is 0 for GET and 1 for POST. GET prints exceptions before
            // letting them propagate, while POST lets them propagate directly.
            ServletAdapter.handleRequest(mobile_inbox, request, response,
                    (byte) 0, mobile_inbox.new MIParameter());
        } catch (Exception e) {
            e.printStackTrace();
            // Checked types declared by this method are rethrown unchanged; anything else is
            // wrapped in RuntimeException because the signature cannot declare it.
            if (e instanceof IOException)
                throw (IOException) e;
            if (e instanceof HandlerException)
                throw (HandlerException) e;
            throw new RuntimeException(e);
        } finally {
            this.mMIPool.releaseEntry(mobile_inbox);
        }
    }

    /**
     * Handle HTTP POST request.
     *
     * @param request HTTP request
     * @param response HTTP response
     * @throws HandlerException
     */
    @Override
    public void handlePost(HandlerRequest request, HandlerResponse response)
            throws HandlerException, IOException {
        MobileInbox mobile_inbox = this.mMIPool.getEntry();
        try {
            // Unlike GET, no catch block here, so exceptions propagate as they are while finally
            // still releases the entry.
            ServletAdapter.handleRequest(mobile_inbox, request, response,
                    (byte) 1, mobile_inbox.new MIParameter());
        } finally {
            this.mMIPool.releaseEntry(mobile_inbox);
        }
    }

    @Override
    protected long getLastModified(HandlerRequest req) {
        MobileInbox mi = this.mMIPool.getEntry();
        try {
            // The pooled inbox computes the value, and the finally block releases it after the
            // return value is evaluated.
            return mi.getLastModified(ServletAdapter.request(req));
        } finally {
            this.mMIPool.releaseEntry(mi);
        }
    }
}
