/*
 * Serves audio-file lists from the media provider as cached JSON strings and starts or stops
 * playback by sending intents to MusicService. GET handles the three list commands and POST
 * handles play and stop; each method rejects the other's commands with a 400 error. Each list is
 * built lazily on first read and then kept with a seconds-truncated timestamp, which
 * getLastModified reports for conditional requests. Two content observers, created in init and
 * removed in destroy, clear the external and internal caches on media changes, so the next read
 * rebuilds them. One reentrant lock guards every cached string and timestamp.
 */
package com.motorola.android.motophoneportal.servlets.music;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import com.motorola.android.motophoneportal.androidui.MusicService;
import com.motorola.android.motophoneportal.servlets.status.StatusServlet;
import com.motorola.android.motophoneportal.servlets.utility.DateTimeUtils;
import com.motorola.android.motophoneportal.servlets.utility.RequestValidationUtils;
import com.motorola.android.motophoneportal.servlets.utility.RespUtils;
import com.motorola.android.motophoneportal.utility.Log;

import java.io.IOException;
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

public class MusicServlet extends HttpServlet
{
	private static final String TAG = "MusicServlet";
	private static final boolean LOCAL_LOGV = false;

	/**
	 * The serial version used for object Serialization.
	 */
	private static final long serialVersionUID = 1L;
    
    /**
     * JSON keys of the audio list response.
     */
    private static final String cAudioFileArray = "AudioFileArray";    
    /**
     * Keys of each entry in the audio array: the row id, title, file path and full content URI of
     * the item.
     */
    private static final String cAudioFileId ="ID";
	private static final String cAudioFileTitle = "Title";
	private static final String cAudioFileData = "Data";
	private static final String cAudioFileUri = "Uri";
	private static final String cTotalCount = "TotalCount";
	/**
	 * Root keys of the list response; which one is used depends only on whether the external or
	 * the internal volume was queried.
	 */
	private static final String cAudioReadExternalListResp = "AudioReadExternalListResp";
	private static final String cAudioReadInternalListResp = "AudioReadInternalListResp";
	/**
     * The command IDs.
     */
    private static final int COMMAND_READ_EXTERNAL_MUSIC_LIST = 0;
    /**
     * Values of the "c" request parameter; ids 0 to 2 read lists via GET, 12 and 13 control
     * playback via POST.
     */
    private static final int COMMAND_READ_INTERNAL_RINGTONE_LIST = 1;
    private static final int COMMAND_READ_INTERNAL_NOTIFICATION_LIST = 2;
	
    /**
     * The order clause and the selection clauses of reading audio files.
     */
    private static final String DEFAULTAUDIOORDERCLAUSE = "title ASC";
    /**
     * Raw SQL selections on the media columns; each has no placeholders, so the matching argument
     * arrays below stay null.
     */
    private static final String RINGTONEWHERECLAUSE = "IS_RINGTONE=1";
    private static final String NOTIFICATIONWHERECLAUSE = "IS_NOTIFICATION=1";
    private static final String RINGTONENOTIFICATIONWHERECLAUSE = "IS_RINGTONE=1 and IS_NOTIFICATION=1";

    /**
     * Only the id, path and title columns are fetched, which is all createMusicListString writes
     * into each JSON entry.
     */
    private static final String DEFAULTAUDIOPROJECTION[] = new String[] {
    	MediaStore.Audio.Media._ID,
    	MediaStore.Audio.Media.DATA,
    	MediaStore.Audio.Media.TITLE,
    	};
    /**
     * A null selection and null argument array make the query return every row of the chosen
     * volume, which is how the external music list is read.
     */
    private static final String DEFAULTWHERECLAUSE = null;
    private static final String DEFAULTWHEREARGSCLAUSE[] = null;
    private static final String RINGTONEWHEREARGSCLAUSE[] = null;
    private static final String NOTIFICATIONWHEREARGSCLAUSE[] = null;
    private static final String RINGTONENOTIFICATIONWHEREARGSCLAUSE[] = null;
    
