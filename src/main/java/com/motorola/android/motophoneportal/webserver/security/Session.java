/*
 * Keeps a shared list of sessions, guarded by one lock, that a caller finds again by UUID string.
 * createSession gives a session a random UUID, path "/" and an inactivity timeout in minutes,
 * starts its timer and adds it to the list. Calling updateSession on each use restarts that timer;
 * when the timer fires, the session is removed. clearSessions empties the list whenever
 * SecurityManager changes the login setting or credentials.
 */
package com.motorola.android.motophoneportal.webserver.security;

import android.net.Uri;

import com.motorola.android.motophoneportal.androidui.R;
import com.motorola.android.motophoneportal.utility.Log;
import com.motorola.android.motophoneportal.webserver.Server;
import com.motorola.android.motophoneportal.webserver.ServerProperties;

import java.net.URISyntaxException;
import java.util.Date;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The Session class holds the session management information that is passed between the web server and web clients
 * for a given session. Multiple requests from the server can leverage a session object so that authentication processing
 * does not have to be re-done. It is the web server's Session too, so a transaction can hold it.
 */
public class Session extends com.motorola.android.motophoneportal.webserver.Session {

    static final String TAG = "Session";
    //common session data

    boolean mIsAuthenticated=false;
    UUID mSessionID = null;
    Uri mStoredURI = null;
    Date mExpires = null;
    String mPath = null;
    int mMaxInactiveInterval = 0;
    SessionTimeoutTask mSessionTimeoutTask = null;

    private static final Vector<Session> mSessions = new Vector<Session>();
    private static final ReentrantLock mThreadLock = new ReentrantLock();
    /**
     * The default public constructor.
     */
    public Session() {

    }

    public Session(boolean isAuthenticated,UUID sessionID,Uri storedURI,Date expires,String path,int maxInactiveInterval){
        mIsAuthenticated=isAuthenticated;
        mSessionID=sessionID;
        mStoredURI=storedURI;
        // Only the expiry Date is copied, so later changes to the caller's Date do not reach this
        // session; the UUID and Uri are shared.
        mExpires=new Date(expires.getTime());
        mPath=path;
        mMaxInactiveInterval=maxInactiveInterval;
    }

    public Session(Session ses){
        // The copy gets no timeout task and is not added to the session list.
        this(ses.mIsAuthenticated,ses.mSessionID,ses.mStoredURI,ses.mExpires,ses.mPath,ses.mMaxInactiveInterval);
    }
    //Create a new Session with defaults implied
    static Session createSession(String storedUri) throws URISyntaxException{
        Session ses=new Session();
        ses.mStoredURI=Uri.parse(storedUri);
        ses.mSessionID=UUID.randomUUID();
        ses.mPath="/";
        ses.mMaxInactiveInterval=ServerProperties.getPropertyAsInt(R.string.SESSION_TIMEOUT);
        updateSession(ses);
        mThreadLock.lock();
        try {
            mSessions.add(ses);
        } finally {
            mThreadLock.unlock();
        }
        return ses;
    }

    /**
     * An interval of zero or less schedules no timer, so such a session stays until removed or
     * cleared.
     */
    static void updateSession(Session ses){
        if (ses.mMaxInactiveInterval>0){
            if (ses.mSessionTimeoutTask!=null) {
                // A TimerTask can be scheduled only once, so the old task is cancelled and a fresh
                // one made; otherwise the old timer would still remove the session early.
                ses.mSessionTimeoutTask.cancel();
            }
            ses.mSessionTimeoutTask=ses.new SessionTimeoutTask();
            // interval is in minutes
            Server.getSystemTimer().schedule(ses.mSessionTimeoutTask, ses.mMaxInactiveInterval*60*1000L);
        }
    }

    public static void removeSession(Session ses){
        mThreadLock.lock();
        try {
            mSessions.remove(ses);
        } finally {
            mThreadLock.unlock();
        }
        // Cancelling here stops a pending timer from firing later for a session that is already
        // gone.
        if (ses.mSessionTimeoutTask!=null){
            ses.mSessionTimeoutTask.cancel();
            ses.mSessionTimeoutTask = null;
        }
    }

    static Session getSessionByID(String id) throws Exception {
        int i=0,len;
        // A malformed id makes UUID.fromString throw before the lock is taken.
        UUID uuidIn = UUID.fromString(id);
        Session ret=null;
        mThreadLock.lock();
        try {
            len=mSessions.size();
            while(i < len && ret==null){
                if(mSessions.elementAt(i).mSessionID.equals(uuidIn)  ) {
                    ret = mSessions.elementAt(i);
                } else {
                    i++;
                }
            }
        } finally {
            mThreadLock.unlock();
        }
        // A missing id is reported as a checked Exception, not as null, so callers must catch it.
        if (ret==null){
            Log.e(TAG, "Unable to locate Session by id");
            throw new Exception("Unable to locate Session by id");
        }
        return ret;
    }
    //For use in the Cookie Header
    public String getID(){
        return mSessionID.toString();
    }

    public int getMaxInactiveInterval(){
        return mMaxInactiveInterval;
    }

     /**
      * Each task is bound to its own session through Session.this.
      */
     class SessionTimeoutTask extends TimerTask {
        @Override
        public void run(){
            Log.w(TAG,"Session Timeout:"+mSessionID.toString());
            Session.removeSession(Session.this);
        }
    }

    public static void clearSessions() {
        mThreadLock.lock();
        try {
            // Scheduled timeout tasks are left running; when one fires, removing a session that is
            // no longer listed changes nothing.
            mSessions.clear();
        } finally {
            mThreadLock.unlock();
        }
    }
}
