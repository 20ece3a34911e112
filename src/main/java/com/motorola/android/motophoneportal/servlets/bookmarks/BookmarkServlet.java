/*
 * Serves the phone's browser bookmarks and browsing history over HTTP as JSON, backed by the
 * platform Browser bookmarks content provider. doGet and doPost read the command id from the
 * request and send it to a handler: GET accepts only the two read commands, and POST accepts only
 * create, edit and the two deletes. Full-list reads are served from cached JSON strings and
 * timestamps guarded by a ReentrantLock. The write handlers and a ContentObserver registered in
 * init clear the cache, and getLastModified exposes the cached timestamp. Bookmarks and history
 * share rows, told apart by the BOOKMARK flag and the VISITS count, so deletes sometimes clear a
 * field instead of removing the row.
 */
package com.motorola.android.motophoneportal.servlets.bookmarks;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Browser;

import com.motorola.android.motophoneportal.servlets.status.StatusServlet;
import com.motorola.android.motophoneportal.servlets.utility.DateTimeUtils;
import com.motorola.android.motophoneportal.servlets.utility.RequestValidationUtils;
import com.motorola.android.motophoneportal.servlets.utility.RespUtils;
import com.motorola.android.motophoneportal.utility.Log;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance handles every request sent to it, so the cache fields below are shared across
 * request threads and are guarded by mLock.
 */
public class BookmarkServlet extends HttpServlet {

    private static final String TAG = "BookmarkServlet";
    private static final long serialVersionUID = 1L;
    /**
     * Guards every verbose log call. While it is false, the response strings that some calls build
     * only for logging are never created.
     */
    private static boolean LOCAL_LOGV = false;

    // Commands supported by BookmarkServlet
    private static final int COMMAND_CREATE         = 0;
    private static final int COMMAND_READ           = 1;
    private static final int COMMAND_EDIT           = 2;
    private static final int COMMAND_DELETE         = 3;
    /**
     * Ids with no constant here, such as 4 to 6, reach the default branch of doGet and doPost and
     * get the global unknown-command error.
     */
    private static final int COMMAND_READ_HISTORY   = 7;
    private static final int COMMAND_DELETE_HISTORY = 8;

    /**
     * Request parameter names: row id, url, title and the optional creation time in milliseconds.
     */
    private static final String PARAM_ID        = "i";
    private static final String PARAM_URL       = "u";
    private static final String PARAM_TITLE     = "t";
    private static final String PARAM_CREATED   = "d";

    /**
     * Top-level JSON keys that wrap each kind of response. Bookmark and history responses use
     * different wrapper keys but the same inner field keys.
     */
    private static final String cBookmarkReadSingleResp   = "BookmarkReadSingleResp";
    private static final String cBookmarkReadAllResp      = "BookmarkReadAllResp";
    private static final String cBookmarkCreateResp       = "BookmarkCreateResp";
    private static final String cBookmarkEditResp         = "BookmarkEditResp";
    private static final String cBookmarkDeleteResp       = "BookmarkDeleteResp";
    private static final String cBookmarkDeleteAllResp       = "BookmarkDeleteAllResp";
    /**
     * Field keys inside each returned entry. Created is sent for bookmarks and Date for history
     * entries.
     */
    private static final String cBookmarkId               = "ID";
    private static final String cBookmarkUrl              = "URL";
    private static final String cBookmarkTitle            = "Title";
    private static final String cBookmarkCreated          = "Created";
    private static final String cBookmarkArray            = "BookmarkArray";

    private static final String cHistoryReadSingleResp   = "HistoryReadSingleResp";
    private static final String cHistoryReadAllResp      = "HistoryReadAllResp";
    private static final String cHistoryDeleteResp       = "HistoryDeleteResp";
    private static final String cHistoryDeleteAllResp       = "HistoryDeleteAllResp";

    private static final String cBookmarkDate             = "Date";

    /**
     * In read-all responses the count is stored as a string, for example "3". In delete-all
     * responses it is stored as an int.
     */
    private static final String cTotalCount               = "TotalCount";

    private static final String COLUMN_ID = Browser.BookmarkColumns._ID;
    private static final String COLUMN_TITLE = Browser.BookmarkColumns.TITLE;
    private static final String COLUMN_URL = Browser.BookmarkColumns.URL;
    private static final String COLUMN_DATE = Browser.BookmarkColumns.DATE;
    private static final String COLUMN_VISITS = Browser.BookmarkColumns.VISITS;
    private static final String COLUMN_CREATED = Browser.BookmarkColumns.CREATED;
    private static final String COLUMN_BOOKMARK = Browser.BookmarkColumns.BOOKMARK;

    /**
     * Columns fetched for the bookmark list. Only this projection includes CREATED, and only the
     * bookmark paths read CREATED.
     */
    private static final String[] BOOKMARKPROJECTION = {
        BookmarkServlet.COLUMN_ID,
        BookmarkServlet.COLUMN_TITLE,
        BookmarkServlet.COLUMN_URL,
        BookmarkServlet.COLUMN_DATE,
        BookmarkServlet.COLUMN_VISITS,
        BookmarkServlet.COLUMN_CREATED
        };

    /**
     * Columns fetched for history. It has no CREATED column, so the history paths read DATE
     * instead.
     */
    private static final String[] HISTORYPROJECTION = {
        BookmarkServlet.COLUMN_ID,
        BookmarkServlet.COLUMN_TITLE,
        BookmarkServlet.COLUMN_URL,
        BookmarkServlet.COLUMN_DATE,
        BookmarkServlet.COLUMN_VISITS
        };

