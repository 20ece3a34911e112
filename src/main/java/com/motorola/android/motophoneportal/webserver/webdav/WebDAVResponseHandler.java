/*
 * Serves WebDAV requests against the files under a configured virtual root. canHandleRequest
 * claims the WebDAV methods, DELETE and PUT for any path, and GET, HEAD and OPTIONS only below the
 * root; processResponse runs checkRequest and then dispatches to one handler per method. Each
 * handler maps the request path to a filesystem path with Server.getAbsolutePath, works on the
 * file tree and checks the Lock registry. It answers through sendMessage or sendError, or builds
 * an XML multistatus or lockdiscovery document and writes it with sendResponse; PROPFIND,
 * PROPPATCH and LOCK bodies are first buffered and fed to a SAX content handler. GET only prepares
 * headers and a file flag, and sendBody streams the file when that flag is set. The date
 * formatter, the WebDAV root and the media scanner are static and shared, so init must run before
 * any request; files written by PUT, copied, moved or deleted are reported to the scanner by
 * content type.
 */
package com.motorola.android.motophoneportal.webserver.webdav;

import android.net.Uri;

import com.motorola.android.motophoneportal.androidui.R;
import com.motorola.android.motophoneportal.utility.Log;
import com.motorola.android.motophoneportal.webserver.DefaultResponseHandler;
import com.motorola.android.motophoneportal.webserver.HttpCode;
import com.motorola.android.motophoneportal.webserver.IResponseHandler;
import com.motorola.android.motophoneportal.webserver.NullOutputStream;
import com.motorola.android.motophoneportal.webserver.RequestType;
import com.motorola.android.motophoneportal.webserver.Server;
import com.motorola.android.motophoneportal.webserver.ServerProperties;
import com.motorola.android.motophoneportal.webserver.Transaction;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class WebDAVResponseHandler extends IResponseHandler {
    private static final String TAG = "WebDAV";

    private static final long serialVersionUID = 1L;
    /**
     * Shared by every caller through getTimeString, which is synchronized because SimpleDateFormat
     * keeps mutable state. The pattern writes a literal T and Z, and init sets the zone to a zero
     * offset so that the Z suffix matches the formatted time.
     */
    private static SimpleDateFormat mFormatter = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss'Z'");

    private static final String CONTENT_TYPE_DAV_XML = "text/xml; charset=\"utf-8\"";

    private static final String CONTENT_TYPE_DAV_HTML = "text/html; charset=iso-8859-1";

    /**
     * Sent unchanged as the ALLOW header of every OPTIONS reply built in doOptions.
     */
    private static final String cALLOW = "GET, POST, PROPFIND, PROPPATCH, "
            + "MKCOL, COPY, MOVE, LOCK, UNLOCK, DELETE, OPTIONS, PUT";
    /**
     * Content type reported for directories, both in OPTIONS replies and in the getcontenttype
     * property of PROPFIND entries.
     */
    private static final String cUNIX_DIRECTORY = "httpd/unix-directory";
    /**
     * Used as the default and fallback depth for PROPFIND, and it is the only Depth value that
     * DELETE accepts.
     */
    private static final String cINFINITY = "infinity";
    /**
     * Value of the DAV header in OPTIONS replies, which tells clients which WebDAV classes,
     * locking included, are offered.
     */
    private static final String DAV_VERSION = "1,2";

    /**
     * Pulls the token out of an If header in doPut: for the value (<urn:uuid:ab-12>), group 1 is
     * ab-12. Inside the brackets only letters, digits, underscore and hyphen can match.
     */
    private static final String cTokenExp = "<urn:uuid:([a-zA-Z_0-9\\-]+)>";
    private static final Pattern mTokenPattern = Pattern.compile(cTokenExp);
    /**
     * Created once in init from the handler context and shared by all instances; addMediaFile and
     * removeMediaFile use it, so both depend on init having run first.
     */
    private static MediaScanner mMediaScanner = null;
    /**
     * Virtual path prefix of the WebDAV area, loaded in init. Request paths, PROPFIND hrefs and
     * COPY or MOVE destinations are all tested against it or rebuilt from it.
     */
    private static String mWebDAVRootPath = null;

    /**
     * Namespace prefix given to every element built by createElement; it matches the
     * xmlns:D="DAV:" declaration written at the top of each generated document.
     */
    private static final String cD = "D";

    /**
     * Value of the resourcetype property for directories; files get an empty resourcetype element
     * instead.
     */
    private static final String cCOLLECTION = "<D:collection/>";

    /**
     * Content of the supportedlock property. Only exclusive write locks are advertised, and the
     * same value is reported for files and directories alike.
     */
    private static final String cSUPPORTED_LOCK =
        "<D:lockentry>\n" +
        "<D:lockscope><D:exclusive/></D:lockscope>\n" +
        "<D:locktype><D:write/></D:locktype>\n" +
        "</D:lockentry>\n";

    /**
     * Guards all verbose logging; when true, processXMLRequestBody also logs the entire request
     * body.
     */
    static boolean DEBUG = false;

    /**
     * Must run before any request is handled, because canHandleRequest, checkRequest and the
     * PROPFIND code all read the root path set here, and the media methods use the scanner.
     */
    @Override
    public void init() {
        mFormatter.setTimeZone(new SimpleTimeZone(0, "GMT+00"));
        // The scanner is static, so only the first init creates it and later instances reuse the
        // same object.
        if (mMediaScanner == null) {
            mMediaScanner = new MediaScanner(mContext);
        }

        // Set WebDAV root path
        mWebDAVRootPath = ServerProperties
                .getPropertyAsString(R.string.WEBDAV_VIRT_PATH);
    }

    @Override
    public void destroy() {

    }

    /**
     * Decides from the method and path alone, without reading the body. When the ENABLE_WEBDAV
     * property is false, every request is declined.
     */
    @Override
    public boolean canHandleRequest(Transaction req) {
        RequestType rt = req.getRequestType();
        String reqPath = req.getUri().getPath();

        // If WebDAV is NOT enabled return value
        if (!ServerProperties.getPropertyAsBool(R.string.ENABLE_WEBDAV)) {
            return false;
        }

        // RequestType Handlers
        if (rt == RequestType.PROPFIND || rt == RequestType.PROPPATCH
                || rt == RequestType.MKCOL || rt == RequestType.COPY
                || rt == RequestType.MOVE || rt == RequestType.LOCK
                || rt == RequestType.UNLOCK || rt == RequestType.DELETE
                || rt == RequestType.PUT) {
            if (DEBUG) {
                Log.v(TAG, "canHandleRequest");
            }
            // These methods are claimed whatever their path; checkRequest later answers FORBIDDEN
            // for those outside the WebDAV root.
            return true;
        }

        // Conditional RequestType Handlers
        if (rt == RequestType.GET || rt == RequestType.HEAD
                || rt == RequestType.OPTIONS) {
            // Only handle requests below the WebDAV root path
            if (reqPath.startsWith(mWebDAVRootPath)) {
                if (DEBUG) {
                    Log.v(TAG, "canHandleRequest");
                }
                // GET, HEAD and OPTIONS are shared with plain web serving, so only paths under the
                // WebDAV root are taken here; other paths fall through and return false.
                return true;
            }
        }

        return false;
    }

    /**
     * checkRequest signals a rejected request by throwing IOException after it has already written
     * the error or redirect, so the catch only drains the body and returns. Otherwise exactly one
     * handler runs for the method, and a method that canHandleRequest never claims reaches the
     * last branch and throws UnsupportedOperationException.
     */
    @Override
    public void processResponse(Transaction req) throws UnsupportedOperationException,
            IOException {
        RequestType rt = req.getRequestType();

        if (DEBUG) {
            Log.v(TAG, "processResponse");
        }

        try {
            checkRequest(req);
        } catch (IOException e) {
            // make sure to clear out any message body that may have been sent
            clearMessageBodyFromStream(req);
            // The status is already set; draining the body keeps the connection's input lined up
            // with the next request.
            return;
        }

        if (rt == RequestType.GET) {
            processGET(req);
        } else if (rt == RequestType.HEAD) {
            processHEAD(req);
        } else if (rt == RequestType.PROPFIND) {
            doPropfind(req);
        } else if (rt == RequestType.PROPPATCH) {
            doProppatch(req);
        } else if (rt == RequestType.MKCOL) {
            doMkcol(req);
        } else if (rt == RequestType.COPY) {
            doCopy(req);
        } else if (rt == RequestType.MOVE) {
            doMove(req);
        } else if (rt == RequestType.LOCK) {
            doLock(req);
        } else if (rt == RequestType.UNLOCK) {
            doUnlock(req);
        } else if (rt == RequestType.DELETE) {
            doDelete(req);
        } else if (rt == RequestType.OPTIONS) {
            doOptions(req);
        } else if (rt == RequestType.PUT) {
            doPut(req);
        } else {
            throw new UnsupportedOperationException(req.getRequestType().toString());
        }

    }

    ///////////////////////////////////////////////////////////////////////////////////////
    /**
     * This method is the response handler method for all GET request types
     *
     * @param req REQUIRED: The incoming GET request
     * @throws IOException
     */
    protected void processGET(Transaction req) throws IOException {
        if (DEBUG) {
            Log.v(TAG, "processGET");
        }
        // processHEAD sets the status and headers and clears the file flag. The flag is set again
        // only while the status is still OK, so sendBody streams the file for a normal GET but
        // sends nothing after a 304, 403 or other error.
        processHEAD(req);
        if (DEBUG) {
            Log.v(TAG, "check body");
        }
        if (req.getResponse().getHttpStatusCode() == HttpCode.OK) {
            if (DEBUG) {
                Log.v(TAG, "Use file");
            }
            req.getResponse().setFileFlag(true);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    /**
     * This is a the default handler for all HEAD requests. It essentially treats the HEAD request
     * the same as a GET request without actually sending the body
     *
     * @param req REQUIRED: The incoming HEAD request
     * @throws IOException
     */
    protected void processHEAD(Transaction req) throws IOException {
        if (DEBUG) {
            Log.v(TAG, "processHEAD");
        }
        // Headers are computed exactly as for GET, but the file flag stays false, so sendBody
        // writes no body.
        Transaction resp = req.getResponse();

        // An HTTP/1.1 request without a HOST header is rejected, while HTTP/1.0 requests may omit
        // it. checkRequest applies the same test before dispatch.
        if ((req.getHttpMajorVer() == 1) && (req.getHttpMinorVer() == 1)
                && (!req.getHeaders().hasHeader("HOST"))) {
            // No HOST header is present. Send back BAD REQUEST.
            Log.e(TAG, "Bad request, missing HOST header!");
            sendError(resp, HttpCode.BAD_REQUEST);
        } else {
            // Sets Last-Modified and may turn the status into NOT_MODIFIED; otherwise it also adds
            // Content-Length and Content-Type.
            processFileInfo(req);
            resp.setFileFlag(false);
            DefaultResponseHandler.processConnectionHeader(req);
            addDefaultResponseHeaders(resp, true, true);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    protected void processIfModified(Transaction req) {
        // Turns an OK response into NOT_MODIFIED when the client's If-Modified-Since date is not
        // older than the file. It runs inside processFileInfo, after the file's Last-Modified time
        // has been stored on the response.
        Transaction resp = req.getResponse();
        if (DEBUG) {
            Log.v(TAG, "processIfModified");
        }
        if ((req.getHeaders().hasHeader("IF-MODIFIED-SINCE"))
                && resp.getHttpStatusCode() == HttpCode.OK) {
            // Only the first If-Modified-Since value is used.
            String s = req.getHeaders().getHeaderValue("IF-MODIFIED-SINCE")[0];

            try {
                Date rlm = Server.getDate(s);

                // Both times are cut to whole seconds because HTTP dates carry no milliseconds. A
                // file modified at 1500 ms and a header meaning 1000 ms give 1 <= 1, so the file
                // counts as unmodified.
                if (resp.getLastModified() / 1000 <= rlm.getTime() / 1000) {
                    if (DEBUG) {
                        Log.v(TAG, "Content NOT modified");
                    }
                    // Any Content-Length already on the response is removed before the 304 is
                    // sent, since a 304 has no body.
                    resp.getHeaders().removeHeader("CONTENT-LENGTH");
                    sendMessage(resp, HttpCode.NOT_MODIFIED);
                }
            } catch (Exception e) {
                // Any exception while parsing or comparing the date is only logged; the status
                // stays OK, so the full file is served.
                Log.e(TAG, "processIfModified exception: " + e.toString());
            }
        }
    }

    /*
     * ************************************************************* The doXXXX() section. This has
     * all the doXXX() functions for the various WebDAV support methods *
     *************************************************************
     */

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * This method handles all propfind requests
     *
     * @param req REQUIRED: The incoming propfind request
     * @throws IOException
     */
    protected void doPropfind(Transaction req) throws IOException {
        // Parses the optional body into an XMLPropfindHandler, then builds either a propname
        // document (names only) or a normal multistatus document from the flags the handler
        // recorded.
        Transaction resp = req.getResponse();
        if (DEBUG) {
            Log.v(TAG, "doPropfind");
        }
        req.getUri().getPath();

        XMLPropfindHandler propHandler = new XMLPropfindHandler();
        try {
            // An IOException means the body could not be read and gives BAD_REQUEST. A
            // ParseException means it could not be parsed and is not treated as an error:
            // generation goes on with whatever the handler recorded before the failure.
            processXMLRequestBody(req, propHandler);
        } catch (IOException ioe) {
            if (DEBUG) {
                Log.v(TAG, ioe.toString());
            }
            sendError(resp, HttpCode.BAD_REQUEST);
            return;
        } catch (ParseException e) {
            if (DEBUG) {
                Log.v(TAG, "parse exception, treating it as allprop");
            }
        }

        // Both generators write the response themselves; an IOException while building or sending
        // it becomes INTERNAL_SERVER_ERROR.
        if (propHandler.hasPropname()) {
            try {
                generatePropnameDoc(req, propHandler);
            } catch (IOException ioe) {
                if (DEBUG) {
                    Log.v(TAG, ioe.toString());
                }
                sendError(resp, HttpCode.INTERNAL_SERVER_ERROR);
            }
        } else {
            try {
                generatePropfindDoc(req, propHandler);
            } catch (IOException ioe) {
                if (DEBUG) {
                    Log.v(TAG, ioe.toString());
                }
                sendError(resp, HttpCode.INTERNAL_SERVER_ERROR);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * This method handles all Proppatch requests.
     *
     * @param req REQUIRED: The incoming Proppatch request
     * @throws IOException
     */
    protected void doProppatch(Transaction req) throws IOException {
        Transaction resp = req.getResponse();
        if (DEBUG) {
            Log.v(TAG, "doProppatch");
        }

        // Any failure while reading or parsing the body, a bad Content-Length included, ends in
        // BAD_REQUEST before any document is written.
        XMLProppatchHandler propHandler = new XMLProppatchHandler();
        try {
            processXMLRequestBody(req, propHandler);
        } catch (Exception e) {
            if (DEBUG) {
                Log.v(TAG, e.toString());
            }
            sendError(resp, HttpCode.BAD_REQUEST);
            return;
        }

        try {
            // The reply lists every property the handler collected, each with status 200.
            generateProppatchDoc(req, propHandler);
        } catch (IOException ioe) {
            if (DEBUG) {
                Log.v(TAG, ioe.toString());
            }
            sendError(resp, HttpCode.INTERNAL_SERVER_ERROR);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * This is the handler for MKCOL (create collection a.k.a. directory) requests.
     *
     * @param req REQUIRED: The incoming MKCOL request.
     * @throws IOException
     */
    protected void doMkcol(Transaction req) throws IOException {
        String path = req.getUri().getPath();
        // The path was already validated by checkRequest, which skips its existence test for
        // MKCOL.
        String abspath = Server.getAbsolutePath(path);
        Transaction resp = req.getResponse();
        String s;
        if (req.getHeaders().hasHeader("HOST")) {
            s = req.getHeaders().getHeaderValue("HOST")[0];
        } else {
            // No HOST header is present. Send back BAD REQUEST.
            Log.e(TAG, "No HOST header!");
            sendError(resp, HttpCode.BAD_REQUEST);
            return;
        }

        // An existing file or directory at the path gives FORBIDDEN.
        File dfile = new File(abspath);
        if (dfile.exists() ==  true) {
            Log.e(TAG, "Directory all ready exists!");
            sendError(resp, HttpCode.FORBIDDEN);
        } else {
            // mkdir creates only the last path segment, so a missing parent makes it return false
            // and the request fails with INTERNAL_SERVER_ERROR.
            if (dfile.mkdir()) {
                sendMessage(resp, HttpCode.CREATED);
            } else {
                Log.e(TAG, "Failed to create directory!");
                sendError(resp, HttpCode.INTERNAL_SERVER_ERROR);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * This handels COPY requests
     *
     * @param req REQUIRED: The incoming COPY request.
     * @throws IOException
     */
    protected void doCopy(Transaction req) throws IOException {
        String path = req.getUri().getPath();
        // The destination comes from the Destination header, which holds a full URL. Only its path
        // is used, so the host part has no effect on where the copy goes.
        String srcabspath = Server.getAbsolutePath(path);
        String destabspath;
        // Overwrite defaults to true. Only the exact value F turns it off; any other value leaves
        // it on.
        Boolean overwrite = true;
        Boolean dexists = false;
        Transaction resp = req.getResponse();
        String destVirtPath = null;

        if (DEBUG) {
            Log.v(TAG, "doCopy");
        }

        if (req.getHeaders().hasHeader("DESTINATION")) {
            try {
                destVirtPath = new URL(req.getHeaders().getHeaderValue(
                        "DESTINATION")[0]).toURI().getPath();
                destabspath = Server.getAbsolutePath(destVirtPath);
                // The destination must lie inside the WebDAV root both by its virtual prefix and
                // after canonicalization, as isInsideWebDAVRoot checks.
                if (!isInsideWebDAVRoot(destVirtPath, destabspath)) {
                    Log.e(TAG, "Destination outside WebDAV root!");
                    sendError(resp, HttpCode.FORBIDDEN);
                    return;
                }
            } catch (MalformedURLException e) {
                Log.e(TAG, "Malformed destination!");
                // A Destination that is not a valid URL or URI is answered with
                // PRECONDITION_FAILED.
                sendError(resp, HttpCode.PRECONDITION_FAILED);
                return;
            } catch (URISyntaxException e) {
                Log.e(TAG, "Malformed destination!");
                sendError(resp, HttpCode.PRECONDITION_FAILED);
                return;
            }

            if (req.getHeaders().hasHeader("OVERWRITE")) {
                overwrite = !req.getHeaders().getHeaderValue("OVERWRITE")[0].equals("F");
            }
        } else {
            Log.e(TAG, "Missing destionation!");
            sendError(resp, HttpCode.PRECONDITION_FAILED);
            return;
        }

        // Source doesn't exist
        File sfile = new File(srcabspath);
        // The destination may be missing. Whether it exists only decides between 204 and 201, and
        // whether Overwrite F blocks the copy.
        if (sfile.exists() ==  false) {
            Log.e(TAG, "Source doesn't exist!");
            sendError(resp, HttpCode.NOT_FOUND);
        // Source exists
        } else {
            File dfile = new File(destabspath);

            // Check destination exists
            if (dfile.exists() == true) {
                dexists = true;
            }

            if (!overwrite && dexists) {
                // Destination exists
                Log.e(TAG, "Destination exists!");
                sendError(resp, HttpCode.PRECONDITION_FAILED);
            } else {
                // If destination or source locked fail operation
                Lock slock = Lock.getLockByFileName(srcabspath);
                Lock dlock = Lock.getLockByFileName(destabspath);
                // A lock registered for either the source or the destination path makes the copy
                // fail with LOCKED.
                if ((slock == null) && (dlock == null)) {
                    // Try to copy
                    try {
                        // Copies recursively. An existing destination directory is merged into and
                        // same-named files are overwritten, and media entries for the new files
                        // are added as each file is written.
                        copyDirectory(sfile, dfile);
                    } catch (IOException e) {
                        Log.e(TAG, "Failed to move!");
                        sendError(resp, HttpCode.INTERNAL_SERVER_ERROR);
                        return;
                    }

                    // Everything completed successfully
                    if (dexists) {
                        // Replacing an existing resource answers NO_CONTENT; a new resource
                        // answers CREATED, with the client's Destination URL echoed back as
                        // Location.
                        sendMessage(resp, HttpCode.NO_CONTENT);
                    } else {
                        req.getResponse().getHeaders().addHeader("LOCATION",
                                req.getHeaders().getHeaderValue("DESTINATION")[0]);
                        sendMessage(resp, HttpCode.CREATED);
                    }
                } else {
                    Log.e(TAG, "Source or Destination locked!");
                    sendError(resp, HttpCode.LOCKED);
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * This handels MOVE requests
     *
     * @param req REQUIRED: The incoming MOVE request.
     * @throws IOException
     */
    protected void doMove(Transaction req) throws IOException {
        String path = req.getUri().getPath();
        String srcabspath = Server.getAbsolutePath(path);
        String destabspath;
        Boolean overwrite = true;
        Boolean dexists = false;
        Transaction resp = req.getResponse();
        String destVirtPath = null;

        if (DEBUG) {
            Log.v(TAG, "doMove");
        }

        if (req.getHeaders().hasHeader("DESTINATION")) {
            try {
                // Header parsing, the root check and the overwrite rules are the same as in
                // doCopy.
                destVirtPath = new URL(req.getHeaders().getHeaderValue(
                        "DESTINATION")[0]).toURI().getPath();
                destabspath = Server.getAbsolutePath(destVirtPath);
                if (!isInsideWebDAVRoot(destVirtPath, destabspath)) {
                    Log.e(TAG, "Destination outside WebDAV root!");
                    sendError(resp, HttpCode.FORBIDDEN);
                    return;
                }
            } catch (MalformedURLException e) {
                Log.e(TAG, "Malformed destination!");
                sendError(resp, HttpCode.PRECONDITION_FAILED);
                return;
            } catch (URISyntaxException e) {
                Log.e(TAG, "Malformed destination!");
                sendError(resp, HttpCode.PRECONDITION_FAILED);
                return;
            }

            if (req.getHeaders().hasHeader("OVERWRITE")) {
                overwrite = !req.getHeaders().getHeaderValue("OVERWRITE")[0].equals("F");
            }
        } else {
            Log.e(TAG, "Missing destionation!");
            sendError(resp, HttpCode.PRECONDITION_FAILED);
            return;
        }

        // Source doesn't exist
        File sfile = new File(srcabspath);
        if (sfile.exists() ==  false) {
            Log.e(TAG, "Source doesn't exist!");
            sendError(resp, HttpCode.NOT_FOUND);
        // Source exists
        } else {
            File dfile = new File(destabspath);

            // Check destination exists
            if (dfile.exists() == true) {
                dexists = true;
            }

            if (!overwrite && dexists) {
                // Destination exists
                Log.e(TAG, "Destination exists!");
                sendError(resp, HttpCode.PRECONDITION_FAILED);
            } else {
                // If destination or source locked fail operation
                Lock slock = Lock.getLockByFileName(srcabspath);
                Lock dlock = Lock.getLockByFileName(destabspath);
                if ((slock == null) && (dlock == null)) {
                    // A single rename moves the whole file or tree. renameTo reports failure by
                    // returning false, which becomes INTERNAL_SERVER_ERROR, and no partial copy is
                    // attempted.
                    if (!sfile.renameTo(dfile)) {
                        Log.e(TAG, "Failed to move!");
                        sendError(resp, HttpCode.INTERNAL_SERVER_ERROR);
                    } else {
                        // Media entries are dropped under the old paths before they are added
                        // under the new ones. The old tree no longer exists after the rename, so
                        // its children are listed from dfile.
                        removeMediaFilesRecursive(sfile, dfile);
                        addMediaFilesRecursive(dfile);
                        // Everything completed successfully
                        if (dexists) {
                            sendMessage(resp, HttpCode.NO_CONTENT);
                        } else {
                            resp.getHeaders().addHeader("LOCATION",
                                    req.getHeaders().getHeaderValue("DESTINATION")[0]);
                            sendMessage(resp, HttpCode.CREATED);
                        }
                    }
                } else {
                    Log.e(TAG, "Source or Destination locked!");
                    sendError(resp, HttpCode.LOCKED);
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Lock an item in request
     * @param req
     */
    protected void doLock(Transaction req) throws IOException {
        Transaction resp = req.getResponse();
        String path = req.getUri().getPath();
        String abspath = Server.getAbsolutePath(path);
        // The lock is filled from the request body by XMLLockHandler, given its depth, and only
        // then registered. A failed parse therefore leaves no lock behind.
        Lock lock = new Lock();
        Boolean failure = false;

        XMLLockHandler propHandler = new XMLLockHandler(lock);
        try {
            processXMLRequestBody(req, propHandler);
        } catch (Exception e) {
            if (DEBUG) {
                Log.v(TAG, e.toString());
            }
            sendError(resp, HttpCode.BAD_REQUEST);
            return;
        }

        // Only a Depth of 0 changes the lock's depth; any other value, or no header, keeps the
        // depth the new Lock already has.
        String[] depth = req.getHeaders().getHeaderValue("DEPTH");
        if (depth != null) {
            if (depth[0].equals("0")) {
                lock.mDepth = Lock.Depths.ZERO;
            }
        }

        // Attempt to add the lock
        try {
            // Any exception from addLock answers PRECONDITION_FAILED, and no lock document is
            // sent.
            Lock.addLock(abspath, lock);
        } catch (Exception e) {
            Log.e(TAG, "Failed to acquire lock!");
            sendError(resp, HttpCode.PRECONDITION_FAILED);
            return;
        }

        // Attempt to build the response.
        try {
            // generateLockDoc writes the response itself. If it fails, the lock is removed again
            // so that no lock stays registered whose token the client never received.
            generateLockDoc(req, lock);
        } catch (IOException ioe) {
            if (DEBUG) {
                Log.v(TAG, ioe.toString());
            }
            failure = true;
        }

        // If building the response failed. remove the lock.
        if (failure) {
            try {
                Lock.removeLock(lock);
            } catch (IOException e) {
                Log.e(TAG, "Failed to release lock!");
            }

            // Send error.
            sendError(resp, HttpCode.INTERNAL_SERVER_ERROR);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Unlock an item in request
     *
     * @param req
     */
    protected void doUnlock(Transaction req) throws IOException {
        String path = req.getUri().getPath();
        String abspath = Server.getAbsolutePath(path);
        Transaction resp = req.getResponse();
        if (DEBUG) {
            Log.v(TAG, "doUnlock");
        }

        // The Lock-Token header is required; without it the request gets BAD_REQUEST.
        if (!req.getHeaders().hasHeader("LOCK-TOKEN")) {
            sendError(resp, HttpCode.BAD_REQUEST);
        } else {
            String token = req.getHeaders().getHeaderValue("LOCK-TOKEN")[0];
            if (token == null) {
                if (DEBUG) {
                    Log.i(TAG, "doUnlock: Missing lock token, bad request!");
                }
                sendError(resp, HttpCode.BAD_REQUEST);
            } else {
                // Get lock based on filename
                Lock lock = Lock.getLockByFileName(abspath);
                // The lock is looked up by the request path; a path with no lock answers
                // PRECONDITION_FAILED.
                if (lock != null) {
                    // Remove begin and end arrows from token
                    if (token.startsWith("<urn:uuid:")) {
                        // Strips the wrapper that generateLockDoc puts around the token.
                        // <urn:uuid:ab-12> has 10 prefix characters and one closing bracket, so
                        // substring(10, length - 1) yields ab-12. A bare token is compared as it
                        // was sent.
                        token = token.substring(10, token.length() - 1);
                    }

                    // This this a valid token for this resource?
                    if (lock.mToken.toString().equals(token)) {
                        try {
                            // Only a token equal to the lock's own ends in NO_CONTENT; a failure
                            // while removing the lock answers PRECONDITION_FAILED.
                            Lock.removeLock(lock);
                        } catch (IOException e) {
                            sendError(resp, HttpCode.PRECONDITION_FAILED);
                            return;
                        }
                        sendMessage(resp, HttpCode.NO_CONTENT);
                    } else {
                        if (DEBUG) {
                            Log.i(TAG, "doUnlock: Invalid lock token, precondition failed!");
                        }
                        sendError(resp, HttpCode.PRECONDITION_FAILED);
                    }
                } else {
                    if (DEBUG) {
                        Log.i(TAG, "doUnlock: Resource not locked, precondition failed!");
                    }
                    sendError(resp, HttpCode.PRECONDITION_FAILED);
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * This handels DELETE requests
     *
     * @param req REQUIRED: The incoming DELETE request.
     * @throws IOException
     */
    protected void doDelete(Transaction req) throws IOException {
        String path = req.getUri().getPath();
        String abspath = Server.getAbsolutePath(path);
        Transaction resp = req.getResponse();

        // Our implementation only supports "infinity" depth. If another depth
        // reject the request.
        if (req.getHeaders().hasHeader("DEPTH")) {
            // A Depth header with any value other than the literal infinity is refused; without
            // the header the delete is recursive.
            if (!req.getHeaders().getHeaderValue("DEPTH")[0].equals(cINFINITY)) {
                sendError(resp, HttpCode.PRECONDITION_FAILED);
                return;
            }
        }

        // Source doesn't exist
        File sfile = new File(abspath);
        if (sfile.exists() ==  false) {
            Log.e(TAG, "Source doesn't exist!");
            sendError(resp, HttpCode.NOT_FOUND);
        // Source exists
        } else {
            // If the resource is locked fail operation
            Lock slock = Lock.getLockByFileName(abspath);
            // Only a lock registered for this exact path blocks the delete.
            if (slock != null) {
                Log.e(TAG, "Resource locked!");
                sendError(resp, HttpCode.LOCKED);
            } else {
                // Removes children before their parent and drops media entries for each deleted
                // file; the reply is then NO_CONTENT.
                delete(sfile);

                // Everything completed successfully
                sendMessage(resp, HttpCode.NO_CONTENT);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * This handels options requests
     *
     * @param req REQUIRED: The incoming options request.
     */
    protected void doOptions(Transaction req) {
        String path = req.getUri().getPath();
        String abspath = Server.getAbsolutePath(path);
        Transaction resp = req.getResponse();
        if (DEBUG) {
            Log.v(TAG, "doOptions");
        }

        // Create file pointer based on Abs path
        File entry = new File(abspath);

        // Send back success
        resp.setHttpStatusCode(HttpCode.OK);
        // OPTIONS succeeds even for a path that does not exist. The reply has no body, hence the
        // Content-Length of 0.
        addDefaultResponseHeaders(resp, false, false);
        resp.addHeader("ALLOW", cALLOW);
        resp.addHeader("CONTENT-LENGTH", "0");
        resp.addHeader("DAV", DAV_VERSION);
        resp.addHeader("MS-Author-Via", "DAV");
        // Directories also announce the unix-directory content type.
        if (entry.isDirectory()) {
            resp.addHeader("CONTENT-TYPE", cUNIX_DIRECTORY);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * This handels PUT requests
     *
     * @param req REQUIRED: The incoming PUT request.
     * @throws IOException
     */
    protected void doPut(Transaction req) throws IOException {
        String path = req.getUri().getPath();
        String abspath = Server.getAbsolutePath(path);
        // The branch depends on the file and its lock. An existing locked file needs a matching
        // token in the If header; an existing unlocked file is overwritten; a new file is created
        // first, and how its body is handled depends on Content-Length and Transfer-Encoding.
        File file = new File(abspath);
        String ifval = null;
        String contentlength = null;
        String te = null;
        Transaction resp = req.getResponse();

        // Get some common headers
        if (req.getHeaders().hasHeader("IF")) {
            ifval = req.getHeaders().getHeaderValue("IF")[0];
        }
        if (req.getHeaders().hasHeader("CONTENT-LENGTH")) {
            contentlength = req.getHeaders().getHeaderValue("CONTENT-LENGTH")[0];
        }
        if (req.getHeaders().hasHeader("TRANSFER-ENCODING")) {
            te = req.getHeaders().getHeaderValue("TRANSFER-ENCODING")[0];
        }

        /***********************************************************************************
         * Check the existence of the file
         ***********************************************************************************/
        // File exists
        if (file.exists()) {
            Lock lock = Lock.getLockByFileName(abspath);

            if (lock != null) {
                // Lock exists
                if (ifval != null) {
                    // The token is searched for anywhere in the If value, so (<urn:uuid:ab-12>)
                    // gives ab-12, which is then compared with the lock's token string.
                    Matcher matcher = mTokenPattern.matcher(ifval);

                    if (matcher.find()) {
                        String token = matcher.group(1);

                        // If token is correct write the file
                        if (lock.mToken.toString().equals(token)) {
                            // putContent writes through the lock's own file handle. Any failure, a
                            // short body included, becomes BAD_REQUEST.
                            try {
                                putContent(req, lock);
                                sendMessage(resp, HttpCode.OK);
                            } catch (Exception e) {
                                Log.e(TAG, "Receiving content exception: " + e.toString());
                                sendError(resp, HttpCode.BAD_REQUEST);
                            }
                        } else {
                            // Wrong token
                            clearMessageBodyFromStream(req);
                            // The body is drained before the error, so its bytes are not left
                            // unread on the connection.
                            sendError(resp, HttpCode.PRECONDITION_FAILED);
                            return;
                        }
                    } else {
                        // No matching token
                        clearMessageBodyFromStream(req);
                        // An If header without a urn:uuid token, or no If header at all, means the
                        // client does not hold the lock, so the answer is LOCKED.
                        sendError(resp, HttpCode.LOCKED);
                        return;
                    }
                } else {
                    // File not locked properly
                    clearMessageBodyFromStream(req);
                    sendError(resp, HttpCode.LOCKED);
                    return;
                }
            } else {
                // Lock doesn't exist
                // Just write over the file
                try {
                    // An unlocked existing file is overwritten in place and answered with OK
                    // rather than CREATED.
                    putContent(req, null);
                    sendMessage(resp, HttpCode.OK);
                } catch (Exception e) {
                    Log.e(TAG, "Receiving content exception: " + e.toString());
                    sendError(resp, HttpCode.BAD_REQUEST);
                }
            }
        } else { // File doesn't exist
            try {
                if (contentlength != null) {
                    file.createNewFile();
                    // A zero Content-Length stops at the empty file and answers NO_CONTENT.
                    // Otherwise putContent writes the body and the reply is CREATED.
                    if (Integer.parseInt(contentlength) == 0) {
                        // Nothing to store
                        sendMessage(resp, HttpCode.NO_CONTENT);
                    } else {
                        // Write the file
                        try {
                            putContent(req, null);
                            sendMessage(resp, HttpCode.CREATED);
                        } catch (Exception e) {
                            Log.e(TAG, "Receiving content exception: " + e.toString());
                            sendError(resp, HttpCode.BAD_REQUEST);
                        }
                    }
                } else if (te == null) {
                    // With neither header, the request is taken to have no body and an empty file
                    // is created.
                    Log.w(TAG, "Received PUT request with NO content-length or transfer-encoding,"
                            + " assuming 0 length file");
                    file.createNewFile();
                    // Nothing to store
                    sendMessage(resp, HttpCode.NO_CONTENT);
                } else {
                    // Body without a content-length cannot be read here
                    resp.setKeepAlive(false);
                    // Only Transfer-Encoding is present, and this code cannot read such a body.
                    // The connection is closed after the reply so that the unread body is not
                    // taken for a new request.
                    sendError(resp, HttpCode.BAD_REQUEST);
                }
            } catch (IOException ioe) {
                // An IOException from createNewFile, for example when the parent directory does
                // not exist, answers PRECONDITION_FAILED.
                Log.e(TAG, "Failed to create resource:" + ioe.toString());
                // failed...bad request
                sendError(resp, HttpCode.PRECONDITION_FAILED);
            }
        }
    }

    /*************************************************************
     * All the following are non WebDAV specific methods *
     *************************************************************
     */

    private void processFileInfo(Transaction req) throws IOException {
        // Fills in the GET and HEAD response headers for the mapped file and records its absolute
        // path, which sendBody later opens.
        String reqPath = req.getUri().getPath();
        Transaction resp = req.getResponse();
        String absPath = Server.getAbsolutePath(reqPath);
        resp.setAbsoluteFilePath(absPath);

        File target = new File(absPath);
        // A directory may be read with GET only when the DIRECTORY_READ property allows it; HEAD
        // on a directory is always answered with headers.
        if (target.isDirectory() && (req.getRequestType() != RequestType.HEAD)
                && (!ServerProperties.getPropertyAsBool(R.string.DIRECTORY_READ))) {
            if (DEBUG) {
                Log.v(TAG, "Reading directories is forbidden!");
            }
            sendError(resp, HttpCode.FORBIDDEN);
        } else {
            if (DEBUG) {
                Log.v(TAG, "set header last-modified");
            }
            Date lm = new Date(target.lastModified());

            // The raw millisecond time is stored for processIfModified, while the header gets the
            // HTTP date string from Server.getTimeString.
            resp.setLastModified(target.lastModified());
            resp.addHeader("LAST-MODIFIED", Server.getTimeString(lm));

            processIfModified(req);

            // After a 304, no length or type headers are added.
            if (resp.getHttpStatusCode() != HttpCode.NOT_MODIFIED) {
                resp.addHeader("CONTENT-LENGTH", String.valueOf(target.length()));

                if (DEBUG) {
                    Log.v(TAG, "get/set content type");
                }
                String ct = Server.getContentType(absPath);
                // Types that Server.getContentType does not know are served as
                // application/octet-stream.
                if (ct == null) {
                    resp.addHeader("CONTENT-TYPE", "application/octet-stream");
                } else {
                    resp.addHeader("CONTENT-TYPE", ct);
                }
            }
        }
    }

    /**
     * Accepts a destination only if its virtual path starts with the root prefix and its canonical
     * filesystem path equals or lies under the canonical root. Canonicalization resolves ..
     * segments and symbolic links before the comparison.
     */
    private static boolean isInsideWebDAVRoot(String virtPath, String absPath) {
        if (virtPath == null || absPath == null || !virtPath.startsWith(mWebDAVRootPath)) {
            return false;
        }
        String root = Server.getAbsolutePath(mWebDAVRootPath);
        if (root == null) {
            return false;
        }
        try {
            String base = new File(root).getCanonicalPath();
            String target = new File(absPath).getCanonicalPath();
            // The separator is added before the prefix test so that a sibling sharing the root's
            // name is refused: with a base of /sdcard/dav the prefix is /sdcard/dav/, and
            // /sdcard/dav2/x does not match.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be canonicalized counts as outside the root.
            return false;
        }
    }

    /**
     * Validates a request before dispatch. Each rejection writes its own error or redirect and
     * then throws an empty IOException, which processResponse takes as a signal to stop; the order
     * of the tests decides which status a client sees when several apply.
     */
    private static void checkRequest(Transaction req) throws IOException {
        Transaction resp = req.getResponse();
        String path = req.getUri().getPath();
        String abspath = Server.getAbsolutePath(path);
        RequestType rt = req.getRequestType();

        if ((req.getHttpMajorVer() == 1) && (req.getHttpMinorVer() == 1)
                && (!req.getHeaders().hasHeader("HOST"))) {
            // No HOST header is present. Send back BAD REQUEST.
            Log.e(TAG, "Bad request, missing HOST header!");
            sendError(resp, HttpCode.BAD_REQUEST);
            throw new IOException();
        }

        // Check new file path is valid
        if (abspath == null) {
            // A null absolute path means the request path could not be mapped to a file, and the
            // answer is FORBIDDEN.
            sendError(resp, HttpCode.FORBIDDEN);
            throw new IOException();
        }

        // Issues with PROPFIND and OPTIONS requests.
        if (!path.startsWith(mWebDAVRootPath)) {
            // Outside the root only PROPFIND and OPTIONS are let through. PROPFIND is redirected
            // to the root with a trailing slash, while OPTIONS goes on to the later checks.
            if ((rt != RequestType.PROPFIND) && (rt != RequestType.OPTIONS)) {
                sendError(resp, HttpCode.FORBIDDEN);
                throw new IOException();
            } else {
                if (rt == RequestType.PROPFIND) {
                    sendRedirect(resp, mWebDAVRootPath + "/", HttpCode.MOVED_PERMANENTLY);
                    throw new IOException();
                }
            }
        }

        // Issues with the PUT and MKCOL requests. Nothing to check just return
        if ((rt == RequestType.PUT) || (rt == RequestType.MKCOL)) {
            // PUT and MKCOL create their target, so the existence and double-slash checks are
            // skipped for them.
            return;
        }

        // Check file exists
        File entry = new File(abspath);
        // Every other method needs an existing target, or it gets NOT_FOUND.
        if (!entry.exists()) {
            sendError(resp, HttpCode.NOT_FOUND);
            throw new IOException();
        }

        // peel out double slashes
        if (path.contains("//")) {
            // Each pass deletes one slash of the first double slash: /dav//a///b becomes
            // /dav/a///b, then /dav/a//b, then /dav/a/b, and the client is redirected to that
            // path.
            StringBuilder newpath = new StringBuilder(path);
            int i;
            boolean done = false;

            while (!done) {
                i = newpath.indexOf("//");
                if (i != -1) {
                    newpath.deleteCharAt(i);
                } else {
                    done = true;
                }
            }

            sendRedirect(resp, newpath.toString(), HttpCode.MOVED_PERMANENTLY);
            throw new IOException();
        }

    }

    ///////////////////////////////////////////////////////////////////////////////////////
    private static void processXMLRequestBody(Transaction req, ContentHandler propHandler)
            throws IOException, ParseException {
        // Reads exactly Content-Length bytes into memory and parses them. With no Content-Length,
        // or a length of 0, nothing is read and the handler is left untouched.
        String contlen = null;
        if (req.getHeaders().hasHeader("CONTENT-LENGTH")) {
            contlen = req.getHeaders().getHeaderValue("CONTENT-LENGTH")[0];
        }
        int cl = 0;
        if (contlen != null) {
            // A non-numeric length throws NumberFormatException out of this method.
            cl = Integer.parseInt(contlen);
        }

        // There is a body
        if (cl != 0) {
            PushbackInputStream pis = req.getInputStream();
            byte[] data = new byte[cl];

            // read the entire stream
            try {
                int off = 0;
                // read may return fewer bytes than asked for, so the loop keeps going until cl
                // bytes have arrived. At end of stream it stops early, and the rest of the array
                // stays zero.
                while (off < cl) {
                    int n = pis.read(data, off, cl - off);
                    if (n == -1) {
                        break;
                    }
                    off += n;
                }
            } catch (IOException ioe) {
                throw ioe;
            }

            if (DEBUG) {
                String tmp = new String(data);
                Log.v(TAG, tmp);
            }

            // Setup parser
            ByteArrayInputStream bais = new ByteArrayInputStream(data);

            // The reader decodes with the platform default charset, not a charset taken from the
            // request.
            InputStreamReader br = new InputStreamReader(bais);

            try {
                readXMLBody(br, propHandler);
            } catch (Exception e) {
                if (DEBUG) {
                    Log.v(TAG, "Input XML document read failure, assuming allprop!");
                }
                // Any parser failure, whether SAX or configuration, is reported as ParseException,
                // so callers can tell it apart from a read failure, which stays an IOException.
                throw new ParseException("xml parse failure", 0);
            }

        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    private static void readXMLBody(InputStreamReader br, ContentHandler propHandler)
            throws FileNotFoundException, SAXException, IOException, ParserConfigurationException {
        if (DEBUG) {
            Log.v(TAG, "readXMLBody");
        }
        // With namespace awareness on, the content handler receives local names and the DAV:
        // namespace URI separately instead of prefixed names.
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        SAXParser sp = spf.newSAXParser();

        XMLReader parser = sp.getXMLReader();
        // Never resolve external entities from request bodies
        parser.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                // Every external entity or DTD reference resolves to an empty document, so
                // external references add nothing to the parsed content.
                return new InputSource(new StringReader(""));
            }
        });
        parser.setContentHandler(propHandler);
        // Parsing is synchronous: when parse returns, the handler holds everything it gathered.
        parser.parse(new InputSource(br));
    }

    private static void generatePropnameDoc(Transaction req, XMLPropfindHandler propHandler)
            throws IOException {
        // The names of all properties, so the allprop document with each value left out.
        propHandler.getProperties()[Properties.ALLPROP.code()] = true;
        // processPropfindEntry sees hasPropname and replaces each found element with its empty
        // form, so only the names remain.
        generatePropfindDoc(req, propHandler);
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    private static void generatePropfindDoc(Transaction req, XMLPropfindHandler propHandler)
            throws IOException {
        // Builds the complete multistatus document in memory, then sends it in one piece with
        // status MULTI_STATUS and a length counted in UTF-8 bytes.
        String depth = null;
        Transaction resp = req.getResponse();
        StringBuilder doc = new StringBuilder();
        String host = null;
        if (req.getHeaders().hasHeader("DEPTH")) {
            depth = req.getHeaders().getHeaderValue("DEPTH")[0];
        }
        if (req.getHeaders().hasHeader("HOST")) {
            host = req.getHeaders().getHeaderValue("HOST")[0];
        }
        if (DEBUG) {
            Log.v(TAG, "generatePropfindDoc");
        }

        // A missing or unrecognized Depth becomes infinity. The values 0 and 1 are kept, while
        // values such as 2 or foo are treated as infinity.
        if (depth == null) {
            depth = cINFINITY;
        } else {
            // only allow 0,1, or infinity
            if (depth.equals("0") || depth.equals("1")) {
                // do nothing its all good
            } else {
                depth = cINFINITY;
            }
        }

        // Determine if this is an SSL connection
        boolean ssl;
        // The scheme of each href follows the connection: https when an SSL session exists, http
        // otherwise.
        if (req.getSSLSession() != null) {
            ssl = true;
        } else {
            ssl = false;
        }

        // Generate PROPFIND document
        doc.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
        doc.append("<D:multistatus xmlns:D=\"DAV:\">\n");

        // Get the Absolute path for the request, start from the root
        String virtpath = req.getUri().getPath();
        String abspath = Server.getAbsolutePath(virtpath);
        // Starts at the request's own resource. processPropfindEntry appends one response element
        // for each resource it visits and recurses as far as the depth allows.
        processPropfindEntry(abspath, doc, depth, propHandler, host, ssl);

        doc.append("</D:multistatus>");

        resp.setHttpStatusCode(HttpCode.MULTI_STATUS);
        addDefaultResponseHeaders(resp, false, false);
        resp.addHeader("CONTENT-TYPE", CONTENT_TYPE_DAV_XML);
        // The length is counted in UTF-8 bytes, the encoding sendResponse writes, so non-ASCII
        // names still give a correct Content-Length.
        resp.addHeader("CONTENT-LENGTH", String.valueOf(doc.toString().getBytes("UTF-8").length));
        sendResponse(resp, doc.toString());
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    private static void generateProppatchDoc(Transaction req, XMLProppatchHandler propHandler)
            throws IOException {
        Transaction resp = req.getResponse();
        StringBuilder doc = new StringBuilder();
        // Answers every property the handler collected with 200 OK inside one propstat; none of
        // the elements carries a value.
        Vector<String> extraProperties = propHandler.getExtraProperties();

        if (DEBUG) {
            Log.v(TAG, "generateProppatchDoc");
        }

        String virtpath = req.getUri().getPath();

        doc.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
        doc.append("<D:multistatus xmlns:D=\"DAV:\">");
        // Create nodes
        doc.append("  <D:response>");
        // The href here is the escaped virtual path, not a full URL as in PROPFIND entries.
        doc.append("    <D:href>" + xmlEscape(virtpath) + "</D:href>");
        doc.append("    <D:propstat>");
        if (extraProperties != null) {
            for (int i = 0; i < extraProperties.size(); i++) {
                // Each collected name is written as an empty element, unescaped, exactly as the
                // handler stored it.
                doc.append("      <D:prop><" + extraProperties.elementAt(i) + "/></D:prop>");
            }
        }
        doc.append("      <D:status>HTTP/1.1 200 OK</D:status>");
        doc.append("    </D:propstat>");
        doc.append("  </D:response>");
        doc.append("</D:multistatus>");

        resp.setHttpStatusCode(HttpCode.MULTI_STATUS);
        addDefaultResponseHeaders(resp, false, false);
        resp.addHeader("CONTENT-TYPE", CONTENT_TYPE_DAV_XML);
        resp.addHeader("CONTENT-LENGTH", String.valueOf(doc.toString().getBytes("UTF-8").length));
        sendResponse(resp, doc.toString());
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    private static void generateLockDoc(Transaction req, Lock lock) throws IOException {
        // Wraps the lock's own XML in a prop and lockdiscovery document, and returns the token in
        // the Lock-Token header in the same urn:uuid form that doUnlock and doPut strip off again.
        Transaction resp = req.getResponse();
        StringBuilder doc = new StringBuilder();

        if (DEBUG) {
            Log.v(TAG, "generateLockDoc");
        }

        // Setup document
        doc.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
        doc.append("<D:prop xmlns:D=\"DAV:\">");
        doc.append("  <D:lockdiscovery>");
        doc.append(lock.toXMLString());
        doc.append("  </D:lockdiscovery>");
        doc.append("</D:prop>");

        // Setup response
        resp.setHttpStatusCode(HttpCode.OK);
        addDefaultResponseHeaders(resp, false, false);
        resp.addHeader("CONTENT-TYPE", CONTENT_TYPE_DAV_XML);
        resp.addHeader("LOCK-TOKEN", "<urn:uuid:" + lock.mToken + ">");
        // Content-Length is the UTF-8 byte count of the finished document.
        resp.getHeaders().addHeader("CONTENT-LENGTH", String.valueOf(doc.toString().getBytes("UTF-8").length));
        sendResponse(resp, doc.toString());
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    private static void processPropfindEntry(String abspath, StringBuilder doc, String depth,
            XMLPropfindHandler propHandler, String host, boolean ssl) {
        // Builds one response entry. Supported properties that apply go into foundProps (status
        // 200) and requested but unsupported ones into notFoundProps (status 404); writeEntry then
        // appends both, and the method recurses into directories as the depth allows.
        Vector<String> foundProps; // Used to determine if we can find the property
        Vector<String> notFoundProps; // Used to determine if we can't find the property

        File item = new File(abspath);

        // With allprop every supported property is listed, and nothing is reported as not found.
        Boolean allprop = propHandler.hasAllprop();
        Vector<String> extraProperties = propHandler.getExtraProperties();
        foundProps = new Vector<String>();
        notFoundProps = new Vector<String>();

        String absbeg = Server.getAbsolutePath(mWebDAVRootPath);
        StringBuilder buf = new StringBuilder(abspath);
        // Turns the absolute path back into a virtual one by replacing its first characters, as
        // many as the root's absolute path has, with the virtual root plus a slash.
        buf.replace(0, absbeg.length(), mWebDAVRootPath + "/");
        // Uri.encode percent-encodes everything except unreserved characters and the allowed
        // slash, so a b.mp3 becomes a%20b.mp3 while the path separators stay.
        String encVirtPath = Uri.encode(buf.toString(), "/");

        // A modification time above 10 ms is taken as real and formatted. When the property is
        // requested and the time is below 10, such as 0 for a file whose time is unknown, the
        // current time is reported instead.
        if (allprop
                || (propHandler.getProperty(Properties.GETLASTMODIFIED.code()) && item
                        .lastModified() > 10)) {
            foundProps.add(createElement(Properties.GETLASTMODIFIED.property(), cD,
                    Server.getTimeString(new Date(item.lastModified())), false));
        } else if (allprop
                || propHandler.getProperty(Properties.GETLASTMODIFIED.code())
                && item.lastModified() < 10) {
            foundProps.add(createElement(Properties.GETLASTMODIFIED.property(), cD,
                    Server.getCurrentTimeString(), false));
        }

        // File or directory
        if (item.isFile()) {
            // Display names are escaped because file names may contain markup characters; the
            // other values here are numbers or type strings.
            if (allprop || propHandler.getProperty(Properties.DISPLAYNAME.code())) {
                foundProps.add(createElement(Properties.DISPLAYNAME.property(), cD,
                        item.getName(), true));
            }
            if (allprop || propHandler.getProperty(Properties.GETCONTENTLENGTH.code())) {
                foundProps.add(createElement(Properties.GETCONTENTLENGTH.property(), cD,
                        String.valueOf(item.length()), false));
            }
            if (allprop || propHandler.getProperty(Properties.GETCONTENTTYPE.code())) {
                // The content type is looked up from the encoded virtual path, and the property is
                // left out when the type is unknown.
                String contentType = Server.getContentType(encVirtPath);
                if (contentType != null) {
                    foundProps.add(createElement(Properties.GETCONTENTTYPE.property(), cD,
                            contentType, false));
                }
            }
            if (allprop || propHandler.getProperty(Properties.RESOURCETYPE.code())) {
                // Files get an empty resourcetype element, which marks a resource that is not a
                // collection.
                foundProps.add(createElement(Properties.RESOURCETYPE.property(), cD, null, false));
            }
        } else if (item.isDirectory()) {
            // Resource type
            if (allprop || propHandler.getProperty(Properties.RESOURCETYPE.code())) {
                foundProps.add(createElement(Properties.RESOURCETYPE.property(), cD,
                        cCOLLECTION, false));
            }
            // Content type
            if (allprop || propHandler.getProperty(Properties.GETCONTENTTYPE.code())) {
                foundProps.add(createElement(Properties.GETCONTENTTYPE.property(), cD,
                        cUNIX_DIRECTORY, false));
            }
            // Display name
            if (allprop || propHandler.getProperty(Properties.DISPLAYNAME.code())) {
                foundProps.add(createElement(Properties.DISPLAYNAME.property(), cD, item.getName(),
                        true));
            }
        }

        if (allprop || propHandler.getProperty(Properties.LOCKDISCOVERY.code())) {
            // An active lock is reported through its own XML; without one, lockdiscovery is
            // present but empty.
            Lock lc = Lock.getLockByFileName(abspath);
            if (lc != null) {
                foundProps.add(createElement(Properties.LOCKDISCOVERY.property(), cD,
                        lc.toXMLString(), false));
            } else {
                foundProps.add(createElement(Properties.LOCKDISCOVERY.property(), cD, null, false));
            }
        }

        if (allprop || propHandler.getProperty(Properties.SUPPORTEDLOCK.code())) {
            // Always write supported lock, as it really doesn't matter what type of resource
            foundProps.add(createElement(Properties.SUPPORTEDLOCK.property(), cD, cSUPPORTED_LOCK,
                    false));
        }
        // Check for Properties that are explicitly !!NOT!! supported.
        if (!allprop && propHandler.getProperty(Properties.CREATIONDATE.code())) {
            // These properties are never produced, so when they are asked for by name they are
            // listed with 404.
            notFoundProps.add(createElement(Properties.CREATIONDATE.property(), cD, null, false));
        }

        if (!allprop && propHandler.getProperty(Properties.GETCONTENTLANGUAGE.code())) {
            notFoundProps.add(createElement(Properties.GETCONTENTLANGUAGE.property(), cD, null,
                    false));
        }

        if (!allprop && propHandler.getProperty(Properties.GETETAG.code())) {
            notFoundProps.add(createElement(Properties.GETETAG.property(), cD, null, false));
        }

        // Directories have no content length, so a request for getcontentlength on a directory
        // goes into the 404 group.
        if (!allprop && propHandler.getProperty(Properties.GETCONTENTLENGTH.code())
                && item.isDirectory()) {
            notFoundProps.add(createElement(Properties.GETCONTENTLENGTH.property(), cD, null, false));
        }

        // List the extra properties in the unsupported category.
        if (!allprop && (extraProperties != null)) {
            for (int i = 0; i < extraProperties.size(); i++) {
                // Extra properties are written without a namespace prefix, under the name the
                // handler stored.
                notFoundProps.add(createElement(extraProperties.elementAt(i), null, null, false));
            }
        }

        if (propHandler.hasPropname()) {
            for (int i = 0; i < foundProps.size(); i++) {
                // For propname the regex keeps only the opening tag name, so
                // <D:getcontentlength>12</D:getcontentlength> becomes <D:getcontentlength/>. The
                // (?s) flag lets .* span the newlines inside supportedlock.
                foundProps.set(i, foundProps.elementAt(i).replaceFirst("(?s)^<([^/>]+).*$", "<$1/>"));
            }
        }

        // Write entry to output
        writeEntry(doc, item, encVirtPath, host, foundProps, notFoundProps, ssl);

        // If depth is greater than zero process sublevels
        if (depth.equals("1")) {
            if (item.isDirectory()) {
                File[] files = item.listFiles();
                for (int i = 0; i < files.length; i++) {
                    // Depth 1 lists the direct children with depth 0, so they are not descended
                    // into.
                    processPropfindEntry(files[i].getPath(), doc, "0", propHandler, host, ssl);
                }
            }
        } else if (depth.equals(cINFINITY)) {
            if (item.isDirectory()) {
                File[] files = item.listFiles();
                for (int i = 0; i < files.length; i++) {
                    // Infinity passes itself on and walks the whole subtree.
                    processPropfindEntry(files[i].getPath(), doc, depth, propHandler, host, ssl);
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    private static void writeEntry(StringBuilder doc, File item, String encVirtPath, String host,
            Vector<String> foundProps, Vector<String> notFoundProps, boolean ssl) {
        // Appends one response element; a propstat group with no members is left out entirely.
        doc.append("<D:response>\n");
        if (!ssl) {
            doc.append("<D:href>http://");
        } else {
            doc.append("<D:href>https://");
        }
        // The host is copied unchanged from the Host header, so the href repeats whatever host and
        // port the client used.
        doc.append(host).append(encVirtPath);
        // If a directory href will need to contain a trailing slash
        if (item.isDirectory() && !encVirtPath.endsWith("/")) {
            // A directory's href always ends with a slash; one is added here unless the path
            // already ends with one.
            doc.append("/</D:href>\n");
        } else {
            doc.append("</D:href>\n");
        }
        // If properties were found (explicitly or allprop) publish them.
        if (foundProps.size() > 0) {
            doc.append("<D:propstat>\n").append("<D:prop>\n");
            for (int i = 0; i < foundProps.size(); i++) {
                doc.append(foundProps.elementAt(i) + "\n");
            }

            doc.append("</D:prop>\n").append("<D:status>HTTP/1.1 200 OK</D:status>\n")
                    .append("</D:propstat>\n");
        }

        // Write not found properties out
        if (notFoundProps.size() > 0) {
            doc.append("<D:propstat>\n").append("<D:prop>\n");
            for (int i = 0; i < notFoundProps.size(); i++) {
                doc.append(notFoundProps.elementAt(i) + "\n");
            }
            doc.append("</D:prop>\n").append("<D:status>HTTP/1.1 404 Not Found</D:status>\n")
                    .append("</D:propstat>\n");
        }

        doc.append("</D:response>\n");
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    private static String createElement(String tag, String namespace, String value, boolean escape) {
        // Builds one element as a string: createElement("getcontentlength", "D", "12", false)
        // gives <D:getcontentlength>12</D:getcontentlength>, and a null value gives the empty form
        // <D:resourcetype/>.
        StringBuilder tmp = new StringBuilder();
        tmp.append("<");
        if (namespace != null) {
            tmp.append(namespace);
            tmp.append(":");
        }
        tmp.append(tag);
        if (value != null) {
            tmp.append(">");
            // Only values passed with escape set to true go through xmlEscape. Other values, such
            // as lock XML and supportedlock, are inserted as markup.
            if (escape) {
                tmp.append(xmlEscape(value));
            } else {
                tmp.append(value);
            }
            tmp.append("</");
            tmp.append(namespace);
            tmp.append(":");
            tmp.append(tag);
            tmp.append(">");
        } else {
            tmp.append("/>");
        }

        return tmp.toString();
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    static String xmlEscape(String value) {
        // Replaces the five XML special characters with their entities, so a&b<c becomes
        // a&amp;b&lt;c; all other characters, non-ASCII ones included, pass through unchanged.
        if (value != null) {
            StringBuilder ret = new StringBuilder(value.length());
            for (int i = 0; i < value.length(); i++) {
                switch (value.charAt(i)) {
                case '<':
                    ret.append("&lt;");
                    break;
                case '>':
                    ret.append("&gt;");
                    break;
                case '&':
                    ret.append("&amp;");
                    break;
                case '\'':
                    ret.append("&apos;");
                    break;
                case '\"':
                    ret.append("&quot;");
                    break;
                default:
                    ret.append(value.charAt(i));
                }
            }

            return ret.toString();
        }

        // A null input gives a null result.
        return null;
    }

    /**
     * Synchronized because the shared SimpleDateFormat must not be used by two threads at once.
     */
    public static synchronized String getTimeString(Date d) {
        return mFormatter.format(d);
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    private void putContent(Transaction req, Lock lock) throws Exception {
        // Writes the request body over the target file through a RandomAccessFile. For a locked
        // file the caller's lock supplies it; otherwise a temporary Lock is registered for the
        // path only for the length of the write.
        Lock tmplock = null;
        String path = req.getUri().getPath();
        String abspath = Server.getAbsolutePath(path);
        RandomAccessFile rafile;
        int cl = 0;

        if (DEBUG) {
            Log.v(TAG, "putContent");
        }

        if (lock != null) {
            rafile = lock.mRAFile;
        } else {
            try {
                tmplock = new Lock();
                Lock.addLock(abspath, tmplock);
                rafile = tmplock.mRAFile;
            } catch (Exception e) {
                throw e;
            }
        }

        if (req.getHeaders().hasHeader("CONTENT-LENGTH")) {
            String contentlength = req.getHeaders().getHeaderValue("CONTENT-LENGTH")[0];
            cl = Integer.parseInt(contentlength);
            // The file is sized to the announced length before writing, so a shorter body
            // truncates the old content and a longer one extends the file.
            rafile.setLength(cl);

            if (contentlength == null) {
                throw new Exception("no content length header");
            } else if (cl == 0) {
                // A zero length leaves an empty file: the temporary lock is released, and no media
                // entry is added.
                if (tmplock != null) {
                    Lock.removeLock(tmplock);
                }
                return;
            }
        } else if (req.getHeaders().hasHeader("TRANSFER-ENCODING")) {
            // A body without Content-Length cannot be measured here, so keep-alive is turned off
            // and the exception is passed up to doPut.
            if (tmplock != null) {
                Lock.removeLock(tmplock);
            }
            req.getResponse().setKeepAlive(false);
            throw new Exception("no content length header");
        }

        // Write from the start of the file
        rafile.seek(0);
        // The seek before this line matters because a FileOutputStream built on the same
        // descriptor shares the file position; without it, a reused locked handle could write
        // after earlier content.
        PushbackInputStream dis = req.getInputStream();

        FileOutputStream fos = new FileOutputStream(rafile.getFD());

        try {
            // Exactly cl bytes are copied. A short stream throws, and the temporary lock is still
            // released before the exception is rethrown.
            copyStream(dis, fos, cl);
        } catch (IOException ioe) {
            if (DEBUG) {
                Log.v(TAG, ioe.toString());
            }
            if (tmplock != null) {
                Lock.removeLock(tmplock);
            }
            throw ioe;
        }

        if (tmplock != null) {
            Lock.removeLock(tmplock);
        }
        // Only a completed write registers the file with the media scanner.
        addMediaFile(abspath);
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    private void clearMessageBodyFromStream(Transaction req) {
        // Reads and discards a Content-Length body that no handler consumed, so that the
        // connection's input lines up with the next request.
        if (DEBUG) {
            Log.v(TAG, "clearMessageBodyFromStream");
        }

        if (req.getHeaders().hasHeader("CONTENT-LENGTH")) {
            // Without a Content-Length header nothing is drained.
            int cl = Integer.parseInt(req.getHeaders().getHeaderValue("CONTENT-LENGTH")[0]);
            if (cl > 0) {
                PushbackInputStream dis = req.getInputStream();
                NullOutputStream no = new NullOutputStream();

                try {
                    copyStream(dis, no, cl);
                } catch (IOException e) {
                    Log.e(TAG, "can't flush body of message, closing connection!");
                    // If draining fails, keep-alive is turned off so that the leftover bytes are
                    // not read as a new request.
                    req.setKeepAlive(false);
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    private void copyStream(InputStream in, OutputStream out, int len) throws IOException {
        // Moves exactly len bytes through a pooled buffer, never asking read for more than the
        // default buffer size or than the bytes still owed.
        int tot = 0;
        int maxread;
        byte[] buffer = null;

        // For example, if the default size were 4096 and len were 10000, the reads would ask for
        // 4096, 4096 and then 1808 bytes.
        if (len > Server.mDefaultBufferSize) {
            maxread = Server.mDefaultBufferSize;
        } else {
            maxread = len;
        }

        try {
            buffer = mBufferCache.getEntry();
            while (tot < len) {
                int br = in.read(buffer, 0, maxread);
                // An early end of stream is an error, so a partial copy is never reported as
                // success.
                if (br == -1) {
                    Log.w(TAG, "copyStream: End of stream reached before done copying!");
                    throw new IOException("End of stream reached before done copying");
                }

                tot += br;
                out.write(buffer, 0, br);
                if ((len - tot) > Server.mDefaultBufferSize) {
                    maxread = Server.mDefaultBufferSize;
                } else {
                    maxread = len - tot;
                }
            }
        } catch (IOException ioe) {
            Log.e(TAG, "copyStream exception: " + ioe.toString());
            throw ioe;
        } finally {
            // The buffer goes back to the cache on every path, failures included.
            mBufferCache.releaseEntry(buffer);
        }
    }

    /**
     * Removes the media of a moved tree under its old path, listing the files where they now
     * stand, since the old folder is gone.
     */
    private static void removeMediaFilesRecursive(File path, File moved) {
        if (moved.isDirectory()) {
            String[] children = moved.list();
            for (int i = 0; i < children.length; i++) {
                // Both paths advance in step: each leaf's old path is passed to removeMediaFile,
                // while the walk itself follows the new tree.
                removeMediaFilesRecursive(new File(path, children[i]), new File(moved, children[i]));
            }
            return;
        } else {
            removeMediaFile(path.getAbsolutePath());
        }
    }

    /**
     * Registers every file below path with the media scanner, depth first; directories themselves
     * are never registered.
     */
    private static void addMediaFilesRecursive(File path) {
        if (path.isDirectory()) {
            File[] children = path.listFiles();
            for (int i = 0; i < children.length; i++) {
                addMediaFilesRecursive(children[i]);
            }
            return;
        } else {
            addMediaFile(path.getAbsolutePath());
        }
    }

    /**
     * Recursively copies a file or a tree. A target directory is created only if it is missing, so
     * copying onto an existing directory merges into it.
     */
    private static void copyDirectory(File sourceLocation, File targetLocation) throws IOException {

        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdir();
            }

            String[] children = sourceLocation.list();
            for (int i = 0; i < children.length; i++) {
                copyDirectory(new File(sourceLocation, children[i]), new File(targetLocation,
                        children[i]));
            }
        } else {

            FileInputStream in = new FileInputStream(sourceLocation);
            try {
                FileOutputStream out = new FileOutputStream(targetLocation);
                try {
                    // Both streams are closed in finally blocks, even if the copy throws.
                    copy(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // The media entry is added only after a file has been fully copied.
            addMediaFile(targetLocation.getAbsolutePath());
        }
    }

    /**
     * Deletes depth first because File.delete removes a directory only when it is empty.
     */
    private static void delete(File entry) {
        // The following lines occur if we are dealing with a directory we first
        // delete all files and recurse through sub directories.
        if (entry.isDirectory()) {
            File[] fileList = entry.listFiles();
            for (int index = 0; index < fileList.length; index++) {
                File file = fileList[index];

                delete(file);
            }
        }

        // If we are working with an empty collection or file delete the entry.
        entry.delete();

        // After the delete, the entry is no longer a directory unless deleting it failed, so
        // removed files and removed directories alike reach removeMediaFile, where the content
        // type decides whether the scanner is told.
        if (!entry.isDirectory()) {
            removeMediaFile(entry.getPath());
        }
    }

    /**
     * Writes the headers, then the message as UTF-8; callers must already have set Content-Length
     * to the UTF-8 byte count.
     */
    private static void sendResponse(Transaction resp, String message) throws IOException {
        sendHeadersStatic(resp);
        DataOutputStream out = resp.getDataOutputStream();
        out.write(message.getBytes("UTF-8"));
        out.flush();
    }

    /**
     * When the file flag is set, which processGET does only for an OK status, writes the file
     * recorded by processFileInfo; either way the stream is flushed.
     */
    @Override
    public void sendBody(Transaction response) throws IOException {
        DataOutputStream dos = response.getDataOutputStream();

        if (DEBUG) {
            Log.v(TAG, "sendBody");
        }

        // Send the file
        if (response.getFileFlag()) {
            if (DEBUG) {
                Log.v(TAG, "Sending file");
            }
            FileInputStream fin = null;

            try {
                // The file stream is closed on success and on failure, and any error is rethrown
                // to the caller.
                fin = new FileInputStream(response.getAbsoluteFilePath());
                copy(fin, dos);
                fin.close();
            } catch (IOException e) {
                Log.e(TAG, "sendBody failed!");
                if (fin != null) {
                    fin.close();
                }
                throw e;
            }
        }

        dos.flush();
    }

    /**
     * Classifies by the start of the content type: image and audio files are passed to the
     * scanner, and everything else is ignored. Like removeMediaFile it is synchronized on the
     * class, so scanner updates from concurrent requests do not interleave.
     */
    public static synchronized void addMediaFile(String path) {
        String ct =  Server.getContentType(path);
        if (ct != null) {
            if (ct.startsWith("image")) {
                mMediaScanner.add(path, MediaScanner.IMAGE);
            } else if (ct.startsWith("audio")) {
                mMediaScanner.add(path, MediaScanner.AUDIO);
            }
        }
    }

    /**
     * Mirror of addMediaFile for removals: only paths whose content type starts with image or
     * audio reach the scanner.
     */
    public static synchronized void removeMediaFile(String path) {
        String ct = Server.getContentType(path);
        if (ct != null) {
            if (ct.startsWith("image")) {
                mMediaScanner.remove(path, MediaScanner.IMAGE);
            } else if (ct.startsWith("audio")) {
                mMediaScanner.remove(path, MediaScanner.AUDIO);
            }
        }
    }
}