    private static final String COLUMN_ID = MediaStore.Audio.Media._ID;
    private static final String COLUMN_DATA = MediaStore.Audio.Media.DATA;
    private static final String COLUMN_TITLE = MediaStore.Audio.Media.TITLE;
    
    /**
     * Name of the request parameter carrying the path or URI string of the track to play.
     */
    private static final String PARAM_FILEPATH = "f";
    
    private static final int COMMAND_PLAY_MUSIC = 12;
    private static final int COMMAND_STOP_MUSIC = 13;
    private static final String cAudioPlayResp = "AudioPlayResp";
    private static final String cAudioStopResp = "AudioStopResp";
    
    private static final String cSuccessful = "Successful";
    
    /**
     * Value for attribution <code>IllegalStateException</code> of
     * MediaPlay. It means Media Player is in an illegal state.
     */
    private static final String cDescMediaPlayerIllegalStateError = "Media Player is in an illegal state";
    /**
     * Error code sent with the illegal-state description when starting or stopping the music
     * service throws IllegalStateException.
     */
    private static final short CODE_ID_MEDIA_PLAYER_ILLEGAL_STATE_ERROR = -530;
    
    /**
     * Lock object to protect the access to the cached list data
     */
    private ReentrantLock mLock = new ReentrantLock();

    /**
     * The internal JSON representation of the external music.
     */
    private String mExternalMusicListString = null;
    
    /**
     * The time when the external music list cache is last updated.
     */
    private long mExternalMusicListDate = -1;

    /**
     * The internal JSON representation of the internal audio files of ringtone and notification
     */
    private String mInternalRingtoneListString = null;
    /**
     * Built together with the ringtone list by updateInternalAudioCache, so both strings are null
     * or both are set after each update or clear.
     */
    private String mInternalNotificationListString = null;
    
    /**
     * The time when the internal ringtone or notification list cache is last updated.
     */
    private long mInternalRingtoneListDate = -1;
    /**
     * -1 means no cached list; getLastModified passes it on unchanged, which servlet containers
     * treat as an unknown modification time.
     */
    private long mInternalNotificationListDate = -1;
    
    /**
     * Kept so destroy can unregister the same observer instances that init registered.
     */
    private ContentObserver mExternalMusicObserver = null;
    private ContentObserver mInternalAudioObserver = null;
    
	/**
	 * Server event handler taken from the servlet context; both observers are built with it, so
	 * their onChange callbacks are posted to that handler's thread.
	 */
	private Handler mUpdateHandler;

