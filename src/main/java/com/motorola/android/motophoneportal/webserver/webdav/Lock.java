/*
 * Keeps a process-wide registry of WebDAV locks, each one backed by an OS file lock on the
 * resource and a timer that expires it. A Lock is filled with type, scope and owner
 * (XMLLockHandler in this package does that from a LOCK body), then handed to addLock. addLock
 * opens the file, locks it, assigns a random UUID token, registers the lock and schedules its
 * timeout. Callers find locks by file name or token, and the lock is freed either by removeLock or
 * by its timeout task. toXMLString renders a lock as a DAV activelock element.
 */
package com.motorola.android.motophoneportal.webserver.webdav;

import com.motorola.android.motophoneportal.utility.Log;
import com.motorola.android.motophoneportal.webserver.Server;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

public class Lock
{
	private static final long serialVersionUID = 1L;
	// Debug tag
	private static final String TAG = "Lock";

	/**
	 * Held around every scan and change of mLocks in this class, so a lookup cannot see the list
	 * change partway through its loop.
	 */
	private static final ReentrantLock mThreadLock = new ReentrantLock();

	// Our repository of Locks
	private static Vector<Lock> mLocks = new Vector<Lock>();

	enum Locktypes {
		UNKNOWN,
		WRITE,
	};
	enum Lockscopes {
		UNKNOWN,
		EXCLUSIVE,
		SHARED
	};
	enum Depths {
		UNKNOWN,
		INFINITY,
		ZERO
	};

	Locktypes mLocktype = Locktypes.UNKNOWN;
	Lockscopes mLockscope = Lockscopes.UNKNOWN;
	String mOwner = null;
	Depths mDepth = Depths.INFINITY;
	/**
	 * Lifetime in seconds. addLock schedules expiry at mTimeout*1000 ms, so the default fires
	 * after 300000 ms, and toXMLString reports it as Second-300.
	 */
	int mTimeout = 300;
	UUID mToken = null;
	String mLockFileName = null;
	FileLock mFileLock = null;
	RandomAccessFile mRAFile = null;
	LockTimeoutTask mLockTimeoutTask = null;

	/**
	 * Timer task that expires its enclosing lock by dropping it from the registry and releasing
	 * its file lock; a failure is only logged.
	 */
	class LockTimeoutTask extends TimerTask
	{
		public void run()
		{
			if(WebDAVResponseHandler.DEBUG) {Log.v(TAG, "Lock Timeout:" + mLockFileName);}
			try
			{
				Lock.removeTimedoutLock(Lock.this);
			}
			catch (IOException e)
			{
				Log.e(TAG, "Unable to remove lock, after timeout");
			}
		}
	};

	/**
	 * Each optional child appears only when its field is set, so an UNKNOWN scope or depth, a zero
	 * timeout, a null token or a null owner is simply left out. For a write, exclusive,
	 * depth-infinity lock with the default timeout, the output lists write, exclusive, infinity,
	 * Second-300 and then the urn:uuid token.
	 */
	public String toXMLString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("<D:activelock xmlns:D=\"DAV:\">" + "\n");
		if(mLocktype == Locktypes.WRITE) {
			sb.append("  <D:locktype><D:write/></D:locktype>" + "\n");
		}
		if(mLockscope == Lockscopes.EXCLUSIVE) {
			sb.append("  <D:lockscope><D:exclusive/></D:lockscope>" + "\n");
		}
		if(mLockscope == Lockscopes.SHARED) {
			sb.append("  <D:lockscope><D:shared/></D:lockscope>" + "\n");
		}
		if(mDepth == Depths.INFINITY) {
			sb.append("  <D:depth>infinity</D:depth>" + "\n");
		}
		if(mDepth == Depths.ZERO) {
			sb.append("  <D:depth>0</D:depth>" + "\n");
		}
		if(mTimeout != 0) {
			sb.append("  <D:timeout>Second-" + mTimeout + "</D:timeout>" + "\n");
		}
		if(mToken != null) {
			sb.append("  <D:locktoken>" + "\n");
			sb.append("    <D:href>urn:uuid:" + mToken.toString() + "</D:href>" + "\n");
			sb.append("  </D:locktoken>" + "\n");
		}
		if(mOwner != null) {
			sb.append("  <D:lockroot>" + "\n");
			// The owner text is XML-escaped because it is the href text taken from the client's
			// LOCK body.
			sb.append("    <D:href>" + WebDAVResponseHandler.xmlEscape(mOwner) + "</D:href>" + "\n");
			sb.append("  </D:lockroot>" + "\n");
		}
		sb.append( "</D:activelock>");

