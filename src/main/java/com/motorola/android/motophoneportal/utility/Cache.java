package com.motorola.android.motophoneportal.utility;

import java.util.Vector;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Cache<TYPE>
 * A generic cache that allows for checking out elements for time when
 * you can then release the entry when no longer needed. 
 * 
 * This is not meant to function like a database or anything. By that
 * I mean that there is no ordering, fifo or lru on the data. This is more
 * like an object re-use cache.
 */
public class Cache<TYPE>
{
    final static private String TAG = "Cache";
    /**
     * Each entry pairs a pooled object with its in-use flag. All reads and writes of these happen
     * under mLock.
     */
    final private Vector<CacheEntry> mCacheStore = new Vector<CacheEntry>();
    final private ReentrantLock mLock = new ReentrantLock();
    final private Condition mLockCond = mLock.newCondition();
    private String mCacheClassName = null;
    
    public Cache()
    {
    }
    
    @Override
    protected void finalize() 
    {
        clearCache();
    }

    /*
     * Gets the first entry available in the cache. Note that this will
     * block until an entry is available.
     */
    public TYPE getEntry()
    {
        CacheEntry entry = null;
        
        mLock.lock();
        try
        {
            entry = getUnusedCacheEntry();
            while (entry == null)
            {
                Log.w(TAG, "Ran out of cache entries(" + mCacheClassName + "), waiting for one to be available...");
                // await releases mLock while waiting and takes it back before returning.
                mLockCond.await();
                // The loop checks again because a wakeup does not guarantee that this thread wins
                // the freed entry.
                entry = getUnusedCacheEntry();  // Should be available now
            }
        }
        catch (InterruptedException ie)
        {
            // Done we're out of here!
            Thread.currentThread().interrupt();
            return null;
        }
        finally
        {
            mLock.unlock();
        }
        
        return entry.cacheItem;
    }
    
    /*
     * Releases an entry. This simply flages that entry as being unused. If the entry
     * is NOT in the cache then this simply does nothing. If there are others waiting
     * for an entry this will cause them to wake up.
     */
    public void releaseEntry(TYPE toRelease)
    {
        boolean found = false;
        
        mLock.lock();
        try
        {
            for (int i=0; i<mCacheStore.size() && !found; i++)
            {
                CacheEntry entry = mCacheStore.elementAt(i);
                // Matching is by identity, not equals, so only the exact object from getEntry is
                // released. Anything else is silently ignored.
                if (entry.cacheItem == toRelease)
                {
                    entry.inUse = false;
                    found = true;
                    // Only one entry was freed, so only one waiter is woken.
                    mLockCond.signal(); 
                }
            }
        }
        finally
        {
            mLock.unlock();
        }
    }
    
    /*
     * Adds an entry into the cache. Note that this is used only
     * at creation time set up this cache. If you call this while
     * threads are using this cache you should know what you're doing
     * otherwise bad things may happen.
     */
    public void addCacheEntry(TYPE entry)
    {
        Log.v(TAG, "addCacheEntry");
        
        mLock.lock();
        
        if (mCacheClassName == null)
        {
            // The class name is taken from the first entry only and is used only in the wait log
            // message.
            mCacheClassName = entry.getClass().getName();
        }
        
        try
        {
            CacheEntry newEntry = new CacheEntry();
            newEntry.cacheItem = entry;
            newEntry.inUse = false;
            
            mCacheStore.add(newEntry);
        }
        finally
        {
            mLock.unlock();
        }
    }
    
    /*
     * This is meant for internal use only. This clears the entire cache. Note that
     * there is no real good reason for anyone else other than ourself to call
     * this. If you call this you must know what you're doing!
     */
    private void clearCache()
    {
        mLock.lock();
        mCacheStore.clear();
        mLock.unlock();
    }
    
    /*
     * Gets the next unused cache entry.
     */
    private CacheEntry getUnusedCacheEntry()
    {
        boolean found = false;
        CacheEntry entry = null;
       
        for (int i=0; i<mCacheStore.size() && !found; i++)
        {
            entry = mCacheStore.elementAt(i);
            if (!entry.inUse)
            {
                entry.inUse = true;
                found = true;
            }
        }
        
        return found ? entry : null;
    }
    
    final public class CacheEntry
    {
        TYPE   cacheItem;
        boolean inUse;
    }
}