	@Override
	public void init()
	{
		// The handler and the content resolver are both read from servlet-context attributes, so
		// the server must store them before this servlet initialises.
		ServletContext context = getServletContext();
		mUpdateHandler = (Handler)context.getAttribute("com.motorola.android.motophoneportal.Server.ServerEventHandler");
		ContentResolver resolver = (ContentResolver)context.getAttribute("contentResolver");
        
        // On any external media change the cached music list is dropped rather than rebuilt; the
        // next read command pays the cost of the query.
        mExternalMusicObserver = new ContentObserver(mUpdateHandler) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                
                try {
                	// Exceptions are swallowed so a failure here never propagates out of the
                	// observer callback.
                	clearExternalMusicCache();
                } catch (Exception e) {
                }
            }
        };

        /**
         * Register external music change observer.
         */
        resolver.registerContentObserver(
        		MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
        		true, 
        		mExternalMusicObserver);
        
        // Internal-volume changes drop both the ringtone and the notification caches at once,
        // because both lists come from that one volume.
        mInternalAudioObserver = new ContentObserver(mUpdateHandler) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                
                try {
                	clearInternalAudioCache();
                } catch (Exception e) {
                }
            }
        };

        /**
         * Register internal audio change observer.
         */
        resolver.registerContentObserver(
        		MediaStore.Audio.Media.INTERNAL_CONTENT_URI, 
        		true, 
        		mInternalAudioObserver);
    }
	
	@Override
	public void destroy()
	{
		// Looks up the resolver again from the context attribute, since init keeps it only in a
		// local variable.
		ContentResolver resolver = (ContentResolver)getServletContext().getAttribute("contentResolver");
		
		resolver.unregisterContentObserver(mExternalMusicObserver);
		resolver.unregisterContentObserver(mInternalAudioObserver);
	}

	/**
     * @see HttpServlet#getLastModified(HttpServletRequest)
     */
	@Override
    protected long getLastModified(HttpServletRequest req)
    {
    	// Parameter "c" carries the command id; only a single numeric value can select a cache
    	// timestamp.
    	String action[] = req.getParameterValues("c");
 
		// Missing, repeated, non-numeric or unknown commands, including play and stop, all fall
		// through to -1, so no conditional-GET shortcut is offered for them.
		long dateModified = -1;

		if (action == null){
			
		} else if (action.length > 1 ) {

		} else {
			int actionValue;
			try {
				actionValue = Integer.parseInt(action[0]);
			} catch (NumberFormatException e) {
				// A non-numeric value such as "c=abc" returns -1 here instead of letting the parse
				// failure escape.
				return dateModified;
			}

			switch (actionValue) {
			case COMMAND_READ_EXTERNAL_MUSIC_LIST:
				// If an observer has cleared the cache, this is -1 and the container must run
				// doGet, which rebuilds the list.
				dateModified = mExternalMusicListDate;
				break;
			case COMMAND_READ_INTERNAL_RINGTONE_LIST:
				dateModified = mInternalRingtoneListDate;
				break;
			case COMMAND_READ_INTERNAL_NOTIFICATION_LIST:
				dateModified = mInternalNotificationListDate;
				break;
			default:
				break;
			}
		}

		return dateModified;
    }

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			            throws ServletException, IOException
	{
		if (!RequestValidationUtils.requestIsValid(req, resp))
			return;

		// A result of -1 ends handling here without any further response from this servlet.
		int command = RequestValidationUtils.parseCommandId(req, resp);
		if (command == -1) {
			return;
		}

		switch (command) {
		case COMMAND_READ_EXTERNAL_MUSIC_LIST:
		case COMMAND_READ_INTERNAL_RINGTONE_LIST:
		case COMMAND_READ_INTERNAL_NOTIFICATION_LIST:
			// List reads are only served over GET, so asking for them by POST is answered with
			// 400.
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
			break;
		case COMMAND_PLAY_MUSIC:
			handlePlayMusicCommand(req, resp);
			break;
		case COMMAND_STOP_MUSIC:
			handleStopMusicCommand(req, resp);
			break;
		default:
			// Any other id, for example c=7, gets the shared unknown-command error instead of an
			// HTTP status.
			RespUtils.createSendError(resp, RespUtils.CODE_ID_GLOBAL_UNKNOWN_CMD, "Unknown command", null);
			break;
		}
	}
	
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException
    {
        if (!RequestValidationUtils.requestIsValid(req, resp))
        	return;

        int command = RequestValidationUtils.parseCommandId(req, resp);
        if (command == -1) {
            return;
        }

        switch (command) {
        case COMMAND_READ_EXTERNAL_MUSIC_LIST:
			handleReadExternalMusicListCommand(req, resp);
            break;
        case COMMAND_READ_INTERNAL_RINGTONE_LIST:
        	handleReadInternalRingtoneListCommand(req, resp);
            break;
        case COMMAND_READ_INTERNAL_NOTIFICATION_LIST:
        	handleReadInternalNotificationListCommand(req, resp);
        	break;
        case COMMAND_PLAY_MUSIC:
        case COMMAND_STOP_MUSIC:      
        	// Play and stop change playback state, so they are only accepted over POST.
        	resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
        	break;
        default:
        	RespUtils.createSendError(resp, RespUtils.CODE_ID_GLOBAL_UNKNOWN_CMD, "Unknown command", null);
            break;
        }
    }
    
    /**
     * Update the cache for external music data, which is stored in string
     * format, and notify the status servlet.
     */
    private void updateExternalMusicCache() {
        try {
            // Callers already hold this lock while reading; the lock is reentrant, so acquiring it
            // again here succeeds without blocking.
            mLock.lock();
            long mills;

            // Runs the provider query while holding the lock, so concurrent readers wait for the
            // fresh string rather than seeing null.
            mExternalMusicListString = createExternalMusicListString();
            // current time truncated to whole seconds
            mills = DateTimeUtils.getCurrentTimeMs() / 1000L * 1000L;
            // Dividing and multiplying by 1000 drops the milliseconds, e.g. 1234567 becomes
            // 1234000, matching the whole-second precision of HTTP date headers used for
            // If-Modified-Since.
            mExternalMusicListDate = mills;

        	StatusServlet statusServlet = (StatusServlet)getServletContext().getAttribute("com.motorola.android.motophoneportal.servlets.StatusServlet");
       		// Signals the status servlet that music data changed, using the same index for both
       		// external and internal updates.
       		statusServlet.setUpdate(StatusServlet.MUSIC_IDX);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Update the cache for internal audio files data of ringtones and notifications,
     * and notify the status servlet.
     */
    private void updateInternalAudioCache() {
        try {
            mLock.lock();
            long mills;
            // Both internal lists are rebuilt together and get the same timestamp, so a ringtone
            // read also refreshes the notification list.
            mInternalRingtoneListString = createInternalRingtoneListString();
            mInternalNotificationListString = createInternalNotificationListString();
            // current time truncated to whole seconds
            mills = DateTimeUtils.getCurrentTimeMs() / 1000L * 1000L;
            mInternalRingtoneListDate = mills;
            mInternalNotificationListDate = mills;
            
        	StatusServlet statusServlet = (StatusServlet)getServletContext().getAttribute("com.motorola.android.motophoneportal.servlets.StatusServlet");
       		statusServlet.setUpdate(StatusServlet.MUSIC_IDX);
        } finally {
            mLock.unlock();
        }
    }
    
    private void clearExternalMusicCache() {
        try {
            mLock.lock();

            // Clearing to null and -1 is what makes the next read rebuild the list and makes
            // getLastModified report an unknown time.
            mExternalMusicListString = null;
            mExternalMusicListDate = -1;
           
         } finally {
            mLock.unlock();
        }
    }

    private void clearInternalAudioCache() {
        try {
            mLock.lock();

            mInternalRingtoneListString = null;
            mInternalRingtoneListDate = -1;
            mInternalNotificationListString = null;
            mInternalNotificationListDate = -1;
           
         } finally {
            mLock.unlock();
        }
    }

	private String createExternalMusicListString() {
        // The three boolean flags choose the volume and the selection clause; exactly one flag is
        // set by each wrapper.
        return createMusicListString(true, false, false);
    }
	
	private String createInternalRingtoneListString() {
        return createMusicListString(false, true, false);
    }
	
	private String createInternalNotificationListString() {
        return createMusicListString(false, false, true);
    }
	
	/**
	 * Queries the chosen volume, sorted by title, and serialises every row as {resp: {TotalCount,
	 * AudioFileArray: [{ID, Title, Data, Uri}]}}. Returns null if JSON building fails.
	 */
	private String createMusicListString(boolean isExternal, boolean isRingTone, boolean isNotification) {
		Uri contentUri;
        if (isExternal) {
        	contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else {
        	contentUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        }
        String orderBy = DEFAULTAUDIOORDERCLAUSE;
        String projection[] = DEFAULTAUDIOPROJECTION;
        String whereClause = DEFAULTWHERECLAUSE;
        String whereArgsClause[] = DEFAULTWHEREARGSCLAUSE;
        // Both flags together select rows that are ringtones and notifications; neither flag
        // leaves the null selection that returns every row.
        if (isRingTone && isNotification) {
        	whereClause = RINGTONENOTIFICATIONWHERECLAUSE;
        	whereArgsClause = RINGTONENOTIFICATIONWHEREARGSCLAUSE;
        } else if (isRingTone)  {
        	whereClause = RINGTONEWHERECLAUSE;
        	whereArgsClause = RINGTONEWHEREARGSCLAUSE;
        } else if (isNotification) {
        	whereClause = NOTIFICATIONWHERECLAUSE;
        	whereArgsClause = NOTIFICATIONWHEREARGSCLAUSE;
        } 
        
        String audioListString = null;    

        ServletContext context = getServletContext();
    	ContentResolver resolver = (ContentResolver)context.getAttribute("contentResolver");
    	Cursor c = null;
        
    	try
    	{
    		c = resolver.query(contentUri, projection, 
    				whereClause, whereArgsClause, orderBy);
    	
    		JSONObject rootObj = new JSONObject();
	        JSONObject bodyObj = new JSONObject();
	        JSONArray audioList = new JSONArray();
	        String resp = null; 
	        if (isExternal) {
	        	resp = cAudioReadExternalListResp;
	        } else {
	        	resp = cAudioReadInternalListResp;
	        }
	        rootObj.put(resp, bodyObj);
	        
	        int totalCount = 0;
	        // With a null cursor the response still has a TotalCount of "0" and an empty array.
	        if (c != null)
	        {	

	        	int ColId = c.getColumnIndex(COLUMN_ID);
	        	int ColSubject = c.getColumnIndex(COLUMN_TITLE);
	        	int ColData = c.getColumnIndex(COLUMN_DATA);
   
	           	// The count increments in the update clause, once per row: with three rows it
	           	// reaches 3 when the third moveToNext returns false; an empty cursor leaves it at
	           	// 0.
	           	for (boolean more = c.moveToFirst(); more; more = c.moveToNext(), totalCount++ )
	        	{
	           		JSONObject audioObj = new JSONObject();
	           		// The entry object is added to the array before it is filled; later puts still
	           		// appear because the array holds the same object.
	           		audioList.put(audioObj);

	           		String recordId = c.getString(ColId);

	           		audioObj.put(cAudioFileId, recordId);
	           		audioObj.put(cAudioFileTitle, c.getString(ColSubject));
	           		audioObj.put(cAudioFileData, c.getString(ColData));
	           		// Builds the item URI by appending the numeric row id to the volume URI, e.g.
	           		// id "42" gives the volume URI followed by "/42".
	           		audioObj.put(cAudioFileUri, ContentUris.withAppendedId(contentUri, Long.valueOf(recordId)).toString());
	           		
	        	}
	        }

	        // TotalCount is written as a string, not a JSON number.
	        bodyObj.put(cTotalCount, Integer.toString(totalCount));
	        bodyObj.put(cAudioFileArray, audioList);
	        audioListString = rootObj.toString();
    	}
		 catch (JSONException je)
	        {
	            Log.e(TAG,"createMusicListString() failed: " + je);
	        } finally {
	        	// The cursor is closed in finally so a JSON failure midway does not leave it open.
	        	if (c != null) {
	        		c.close();
	        	}
	        }
        return audioListString;
    }	
	   
	private void handleReadExternalMusicListCommand(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        try {
            mLock.lock();
            // A null string means never built or cleared by the observer; the rebuild and the send
            // both run under the same lock, so the timestamp sent matches the string.
            if (mExternalMusicListString == null) {
                updateExternalMusicCache();
            }
            // The cache timestamp is passed as the response date, the same value getLastModified
            // returns for this command.
            RespUtils.createSendMessage(resp, mExternalMusicListString, new Date(mExternalMusicListDate), null, 0);
        } finally {
            mLock.unlock();
        }
    }
	
	private void handleReadInternalRingtoneListCommand(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        try {
            mLock.lock();
            if (mInternalRingtoneListString == null) {
                updateInternalAudioCache();
            }
            // If the internal cache was null, updateInternalAudioCache has just rebuilt both
            // internal lists before this send.
            RespUtils.createSendMessage(resp, mInternalRingtoneListString, new Date(mInternalRingtoneListDate), null, 0);
        } finally {
            mLock.unlock();
        }
    }
	
	private void handleReadInternalNotificationListCommand(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        try {
            mLock.lock();
            if (mInternalNotificationListString == null) {
                updateInternalAudioCache();
            }
            RespUtils.createSendMessage(resp, mInternalNotificationListString, new Date(mInternalNotificationListDate), null, 0);
        } finally {
            mLock.unlock();
        }
    }

	private void handlePlayMusicCommand(HttpServletRequest req,
			HttpServletResponse resp) throws IOException
	{
		// Only the first "f" value is used; requiredParameterIsValid is expected to have sent an
		// error and returned false when it is missing.
		String[] pathValue = req.getParameterValues(PARAM_FILEPATH);

		if (!RequestValidationUtils.requiredParameterIsValid(pathValue, resp))
			return;

		String mFilepath = pathValue[0];

		// Play music
		String resCode;
		try
		{
			Context ctx = (Context) getServletContext().getAttribute(
					"applicationContext");

			// The path string becomes the intent data URI and the start action tells MusicService
			// to begin playback; success is reported as soon as startService returns.
			ctx.startService(new Intent(ctx, MusicService.class)
					.setData(Uri.parse(mFilepath))
					.setAction("com.motorola.PersonalPortal.intent.action.START_MUSIC_PLAYBACK"));
			
			resCode = cSuccessful;
			
			JSONObject root = new JSONObject();
			// The reply is {"AudioPlayResp": "Successful"}.
			root.put(cAudioPlayResp, resCode);
			RespUtils.createSendResp(resp, root, null, null, 0);

		} catch (IllegalStateException ise)
		{
			// Send error message if MediaPlayer state is illegal.
			RespUtils.createSendError(resp, CODE_ID_MEDIA_PLAYER_ILLEGAL_STATE_ERROR,
                    cDescMediaPlayerIllegalStateError, null);

		} catch (JSONException je)
		{
			Log.e(TAG, "handlePlayMusicCommand() failed: " + je);
			// A JSON failure is logged and turned into a bare IOException, which leaves the error
			// response to the container.
			throw new IOException();
		}
	}

	private void handleStopMusicCommand(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		String resCode;
		try
		{
			Context ctx = (Context) getServletContext().getAttribute(
					"applicationContext");

			// The stop intent carries no data; only the action tells MusicService to halt
			// playback.
			ctx.startService(new Intent(ctx, MusicService.class)
					.setAction("com.motorola.PersonalPortal.intent.action.STOP_MUSIC_PLAYBACK"));
			
			resCode = cSuccessful;

			JSONObject root = new JSONObject();
			root.put(cAudioStopResp, resCode);
			// The reply is {"AudioStopResp": "Successful"}.
			RespUtils.createSendResp(resp, root, null, null, 0);

		} catch (IllegalStateException ise)
		{
			// Send error message if MediaPlayer state is illegal.
			RespUtils.createSendError(resp, CODE_ID_MEDIA_PLAYER_ILLEGAL_STATE_ERROR,
                    cDescMediaPlayerIllegalStateError, null);
		} catch (JSONException je)
		{
			// As with play, a JSON failure is logged and rethrown as an IOException with no
			// message.
			Log.e(TAG, "handleStopMusicCommand() failed: " + je);
			throw new IOException();
		}

	}		

}
