/*
 * Claims any request whose path matches a HandlerManager entry, then runs that request through
 * HandlerManager. Request and response wrappers come from a pool of ten reusable pairs that init
 * builds once and destroy drops, so processResponse must run between the two.
 */
package com.motorola.android.motophoneportal.handlermanager;

import com.motorola.android.motophoneportal.utility.Cache;
import com.motorola.android.motophoneportal.utility.Log;
import com.motorola.android.motophoneportal.webserver.IResponseHandler;
import com.motorola.android.motophoneportal.webserver.Transaction;

public class ResponseHandler extends IResponseHandler {
    static final String TAG = "ResponseHandler";
    
    static final int MAX_CACHE_ENTRIES = 10;
    
    private Cache<CacheEntry> mCache = null;
    
    static class CacheEntry {
    	HandlerRequestImpl		request;
    	HandlerResponseImpl		response;
    }

    @Override
    public void init(){
    	if (mCache == null)
    	{
	        mCache = new Cache<CacheEntry>();
	        
	        for(int i = 0; i < MAX_CACHE_ENTRIES; ++i) {
	        	CacheEntry ce = new CacheEntry();
	        	ce.request = new HandlerRequestImpl();
	        	ce.response = new HandlerResponseImpl();
	        	mCache.addCacheEntry(ce);
	        }
    	}
    }

    @Override
    public void destroy(){
        mCache = null;
    }    
    
    @Override
    public boolean canHandleRequest(Transaction req) {
        Log.v(TAG, "canHandleRequest");
        boolean ret = false;
        String path = req.getUri().getPath();

        // A request without a path is checked as "/", so a root pattern can still claim it.
        if (path == null) {
        	path = "/";
        }
        
        try {
        	if (HandlerManager.getInstance().getHandlerEntryByURLMatch(path) != null) {
        		ret = true;
        	}
        } catch (IllegalStateException ise) {
        	Log.e(TAG, ise.toString());
        }
        
        return ret;
    }

    @Override
    public void processResponse(Transaction req) throws UnsupportedOperationException {
        Log.v(TAG, "processResponse");
        Transaction resp = req.getResponse();
	    
        CacheEntry ce = mCache.getEntry();
	    
        try {
	        // init reparses the query and form parameters, clearing those left by the previous
	        // request that used this pooled pair.
	        ce.request.init(req);
	        ce.response.init(resp);
	
	        HandlerManager.getInstance().handleRequest(ce.request, ce.response);
        } catch (IllegalStateException ise) {
        	Log.e(TAG, ise.toString());
        } finally {
        	// Released in finally so that an exception still returns the pair to the pool.
        	mCache.releaseEntry(ce);
        }
    }
}
