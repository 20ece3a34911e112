/*
 * Serves HTTP requests that list audio files from the media store as JSON, and that start or stop
 * playback by sending intents to MusicService. GET commands read three lists (external music,
 * internal ringtones, internal notifications) that are built from content resolver queries and
 * cached in fields, each with a timestamp truncated to whole seconds that getLastModified reports.
 * Content observers registered in init clear a cache when its media URI changes, so the next read
 * rebuilds it. POST commands only play or stop. A ReentrantLock keeps each check-rebuild-send
 * sequence apart from observer clears, while the synchronized accessors guard single field reads
 * and writes.
 */
package com.motorola.android.motophoneportal.handlers.music;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import com.motorola.android.motophoneportal.androidui.MusicService;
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
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as an HttpHandler: init and destroy bracket the observer registrations, and handleGet and
 * handlePost dispatch on the integer command id from the request.
 */
public class MusicHandler extends HttpHandler {

    static final private String TAG = "MusicHandler";
    static final private boolean LOCAL_LOGV = false;
    /**
     * The value of this parameter is passed to Uri.parse and sent as the intent data, so it is a
     * URI string rather than a plain file path.
     */
    private static final String PARAM_FILEPATH = "f";

    /**
     * Commands 0 to 3 are accepted only through GET, and 12 and 13 only through POST; each method
     * answers the other method's ids with a bad request.
     */
    static final private int COMMAND_READ_EXTERNAL_MUSIC_LIST = 0;
    static final private int COMMAND_READ_INTERNAL_RINGTONE_LIST = 1;
    static final private int COMMAND_READ_INTERNAL_NOTIFICATION_LIST = 2;
    static final private int COMMAND_READ_INTERNAL_AND_EXTERNAL_RINGTONE_LIST = 3;
    static final private int COMMAND_PLAY_MUSIC = 12;
    static final private int COMMAND_STOP_MUSIC = 13;

    static final private String COLUMN_ID = MediaStore.MediaColumns._ID;
    static final private String COLUMN_DATA = MediaStore.MediaColumns.DATA;
    static final private String COLUMN_TITLE = MediaStore.Audio.AudioColumns.TITLE;

    /**
     * Every row contributes these three columns to one JSON object; the id is also appended to the
     * query URI to build that object's Uri field.
     */
    static final private String[] DEFAULTAUDIOPROJECTION =
        {COLUMN_ID, COLUMN_DATA, COLUMN_TITLE};

    static final private String DEFAULTAUDIOORDERCLAUSE = COLUMN_TITLE + " ASC";

    /**
     * The where clauses filter on the media store's ringtone and notification flags, and their
     * argument arrays are null because the clauses contain no placeholders.
     */
    static final private String RINGTONEWHERECLAUSE =
        "IS_RINGTONE=1";

    static final private String NOTIFICATIONWHERECLAUSE =
        "IS_NOTIFICATION=1";

    static final private String RINGTONENOTIFICATIONWHERECLAUSE =
            "IS_RINGTONE=1 and IS_NOTIFICATION=1";

    /**
     * A null where clause applies no filter, so every audio row under the chosen URI is returned.
     */
    static final private String DEFAULTWHERECLAUSE = null;

    static final private String[] DEFAULTWHEREARGSCLAUSE = null;

    static final private String[] RINGTONEWHEREARGSCLAUSE =
        null;

    static final private String[] NOTIFICATIONWHEREARGSCLAUSE =
        null;

    static final private String[] RINGTONENOTIFICATIONWHEREARGSCLAUSE =
        null;

    static final private String cAudioReadExternalListResp = "AudioReadExternalListResp";
    static final private String cAudioReadInternalListResp = "AudioReadInternalListResp";
    static final private String cTotalCount = "TotalCount";
    static final private String cAudioFileArray = "AudioFileArray";
    static final private String cAudioFileId = "ID";
    static final private String cAudioFileData = "Data";
    static final private String cAudioFileTitle = "Title";
    static final private String cAudioFileUri = "Uri";

    /**
     * Error code sent when startService throws IllegalStateException during a play or stop
     * command.
     */
    static final private short CODE_ID_MEDIA_PLAYER_ILLEGAL_STATE_ERROR = -530;