		return(sb.toString());
	}

	/**
	 * Linear scan under mThreadLock for the first lock whose file name equals filename exactly;
	 * returns null when none matches.
	 */
	static Lock getLockByFileName(String filename)
	{
		Lock lck = null;
		boolean found = false;

		int i = 0;

		mThreadLock.lock();
		int lockcount = mLocks.size();
		while(i < lockcount && !found)
		{
			lck = mLocks.elementAt(i);
			if(lck.mLockFileName.equals(filename))
			{
				found = true;
			}
			i++;
		}
		mThreadLock.unlock();

		return(found ? lck : null);
	}

	/**
	 * The same scan keyed on the token's string form, so the caller must pass the bare UUID text
	 * without the urn:uuid: prefix.
	 */
	static Lock getLockByToken(String token)
	{
		Lock lck = null;
		boolean found = false;

		int i = 0;

		mThreadLock.lock();
		int lockcount = mLocks.size();
		while(i < lockcount && !found)
		{
			lck = mLocks.elementAt(i);
			if(lck.mToken.toString().equals(token))
			{
				found = true;
			}
			i++;
		}
		mThreadLock.unlock();

		return(found ? lck : null);
	}

	// Used to add a lock
	static void addLock(String resourceName, Lock lock) throws Exception
	{
		// The file is opened read-write and channel.lock() blocks until an exclusive OS lock on
		// the whole file is held; only then does the lock get its name, a fresh random token and a
		// timeout task.
		File file = new File(resourceName);

		try
		{
			lock.mRAFile = new RandomAccessFile(file, "rw");
			FileChannel channel = lock.mRAFile.getChannel();
			lock.mFileLock = channel.lock();
			lock.mLockFileName = resourceName;
			lock.mToken = UUID.randomUUID();
			lock.mLockTimeoutTask = lock.new LockTimeoutTask();

			// Registration and timer scheduling happen together under mThreadLock, so a lookup
			// cannot find the lock before its expiry is armed.
			mThreadLock.lock();
			mLocks.add(lock);
			Server.getSystemTimer().schedule(lock.mLockTimeoutTask, lock.mTimeout*1000);
			mThreadLock.unlock();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to acquire lock!");
			// If the file opened but no file lock was obtained, the file is closed here before the
			// exception goes back to the caller.
			if(lock.mRAFile != null && lock.mFileLock == null) {
				try { lock.mRAFile.close(); } catch (IOException ce) { Log.e(TAG, "Failed to close file!"); }
			}
			throw e;
		}
	}

	/**
	 * Unregisters the lock first, then releases the file lock, closes the channel and cancels the
	 * pending timeout so the timer does not later expire a lock that is already gone.
	 */
	static void removeLock(Lock lock) throws IOException
	{
		mThreadLock.lock();
		mLocks.remove(lock);
		mThreadLock.unlock();
		try
		{
			lock.mFileLock.release();
			lock.mRAFile.getChannel().close();
			lock.mLockTimeoutTask.cancel();
		}
		catch (IOException e)
		{
			Log.e(TAG, "Failed to release lock!");
			throw e;
		}
	}

	/**
	 * Runs from the timer task itself, so unlike removeLock it does not cancel the task.
	 */
	private static void removeTimedoutLock(Lock lock) throws IOException
	{
		mThreadLock.lock();
		mLocks.remove(lock);
		mThreadLock.unlock();
		try
		{
			lock.mFileLock.release();
			lock.mRAFile.getChannel().close();
		}
		catch (IOException e)
		{
			Log.e(TAG, "Failed to release lock!");
			throw e;
		}
	}
}