    /**
     * A row is a bookmark when BOOKMARK is 1 and a history entry when VISITS is above 0. A
     * bookmark that has been visited matches both clauses and shows up in both lists.
     */
    private static final String BOOKMARKWHERECLAUSE = "BOOKMARK=1";
    private static final String HISTORYWHERECLAUSE = "VISITS>0";
    /**
     * Newest first: bookmarks by creation time, history by last visit date.
     */
    private static final String BOOKMARKORDERCLAUSE = "created DESC";
    private static final String HISTORYORDERCLAUSE = "date DESC";

    /**
     * Stored and echoed back as Created when the optional "d" parameter is absent.
     */
    private static final long cDefaultCreated = 0;

    /**
     * Guards the four cache fields. It must be reentrant because handleReadAllCommand holds it
     * while calling updateCache, which locks again.
     */
    private ReentrantLock mLock = new ReentrantLock();
    /**
     * A null string means the list must be rebuilt on the next read-all. A date of -1 is what
     * getLastModified returns while nothing is cached.
     */
    private String mBookmarkListString = null;
    private long mBookmarkListDate = -1;
    private String mHistoryListString = null;
    private long mHistoryListDate = -1;

    /**
     * Taken from the servlet context in init. The bookmark observer's onChange callbacks are
     * posted to this handler.
     */
    private Handler mUpdateHandler;
    private ContentObserver mBookmarkObserver = null;

    /**
     * Error codes passed to RespUtils.createSendError when a provider call changes or returns an
     * unexpected number of rows.
     */
    private static final short CODE_ID_SETTINGS_BOOKMARK_CREATE_FAILED_ERROR = -502;
    private static final short CODE_ID_SETTINGS_BOOKMARK_READ_FAILED_ERROR = -503;
    private static final short CODE_ID_SETTINGS_BOOKMARK_EDIT_FAILED_ERROR = -504;
    private static final short CODE_ID_SETTINGS_BOOKMARK_DELETE_FAILED_ERROR = -505;
    private static final short CODE_ID_SETTINGS_EDITED_MORE_THAN_ONE_BOOKMARK_ERROR = -506;
    private static final short CODE_ID_SETTINGS_DELETED_MORE_THAN_ONE_BOOKMARK_ERROR = -507;

    private static final String cDescFailedToCreateBookmarkError = "Failed to create bookmark";
    private static final String cDescFailedToReadBookmarkError = "Failed to read bookmark(s)";
    private static final String cDescFailedToEditBookmarkError = "Failed to edit bookmark";
    private static final String cDescFailedToDeleteBookmarkError = "Failed to delete bookmark";
    private static final String cDescEditedMoreThanOneBookmarkError = "Edited more than one bookmark";
    private static final String cDescDeletedMoreThanOneBookmarkError = "Delete more than one bookmark";

    public BookmarkServlet() {
    }

