/*
 * Serves files for GET, HEAD and OPTIONS and is the last handler tried. HEAD resolves the request
 * path to a file and sets the status plus Last-Modified, Content-Length, Content-Type, Connection
 * and cache headers, giving 304 when If-Modified-Since allows. GET runs the same steps and, on
 * 200, sets the file flag so sendBody streams the file. Cache rules come from a static table that
 * init builds from properties and that every instance shares under one lock.
 */
package com.motorola.android.motophoneportal.webserver;

import com.motorola.android.motophoneportal.androidui.R;
import com.motorola.android.motophoneportal.utility.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

public class DefaultResponseHandler extends IResponseHandler
{
    static final String TAG = "DefaultResponseHandler";
    static final String INDEX_HTML = "index.html";

    /**
     * Sent as the ALLOW header of an OPTIONS reply.
     */
    private static final String cALLOW = "GET, POST, HEAD, OPTIONS";

    /**
     * Field positions in each comma-separated cache entry: type, max-age, no-cache, no-store,
     * public, expires delta. The default entry uses the same layout, but its type field is not
     * read.
     */
    private static final int CACHE_TYPE = 0;
    private static final int CACHE_MAX_AGE = 1;
    private static final int CACHE_NO_CACHE = 2;
    private static final int CACHE_NO_STORE = 3;
    private static final int CACHE_PUBLIC = 4;
    private static final int CACHE_EXPIRES_DELTA = 5;

    /**
     * One parsed cache entry; mType is matched as a suffix of the file path.
     */
    class CacheDirectiveType
    {
        String mType;
        int mMaxAge;
        boolean mNoCache;
        boolean mNoStore;
        boolean mPublic;
        int mExpiresDelta;
    }

    /**
     * Static and shared by every instance, one per Connection; reads and rebuilds go through
     * mLock.
     */
    static Vector<CacheDirectiveType> mCacheTable;
    static CacheDirectiveType mCacheDefaults;
    static ReentrantLock mLock = new ReentrantLock();

    @Override
    public void init()
    {
        // Builds the tables when either is missing or the table is empty. A hypothetical entry
        // ".css,3600,false,false,true,86400" gives mType ".css", max-age 3600 and expires delta
        // 86400. Boolean.valueOf treats anything but "true" as false, and a non-numeric or missing
        // field throws.
        if (mCacheDefaults == null || mCacheTable == null || mCacheTable.isEmpty())
        {
            // process the tables
            mLock.lock(); // want serialized execution of the code below due to
            // static class members
            try
            {
                mCacheDefaults = new CacheDirectiveType();
                String[] elems = ServerProperties.getPropertyAsString(
                        R.string.SERVER_CACHE_CONTROLS_DEFAULT).split(",");
                mCacheDefaults.mMaxAge = Integer.valueOf(elems[CACHE_MAX_AGE]);
                mCacheDefaults.mNoCache = Boolean
                        .valueOf(elems[CACHE_NO_CACHE]);
                mCacheDefaults.mNoStore = Boolean
                        .valueOf(elems[CACHE_NO_STORE]);
                mCacheDefaults.mPublic = Boolean.valueOf(elems[CACHE_PUBLIC]);
                mCacheDefaults.mExpiresDelta = Integer
                        .valueOf(elems[CACHE_EXPIRES_DELTA]);

                String[] items = ServerProperties
                        .getPropertyAsStringArray(R.array.SERVER_CACHE_CONTROLS_BY_TYPE);
                mCacheTable = new Vector<CacheDirectiveType>();
                for (int i = 0; i < items.length; i++)
                {
                    CacheDirectiveType cdt = new CacheDirectiveType();
                    String[] itemElems = items[i].split(",");
                    cdt.mType = itemElems[CACHE_TYPE];
                    cdt.mMaxAge = Integer.valueOf(itemElems[CACHE_MAX_AGE]);
                    cdt.mNoCache = Boolean.valueOf(itemElems[CACHE_NO_CACHE]);
                    cdt.mNoStore = Boolean.valueOf(itemElems[CACHE_NO_STORE]);
                    cdt.mPublic = Boolean.valueOf(itemElems[CACHE_PUBLIC]);
                    cdt.mExpiresDelta = Integer
                            .valueOf(itemElems[CACHE_EXPIRES_DELTA]);

                    mCacheTable.add(cdt);
                }
            }
            finally
            {
                mLock.unlock();
            }
        }
    }

    @Override
    public void destroy()
    {
        // Clears the table that all instances share, so the next init rebuilds it.
        mCacheTable.clear();
    }

    @Override
    public boolean canHandleRequest(final Transaction req)
    {
        RequestType rt = req.getRequestType();
        return (rt == RequestType.GET || rt == RequestType.HEAD || rt == RequestType.OPTIONS);
    }

    @Override
    public void processResponse(final Transaction req)
            throws UnsupportedOperationException, IOException
    {
        RequestType rt = req.getRequestType();

        if (rt == RequestType.GET)
        {
            processGET(req);
        }
        else if (rt == RequestType.HEAD)
        {
            processHEAD(req);
        }
        else if (rt == RequestType.OPTIONS)
        {
            processOPTIONS(req);
        }
        else
        {
            throw new UnsupportedOperationException(req.getRequestType()
                    .toString());
        }
    }

