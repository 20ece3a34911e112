/*
 * Connects web server transactions to the servlet container. canHandleRequest asks the server
 * whether a servlet matches the request's URI path. processResponse borrows a pooled
 * request/response pair, binds it to the transaction, runs the servlet through the server, and
 * then finishes the reply. init creates the pool and must run before processResponse, and destroy
 * drops it.
 */
package com.motorola.android.motophoneportal.servletcontainer;

import com.motorola.android.motophoneportal.utility.Cache;
import com.motorola.android.motophoneportal.utility.Log;
import com.motorola.android.motophoneportal.webserver.IResponseHandler;
import com.motorola.android.motophoneportal.webserver.Server;
import com.motorola.android.motophoneportal.webserver.Transaction;

import java.io.IOException;

/**
 * Response handler that forwards a request to the servlet container for processing.
 */
public class ServletResponseHandler extends IResponseHandler {

    static final String TAG = "ServletResponseHandler";
    /**
     * Number of request/response pairs created ahead of time by init.
     */
    static final int MAX_CACHE_ENTRIES = 10;

    private Cache<CacheEntry> mCache = null;

    @Override
    public void init() {

        // The null check lets init run more than once without building a second pool.
        if (mCache == null) {
            mCache = new Cache<CacheEntry>();

            // pre-fill the cache with reusable request/response pairs
            for (int i = 0; i < MAX_CACHE_ENTRIES; i++) {
                CacheEntry ce = new CacheEntry();

                ce.request = new HttpRequest();
                ce.response = new HttpResponse();

                mCache.addCacheEntry(ce);
            }
        }   
    }

    @Override
    public void destroy() {
        mCache = null;
    }

    @Override
    public boolean canHandleRequest(Transaction req) {
        Log.v(TAG, "canHandleRequest");

        return Server.ServletContainerCanHandleRequest(req.getUri().getPath()) != null;
    }

    @Override
    public void processResponse(Transaction req)
    throws UnsupportedOperationException, IOException {
        Transaction resp = null;
        CacheEntry ce = null;

        Log.v(TAG, "processResponse");

        resp = req.getResponse();

        // The entry goes back to the pool in the finally block, so it is reused even when the
        // servlet or the send throws.
        ce = mCache.getEntry();
        try {
            ce.request.init(req);
            ce.response.init(resp);

            Server.ServletContainerRunServlet(ce.request, ce.response);

            // A chunked body still owes its last chunk; a response with no body at all gets an
            // empty one, so the client knows where it ends.
            if (resp.transferEncoding() && !resp.chunkTerminate()) {
                // The writer is checked before the byte stream; if the servlet opened neither, the
                // terminator bytes are written straight to the transaction's output stream.
                if (ce.response.mPW != null) {
                    ce.response.mPW.close();
                }
                else if (ce.response.mBos != null) {
                    ce.response.mBos.close();
                }
                else {
                    resp.getDataOutputStream().write(CHUNK_TERMINATOR);
                }
                resp.getDataOutputStream().flush();
                // Marked as terminated so the ending is not written a second time for this
                // transaction.
                resp.setChunkTerminate(true);
            }
            else if (!resp.getResponseSent()) {
                // Used when the servlet sent nothing: a message carrying the status code it set is
                // sent instead.
                sendMessage(resp, resp.getHttpStatusCode());
            }

        }
        finally {
            mCache.releaseEntry(ce);
        }
    }

    /**
     * One pooled pair that init fills and processResponse reinitializes for each transaction.
     */
    class CacheEntry {
        HttpRequest request;
        HttpResponse response;
    }
}
