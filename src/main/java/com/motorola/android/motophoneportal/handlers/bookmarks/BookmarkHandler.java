/*
 * Serves the browser's bookmark and history records over HTTP as JSON. Both kinds of record come
 * from the Browser provider's bookmarks table: a row counts as a bookmark when BOOKMARK=1 and as
 * history when VISITS>0. GET requests with command 1 or 7 read either one row by id or the whole
 * list. POST requests with commands 0, 2, 3 and 8 create, edit or delete rows. Full lists are
 * built into JSON strings and cached with a whole-second timestamp that getLastModified returns,
 * and edits, deletes and a content observer registered in init clear that cache so the next full
 * read rebuilds both lists.
 */
package com.motorola.android.motophoneportal.handlers.bookmarks;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.motorola.android.motophoneportal.handlers.HandlerContext;
import com.motorola.android.motophoneportal.handlers.HandlerException;
import com.motorola.android.motophoneportal.handlers.HandlerRequest;
import com.motorola.android.motophoneportal.handlers.HandlerResponse;
import com.motorola.android.motophoneportal.handlers.HttpHandler;
import com.motorola.android.motophoneportal.handlers.status.StatusHandler;
import com.motorola.android.motophoneportal.handlers.utility.DateTimeUtils;
import com.motorola.android.motophoneportal.handlers.utility.RequestValidationUtils;
import com.motorola.android.motophoneportal.handlers.utility.RespUtils;
import com.motorola.android.motophoneportal.utility.Log;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkHandler extends HttpHandler {

	private static final String TAG = "BookmarkHandler";
	private static final boolean LOCAL_LOGV = false;
	private static final long serialVersionUID = 1L;

	/**
	 * Columns read for bookmarks; CREATED is included because bookmark replies carry a created
	 * time, while history replies carry DATE instead.
	 */
	private static final String[] BOOKMARKPROJECTION =
    new String[] {
		android.provider.Browser.BookmarkColumns._ID, // 0
		android.provider.Browser.BookmarkColumns.TITLE, // 1
		android.provider.Browser.BookmarkColumns.URL, // 2
		android.provider.Browser.BookmarkColumns.DATE, // 3
		android.provider.Browser.BookmarkColumns.VISITS, // 4
		android.provider.Browser.BookmarkColumns.CREATED, //5
   };
	/**
	 * The history projection lacks CREATED, so only the DATE column supplies the timestamp of a
	 * history reply.
	 */
	private static final String[] HISTORYPROJECTION =
    new String[] {
		android.provider.Browser.BookmarkColumns._ID, // 0
		android.provider.Browser.BookmarkColumns.TITLE, // 1
		android.provider.Browser.BookmarkColumns.URL, // 2
		android.provider.Browser.BookmarkColumns.DATE, // 3
		android.provider.Browser.BookmarkColumns.VISITS, // 4
   };

	private static final String COLUMN_ID = android.provider.Browser.BookmarkColumns._ID;
	private static final String COLUMN_TITLE = android.provider.Browser.BookmarkColumns.TITLE;
	private static final String COLUMN_URL = android.provider.Browser.BookmarkColumns.URL;
	private static final String COLUMN_DATE = android.provider.Browser.BookmarkColumns.DATE;
	private static final String COLUMN_VISITS = android.provider.Browser.BookmarkColumns.VISITS;
	private static final String COLUMN_CREATED = android.provider.Browser.BookmarkColumns.CREATED;
	private static final String COLUMN_BOOKMARK = android.provider.Browser.BookmarkColumns.BOOKMARK;
	/**
	 * Filters and orders shared by single and full reads: bookmarks are listed newest-created
	 * first, history most recently visited first. The single read applies the same filter, so an
	 * id that exists but is outside that set yields the read-failed error.
	 */
	private static final String BOOKMARKWHERECLAUSE = "BOOKMARK=1";
	private static final String BOOKMARKORDERCLAUSE = COLUMN_CREATED + " DESC";
	private static final String HISTORYWHERECLAUSE = "VISITS>0";
	private static final String HISTORYORDERCLAUSE = COLUMN_DATE + " DESC";

	/**
	 * Request parameter names are single letters; the trailing comments give what each carries.
	 */
	private static final String PARAM_ID = "i";    //id
	private static final String PARAM_TITLE = "t"; //title
	private static final String PARAM_URL = "u";    //url
 	private static final String PARAM_CREATED = "d";	//created

	/**
	 * Top-level JSON keys naming each kind of reply, e.g. a created bookmark comes back as
	 * {"BookmarkCreateResp":{"ID":...,"Title":...,"URL":...,"Created":...}}.
	 */
	private static final String cHistoryReadSingleResp = "HistoryReadSingleResp";
	private static final String cHistoryReadAllResp = "HistoryReadAllResp";
	private static final String cHistoryDeleteResp = "HistoryDeleteResp";
	private static final String cHistoryDeleteAllResp = "HistoryDeleteAllResp";
	private static final String cBookmarkCreateResp = "BookmarkCreateResp";
	private static final String cBookmarkEditResp = "BookmarkEditResp";
	private static final String cBookmarkDeleteResp = "BookmarkDeleteResp";
	private static final String cBookmarkDeleteAllResp = "BookmarkDeleteAllResp";
	private static final String cBookmarkReadSingleResp = "BookmarkReadSingleResp";
	private static final String cBookmarkReadAllResp = "BookmarkReadAllResp";

	private static final String cBookmarkId = "ID";
	private static final String cBookmarkTitle = "Title";
	private static final String cBookmarkUrl = "URL";
	private static final String cBookmarkCreated = "Created";
	private static final String cBookmarkDate = "Date";
	private static final String cBookmarkArray = "BookmarkArray";
	private static final String cTotalCount = "TotalCount";

	private static final long cDefaultCreated = 0; //long for default created time

	/**
	 * Error codes sent through RespUtils when a provider call affects no row, or more rows than
	 * one id should match.
	 */
	private static final short CODE_ID_SETTINGS_BOOKMARK_CREATE_FAILED_ERROR = -502;
	private static final short CODE_ID_SETTINGS_BOOKMARK_READ_FAILED_ERROR = -503;
	private static final short CODE_ID_SETTINGS_BOOKMARK_EDIT_FAILED_ERROR = -504;
	private static final short CODE_ID_SETTINGS_BOOKMARK_DELETE_FAILED_ERROR = -505;
	private static final short CODE_ID_SETTINGS_EDITED_MORE_THAN_ONE_BOOKMARK_ERROR = -506;
	private static final short CODE_ID_SETTINGS_DELETED_MORE_THAN_ONE_BOOKMARK_ERROR = -507;

	private static final String cDescFailedToCreateBookmarkError = "Failed to create bookmark";
	private static final String cDescFailedToReadBookmarkError = "Failed to read bookmark(s)";
	private static final String cDescFailedToEditBookmarkError  = "Failed to edit bookmark";
	private static final String cDescFailedToDeleteBookmarkError = "Failed to delete bookmark";
	private static final String cDescEditedMoreThanOneBookmarkError = "Edited more than one bookmark";
	private static final String cDescDeletedMoreThanOneBookmarkError = "Delete more than one bookmark";

	/**
	 * Values of the "c" parameter; any other number, such as 4 to 6, falls to the unknown-command
	 * error.
	 */
	private static final int COMMAND_CREATE  = 0;
	private static final int COMMAND_READ  = 1;
	private static final int COMMAND_EDIT  = 2;
	private static final int COMMAND_DELETE  = 3;
	private static final int COMMAND_READ_HISTORY  = 7;
	private static final int COMMAND_DELETE_HISTORY  = 8;

	/**
	 * mLock serialises whole cache rebuilds and clears, while the synchronized accessors below
	 * guard each field on its own. It is reentrant, so handleReadAllCommand can call updateCache
	 * while already holding it.
	 */
	private ReentrantLock mLock = new ReentrantLock();
	private Handler mUpdateHandler;
	private ContentObserver mBookmarkObserver;
	/**
	 * Cached JSON text of the full lists and the time they were built; null and -1 mean no cache,
	 * as set by the constructor and clearCache.
	 */
	private String mBookmarkListString;
	private long mBookmarkListDate;
	private String mHistoryListString;
	private long mHistoryListDate;
	
	private synchronized void setBookmarkListString(final String value) {
		mBookmarkListString = value;
	}

	private synchronized String getBookmarkListString() {
		return mBookmarkListString;
	}

	private synchronized void setHistoryListString(final String value) {
		mHistoryListString = value;
	}

	private synchronized String getHistoryListString() {
		return mHistoryListString;
	}

	private synchronized void setBookmarkListDate(final long value) {
		mBookmarkListDate = value;
	}

	private synchronized long getBookmarkListDate() {
		return mBookmarkListDate;
	}

	private synchronized void setHistoryListDate(final long value) {
		mHistoryListDate = value;
	}

	private synchronized long getHistoryListDate() {
		return mHistoryListDate;
	}

	/**
	 * Dates start at -1 so getLastModified reports no modification time before the first full
	 * read.
	 */
	public BookmarkHandler() {
		mBookmarkListDate = -1;
		mHistoryListDate = -1;
	}

	/**
	 * This method is called when the web container creates this handler.
	 *
	 */
	@Override
	public void init() {
		// Both the event Handler and the ContentResolver come from attributes in the handler
		// context; the observer's callbacks are posted to that Handler.
		HandlerContext context = getHandlerContext();
		mUpdateHandler = (Handler)context.getAttribute("com.motorola.android.motophoneportal.Server.ServerEventHandler");
		ContentResolver cResolver = (ContentResolver) context.getAttribute("contentResolver");
		mBookmarkObserver = new ContentObserver(mUpdateHandler) {
			@Override
			public void onChange(boolean selfChange) {
				// Any change under the bookmarks URI drops both cached lists; exceptions are
				// swallowed so they do not leave the callback.
				super.onChange(selfChange);
				try {
					clearCache();
				} catch (Exception e) {
				}
			}
		};
		// Passing true also reports changes to descendant URIs such as a single row, so changes
		// made by row id reach the observer too.
		cResolver.registerContentObserver(android.provider.Browser.BOOKMARKS_URI,
				true, mBookmarkObserver);
	}

	/**
	 * This handler is shutting down.
	 *
	 */
	@Override
	public void destroy() {
		ContentResolver cResolver = (ContentResolver) getHandlerContext().
				getAttribute("contentResolver");
		// Unregisters the observer added in init, which must have run first so that
		// mBookmarkObserver is set.
		cResolver.unregisterContentObserver(mBookmarkObserver);
	}

	 /**
     * Get the last modified time.
     *
     * @param req
     *            for any command other than read bookmarks or read history return -1,
     *            because we do not want to update caching for other types of request
     */
	@Override
	protected long getLastModified(HandlerRequest req) {
		// Only a request with exactly one "c" value of at most 8192 characters is considered;
		// anything else returns -1, meaning no last-modified time.
		String[] commands = req.getParameterValues("c");
		if (commands == null) {
			return -1;
		} else if (commands.length > 1) {
			return -1;
		} else if (commands[0].length() > 8192) {
			return -1;
		}

		int commandId = -1;
		try {
			commandId = Integer.parseInt(commands[0]);
		} catch (NumberFormatException e) {
			return -1;
		}

		long lastModifiedTime = -1;
		// Only read-all and read-history have cached times. For example, c=1 returns the bookmark
		// list date, which is -1 until a full read builds the cache and again after any
		// clearCache. Requests carrying an id get the same date, since only the command is
		// checked.
		switch (commandId) {
			case COMMAND_READ:
				lastModifiedTime = getBookmarkListDate();
				break;
			case COMMAND_READ_HISTORY:
				lastModifiedTime = getHistoryListDate();
				break;
			default:
				break;
		}
		return lastModifiedTime;
	}

	/**
	 * POST bookmarks Request
	 * @param req Service HttpRequest object received from client
	 * @param resp Service HttpResponse object
	 * @throws HandlerException
	 * @throws IOException
	 */
	@Override
	 public void handlePost(HandlerRequest req, HandlerResponse resp)
		 throws HandlerException, IOException {

		 // resp is passed to the validators, so any error reply is left to them and this method
		 // just returns.
		 if (!RequestValidationUtils.requestIsValid(req, resp)) {
			 return;
		 }

		 int commandId = RequestValidationUtils.parseCommandId(req, resp);
		 if (commandId == -1) {
			 return;
		 }

		 // InvalidParameterException, thrown by the create, edit and delete helpers after they
		 // send their error reply, is not caught here, so it leaves handlePost, unlike in
		 // handleGet.
		 switch(commandId) {
			 case COMMAND_CREATE:
				 handleCreateCommand(req, resp);
				 break;

			 case COMMAND_EDIT:
				 handleEditCommand(req, resp);
				 break;

			 case COMMAND_DELETE:
				 handleDeleteCommand(req, resp);
				 break;

			case COMMAND_DELETE_HISTORY:
				handleDeleteHistoryCommand(req, resp);
				break;
				
			 // Reads are served only through GET; a POST carrying a read command gets a plain
			 // bad-request status.
			 case COMMAND_READ:
			 case COMMAND_READ_HISTORY:
				 resp.sendError(HandlerResponse.RESP_BAD_REQUEST);
				 break;
			 default:
				 RespUtils.createSendError(resp, RespUtils.CODE_ID_GLOBAL_UNKNOWN_CMD,
						 "Unknown command", null);
				 break;
		 }
	}

	/**
	 * Inserts a new bookmark row from t and u, which are required, and the optional d, which
	 * defaults to 0. It then echoes the new id and the values back.
	 */
	private void handleCreateCommand(HandlerRequest req, HandlerResponse resp)
		throws IOException, InvalidParameterException {

		String title = null, url = null;
		long created = 0;

		String[] titleValues = req.getParameterValues(PARAM_TITLE);
		if (!RequestValidationUtils.requiredParameterIsValid(titleValues, resp)) {
			return;
		}
		String[] urlValues = req.getParameterValues(PARAM_URL);
		if (!RequestValidationUtils.requiredParameterIsValid(urlValues, resp)) {
			return;
		}
		String[] createdValues = req.getParameterValues(PARAM_CREATED);
		if (!RequestValidationUtils.optionalParameterIsValid(createdValues, resp)) {
			return;
		}
		try {
			// Only the first value of each parameter is used.
			title = titleValues[0];
			url = urlValues[0];
			if (createdValues != null) {
				// A non-numeric d raises NumberFormatException, which sends an invalid-value error
				// and is then rethrown as InvalidParameterException.
				created = Long.valueOf(createdValues[0]).longValue();
			}

			ContentValues value = new ContentValues();
			value.put(android.provider.Browser.BookmarkColumns.TITLE, title);
			value.put(android.provider.Browser.BookmarkColumns.URL, url);
			value.put(android.provider.Browser.BookmarkColumns.CREATED, created);
			// BOOKMARK 1 with VISITS 0 makes the row a bookmark that history queries (VISITS>0)
			// skip.
			value.put(android.provider.Browser.BookmarkColumns.BOOKMARK, "1");
			value.put(android.provider.Browser.BookmarkColumns.VISITS, "0");

			ContentResolver cResolver = getContentResolver();
			// Unlike edit and delete, no clearCache call is made here; the cached lists are
			// dropped only when the provider's change notice reaches the observer from init.
			Uri newBookmarkInserted = cResolver.insert(android.provider.Browser.BOOKMARKS_URI, value);
			if (newBookmarkInserted != null) {
				JSONObject jsObject = new JSONObject();
				JSONObject jsInnerObject = new JSONObject();
				jsObject.put(cBookmarkCreateResp, jsInnerObject);
				// The id is the last path segment of the returned row URI, sent as a string; e.g.
				// a URI ending in /42 gives "42".
				jsInnerObject.put(cBookmarkId, Long.valueOf(ContentUris.parseId(newBookmarkInserted)).toString());
				jsInnerObject.put(cBookmarkTitle, title);
				jsInnerObject.put(cBookmarkUrl, url);
				jsInnerObject.put(cBookmarkCreated, created);

				RespUtils.createSendResp(resp, jsObject, null, null, 0);
			} else {
				// A null URI means the provider did not insert the row, which is reported as error
				// -502.
				Log.v(TAG, "handleCreateCommand() failed to create bookmark");
				RespUtils.createSendError(resp, CODE_ID_SETTINGS_BOOKMARK_CREATE_FAILED_ERROR,
					cDescFailedToCreateBookmarkError, null);
			}
		} catch (NumberFormatException e) {
			Log.e(TAG, "handleCreateCommand() failed: " + e);
			RespUtils.createSendError(resp, RespUtils.CODE_ID_GLOBAL_INVALID_PARAM_VALUE,
				"Invalid parameter value", null);
			throw new InvalidParameterException("Invalid parameter value\n");
		} catch (JSONException e) {
			// A JSON building failure reaches the caller as IOException.
			throw new IOException();
		}
	}


	/**
	 * Rewrites the title and URL of the row whose id is i; i, t and u are all required. The
	 * optional d is parsed and echoed in the reply but is not written to the row.
	 */
	private void handleEditCommand(HandlerRequest req, HandlerResponse resp)
		throws InvalidParameterException, IOException {

		String id = null, title = null, url = null;
		long created = 0;

		String[] idValues = req.getParameterValues(PARAM_ID);
		if (!RequestValidationUtils.requiredParameterIsValid(idValues, resp)) {
			return;
		}
		String[] titleValues = req.getParameterValues(PARAM_TITLE);
		if (!RequestValidationUtils.requiredParameterIsValid(titleValues, resp)) {
			return;
		}
		String[] urlValues = req.getParameterValues(PARAM_URL);
		if (!RequestValidationUtils.requiredParameterIsValid(urlValues, resp)) {
			return;
		}
		String[] createdValues = req.getParameterValues(PARAM_CREATED);
		if (!RequestValidationUtils.optionalParameterIsValid(createdValues, resp)) {
			return;
		}
		try {
			// The cache is cleared before parsing, so even a request that then fails on a bad id
			// drops the cached lists.
			clearCache();

			id = idValues[0];
			title = titleValues[0];
			url = urlValues[0];
			if (createdValues != null) {
				created = Long.valueOf(createdValues[0]).longValue();
			}

			// Long.valueOf on a non-numeric id throws NumberFormatException, which is handled
			// below in the same way as a bad d.
			Uri row = ContentUris.withAppendedId(android.provider.Browser.BOOKMARKS_URI,
				Long.valueOf(id));
			ContentValues value = new ContentValues();
			value.put(android.provider.Browser.BookmarkColumns.TITLE, title);
			value.put(android.provider.Browser.BookmarkColumns.URL, url);

			ContentResolver cResolver = getContentResolver();
			// The update is addressed by row URI with no extra filter, so the row with that id is
			// changed whether it is a bookmark or history.
			int numberOfUpdatedRow = cResolver.update(row, value, null, null);

			// Exactly one updated row is success. More than one gives error -506, and none, e.g.
			// for an unknown id, gives error -504.
			if (numberOfUpdatedRow == 1) {
				JSONObject jsObject = new JSONObject();
				JSONObject jsInnerObject = new JSONObject();
				jsObject.put(cBookmarkEditResp, jsInnerObject);
				jsInnerObject.put(cBookmarkId, id);
				jsInnerObject.put(cBookmarkTitle, title);
				jsInnerObject.put(cBookmarkUrl, url);
				jsInnerObject.put(cBookmarkCreated, created);

				RespUtils.createSendResp(resp, jsObject, null, null, 0);
			} else if (numberOfUpdatedRow > 1) {
				RespUtils.createSendError(resp,
					CODE_ID_SETTINGS_EDITED_MORE_THAN_ONE_BOOKMARK_ERROR,
					cDescEditedMoreThanOneBookmarkError, null);
			} else {  // edit failure
				RespUtils.createSendError(resp,
					CODE_ID_SETTINGS_BOOKMARK_EDIT_FAILED_ERROR,
					cDescFailedToEditBookmarkError, null);
			}
		} catch (NumberFormatException e) {
			Log.e(TAG, "handleCreateCommand() failed: " + e);
			RespUtils.createSendError(resp, RespUtils.CODE_ID_GLOBAL_INVALID_PARAM_VALUE,
				"Invalid parameter value", null);
			throw new InvalidParameterException("Invalid parameter value\n");
		} catch (JSONException e) {
			Log.e(TAG, "handleCreateCommand() failed: " + e);
			throw new IOException();
		}
	}

	/**
	 * Without i every bookmark is removed; with i only that one is. The work is shared with
	 * history deletion through the isBookmark flag.
	 */
	private void handleDeleteCommand(HandlerRequest req, HandlerResponse resp)
		throws IOException, InvalidParameterException {

		String[] requestedIds = req.getParameterValues(PARAM_ID);
		if (!RequestValidationUtils.optionalParameterIsValid(requestedIds, resp)) {
			return;
		}

		if (requestedIds == null) { // delete all bookmarks
			handleDeleteAllCommand(true, resp);
		} else {  // delete single bookmark
			handleDeleteSingleCommand(requestedIds[0], true, resp);
		}
	}
	 
	 /**
	  * Same dispatch as handleDeleteCommand, but it clears history instead of bookmarks.
	  */
	 private void handleDeleteHistoryCommand(HandlerRequest req, HandlerResponse resp)
	     throws IOException {

		 String[] requestedIds = req.getParameterValues(PARAM_ID);
		 if (!RequestValidationUtils.optionalParameterIsValid(requestedIds, resp)) {
			return;
		 }

		 if (requestedIds == null) { // delete all history records
			handleDeleteAllCommand(false, resp);
		 } else {	// delete single history record
			handleDeleteSingleCommand(requestedIds[0], false, resp);
		 }
	 }

	/**
	 * Removes a whole set in three passes that keep rows the other set still needs. A row that is
	 * both visited and bookmarked loses only its bookmark flag, or for history its visit count,
	 * instead of being deleted.
	 */
	private void handleDeleteAllCommand(boolean isBookmark, HandlerResponse resp) throws IOException {

		String whereClause;
		String deleteAllRespStr;
		if (isBookmark) {
			deleteAllRespStr = cBookmarkDeleteAllResp;
		} else {
			deleteAllRespStr = cHistoryDeleteAllResp;
		}

		ContentResolver cResolver = getContentResolver();
		int numberOfRowsDeleted = 0;
		
		clearCache();
		
		if (isBookmark) {
			// first delete the bookmarks with 0 site visit, set bookmark field to 0 for the
			// bookmarks with site visit and then delete the bookmarks with site visit
			whereClause = "VISITS=0 and BOOKMARK=1";
			numberOfRowsDeleted += cResolver.delete(android.provider.Browser.BOOKMARKS_URI, whereClause, null);
			
			whereClause = "VISITS>0 and BOOKMARK=1";
			ContentValues values = new ContentValues();
			values.put(android.provider.Browser.BookmarkColumns.BOOKMARK, "0");
			numberOfRowsDeleted += cResolver.update(android.provider.Browser.BOOKMARKS_URI,
					values, whereClause, null);
			
			whereClause = "BOOKMARK=1";
			// The last pass removes any row still flagged after the first two, such as one whose
			// VISITS matched neither =0 nor >0.
			numberOfRowsDeleted += cResolver.delete(android.provider.Browser.BOOKMARKS_URI, whereClause, null);
		} else {
			// first delete the history records with site visit and bookmark field set to 0, then set
			// visit field to 0 for the history records with site visiting and bookmark field set to 1 and
			// then delete these history records
			whereClause = "VISITS>0 and BOOKMARK=0";
			// Pure history rows are deleted. Visited bookmarks keep their row with VISITS reset to
			// 0, so they stay bookmarks but leave the history list.
			numberOfRowsDeleted += cResolver.delete(android.provider.Browser.BOOKMARKS_URI, whereClause, null);
			
			whereClause = "VISITS>0 and BOOKMARK=1";
			ContentValues values = new ContentValues();
			values.put(android.provider.Browser.BookmarkColumns.VISITS, "0");
			numberOfRowsDeleted += cResolver.update(android.provider.Browser.BOOKMARKS_URI,
					values, whereClause, null);
			
			whereClause = "VISITS>0";
			// This pass removes visited rows whose BOOKMARK is neither 0 nor 1, which the first
			// two passes did not touch.
			numberOfRowsDeleted += cResolver.delete(android.provider.Browser.BOOKMARKS_URI, whereClause, null);
		}
		try {
			JSONObject jsObject = new JSONObject();
			JSONObject jsInnerObject = new JSONObject();
			jsObject.put(deleteAllRespStr, jsInnerObject);
			// TotalCount adds rows updated to rows deleted. Example: with three bookmarks, one of
			// them visited, the first delete removes 2, the update clears the flag on 1 and the
			// last delete finds none, so TotalCount is 3.
			jsInnerObject.put(cTotalCount, numberOfRowsDeleted);
			RespUtils.createSendResp(resp, jsObject, null, null, 0);
		} catch (JSONException e) {
			Log.e(TAG, "handleDeleteCommand() failed: " + e);
			throw new IOException();
		}
	}

	/**
	 * Applies the same three passes to one row, addressed by its id in the URI and narrowed by
	 * each where clause. It stops at the first pass that touches a row.
	 */
	private void handleDeleteSingleCommand(String requestedId, boolean isBookmarks, HandlerResponse resp)
		throws IOException {

		int numberOfDeletedRows = 0;
		String deleteRespString;
		String whereClause;

		try {
			if (isBookmarks) {
				deleteRespString = cBookmarkDeleteResp;
			} else {
				deleteRespString = cHistoryDeleteResp;
			}
			
			// As in edit, the cache is cleared before the id is parsed; a non-numeric id sends an
			// invalid-value error and rethrows as InvalidParameterException.
			clearCache();
			
		    ContentResolver cResolver = getContentResolver();
			Uri row = ContentUris.withAppendedId(android.provider.Browser.BOOKMARKS_URI,
					Long.parseLong(requestedId));
			if (isBookmarks) {
				whereClause = "VISITS=0 and BOOKMARK=1";
				// Example: a bookmark with VISITS=0 is deleted here and the count becomes 1. A
				// visited bookmark matches nothing here, so the next step clears its flag and the
				// count becomes 1 from the update.
				numberOfDeletedRows += cResolver.delete(row, whereClause, null);	

				if (numberOfDeletedRows == 0) {
					whereClause = "VISITS>0 and BOOKMARK=1";
					ContentValues values = new ContentValues();
					values.put(android.provider.Browser.BookmarkColumns.BOOKMARK, "0");
					numberOfDeletedRows += cResolver.update(row, values, whereClause, null);
				}
				
				if (numberOfDeletedRows == 0) {
					whereClause = "BOOKMARK=1";
					numberOfDeletedRows += cResolver.delete(row, whereClause, null);
				}
			} else {
				whereClause = "VISITS>0 and BOOKMARK=0";
				numberOfDeletedRows += cResolver.delete(row, whereClause, null);
				
				if (numberOfDeletedRows == 0) {
					whereClause = "VISITS>0 and BOOKMARK=1";
					ContentValues values = new ContentValues();
					values.put(android.provider.Browser.BookmarkColumns.VISITS, "0");
					numberOfDeletedRows += cResolver.update(row, values, whereClause, null);
				}
				
				if (numberOfDeletedRows == 0) {
					whereClause = "VISITS>0";
					numberOfDeletedRows += cResolver.delete(row, whereClause, null);
				}
			}

			// Success requires exactly one affected row. A count of 0, e.g. for an id that is not
			// a bookmark, yields error -505, and more than one yields -507.
			if (numberOfDeletedRows == 1) {
				JSONObject jsObject = new JSONObject();
				JSONObject jsInnerObject = new JSONObject();
				jsObject.put(deleteRespString, jsInnerObject);
				jsInnerObject.put(cBookmarkId, requestedId);
				RespUtils.createSendResp(resp, jsObject, null, null, 0);
			} else if (numberOfDeletedRows > 1){
				RespUtils.createSendError(resp, CODE_ID_SETTINGS_DELETED_MORE_THAN_ONE_BOOKMARK_ERROR,
						cDescDeletedMoreThanOneBookmarkError, null);
			} else {
				RespUtils.createSendError(resp, CODE_ID_SETTINGS_BOOKMARK_DELETE_FAILED_ERROR,
						cDescFailedToDeleteBookmarkError, null);
			}
		} catch (NumberFormatException e) {
			Log.e(TAG, "handleDeleteCommand() failed: " + e);
			RespUtils.createSendError(resp, RespUtils.CODE_ID_GLOBAL_INVALID_PARAM_VALUE,
				"Invalid parameter value", null);
			throw new InvalidParameterException("Invalid parameter value\n");
		} catch (JSONException e) {
			Log.e(TAG, "handleDeleteCommand() failed: " + e);
			throw new IOException();
		}
	}

	/**
	 * GET bookmarks Request
	 * @param req Service HttpRequest object received from client
	 * @param resp Service HttpResponse object
	 * @throws HandlerException
	 * @throws IOException
	 */
	@Override
	public void handleGet(HandlerRequest req, HandlerResponse resp)
		throws HandlerException, IOException {
		try {
			 if (!RequestValidationUtils.requestIsValid(req, resp)) {
				 return;
			 }
			 int commandId = RequestValidationUtils.parseCommandId(req, resp);
			 if (commandId == -1) {
				 return;
			 }
			 switch(commandId) {
				 case COMMAND_READ:
					 handleReadCommand(req, resp);
					 break;

				 case COMMAND_READ_HISTORY:
					 handleReadHistoryCommand(req, resp);
					 break;
				 // Writes must arrive by POST; a GET carrying a write command gets a bad-request
				 // status.
				 case COMMAND_CREATE:
				 case COMMAND_EDIT:
				 case COMMAND_DELETE:
				 case COMMAND_DELETE_HISTORY:
					 resp.sendError(HandlerResponse.RESP_BAD_REQUEST);
					 break;
				 default:
					 RespUtils.createSendError(resp, RespUtils.CODE_ID_GLOBAL_UNKNOWN_CMD,
						 "Unknown command", null);
					 break;
			 }
		 } catch (InvalidParameterException e) {
			 // we do not handle the InvalidParameterException here, it should
			 // have been handled
		 }
	}

	 /**
	  * Without i the cached full bookmark list is sent; with i one row is read fresh from the
	  * provider.
	  */
	 private void handleReadCommand(HandlerRequest req, HandlerResponse resp)
		 throws IOException {

		 String[] requestedId = req.getParameterValues(PARAM_ID);
		 if (!RequestValidationUtils.optionalParameterIsValid(requestedId, resp)) {
			 return;
		 }

		 if (requestedId == null) { // read all bookmarks
		 	handleReadAllCommand(true, resp);
		 } else {	// read single bookmark
			handleReadSingleCommand(requestedId[0], true, resp);
		 }
	 }
	 
	 private void handleReadHistoryCommand(HandlerRequest req, HandlerResponse resp)
	     throws IOException {

		 String[] requestedId = req.getParameterValues(PARAM_ID);
		 if (!RequestValidationUtils.optionalParameterIsValid(requestedId, resp)) {
			return;
		 }

		 if (requestedId == null) { // read all history records
		    handleReadAllCommand(false, resp);
		 } else {	// read single history record
			handleReadSingleCommand(requestedId[0], false, resp);
		 }
	 }

	/**
	 * Reads one row by id, using the same filter as the full list, so asking for a history-only
	 * row as a bookmark fails with -503. Bookmark replies carry Created and history replies carry
	 * Date.
	 */
	private void handleReadSingleCommand(String requestedId, boolean isBookmarks, HandlerResponse resp) throws IOException {
		String readSingleRespStr = "";
		String whereClause = "";
		String orderClause = "";
		String[] projectionArray;
		if (isBookmarks) {
			projectionArray = BOOKMARKPROJECTION;
			whereClause = BOOKMARKWHERECLAUSE;
			orderClause = BOOKMARKORDERCLAUSE;
			readSingleRespStr = cBookmarkReadSingleResp;
		} else {
			projectionArray = HISTORYPROJECTION;
			whereClause = HISTORYWHERECLAUSE;
			orderClause = HISTORYORDERCLAUSE;
			readSingleRespStr = cHistoryReadSingleResp;
		}
		Cursor cursor = null;
		try {	
	        Uri row = ContentUris.withAppendedId(android.provider.Browser.BOOKMARKS_URI,
				Long.parseLong(requestedId));
	        cursor = getContentResolver().query(row, projectionArray, whereClause, null, orderClause);
		    JSONObject jsObject = new JSONObject();

			if (cursor != null) {
				// Only the first row is sent; an empty or null cursor gives error -503.
				if (cursor.moveToFirst()) {

					JSONObject jsInnerObject = new JSONObject();
					jsObject.put(readSingleRespStr, jsInnerObject);
					int idColumn = cursor.getColumnIndex(COLUMN_ID);
					int titleColumn = cursor.getColumnIndex(COLUMN_TITLE);
					int urlColumn = cursor.getColumnIndex(COLUMN_URL);
					jsInnerObject.put(cBookmarkId, cursor.getString(idColumn));
					jsInnerObject.put(cBookmarkTitle, cursor.getString(titleColumn));
					jsInnerObject.put(cBookmarkUrl, cursor.getString(urlColumn));
					if (isBookmarks) {
						int createColumn = cursor.getColumnIndex(COLUMN_CREATED);
						jsInnerObject.put(cBookmarkCreated, cursor.getLong(createColumn));
					} else {
						int dateColumn = cursor.getColumnIndex(COLUMN_DATE);
						jsInnerObject.put(cBookmarkDate, cursor.getLong(dateColumn));
					}

					RespUtils.createSendResp(resp, jsObject, null, null, 0);
				} else {
					RespUtils.createSendError(resp, CODE_ID_SETTINGS_BOOKMARK_READ_FAILED_ERROR,
						cDescFailedToReadBookmarkError, null);
				}
			} else {
				RespUtils.createSendError(resp, CODE_ID_SETTINGS_BOOKMARK_READ_FAILED_ERROR,
					cDescFailedToReadBookmarkError, null);
			}
		} catch (NumberFormatException e) {
			Log.e(TAG, "handleReadSingleCommand() failed: " + e);
			// Unlike the write helpers, a bad id here sends the error reply but does not rethrow.
			RespUtils.createSendError(resp, RespUtils.CODE_ID_GLOBAL_INVALID_PARAM_VALUE,
				"Invalid parameter value", null);
		} catch (JSONException e) {
			Log.e(TAG, "handleReadSingleCommand() failed: " + e);
			throw new IOException();
		} finally {
			// The cursor is closed on every path, including the error replies and the JSON
			// failure.
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	/**
	 * Sends the cached full list, building both lists first when the requested one is missing. The
	 * lock is held across the check, the rebuild and the send, so a concurrent clearCache cannot
	 * null the string in between. The reply is dated with the build time, the same value
	 * getLastModified returns.
	 */
	private void handleReadAllCommand(boolean isBookmarks, HandlerResponse resp) throws IOException{
		try {
			mLock.lock();
			if (isBookmarks) {
				if (getBookmarkListString() == null) {
					updateCache();
				}
				RespUtils.createSendMessage(resp, getBookmarkListString(),
						new Date(getBookmarkListDate()), null, 0);
			} else {

				if (getHistoryListString() == null) {
					updateCache();
				}
				RespUtils.createSendMessage(resp, getHistoryListString(),
						new Date(getHistoryListDate()), null, 0);
			}
		}finally {
			mLock.unlock();
		}

	}

	/**
	 * Rebuilds both lists even when only one was requested, stamps them with one shared time, and
	 * flags the bookmark entry in StatusHandler. The StatusHandler attribute must be present in
	 * the context for the setUpdate call.
	 */
	private void updateCache() {
		try {
			mLock.lock();
			setBookmarkListString(createBookmarkListString());
			setHistoryListString(createHistoryListString());
			// Truncates the time to whole seconds: 1234567 ms becomes 1234000, so both lists share
			// a second-aligned date.
			long initialValue = (DateTimeUtils.getCurrentTimeMs() / 1000) * 1000;
			setBookmarkListDate(initialValue);
			setHistoryListDate(initialValue);
			StatusHandler statusHandler = (StatusHandler)getHandlerContext().
					getAttribute("com.motorola.android.motophoneportal.handlers.StatusHandler");
			statusHandler.setUpdate(StatusHandler.BOOKMARK_IDX);
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * Drops both lists together, so the next read-all rebuilds both and getLastModified returns -1
	 * until then.
	 */
	private void clearCache() {
		try {
			mLock.lock();
			setBookmarkListString(null);
		    setBookmarkListDate(-1);
			setHistoryListString(null);
	        setHistoryListDate(-1);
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
	 * Builds the full-list JSON in the shape
	 * {"BookmarkReadAllResp":{"TotalCount":"2","BookmarkArray":[{"ID":...,"Title":...,"URL":...,"Created":...},...]}}.
	 * History uses HistoryReadAllResp with Date instead. Returns null if JSON building fails.
	 */
	private String createBookmarkHistoryListString(boolean isBookmarks) {
		String whereClause = "";
		String orderClause = "";
		String[] projectionArray;
		String readAllRespStr = "";
			
		if (isBookmarks) {
			projectionArray = BOOKMARKPROJECTION;
			whereClause = BOOKMARKWHERECLAUSE;
			orderClause = BOOKMARKORDERCLAUSE;
		    readAllRespStr = cBookmarkReadAllResp;
		} else {
			projectionArray = HISTORYPROJECTION;
			whereClause = HISTORYWHERECLAUSE;
			orderClause = HISTORYORDERCLAUSE;
			readAllRespStr = cHistoryReadAllResp;
		}

		// A null or empty cursor still yields an empty array with TotalCount 0.
		Cursor cursor = getContentResolver().query(android.provider.Browser.BOOKMARKS_URI, 
				projectionArray, whereClause, null, orderClause);
		String bookmarkListString = null;
		try {
			JSONObject jsObject = new JSONObject();
			JSONObject jsInnerObject = new JSONObject();
			jsObject.put(readAllRespStr, jsInnerObject);
			JSONArray jsArray = new JSONArray();
			int numberOfBookmarks = 0;

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int idColumn = cursor.getColumnIndex(COLUMN_ID);
					int titleColumn = cursor.getColumnIndex(COLUMN_TITLE);
					int urlColumn = cursor.getColumnIndex(COLUMN_URL);
					do {
						JSONObject jsArrayElement = new JSONObject();
						jsArray.put(jsArrayElement);
						jsArrayElement.put(cBookmarkId, cursor.getString(idColumn));
						jsArrayElement.put(cBookmarkTitle, cursor.getString(titleColumn));
						jsArrayElement.put(cBookmarkUrl, cursor.getString(urlColumn));
						if (isBookmarks) {
							int createColumn = cursor.getColumnIndex(COLUMN_CREATED);
							jsArrayElement.put(cBookmarkCreated, cursor.getLong(createColumn));
						} else {
							int dateColumn = cursor.getColumnIndex(COLUMN_DATE);
							jsArrayElement.put(cBookmarkDate, cursor.getLong(dateColumn));
						}
						numberOfBookmarks++;
					} while (cursor.moveToNext());
				}
			}

			// TotalCount is sent as a string here, unlike the numeric count in delete-all replies.
			jsInnerObject.put(cTotalCount, Integer.toString(numberOfBookmarks));
			jsInnerObject.put(cBookmarkArray, jsArray);
			bookmarkListString = jsObject.toString();
		} catch (JSONException e) {
			Log.e(TAG, "createBookmarkHistoryListString() failed: " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return bookmarkListString;
	}
	
   /**
    * Fetched from the handler context on each call rather than kept in a field.
    */
   private ContentResolver getContentResolver() {
      return (ContentResolver)getHandlerContext().getAttribute("contentResolver");
   }
	
}
