/*
 * Serves HTTP GET and POST requests for SMS XML. Each request borrows a pooled Sms object, hands
 * it to ServletAdapter with a mode byte (0 for GET, 1 for POST), and returns it to the pool in a
 * finally block. init must run before any request: it reads the application context and the server
 * event Handler from the handler context, creates the MessageUtils singleton, registers observers
 * on the SMS and contacts providers, fills the pool and queues a background cache build. The
 * observers mark the shared Sms changed status and ask MessageUtils to schedule an update. destroy
 * clears MessageUtils and unregisters both observers.
 */
package com.motorola.android.motophoneportal.handlers.messaging;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;

import com.motorola.android.motophoneportal.handlers.HandlerException;
import com.motorola.android.motophoneportal.handlers.HandlerRequest;
import com.motorola.android.motophoneportal.handlers.HandlerResponse;
import com.motorola.android.motophoneportal.handlers.HttpHandler;
import com.motorola.android.motophoneportal.handlers.ServletAdapter;
import com.motorola.android.motophoneportal.servlets.messaging.MessageUtils;
import com.motorola.android.motophoneportal.servlets.messaging.Sms;
import com.motorola.android.motophoneportal.utility.Cache;
import com.motorola.android.motophoneportal.utility.Log;

import java.io.IOException;

/**
 * Handler for SMS XML. Manages all http requests for SMS xml, acting as a listeners for http
 * requests and calling the SMS XML manipulators
 */
public final class SmsHandler extends HttpHandler {
    private static final String cTag = "SmsHandler";
    /**
     * Number of Sms objects that init pre-builds for the pool; because it is a byte, it must stay
     * below 128.
     */
    private static final byte POOL_SIZE = 1;
    private static final long serialVersionUID = 1L;
    private ContentResolver mCtResolver = null;
    private ContentObserver mSmsObserver = null;
    private ContentObserver mContactsObserver = null;
    private Cache<Sms> mSmsPool = null;

    @Override
    public void init() throws HandlerException {
        super.init();
        // The server must set these attributes before init runs; a missing context makes
        // getContentResolver throw a NullPointerException.
        Context context = (Context) getHandlerContext().getAttribute("applicationContext");
        mCtResolver = context.getContentResolver();
        Handler handler = (Handler) getHandlerContext().getAttribute(
                "com.motorola.android.motophoneportal.Server.ServerEventHandler");
        // MessageUtils must exist before the observers and the background update below, because
        // they all reach it through getInstance.
        MessageUtils.createInstance(context, handler);

        // Each observer registers itself in its constructor, and its callbacks run on the given
        // handler's thread.
        mSmsObserver = new SMSObserver(handler, mCtResolver);
        mContactsObserver = new ContactsObserver(handler, mCtResolver);
        mSmsPool = new Cache<Sms>();

        // create a few pool Sms objects for http Connections
        for (int i = 0; i < POOL_SIZE; i++) {
            mSmsPool.addCacheEntry(new Sms(context));
        }
        // set status to changed so the next http request regenerates the xml
        Sms.setChangedStatus();

        // generate message cache in background
        MessageUtils.getInstance().postInitUpdateDelay(new Sms(context));
    }

    @Override
    public void destroy() {
        MessageUtils.clearSelf();
        // The observers are still null if init failed before creating them, hence these checks.
        if (mSmsObserver != null) {
            mCtResolver.unregisterContentObserver(mSmsObserver);
        }
        if (mContactsObserver != null) {
            mCtResolver.unregisterContentObserver(mContactsObserver);
        }

        super.destroy();
    }

    @Override
    public void handleGet(HandlerRequest request, HandlerResponse response)
            throws HandlerException, IOException {
        // The entry is released in finally, so it goes back to the pool even when handling throws.
        Sms sms = mSmsPool.getEntry();
        try {
            // Mode byte 0 marks this as GET handling; handlePost passes 1.
            ServletAdapter.handleRequest(sms, request, response, (byte) 0, sms.new SmsParameter());
        } finally {
            mSmsPool.releaseEntry(sms);
        }
    }

    @Override
    public void handlePost(HandlerRequest request, HandlerResponse response)
            throws HandlerException, IOException {
        Sms sms = mSmsPool.getEntry();
        try {
            ServletAdapter.handleRequest(sms, request, response, (byte) 1, sms.new SmsParameter());
        } finally {
            mSmsPool.releaseEntry(sms);
        }
    }
    
    @Override
    protected long getLastModified(HandlerRequest request) {
        Sms sms = mSmsPool.getEntry();
        try {
            // ServletAdapter.request converts the handler request into the form that
            // Sms.getLastModified accepts.
            return sms.getLastModified(ServletAdapter.request(request));
        } finally {
            mSmsPool.releaseEntry(sms);
        }
    }

    /**
     * Observes any changes made to SMS database. This way can detect message arrival, sending, and
     * deletion and updates xml when such events are detected.
     */
    private static class SMSObserver extends ContentObserver {
        public SMSObserver(Handler handler, ContentResolver ctResolver) {
            super(handler);
            ctResolver.registerContentObserver(Uri.parse("content://sms"), true, this);
        }

        @Override
        public void onChange(boolean selfChange) {
            try {
                // Every exception is caught and logged, so a failed update never escapes into the
                // handler's message loop.
                super.onChange(selfChange);
                Sms.setChangedStatus();
                // Passes false, whereas the contacts observer passes true.
                MessageUtils.getInstance().postNextUpdateDelay(false);
            } catch (Exception e) {
                Log.e(cTag, e.toString());
            }
        }
    }

    /**
     * Observes any changes made to Contacts database. This way can detect name table changed. This
     * notice will be applied to next update for SMS xml.
     */
    private static class ContactsObserver extends ContentObserver {
        public ContactsObserver(Handler handler, ContentResolver ctResolver) {
            super(handler);
            // The same observer watches both the contacts and data tables, so one contact edit may
            // fire onChange more than once.
            ctResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, this);
            ctResolver.registerContentObserver(ContactsContract.Data.CONTENT_URI, true, this);

        }

        @Override
        public void onChange(boolean selfChange) {
            try {
                super.onChange(selfChange);
                // The name table flag is set before the update is scheduled, so the next update
                // sees it.
                MessageUtils.getInstance().setNameTableChanged();
                Sms.setChangedStatus();
                MessageUtils.getInstance().postNextUpdateDelay(true);
            } catch (Exception e) {
                Log.e(cTag, e.toString());
            }
        }
    }
}