    /**
     * Called before the first request is processed.
     */
    @Override
    public void init() {
        // init depends on the handler and resolver attributes already being present in the servlet
        // context.
        if (LOCAL_LOGV) Log.v(TAG, "init()");

        ServletContext context = getServletContext();

        mUpdateHandler = (Handler) context.getAttribute("com.motorola.android.motophoneportal.Server.ServerEventHandler");
        ContentResolver contentResolver = (ContentResolver) context.getAttribute("contentResolver");

        // The observer only clears the cache and does not rebuild it, so the provider is queried
        // again only when the next read-all request arrives. Exceptions are swallowed so a failed
        // clear never escapes the callback.
        mBookmarkObserver = new ContentObserver(mUpdateHandler) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                if (LOCAL_LOGV) Log.v(TAG, "Bookmarks content provider changed");
                try {
                    clearCache();
                } catch (Exception e) {
                    // do nothing, ignore notification
                }
            }
        };

        // With notifyForDescendants set to true, changes reported on individual row URIs under
        // BOOKMARKS_URI also reach the observer.
        contentResolver.registerContentObserver(Browser.BOOKMARKS_URI, true, mBookmarkObserver);
    }

    /**
     * Called after the last request is processed.
     */
    @Override
    public void destroy() {
        if (LOCAL_LOGV) Log.v(TAG, "destroy()");

        ServletContext context = getServletContext();
        ContentResolver contentResolver =
            (ContentResolver) context.getAttribute("contentResolver");

        // Unregisters the same observer object that init registered.
        contentResolver.unregisterContentObserver(mBookmarkObserver);
    }

    /*
     * Called from HttpServlet service method.
     */
    @Override
    protected long getLastModified(HttpServletRequest request) {
        if (LOCAL_LOGV) Log.v(TAG, "getLastModified()");
        // -1 tells the HttpServlet service method the time is unknown, so it skips
        // If-Modified-Since handling and always calls doGet.
        long lastModified = -1;
        String[] commands = request.getParameterValues("c");
        if (commands == null) return lastModified;
        // A missing "c" parameter or several "c" values both yield -1.
        if (commands.length > 1) return lastModified; // multiple commands not supported

        try {
            // A non-numeric command makes parseInt throw, and the catch below leaves the result at
            // -1.
            int commandId = Integer.parseInt(commands[0]);
            switch (commandId) {
            case COMMAND_READ:
                // Both dates are read without taking mLock. They stay -1 between a clearCache and
                // the next rebuild, which forces a full response. Once cached, a matching
                // If-Modified-Since can let the container answer with 304 without calling doGet.
                lastModified = mBookmarkListDate;
                break;

            case COMMAND_READ_HISTORY:
                lastModified = mHistoryListDate;
                break;

            default:
                // do nothing
            }
        } catch (NumberFormatException e) {
            // do nothing
        }
        return lastModified;
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
                       throws ServletException, IOException {
        if (LOCAL_LOGV) Log.v(TAG, "doPost()");

        // Nothing more is written here when validation fails or the command id parses to -1.
        if (RequestValidationUtils.requestIsValid(request, response)) {
            int commandId = RequestValidationUtils.parseCommandId(request, response);

            if (commandId != -1) {
                switch (commandId) {
                case COMMAND_CREATE:
                    handleCreateCommand(request, response);
                    break;
                case COMMAND_EDIT:
                    handleEditCommand(request, response);
                    break;
                case COMMAND_DELETE:
                    handleDeleteCommand(request, response);
                    break;
                case COMMAND_DELETE_HISTORY:
                    handleDeleteHistoryCommand(request, response);
                    break;
                case COMMAND_READ:
                case COMMAND_READ_HISTORY:
                    // Reads are refused on POST with a plain 400. The write commands are refused
                    // the same way in doGet, so only GET reads and only POST modifies.
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    break;
                default:
                    if (LOCAL_LOGV) Log.v(TAG, "handleRequest(): Unknown command");
                    RespUtils.createSendError(response, RespUtils.CODE_ID_GLOBAL_UNKNOWN_CMD,
                            "Unknown command", null);
                }
            }
        }
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
                      throws ServletException, IOException {
        if (LOCAL_LOGV) Log.v(TAG, "doGet()");

        if (RequestValidationUtils.requestIsValid(request, response)) {
            int commandId = RequestValidationUtils.parseCommandId(request, response);

            if (commandId != -1) {
                switch (commandId) {
                case COMMAND_READ:
                    // Full-list reads come from the cache. A read that names a single id always
                    // queries the provider.
                    handleReadCommand(request, response);
                    break;
                case COMMAND_CREATE:
                case COMMAND_EDIT:
                case COMMAND_DELETE:
                case COMMAND_DELETE_HISTORY:
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    break;
                case COMMAND_READ_HISTORY:
                    handleReadHistoryCommand(request, response);
                    break;
                default:
                    if (LOCAL_LOGV) Log.v(TAG, "handleRequest(): Unknown command");
                    RespUtils.createSendError(response, RespUtils.CODE_ID_GLOBAL_UNKNOWN_CMD,
                            "Unknown command", null);
                }
            }
        }
    }

    /**
     * Rebuilds both lists even when only one is missing and stamps both with the same time. Its
     * only caller already holds mLock, and the reentrant lock allows it to lock again here.
     */
    private void updateCache() {
        try {
            mLock.lock();
            mBookmarkListString = createBookmarkListString();
            // If a JSON error occurs, the builder returns null, and the field stays null until the
            // next rebuild.
            mHistoryListString = createHistoryListString();
            if (LOCAL_LOGV) Log.v(TAG, "updateCache() mBookmarkListString: " + mBookmarkListString);
            if (LOCAL_LOGV) Log.v(TAG, "updateCache() mHistoryListString: " + mHistoryListString);

            // Time stamp granularity is 1 second, so round down that granularity
            mBookmarkListDate = (DateTimeUtils.getCurrentTimeMs() / (long) 1000) * (long) 1000;
            // The date was rounded down to whole seconds because HTTP dates carry no milliseconds.
            // For example, 12,345,678 ms is stored as 12,345,000, so an If-Modified-Since header
            // echoing that second compares equal.
            mHistoryListDate = mBookmarkListDate;

            // StatusServlet is looked up in the servlet context and told that bookmark data
            // changed each time the cache is rebuilt.
            StatusServlet statusServlet =
                (StatusServlet) getServletContext().getAttribute("com.motorola.android.motophoneportal.servlets.StatusServlet");
            statusServlet.setUpdate(StatusServlet.BOOKMARK_IDX);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Resets both lists together. After this, getLastModified returns -1 and the next read-all
     * rebuilds both strings.
     */
    private void clearCache() {
        try {
            mLock.lock();
            mBookmarkListString = null;
            mBookmarkListDate = -1;
            mHistoryListString = null;
            mHistoryListDate = -1;
        } finally {
            mLock.unlock();
        }
    }

    private String createBookmarkListString() {
        return createBookmarkHistoryListString(true);
    }

    private String createHistoryListString() {
        return createBookmarkHistoryListString(false);
    }

    /**
     * Builds {wrapper: {TotalCount: "n", BookmarkArray: [{ID, Title, URL, Created or Date},
     * ...]}}. The wrapper key differs between bookmarks and history, but the array key is
     * BookmarkArray in both. Returns null if a JSON put fails.
     */
    private String createBookmarkHistoryListString(boolean bookmark) {
        Cursor mCursor;
        JSONObject resp = null;
        JSONObject bookmarkList = null;
        JSONArray  jsonArray = null;
        JSONObject jsonData = null;
        ContentResolver crsv = null;
        String s = null;
        Uri queryUri = Browser.BOOKMARKS_URI;
        String[] projection = null;
        String whereClause = null;
        String orderClause = null;
        String bookmarksHistoryArray = null;

        if (bookmark) {
            projection = BOOKMARKPROJECTION;
            whereClause = BOOKMARKWHERECLAUSE;
            orderClause = BOOKMARKORDERCLAUSE;
            bookmarksHistoryArray = cBookmarkReadAllResp;
        } else {
            projection = HISTORYPROJECTION;
            whereClause = HISTORYWHERECLAUSE;
            orderClause = HISTORYORDERCLAUSE;
            bookmarksHistoryArray = cHistoryReadAllResp;
        }

        crsv = getServletContentResolver();
        // The list's where and order clauses filter and sort rows. No selection arguments are
        // needed because the clauses hold no placeholders.
        mCursor = crsv.query(queryUri, projection, whereClause, null, orderClause);
        try {
            resp = new JSONObject();
            bookmarkList = new JSONObject();

            // The inner object is attached before it is filled. The puts below change that same
            // object, so they still show up in resp.
            resp.put(bookmarksHistoryArray, bookmarkList);
            jsonArray = new JSONArray();

            int count = 0;
            // A null cursor or a query with no rows produces an empty array with TotalCount "0".
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    // Indexes for the shared columns are looked up once before the loop. The
                    // Created or Date index is looked up again on each row.
                    int _id_idx = mCursor.getColumnIndex(COLUMN_ID);
                    int title_idx = mCursor.getColumnIndex(COLUMN_TITLE);
                    int url_idx = mCursor.getColumnIndex(COLUMN_URL);

                    do {
                        jsonData = new JSONObject();
                        // Like bookmarkList, the entry is added to the array first and filled in
                        // afterward.
                        jsonArray.put(jsonData);
                        jsonData.put(cBookmarkId, mCursor.getString(_id_idx));
                        jsonData.put(cBookmarkTitle, mCursor.getString(title_idx));
                        jsonData.put(cBookmarkUrl, mCursor.getString(url_idx));
                        if (bookmark) {
                            jsonData.put(cBookmarkCreated,
                                         mCursor.getLong(mCursor.getColumnIndex(COLUMN_CREATED)));
                        } else {
                            jsonData.put(cBookmarkDate,
                                         mCursor.getLong(mCursor.getColumnIndex(COLUMN_DATE)));
                        }
                        count += 1;
                    } while (mCursor.moveToNext());
                }
            }
            bookmarkList.put(cTotalCount, Integer.toString(count));
            bookmarkList.put(cBookmarkArray, jsonArray);
            if (LOCAL_LOGV) Log.v(TAG, "createBookmarkHistoryListString() resp = " + resp.toString());
            // The whole JSON text is produced once here and then reused for every read-all until
            // the cache is cleared.
            s = resp.toString();
        } catch (JSONException je) {
            s = null;
            Log.e(TAG, "createBookmarkHistoryListString() failed: " + je);
        } finally {
            // The cursor is closed on both the normal path and the JSONException path.
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return s;
    }

    private void handleCreateCommand(HttpServletRequest request, HttpServletResponse response)
            throws IOException, InvalidParameterException {
        if (LOCAL_LOGV) Log.v(TAG, "handleCreateCommand()");

        // Both url and title are required parameters
        String newTitle;
        String newUrl;

        // When a parameter repeats, only index 0 is used. The validation helpers send their own
        // error response before returning false.
        String[] title = request.getParameterValues(PARAM_TITLE);
        if (!RequestValidationUtils.requiredParameterIsValid(title, response)) {
            // create/send error has been performed already by the validation function
            return;
        }

        String[] url = request.getParameterValues(PARAM_URL);
        if (!RequestValidationUtils.requiredParameterIsValid(url, response)) {
            // create/send error has been performed already by the validation function
            return;
        }

        // Created is an optional parameter
        String[] createdParam = request.getParameterValues(PARAM_CREATED);
        if (!RequestValidationUtils.optionalParameterIsValid(createdParam, response)) {
            // create/send error has been performed already by the validation function
            return;
        }

        try {
            newTitle = title[0];
            newUrl = url[0];
            long newCreated;

            if (createdParam != null) {
                // A value that is not a number throws NumberFormatException, which goes to the
                // invalid-value branch below.
                newCreated = Long.valueOf(createdParam[0]);
            } else {
                newCreated = cDefaultCreated;
            }

            ContentValues newValues = new ContentValues();
            newValues.put(BookmarkServlet.COLUMN_TITLE, newTitle);
            newValues.put(BookmarkServlet.COLUMN_URL, newUrl);
            newValues.put(BookmarkServlet.COLUMN_CREATED, newCreated);
            // BOOKMARK 1 with VISITS 0 puts the new row in the bookmark list but not the history
            // list.
            newValues.put(BookmarkServlet.COLUMN_BOOKMARK, "1");
            newValues.put(BookmarkServlet.COLUMN_VISITS, "0");

            ContentResolver crsv = getServletContentResolver();

            // A null result means the insert failed. Otherwise ContentUris.parseId takes the new
            // row id from the last path segment, and it is returned as a string.
            Uri insertedRow = crsv.insert(Browser.BOOKMARKS_URI, newValues);
            if (insertedRow != null) {
                JSONObject resp = new JSONObject();
                JSONObject bookmarkCreateResp = new JSONObject();
                resp.put(cBookmarkCreateResp, bookmarkCreateResp);
                bookmarkCreateResp.put(cBookmarkId, Long.valueOf(ContentUris.parseId(insertedRow))
                        .toString());
                bookmarkCreateResp.put(cBookmarkTitle, newTitle);
                bookmarkCreateResp.put(cBookmarkUrl, newUrl);
                bookmarkCreateResp.put(cBookmarkCreated, newCreated);

                if (LOCAL_LOGV)
                    Log.v(TAG, "handleCreateCommand(): resp = " + resp.toString());
                RespUtils.createSendResp(response, resp, null, null, 0);
            } else {
                Log.v(TAG, "handleCreateCommand() failed to create bookmark");
                RespUtils.createSendError(response,
                        CODE_ID_SETTINGS_BOOKMARK_CREATE_FAILED_ERROR, cDescFailedToCreateBookmarkError,
                        null);
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "handleCreateCommand() failed: " + e);
            RespUtils.createSendError(response, RespUtils.CODE_ID_GLOBAL_INVALID_PARAM_VALUE,
                    "Invalid parameter value", null);
            // The error response has already been sent. InvalidParameterException is unchecked, so
            // it propagates out of doPost to the caller.
            throw new InvalidParameterException(
                    "Invalid parameter value" + "\n");
        } catch (JSONException je) {
            if (LOCAL_LOGV) Log.v(TAG, "handleCreateCommand() failed: " + je);
            // A JSON failure is turned into a bare IOException with no message.
            throw new IOException();
        }
    }

    private void handleEditCommand(HttpServletRequest request, HttpServletResponse response)
            throws InvalidParameterException, IOException {
        if (LOCAL_LOGV) Log.v(TAG, "handleEditCommand()");

        // Id, title and url are required parameters
        String id;
        String newTitle;
        String newUrl;

        // An edit needs the id, title and url. Only the creation time is optional.
        String[] strId = request.getParameterValues(PARAM_ID);
        if (!RequestValidationUtils.requiredParameterIsValid(strId, response)) {
            // create/send error has been performed already by the validation function
            return;
        }

        String[] title = request.getParameterValues(PARAM_TITLE);
        if (!RequestValidationUtils.requiredParameterIsValid(title, response)) {
            // create/send error has been performed already by the validation function
            return;
        }

        String[] url = request.getParameterValues(PARAM_URL);
        if (!RequestValidationUtils.requiredParameterIsValid(url, response)) {
            // create/send error has been performed already by the validation function
            return;
        }

        // Created is an optional parameter
        String[] createdParam = request.getParameterValues(PARAM_CREATED);
        if (!RequestValidationUtils.optionalParameterIsValid(createdParam, response)) {
            // create/send error has been performed already by the validation function
            return;
        }

        try {
            // Clears the cache before anything else, so it is reset even if parsing or the update
            // below fails.
            clearCache();
            id = strId[0];
            newTitle = title[0];
            newUrl = url[0];
            long newCreated;

            if (createdParam != null) {
                newCreated = Long.valueOf(createdParam[0]);
            } else {
                // With no "d", the row's creation time is overwritten with 0 and 0 is echoed back,
                // not the previous value.
                newCreated = cDefaultCreated;
            }

            // Appending the id restricts the update to that one row. An id that is not a number
            // reaches the NumberFormatException branch.
            Uri row = ContentUris.withAppendedId(Browser.BOOKMARKS_URI, Long.valueOf(id));

            // BOOKMARK and VISITS are not written, so an edit never changes which list a row
            // belongs to.
            ContentValues newValues = new ContentValues();
            newValues.put(BookmarkServlet.COLUMN_TITLE, newTitle);
            newValues.put(BookmarkServlet.COLUMN_URL, newUrl);
            newValues.put(BookmarkServlet.COLUMN_CREATED, newCreated);

            ContentResolver crsv = getServletContentResolver();

            int numberOfUpdatedRow = crsv.update(row, newValues, null, null);

            // One row updated means success. More than one row and zero rows (for example, an
            // unknown id) each get their own error code.
            if (numberOfUpdatedRow == 1) {
                JSONObject resp = new JSONObject();
                JSONObject bookmarkEditResp = new JSONObject();

                resp.put(cBookmarkEditResp, bookmarkEditResp);
                bookmarkEditResp.put(cBookmarkId, id);
                bookmarkEditResp.put(cBookmarkTitle, newTitle);
                bookmarkEditResp.put(cBookmarkUrl, newUrl);
                bookmarkEditResp.put(cBookmarkCreated, newCreated);

                if (LOCAL_LOGV)
                    Log.v(TAG, "handleEditCommand() resp = " + resp.toString());
                RespUtils.createSendResp(response, resp, null, null, 0);
            } else if (numberOfUpdatedRow > 1) {
                if (LOCAL_LOGV)
                    Log.v(TAG, "handleCreateCommand() failed: more than one row updated");
                RespUtils.createSendError(response,
                        CODE_ID_SETTINGS_EDITED_MORE_THAN_ONE_BOOKMARK_ERROR,
                        cDescEditedMoreThanOneBookmarkError, null);
            } else {
                if (LOCAL_LOGV)
                    Log.v(TAG, "handleCreateCommand() failed: no row updated");
                RespUtils.createSendError(response,
                        CODE_ID_SETTINGS_BOOKMARK_EDIT_FAILED_ERROR,
                        cDescFailedToEditBookmarkError, null);
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "handleCreateCommand() failed: " + e);
            RespUtils.createSendError(response, RespUtils.CODE_ID_GLOBAL_INVALID_PARAM_VALUE,
                    "Invalid parameter value", null);
            throw new InvalidParameterException(
                    "Invalid parameter value" + "\n");
        } catch (JSONException je) {
            Log.e(TAG, "handleCreateCommand() failed: " + je);
            throw new IOException();
        }
    }

    private void handleDeleteCommand(HttpServletRequest request, HttpServletResponse response)
                           throws IOException, InvalidParameterException {
        if (LOCAL_LOGV) Log.v(TAG, "handleDeleteCommand()");
        // With no "i", every bookmark is deleted. With "i", only that row is deleted. The history
        // variant below follows the same rule.
        String[] requestedId = request.getParameterValues(PARAM_ID);
        if (RequestValidationUtils.optionalParameterIsValid(requestedId, response)) {
            if (requestedId == null) {
                handleDeleteAllCommand(true, response);
            } else {
                handleDeleteSingleCommand(requestedId[0], true, response);
            }
        }
    }

   private void handleDeleteHistoryCommand(HttpServletRequest request, HttpServletResponse response)
                           throws IOException {
        if (LOCAL_LOGV) Log.v(TAG, "handleDeleteHistoryCommand()");
        String[] requestedId = request.getParameterValues(PARAM_ID);
        if (RequestValidationUtils.optionalParameterIsValid(requestedId, response)) {
            if (requestedId == null) {
                handleDeleteAllCommand(false, response);
            } else {
                handleDeleteSingleCommand(requestedId[0], false, response);
            }
        }
    }

    /**
     * Empties the bookmark or history list without destroying the other list's data. The returned
     * TotalCount adds together rows deleted and rows only un-flagged.
     */
    private void handleDeleteAllCommand(boolean bookmark, HttpServletResponse response) throws IOException {
        Uri uri = Browser.BOOKMARKS_URI;
        String whereClause = null;
        String selectionArgs[] = null;
        int numberOfRowsDeleted = 0;
        String bookmarkHistoryDeleteAllResp = null;
        ContentResolver crsv = null;

        if (LOCAL_LOGV) Log.v(TAG, "handleDeleteAllCommand()");

        if (bookmark) {
            bookmarkHistoryDeleteAllResp = cBookmarkDeleteAllResp;
        } else {
            bookmarkHistoryDeleteAllResp = cHistoryDeleteAllResp;
        }

        crsv = getServletContentResolver();

        // The cache is cleared before the provider is changed.
        clearCache();

        if (bookmark) {
            // delete bookmarks that are not visited
            whereClause = "VISITS=0 and BOOKMARK=1";
            // Runs before the un-flagging step. A delete of every BOOKMARK=1 row done first would
            // also remove visited bookmarks from history. Example: 3 bookmarks, 1 of them visited,
            // means 2 rows are deleted here, 1 is updated next, and TotalCount is 3.
            numberOfRowsDeleted += crsv.delete(uri, whereClause, selectionArgs);

            // bookmarks that are also history will have their BOOKMARK flag set to 0
            whereClause = "VISITS>0 and BOOKMARK=1";
            ContentValues values = new ContentValues();
            values.put(BookmarkServlet.COLUMN_BOOKMARK, "0");
            numberOfRowsDeleted += crsv.update(uri, values, whereClause, selectionArgs);

            // delete any remaining bookmarks
            whereClause = "BOOKMARK=1";
            // After the update, visited bookmarks have BOOKMARK 0, so this removes only BOOKMARK=1
            // rows that neither earlier condition matched.
            numberOfRowsDeleted += crsv.delete(uri, whereClause, selectionArgs);
        } else {
            // delete history for non bookmarks (VISITS>0 and BOOKMARK=0)
            // bookmarks will not be deleted since they will appear on bookmark list
            whereClause = "VISITS>0 and BOOKMARK=0";
            // Rows that are only history are removed outright. Rows that are also bookmarks are
            // kept by zeroing their visit count in the next step.
            numberOfRowsDeleted += crsv.delete(uri, whereClause, selectionArgs);

            // history for bookmarked will have their VISITS flag set to 0
            whereClause = "VISITS>0 and BOOKMARK=1";
            ContentValues values = new ContentValues();
            values.put(BookmarkServlet.COLUMN_VISITS, "0");
            numberOfRowsDeleted += crsv.update(uri, values, whereClause, selectionArgs);

            // delete any remaining history entries
            whereClause = "VISITS>0";
            // The rows the first two steps did not match are deleted last. Bookmarked rows already
            // have VISITS 0 and are not touched.
            numberOfRowsDeleted += crsv.delete(uri, whereClause, selectionArgs);
        }

        try {
            JSONObject resp = new JSONObject();
            JSONObject bookmarkHistoryDeleteResp = new JSONObject();
            resp.put(bookmarkHistoryDeleteAllResp, bookmarkHistoryDeleteResp);
            // The total is stored as an int here, unlike the string count in read-all responses.
            bookmarkHistoryDeleteResp.put(cTotalCount, numberOfRowsDeleted);
            if (LOCAL_LOGV)
                Log.v(TAG, "handleDeleteCommand resp = " + resp.toString());
            RespUtils.createSendResp(response, resp, null, null, 0);
        } catch (JSONException je) {
            Log.e(TAG, "handleDeleteCommand() failed: " + je);
            throw new IOException();
        }
    }

    /**
     * Applies the same steps as the delete-all case to one row URI. Each later step runs only
     * while the count is still 0, so at most one step changes the row.
     */
    private void handleDeleteSingleCommand(String id, boolean bookmark, HttpServletResponse response) throws IOException {
        if (LOCAL_LOGV) Log.v(TAG, "handleDeleteSingleCommand()");
        String bookmarkDeleteResp = null;

        if (bookmark) {
            bookmarkDeleteResp = cBookmarkDeleteResp;
        } else {
            bookmarkDeleteResp = cHistoryDeleteResp;
        }

        try {
            clearCache();
            int numberOfRowsDeleted = 0;
            String whereClause = null;
            String[] selectionArgs = null;
            ContentResolver crsv = getServletContentResolver();

            // Long.parseLong on a non-numeric id reaches the invalid-value branch, which sends an
            // error and then rethrows.
            Uri row = ContentUris.withAppendedId(Browser.BOOKMARKS_URI, Long.parseLong(id));

            if (bookmark) {
                // delete bookmarks that are not visited
                whereClause = "VISITS=0 and BOOKMARK=1";
                numberOfRowsDeleted += crsv.delete(row, whereClause, selectionArgs);

                // if still not deleted it means that this bookmark is also a history, so
                // will set it's flag BOOKMARK to 0
                if (numberOfRowsDeleted == 0) {
                    whereClause = "VISITS>0 and BOOKMARK=1";
                    ContentValues values = new ContentValues();
                    values.put(BookmarkServlet.COLUMN_BOOKMARK, "0");
                    numberOfRowsDeleted += crsv.update(row, values, whereClause, selectionArgs);
                }

                // not deleted before means that this row is still there as a bookmark
                // need to really delete it
                if (numberOfRowsDeleted == 0) {
                    whereClause = "BOOKMARK=1";
                    numberOfRowsDeleted += crsv.delete(row, whereClause, selectionArgs);
                }
            } else {
                // delete history entry that is not a bookmark

                whereClause = "VISITS>0 and BOOKMARK=0";
                numberOfRowsDeleted += crsv.delete(row, whereClause, selectionArgs);

                // if still not deleted it means that this history is also a bookmark, so
                // will set it's flag VISITS to 0
                if (numberOfRowsDeleted == 0) {
                    whereClause = "VISITS>0 and BOOKMARK=1";
                    ContentValues values = new ContentValues();
                    values.put(BookmarkServlet.COLUMN_VISITS, "0");
                    numberOfRowsDeleted += crsv.update(row, values, whereClause, selectionArgs);
                }

                // not deleted before means that this row is still there, need to
                // really delete it, otherwise it will appear in history again
                if (numberOfRowsDeleted == 0) {
                    whereClause = "VISITS>0";
                    numberOfRowsDeleted += crsv.delete(row, whereClause, selectionArgs);
                }
            }

            // Any step that matches counts as success, whether it deleted the row or only cleared
            // a field. A row matched by no step, such as a history delete on an unvisited
            // bookmark, ends in the delete-failed error.
            if (numberOfRowsDeleted == 1) {
                JSONObject resp = new JSONObject();
                JSONObject bookmarkDeleteRespJson = new JSONObject();

                resp.put(bookmarkDeleteResp, bookmarkDeleteRespJson);
                bookmarkDeleteRespJson.put(cBookmarkId, id);
                if (LOCAL_LOGV)
                    Log.v(TAG, "handleDeleteCommand resp = " + resp.toString());
                RespUtils.createSendResp(response, resp, null, null, 0);
            } else if (numberOfRowsDeleted > 1) {
                if (LOCAL_LOGV)
                    Log.v(TAG, "handleDeleteCommand() failed: more than one row deleted");
                RespUtils.createSendError(response,
                        CODE_ID_SETTINGS_DELETED_MORE_THAN_ONE_BOOKMARK_ERROR,
                        cDescDeletedMoreThanOneBookmarkError, null);
            } else {
                if (LOCAL_LOGV)
                    Log.v(TAG, "handleDeleteCommand() failed: no row deleted");
                RespUtils.createSendError(response,
                        CODE_ID_SETTINGS_BOOKMARK_DELETE_FAILED_ERROR,
                        cDescFailedToDeleteBookmarkError, null);
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "handleDeleteCommand() failed: " + e);
            RespUtils.createSendError(response, RespUtils.CODE_ID_GLOBAL_INVALID_PARAM_VALUE,
                    "Invalid parameter value", null);
            throw new InvalidParameterException(
                    "Invalid parameter value" + "\n");
        } catch (JSONException je) {
            Log.e(TAG, "handleDeleteCommand() failed: " + je);
            throw new IOException();
        }
    }

    private void handleReadCommand(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        if (LOCAL_LOGV) Log.v(TAG, "handleReadCommand()");

        // The id parameter is not required when reading all data
        String[] requestedId = request.getParameterValues(PARAM_ID);
        // The helper sends its own error response when the id parameter is unusable.
        if (RequestValidationUtils.optionalParameterIsValid(requestedId, response)) {
            if (requestedId == null) {
                handleReadAllCommand(true, response);
            } else {
                handleReadSingleCommand(requestedId[0], true, response);
            }
        }
    }

    private void handleReadHistoryCommand(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        if (LOCAL_LOGV) Log.v(TAG, "handleReadHistoryCommand()");

        // The id parameter is not required when reading all data
        String[] requestedId = request.getParameterValues(PARAM_ID);
        if (RequestValidationUtils.optionalParameterIsValid(requestedId, response)) {
            if (requestedId == null) {
                handleReadAllCommand(false, response);
            } else {
                handleReadSingleCommand(requestedId[0], false, response);
            }
        }
    }

    /**
     * Queries one row URI together with the list's where clause, so an id that exists but belongs
     * to the other list returns no row. For example, reading history for an unvisited bookmark
     * gives the read-failed error. The order clause has no effect on a single row.
     */
    private void handleReadSingleCommand(String requestedId, boolean bookmark, HttpServletResponse response)
            throws IOException {
        if (LOCAL_LOGV) Log.v(TAG, "handleReadSingleCommand() " + requestedId.toString());

        String bookmarkHistoryReadSingleResp = null;
        String []projection = null;
        String whereClause = null;
        String orderClause = null;

        if (bookmark) {
            projection = BOOKMARKPROJECTION;
            whereClause = BOOKMARKWHERECLAUSE;
            orderClause = BOOKMARKORDERCLAUSE;
            bookmarkHistoryReadSingleResp = cBookmarkReadSingleResp;
        } else {
            projection = HISTORYPROJECTION;
            whereClause = HISTORYWHERECLAUSE;
            orderClause = HISTORYORDERCLAUSE;
            bookmarkHistoryReadSingleResp = cHistoryReadSingleResp;
        }

        ContentResolver crsv = getServletContentResolver();
        Cursor cursor = null;

        try {
            // A non-numeric id sends the invalid-value error. Unlike the write handlers, this
            // handler does not rethrow afterward.
            Uri row = ContentUris.withAppendedId(Browser.BOOKMARKS_URI, Long.parseLong(requestedId));
            cursor = crsv.query(row, projection, whereClause, null, orderClause);
            JSONObject resp = new JSONObject();

            if (cursor != null) {
                // A null cursor and an empty cursor both produce the same read-failed error.
                if (cursor.moveToFirst()) {
                    JSONObject bookmarkReadSingleResp = new JSONObject();
                    resp.put(bookmarkHistoryReadSingleResp, bookmarkReadSingleResp);
                    bookmarkReadSingleResp.put(cBookmarkId,
                            cursor.getString(cursor.getColumnIndex(COLUMN_ID)));
                    bookmarkReadSingleResp.put(cBookmarkTitle,
                            cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
                    bookmarkReadSingleResp.put(cBookmarkUrl,
                            cursor.getString(cursor.getColumnIndex(COLUMN_URL)));
                    if (bookmark) {
                        bookmarkReadSingleResp.put(cBookmarkCreated,
                                                   cursor.getLong(cursor.getColumnIndex(COLUMN_CREATED)));
                    } else {
                        bookmarkReadSingleResp.put(cBookmarkDate,
                                                   cursor.getLong(cursor.getColumnIndex(COLUMN_DATE)));
                    }

                    if (LOCAL_LOGV)
                        Log.v(TAG, "handleReadSingleCommand() resp = " + resp.toString());
                    RespUtils.createSendResp(response, resp, null, null, 0);
                } else {
                    if (LOCAL_LOGV)
                        Log.v(TAG, "handleReadSingleCommand() failed");
                    RespUtils.createSendError(response,
                            CODE_ID_SETTINGS_BOOKMARK_READ_FAILED_ERROR,
                            cDescFailedToReadBookmarkError, null);
                }
            } else {
                if (LOCAL_LOGV)
                    Log.v(TAG, "handleReadSingleCommand() failed");
                RespUtils.createSendError(response,
                        CODE_ID_SETTINGS_BOOKMARK_READ_FAILED_ERROR,
                        cDescFailedToReadBookmarkError, null);
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "handleReadSingleCommand() failed: " + e);
            RespUtils.createSendError(response, RespUtils.CODE_ID_GLOBAL_INVALID_PARAM_VALUE,
                    "Invalid parameter value", null);
        } catch (JSONException je) {
            Log.e(TAG, "handleReadSingleCommand() failed: " + je);
            throw new IOException();
        } finally {
            // The cursor is closed after every outcome, including error responses.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Holds mLock across the null check, any rebuild and the send. A concurrent clearCache from
     * the observer or a write handler therefore waits until this response has been written.
     */
    private void handleReadAllCommand(boolean bookmark, HttpServletResponse response) throws IOException {
        if (LOCAL_LOGV) Log.v(TAG, "handleReadAllCommand()");
        try {
            mLock.lock();
            if (bookmark) {
                // (re)construct cache if necessary
                if ((mBookmarkListString == null)) {
                    // If either list is missing, updateCache rebuilds both lists and gives them a
                    // new shared timestamp.
                    updateCache();
                }
                // The cached timestamp goes into the response as its date.
                RespUtils.createSendMessage(response, mBookmarkListString,
                            new Date(mBookmarkListDate), null, 0);
            } else {
                if ((mHistoryListString == null)) {
                    updateCache();
                }
                RespUtils.createSendMessage(response, mHistoryListString,
                            new Date(mHistoryListDate), null, 0);
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * The resolver is fetched from the servlet context again on each call instead of being stored
     * in a field.
     */
    private ContentResolver getServletContentResolver() {
        ServletContext context = getServletContext();
        ContentResolver crsv =
            (ContentResolver) context.getAttribute("contentResolver");
        return crsv;
    }

}