    static final private String cDescMediaPlayerIllegalStateError = "Media Player is in an illegal state";

    static final private String cAudioPlayResp = "AudioPlayResp";
    static final private String cAudioStopResp = "AudioStopResp";
    private static final String cSuccessful = "Successful";

    static final private long serialVersionUID = 1L;

    /**
     * Handler taken from the handler context; both content observers are built with it, so their
     * onChange callbacks run on its thread.
     */
    private Handler mUpdateHandler;
    /**
     * Held across each read handler's null check, rebuild and send, and across every clear, so an
     * observer clear cannot land between building a list and sending it. It is reentrant because
     * the update methods lock it again while a read handler already holds it.
     */
    private ReentrantLock mLock = new ReentrantLock();
    /**
     * Each cached list is paired with a date field: a null list means the cache must be rebuilt,
     * and a date of -1 means no modification time is known. Both start in that state.
     */
    private JSONObject mExternalMusicList = null;
    private long mExternalMusicListDate = -1;
    private JSONObject mInternalRingtoneList = null;
    private long mInternalRingtoneListDate = -1;
    private JSONObject mInternalNotificationList = null;
    private long mInternalNotificationListDate = -1;
    private ContentObserver mExternalMusicObserver = null;
    private ContentObserver mInternalAudioObserver = null;

    /**
     * These accessors each lock the instance monitor for one field only; sequences that must stay
     * consistent across several fields also take mLock.
     */
    private synchronized void setExternalMusicList (JSONObject value) {
        mExternalMusicList = value;
    }

    private synchronized JSONObject getExternalMusicList () {
        return mExternalMusicList;
    }

    private synchronized void setInternalRingtoneList (JSONObject value) {
        mInternalRingtoneList = value;
    }

    private synchronized JSONObject getInternalRingtoneList () {
        return mInternalRingtoneList;
    }

    private synchronized void setInternalNotificationList (JSONObject value) {
        mInternalNotificationList = value;
    }

    private synchronized JSONObject getInternalNotificationList () {
        return mInternalNotificationList;
    }

    private synchronized void setExternalMusicListDate (long value) {
        mExternalMusicListDate = value;
    }

    private synchronized long getExternalMusicListDate () {
        return mExternalMusicListDate;
    }

    private synchronized void setInternalRingtoneListDate (long value) {
        mInternalRingtoneListDate = value;
    }

    private synchronized long getInternalRingtoneListDate () {
        return mInternalRingtoneListDate;
    }

    private synchronized void setInternalNotificationListDate (long value) {
        mInternalNotificationListDate = value;
    }

    private synchronized long getInternalNotificationListDate () {
        return mInternalNotificationListDate;
    }

    private synchronized void setExternalMusicObserver(ContentObserver value) {
        mExternalMusicObserver = value;
    }

    private synchronized ContentObserver getExternalMusicObserver () {
        return mExternalMusicObserver;
    }

    private synchronized void setInternalAudioObserver(ContentObserver value) {
        mInternalAudioObserver = value;
    }

    private synchronized ContentObserver getInternalAudioObserver () {
        return mInternalAudioObserver;
    }

    @Override
    public void init() {
        // The event handler, content resolver and, later, the application context and
        // StatusHandler are all fetched from context attributes under fixed keys.
        HandlerContext context = getHandlerContext();
        mUpdateHandler = (Handler) context.getAttribute("com.motorola.android.motophoneportal.Server.ServerEventHandler");
        ContentResolver cr = (ContentResolver) context.getAttribute("contentResolver");
        // With notifyForDescendants set to true, changes to individual item URIs under the
        // external audio URI also trigger this observer. Any exception thrown while clearing is
        // caught, so nothing escapes onChange.
        ContentObserver contentObserver = new ContentObserver(mUpdateHandler){
            @Override
            public void onChange(boolean selfChange){
                super.onChange(selfChange);
                try {
                    // NOTE that contentObserver is for EXTERNAL only
                    clearExternalMusicCache();
                } catch (Exception e) {
                }
            }
        };
        cr.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true,
                contentObserver);
        // Stored so that destroy can unregister the same instance.
        setExternalMusicObserver (contentObserver);