    private void processGET(Transaction req) throws IOException
    {
        // GET reuses HEAD's header logic; the file flag is set only on 200, so errors, redirects
        // and 304 send no body.
        processHEAD(req);

        if (req.getResponse().getHttpStatusCode() == HttpCode.OK)
        {
            req.getResponse().setFileFlag(true);
        }
    }

    private void processHEAD(Transaction req) throws IOException
    {
        Transaction resp = req.getResponse();

        // Fail if missing HOST header in 1.1
        if (req.getHttpMajorVer() == 1 && req.getHttpMinorVer() == 1
                && !req.getHeaders().hasHeader("HOST"))
        {
            Log.e(TAG, "Bad request, missing HOST header!");
            sendError(resp, HttpCode.BAD_REQUEST);
        }
        else
        {
            processFileInfo(req);
            // HEAD never sends a body, even when a file was found.
            resp.setFileFlag(false);
            processConnectionHeader(req);
            addDefaultResponseHeaders(resp, true, true);
        }
    }

    private void processOPTIONS(Transaction req)
    {
        Transaction resp = req.getResponse();

        // OPTIONS adds no cache headers and declares an empty body.
        addDefaultResponseHeaders(resp, false, false);

        resp.addHeader("CONTENT-LENGTH", "0");
        resp.addHeader("CONTENT-TYPE", "httpd/unix-directory");
        resp.addHeader("ALLOW", cALLOW);
    }

    private void processIfModified(Transaction req)
    {
        Transaction resp = req.getResponse();

        // Check If-Modified_Since
        if (req.getHeaders().hasHeader("IF-MODIFIED-SINCE")
                && resp.getHttpStatusCode() == HttpCode.OK)
        {
            Date rlm;
            String s = req.getHeaders().getHeaderValue("IF-MODIFIED-SINCE")[0];
            try
            {
                // A file modified at 12:00:00.750 against an If-Modified-Since of 12:00:00
                // compares 12:00:00 with 12:00:00 and gives 304.
                rlm = Server.getDate(s);

                // HTTP dates have whole seconds, so the file's time is cut to the second; a file not
                // changed since that date gives 304. A date that fails to parse is logged and the
                // response stays 200.
                if (resp.getLastModified() / 1000 <= rlm.getTime() / 1000)
                {
                    // A 304 carries no body, so the length header goes; GET then sends no file
                    // because the status is not 200.
                    resp.getHeaders().removeHeader("CONTENT-LENGTH");
                    sendMessage(resp, HttpCode.NOT_MODIFIED);
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "processIfModified exception: " + e.toString());
            }
        }
    }

    private void processFileInfo(Transaction req) throws IOException
    {
        String absPath = null;
        String reqPath = req.getUri().getPath();

        Transaction resp = req.getResponse();

        // Any path with a ".." segment gets 403 before it is resolved; segments such as "..x" do
        // not match.
        if (hasParentSegment(reqPath))
        {
            Log.e(TAG, "Forbidden path: " + reqPath);
            sendError(resp, HttpCode.FORBIDDEN);
            return;
        }

        if (reqPath.equals("/"))
        {
            String defaultPath = ServerProperties
                    .getPropertyAsString(R.string.DEFAULT_PAGE);

            if (defaultPath != null)
            {
                absPath = Server.getAbsolutePath(defaultPath);
            }
        }
        else
        {
            absPath = Server.getAbsolutePath(reqPath);
        }

        resp.setAbsoluteFilePath(absPath);

        File finfo = new File(absPath);

        // Handle directory requests
        if (finfo.isDirectory() && !reqPath.endsWith("/"))
        {
            // this is a directory, need to add terminating /
            sendRedirect(resp, reqPath + "/", HttpCode.MOVED_PERMANENTLY);
        }
        else
        {
            // With DIRECTORY_DEFAULT_PAGE on, "/docs/" serves its index.html; otherwise a
            // directory gets 403 unless DIRECTORY_READ is on.
            if (finfo.isDirectory() && reqPath.endsWith("/")
                    && ServerProperties.getPropertyAsBool(R.string.DIRECTORY_DEFAULT_PAGE))
            {
                absPath += INDEX_HTML;
                finfo = new File(absPath);
                resp.setAbsoluteFilePath(absPath);
            }
            else if (finfo.isDirectory()
                    && !ServerProperties.getPropertyAsBool(R.string.DIRECTORY_READ))
            // Handle directory request, read not enabled
            {
                sendError(resp, HttpCode.FORBIDDEN);
                return;
            }
            // A missing file falls back to a precompressed copy: if "app.js" is absent but
            // "app.js.gz" exists, the .gz is streamed with Content-Encoding gzip, its length is
            // sent, and the type still comes from the ".js" name held in absPath.
            if (!finfo.exists())
            {
                finfo = new File(absPath + ".gz");
                if (!finfo.exists())
                {
                    Log.e(TAG, "Not Found: " + absPath);
                    sendError(resp, HttpCode.NOT_FOUND);
                    return;
                }
                else
                {
                    // found gz archive
                    resp.addHeader("CONTENT-ENCODING", "gzip");
                    resp.setAbsoluteFilePath(finfo.getAbsolutePath());
                }
            }

            Date lm = new Date(finfo.lastModified());
            // The raw millisecond time is kept for the If-Modified-Since check.
            resp.setLastModified(finfo.lastModified());
            resp.addHeader("LAST-MODIFIED", Server.getTimeString(lm));

            // Process If-Modified-Since header
            processIfModified(req);

            // A 304 gets no length or type headers.
            if (resp.getHttpStatusCode() != HttpCode.NOT_MODIFIED)
            {
                resp.addHeader("CONTENT-LENGTH", String.valueOf(finfo.length()));

                String ct = Server.getContentType(absPath);

                if (ct == null)
                {
                    resp.addHeader("CONTENT-TYPE", "application/octet-stream");
                }
                else
                {
                    resp.addHeader("CONTENT-TYPE", ct);
                }
            }
        }
    }

