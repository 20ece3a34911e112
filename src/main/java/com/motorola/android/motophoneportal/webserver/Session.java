/*
 * Keeps a process-wide list of web sessions keyed by random UUIDs, with every list access guarded
 * by one lock. createSession takes its timeout from properties, schedules expiry on Server's
 * shared timer and then registers the session. updateSession replaces that timer task, pushing the
 * expiry back, and when a task fires it removes its session from the list. getSessionByID searches
 * the list in order and throws when no entry matches.
 */
package com.motorola.android.motophoneportal.webserver;

import android.net.Uri;

import com.motorola.android.motophoneportal.androidui.R;
import com.motorola.android.motophoneportal.utility.Log;

import java.net.URISyntaxException;
import java.util.Date;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

public class Session {
    static final String TAG = "Session";
    
    /**
     * Shared by every thread that handles requests and by the timer thread, so each read or change
     * holds mThreadLock.
     */
    private static final Vector<Session> mSessions = new Vector<Session>();
    private static final ReentrantLock mThreadLock = new ReentrantLock();

    boolean		 mIsAuthenticated = false;
    UUID         mSessionID		= null;
    Uri 		 mStoredURI 	= null;
    Date 		 mExpires		= null;
    String		 mPath			= null;
    /**
     * In minutes; zero or less means updateSession never schedules an expiry.
     */
    int			 mMaxInactiveInterval = 0;
    
    /**
     * The pending expiry task; there is at most one at a time, and it is null once the session has
     * been removed.
     */
    SessionTimeoutTask mSessionTimeoutTask = null;
    
    public Session()
    {
    }
    
    public Session(boolean isAuthenticated, UUID sessionID, Uri storedURI, Date expires, String path, int maxInactiveInterval)
    {
        mIsAuthenticated = isAuthenticated;
        mSessionID = sessionID;
        mStoredURI = storedURI;
        // expires and path must not be null; the ID and URI references are shared rather than
        // copied.
        mExpires = new Date(expires.getTime());
        mPath = new String(path);
        mMaxInactiveInterval = maxInactiveInterval;
    }
    
    public Session(Session ses)
    {
        // The copy has no expiry task and is not registered in the session list.
        this(ses.mIsAuthenticated, ses.mSessionID, ses.mStoredURI, ses.mExpires, ses.mPath, ses.mMaxInactiveInterval);
    }

    static Session createSession(String storedUri) throws URISyntaxException
    {
        Session ses = new Session();
        ses.mStoredURI = Uri.parse(storedUri);
        ses.mSessionID = UUID.randomUUID();
        ses.mPath = new String("/");
        ses.mMaxInactiveInterval = ServerProperties.getPropertyAsInt(R.string.SESSION_TIMEOUT);        
        
        //start the session
        updateSession(ses);
        
        // A session is registered only after its first timeout has been scheduled.
        mThreadLock.lock(); 
        mSessions.add(ses);
        mThreadLock.unlock();  

        return ses;
    }
    
    /**
     * reschedule a timeout job for the session to time out
     */
    static void updateSession(Session ses)
    {
        // Delay is 1000 * 60 * minutes, so 30 gives 1,800,000 ms. Above 35791 minutes the int
        // product overflows to a negative value, which Timer.schedule rejects.
        if (ses.mMaxInactiveInterval > 0)
        {
            if (ses.mSessionTimeoutTask != null)
                ses.mSessionTimeoutTask.cancel();
            ses.mSessionTimeoutTask = ses.new SessionTimeoutTask();
            Server.mTimer.schedule(ses.mSessionTimeoutTask, 1000 * 60 * ses.mMaxInactiveInterval);
        }
    }

    /**
     * removes a session from the vector. Locks the thread
     * @param ses
     */
    public static void removeSession(Session ses)
    {
        // The list change is made under the lock and the cancel outside it; the timer thread also
        // calls this when a session expires.
        mThreadLock.lock(); 
        mSessions.remove(ses);
        mThreadLock.unlock();
        if (ses.mSessionTimeoutTask != null)
            { 
                ses.mSessionTimeoutTask.cancel();
                ses.mSessionTimeoutTask = null;
            }
    }
    
    static Session getSessionByID(String id) throws Exception
    {
        int i = 0;
        Session ret = null;
        // A malformed id throws IllegalArgumentException here, before the lock is taken.
        UUID uuidIn = UUID.fromString(id);
        mThreadLock.lock();  
        int len = mSessions.size();
        while ((i < len) && (ret == null))
        {
            if (mSessions.elementAt(i).mSessionID.equals(uuidIn))
            {
                ret = mSessions.elementAt(i);
            }
            i++;
        }
        mThreadLock.unlock();
        
        if (ret == null)
        {
            Log.e(TAG,"Unable to locate Session by id");
            throw new Exception("Unable to locate Session by id");
        }
        return ret;
    }

    
    public String getID()
    {
        return mSessionID.toString();
    }

    public int getMaxInactiveInterval()
    {
        return mMaxInactiveInterval;
    }

    public static void clearSessions()
    {
        mThreadLock.lock(); 
        // Pending timeout tasks are not cancelled; when they fire, removeSession finds nothing
        // left to remove.
        mSessions.clear();
        mThreadLock.unlock();
    }
    

    // timer task
    class SessionTimeoutTask extends TimerTask
    {
        public void run()
        {
            // Runs on the shared timer thread once the full interval has passed with no
            // updateSession call.
            Log.w(TAG,"Session Timeout:"+mSessionID.toString());
            Session.removeSession(Session.this);
        }
    }
    

}