        // The variable is reused for the second observer. One internal-audio change clears both
        // the ringtone and the notification caches, because both come from the internal audio URI.
        contentObserver = new ContentObserver(mUpdateHandler){
            @Override
            public void onChange(boolean selfChange){
                super.onChange(selfChange);
                try {
                    // NOTE that contentObserver is for internal audio observer only
                    clearInternalAudioCache();
                } catch (Exception e) {
                }
            }
        };
        cr.registerContentObserver(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, true,
                contentObserver);
        setInternalAudioObserver (contentObserver);
    }

    @Override
    public void destroy() {
        HandlerContext context = getHandlerContext();
        // Unregisters the two observers that init stored, using the same resolver attribute that
        // init used.
        ContentResolver cr = (ContentResolver) context.getAttribute("contentResolver");
        cr.unregisterContentObserver(getExternalMusicObserver());
        cr.unregisterContentObserver(getInternalAudioObserver());
    }

    @Override
    protected long getLastModified(HandlerRequest request) {
        long lastModified = -1;
        String[] commandValue = request.getParameterValues("c");

        if (commandValue == null) {
            return lastModified;
        }

        if (commandValue.length > 1) {
            return lastModified;
        }

        // Rejects very long values before parsing, so an oversized parameter never reaches
        // Integer.parseInt.
        if (commandValue[0].length() > 8192) {
            return lastModified;
        }

        int commandId;
        try {
        	commandId = Integer.parseInt(commandValue[0]);
        } catch (NumberFormatException ex) {
        	return lastModified;
        }

        switch (commandId) {
        case COMMAND_READ_EXTERNAL_MUSIC_LIST:
            lastModified = getExternalMusicListDate();
            break;
        case COMMAND_READ_INTERNAL_RINGTONE_LIST:
            lastModified = getInternalRingtoneListDate();
            break;
        case COMMAND_READ_INTERNAL_NOTIFICATION_LIST:
            lastModified = getInternalNotificationListDate();
            break;
        case COMMAND_READ_INTERNAL_AND_EXTERNAL_RINGTONE_LIST:
        // The combined list merges two caches that each have their own date, so no single
        // modification time is reported.
        default:
            // can't determine which date to return
            lastModified = -1;
            break;
        }
        return lastModified;
    }

    /**
     * Only the play and stop commands run here; the list commands are refused with a bad request,
     * and any other id gets an unknown-command error.
     */
    @Override
    public void handlePost(HandlerRequest request, HandlerResponse response)
        throws HandlerException, IOException {

        // Validate the request
        if (!RequestValidationUtils.requestIsValid(request, response)) {
            return;
        }

        // A result of -1 means parsing failed, and this method returns without writing anything
        // further.
        int commandId = RequestValidationUtils.parseCommandId(request, response);
        if (commandId == -1) {
            return;
        }

        switch (commandId) {
        case COMMAND_PLAY_MUSIC:
            handlePlayMusicCommand(request, response);
            break;
        case COMMAND_STOP_MUSIC:
            handleStopMusicCommand(request, response);
            break;
        case COMMAND_READ_EXTERNAL_MUSIC_LIST:
        case COMMAND_READ_INTERNAL_RINGTONE_LIST:
        case COMMAND_READ_INTERNAL_NOTIFICATION_LIST:
        case COMMAND_READ_INTERNAL_AND_EXTERNAL_RINGTONE_LIST:
            response.sendError(HandlerResponse.RESP_BAD_REQUEST);
            break;
        default:
            RespUtils.createSendError(response, RespUtils.CODE_ID_GLOBAL_UNKNOWN_CMD,
            		"Unknown command", null);
            break;
        }
    }

    /**
     * Mirror image of handlePost: the four list commands are served, play and stop get a bad
     * request, and unknown ids get an error.
     */
    @Override
    public void handleGet(HandlerRequest request, HandlerResponse response)
        throws HandlerException, IOException {

        // Validate the request
        if (!RequestValidationUtils.requestIsValid(request, response)) {
            return;
        }

        int commandId = RequestValidationUtils.parseCommandId(request, response);
        if (commandId == -1) {
            return;
        }

        switch (commandId) {
        case COMMAND_READ_EXTERNAL_MUSIC_LIST:
            handleReadExternalMusicListCommand(request, response);
            break;
        case COMMAND_READ_INTERNAL_RINGTONE_LIST:
            handleReadInternalRingtoneListCommand(request, response);
            break;
        case COMMAND_READ_INTERNAL_AND_EXTERNAL_RINGTONE_LIST:
            handleReadIntrAndExtrRingtoneListCommand(request, response);
            break;
        case COMMAND_READ_INTERNAL_NOTIFICATION_LIST:
            handleReadInternalNotificationListCommand(request, response);
            break;
        case COMMAND_PLAY_MUSIC:
        case COMMAND_STOP_MUSIC:
            response.sendError(HandlerResponse.RESP_BAD_REQUEST);
            break;
        default:
            RespUtils.createSendError(response, RespUtils.CODE_ID_GLOBAL_UNKNOWN_CMD,
                    "Unknown command", null);
            break;
        }
    }

    /**
     * Rebuilds the external list and stamps it with the current time truncated to whole seconds,
     * for example 1234567 ms becomes 1234000, which matches the second resolution of HTTP date
     * headers. It then flags the music entry in StatusHandler as updated.
     */
    private void updateExternalMusicCache() {
        try {
            mLock.lock();
            setExternalMusicList (createExternalMusicListString());
            long currentDate = DateTimeUtils.getCurrentTimeMs()/1000 * 1000; // truncate ms
            setExternalMusicListDate (currentDate);
            StatusHandler sh = (StatusHandler)getHandlerContext().getAttribute(
                    "com.motorola.android.motophoneportal.handlers.StatusHandler");
            sh.setUpdate(StatusHandler.MUSIC_IDX);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Rebuilds both internal lists together and gives them one shared timestamp, because a single
     * observer invalidates both of them.
     */
    private void updateInternalAudioCache() {
        try {
            mLock.lock();
            setInternalRingtoneList (createInternalRingtoneListString());
            setInternalNotificationList (createInternalNotificationListString());
            long currentDate = DateTimeUtils.getCurrentTimeMs()/1000 * 1000; // truncate ms
            setInternalRingtoneListDate (currentDate);
            setInternalNotificationListDate (currentDate);
            StatusHandler sh = (StatusHandler)getHandlerContext().getAttribute(
                    "com.motorola.android.motophoneportal.handlers.StatusHandler");
            sh.setUpdate(StatusHandler.MUSIC_IDX);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Resets the list to null and the date to -1, so the next external read rebuilds the list and
     * getLastModified reports -1 until then.
     */
    private void clearExternalMusicCache() {
        try {
            mLock.lock();
            setExternalMusicList (null);
            setExternalMusicListDate (-1);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Clears the ringtone and notification caches together, matching how updateInternalAudioCache
     * rebuilds them.
     */
    private void clearInternalAudioCache() {
        try {
            mLock.lock();
            setInternalRingtoneList (null);
            setInternalRingtoneListDate (-1);
            setInternalNotificationList (null);
            setInternalNotificationListDate (-1);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * External music uses neither flag, so the query has no filter and returns all external audio.
     */
    private JSONObject createExternalMusicListString() {
        return createMusicListString(true, false, false);
    }

    private JSONObject createInternalRingtoneListString() {
        return createMusicListString(false, true, false);
    }

    private JSONObject createInternalNotificationListString() {
        return createMusicListString(false, false, true);
    }

    /**
     * Chooses the external or internal URI and a where clause from the flags: both flags select
     * the combined clause, one flag selects its own clause, and neither leaves the query
     * unfiltered. The result has the form {name: {"TotalCount": "n", "AudioFileArray": [{ID,
     * Title, Data, Uri}, ...]}}, and the method returns null if JSON building throws.
     */
    private JSONObject createMusicListString(boolean isExternal,
            boolean isRingtone, boolean isNotification) {
        Uri uri;
        if (isExternal) {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else {  // is internal
            uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        }
        String[] projection = DEFAULTAUDIOPROJECTION;
        String sortOrder = DEFAULTAUDIOORDERCLAUSE;
        String whereClause = DEFAULTWHERECLAUSE;
        String[] whereArgsClause = DEFAULTWHEREARGSCLAUSE;
        if (isRingtone && isNotification) {
            whereClause = RINGTONENOTIFICATIONWHERECLAUSE;
            whereArgsClause = RINGTONENOTIFICATIONWHEREARGSCLAUSE;
        } else if (isRingtone) {
            whereClause = RINGTONEWHERECLAUSE;
            whereArgsClause = RINGTONEWHEREARGSCLAUSE;
        } else if (isNotification) {
            whereClause = NOTIFICATIONWHERECLAUSE;
            whereArgsClause = NOTIFICATIONWHEREARGSCLAUSE;
        }
        HandlerContext context = getHandlerContext();
        ContentResolver cr = (ContentResolver) context.getAttribute("contentResolver");
        // The query may return a null cursor; in that case the response still carries an empty
        // array and a TotalCount of "0".
        Cursor c = cr.query(uri, projection, whereClause,
                whereArgsClause, sortOrder);

        JSONObject audioListResp;
        try {
            audioListResp = new JSONObject();

            JSONObject audioRespObj = new JSONObject();
            // Internal ringtone and internal notification lists share one response name and are
            // distinguished only by the command that requested them.
            String responseName = cAudioReadExternalListResp;
            if (!isExternal) {
                responseName = cAudioReadInternalListResp;
            }
            audioListResp.put(responseName, audioRespObj);

            JSONArray audioFileArray = new JSONArray();

            int totalCount = 0;
            if (c != null) {
                // Column indexes are looked up once, outside the row loop.
                int colidxid = c.getColumnIndex(COLUMN_ID);
                int colidxtitle = c.getColumnIndex(COLUMN_TITLE);
                int colidxdata = c.getColumnIndex(COLUMN_DATA);
                if (c.moveToFirst()) {
                    do {
                        JSONObject audioFileObj = new JSONObject();
                        // The object is added to the array before its fields are set; the array
                        // holds a reference to it, so the fields set afterwards still appear in
                        // the output.
                        audioFileArray.put(audioFileObj);
                        String sid = c.getString(colidxid);
                        audioFileObj.put(cAudioFileId, sid);
                        audioFileObj.put(cAudioFileTitle, c.getString(colidxtitle));
                        audioFileObj.put(cAudioFileData, c.getString(colidxdata));
                        // Appends the row id to the query URI; for example, id "42" on the
                        // external URI gives that URI followed by "/42".
                        audioFileObj.put(cAudioFileUri,
                                ContentUris.withAppendedId(uri, Long.valueOf(sid)).toString());
                        totalCount++;
                    } while (c.moveToNext());
                }
            }
            // The count is stored as a string, for example "3" for three rows.
            audioRespObj.put(cTotalCount, Integer.toString(totalCount));
            audioRespObj.put(cAudioFileArray, audioFileArray);
        } catch (JSONException e) {
            // This should not happen.
            Log.e(TAG, "createMusicListString() failed: "+e);
            return null;
        } finally  {
            // Closing here covers the normal return and the JSONException path alike.
            if (c != null) c.close();
        }
        return audioListResp;
    }

    /**
     * Rebuilds on a cache miss and then sends the cached JSON text with its date while still
     * holding mLock, so the list and the date sent always come from the same rebuild.
     */
    private void handleReadExternalMusicListCommand(HandlerRequest request,
            HandlerResponse response) throws IOException {
        try {
            mLock.lock();
            if (getExternalMusicList() == null) {
                updateExternalMusicCache ();
            }
            RespUtils.createSendMessage(response, getExternalMusicList().toString(),
                    new Date(getExternalMusicListDate()), null, 0);
        } finally {
            mLock.unlock();
        }
    }

    private void handleReadInternalRingtoneListCommand(HandlerRequest request,
            HandlerResponse response) throws IOException {
        try {
            mLock.lock();
            if (getInternalRingtoneList() == null) {
                updateInternalAudioCache();
            }
            RespUtils.createSendMessage(response, getInternalRingtoneList().toString(),
                    new Date(getInternalRingtoneListDate()), null, 0);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Makes sure both the internal ringtone and external music caches are filled, then nests them
     * as {"AudioReadIntrAndExtrListResp": {"Intr": ..., "Extr": ...}}. Each nested value keeps its
     * own response-name wrapper. The date sent is the internal ringtone date only.
     */
    private void handleReadIntrAndExtrRingtoneListCommand(HandlerRequest request,
            HandlerResponse response) throws IOException {
        try {
            mLock.lock();
            if (getInternalRingtoneList() == null) {
                updateInternalAudioCache();
            }
            if (getExternalMusicList() == null) {
                updateExternalMusicCache();
            }
            JSONObject respObj = new JSONObject();
            JSONObject cmdObj = new JSONObject();
            respObj.put("AudioReadIntrAndExtrListResp", cmdObj);
            cmdObj.put("Intr", getInternalRingtoneList());
            cmdObj.put("Extr", getExternalMusicList());
            RespUtils.createSendMessage(response, respObj.toString(),
                    new Date(getInternalRingtoneListDate()), null, 0);
        }
        catch (JSONException e) {
                // This should not happen.
                Log.e(TAG, "createMusicListString() failed: "+e);
        }
        finally  {
                mLock.unlock();
        }
    }

    /**
     * Same pattern as the ringtone read; a miss rebuilds both internal lists, because
     * updateInternalAudioCache always refreshes them together.
     */
    private void handleReadInternalNotificationListCommand(HandlerRequest request,
            HandlerResponse response) throws IOException {
        try {
            mLock.lock();
            if (getInternalNotificationList() == null) {
                updateInternalAudioCache();
            }
            RespUtils.createSendMessage(response, getInternalNotificationList().toString(),
                    new Date (getInternalNotificationListDate()), null, 0);
        } finally {
            mLock.unlock();
        }
    }

    private void handlePlayMusicCommand(HandlerRequest request, HandlerResponse response)
            throws IOException {

        // Only the first value of the parameter is used, after requiredParameterIsValid has
        // accepted the array.
        String[] filePathValue = request.getParameterValues(PARAM_FILEPATH);

        if (!RequestValidationUtils.requiredParameterIsValid(filePathValue, response)) {
            return;
        }
        String uri = filePathValue[0];

        HandlerContext context = getHandlerContext();
        try {
            android.content.Context appContext =
                (android.content.Context) context.getAttribute("applicationContext");
            // startService only queues the request, so the "Successful" reply means the start
            // intent was sent, not that playback has begun.
            appContext.startService(new Intent (appContext, MusicService.class)
                        .setData(Uri.parse(uri))
                        .setAction("com.motorola.PersonalPortal.intent.action.START_MUSIC_PLAYBACK"));
            String responseStr = cSuccessful;
            JSONObject responseObj = new JSONObject();
            responseObj.put(cAudioPlayResp, responseStr);
            RespUtils.createSendResp(response, responseObj, null, null, 0);
        }
        catch (IllegalStateException e)
        {
            RespUtils.createSendError(response, CODE_ID_MEDIA_PLAYER_ILLEGAL_STATE_ERROR,
                cDescMediaPlayerIllegalStateError, null);
        }
        catch (JSONException e) {
            Log.e(TAG, "handlePlayMusicCommand() failed: "+e);
            throw new IOException();
        }
    }

    /**
     * Takes no parameters; it sends the stop action with no data URI and replies {"AudioStopResp":
     * "Successful"}.
     */
    private void handleStopMusicCommand(HandlerRequest request, HandlerResponse response)
            throws IOException {

        HandlerContext context = getHandlerContext();
        try {
            android.content.Context appContext =
                (android.content.Context) context.getAttribute("applicationContext");
            appContext.startService(new Intent (appContext, MusicService.class)
                        .setAction("com.motorola.PersonalPortal.intent.action.STOP_MUSIC_PLAYBACK"));
            String responseStr = cSuccessful;
            JSONObject responseObj = new JSONObject();
            responseObj.put(cAudioStopResp, responseStr);
            RespUtils.createSendResp(response, responseObj, null, null, 0);
         }
        catch (IllegalStateException e)
        {
            RespUtils.createSendError(response, CODE_ID_MEDIA_PLAYER_ILLEGAL_STATE_ERROR,
                cDescMediaPlayerIllegalStateError, null);
        }

        catch (JSONException e) {
            Log.e(TAG, "handleStopMusicCommand() failed: "+e);
            throw new IOException();
        }
    }
}