    private static boolean hasParentSegment(String path)
    {
        // "/a/../b" splits into "", "a", "..", "b" and returns true.
        for (String segment : path.split("/"))
        {
            if (segment.equals(".."))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Keep-alive ends if the request or the response already says close, or if the request is
     * HTTP/1.0, which closes even when the client asked to keep alive. The Connection header
     * written then matches that choice, and Connection.run reads the same flag to decide whether
     * to close.
     */
    public static void processConnectionHeader(Transaction req)
    {
        Transaction resp = req.getResponse();

        // Client asked to close the connection
        if (req.getHeaders().testNoCaseHeaderValue("CONNECTION", "close"))
        {
            resp.setKeepAlive(false);
        }

        // Content generator can signal we're done with a closed connection
        if (resp.getHeaders().testNoCaseHeaderValue("CONNECTION", "close"))
        {
            resp.setKeepAlive(false);
        }

        if (req.getHttpMajorVer() == 1 && req.getHttpMinorVer() == 0)
        {
            resp.setKeepAlive(false);
        }

        if (resp.getKeepAlive())
        {
            resp.addHeader("CONNECTION", "keep-alive");
        }
        else
        {
            resp.addHeader("CONNECTION", "close");
        }
    }

    @Override
    public void sendBody(Transaction response) throws IOException
    {
        DataOutputStream dos = response.getDataOutputStream();

        // Only GET on 200 sets the flag; HEAD and error replies send headers only.
        if (response.getFileFlag()) // file flag
        {
            FileInputStream fin = null;

            try
            {
                fin = new FileInputStream(response.getAbsoluteFilePath());
                copy(fin, dos);
                fin.close();
            }
            catch (IOException e)
            {
                Log.e(TAG, "sendBody failed!");
                // The file is closed on both success and failure, and the failure is rethrown to
                // the caller.
                if (fin != null)
                {
                    fin.close();
                }
                throw e;
            }
        }
        // Flushes even when no body was written, so the headers reach the client.
        dos.flush();
    }

    public static void addDefaultResponseHeaders(Transaction response,
            boolean addCacheControl, boolean addExpires)
    {
        // Runs once per response; the flag makes later calls add nothing.
        if (!response.defaultHeaderFlag())
        {
            response.addHeader("DATE", Server.getCurrentTimeString());
            response.addHeader("SERVER", Server.getServerVersionString());

            // Cache headers go only on 2xx or 304 responses that have a file path.
            if ((response.getHttpStatusCode().code() < 300 || response
                    .getHttpStatusCode() == HttpCode.NOT_MODIFIED)
                    && response.getAbsoluteFilePath() != null)
            {
                boolean found = false;

                mLock.lock(); // want serialized execution of finding cache
                              // directives
                try
                {
                    // The first entry whose type ends the path wins, so table order matters: with
                    // entries ".js" then ".gz", the path "/www/app.js.gz" from the gzip fallback
                    // matches ".gz".
                    for (int i = 0; i < mCacheTable.size() && !found; i++)
                    {
                        // check to see if absPath ends with the search string
                        if (response.getAbsoluteFilePath().endsWith(
                                mCacheTable.elementAt(i).mType))
                        {
                            CacheDirectiveType cdt = mCacheTable.elementAt(i);
                            addCacheControl(response, cdt.mMaxAge,
                                    cdt.mNoCache, cdt.mNoStore, cdt.mPublic);
                            addExpires(response, cdt.mExpiresDelta);
                            found = true;
                        }
                    }
                    // No entry matched, so the defaults apply.
                    if (!found)
                    {
                        addCacheControl(response, mCacheDefaults.mMaxAge,
                                mCacheDefaults.mNoCache,
                                mCacheDefaults.mNoStore,
                                mCacheDefaults.mPublic);
                        addExpires(response, mCacheDefaults.mExpiresDelta);
                    }
                }
                finally
                {
                    mLock.unlock();
                }
            }
            // Set even when cache headers were skipped.
            response.setDefaultHeaderFlag(true);
        }

    }
}
