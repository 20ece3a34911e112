/*
 * Serves a phone's picture library over HTTP. Each GET or POST carries a numeric "c" parameter
 * that selects one Command, and that command's execute method calls the matching request method
 * here. Those methods list albums and pictures, stream full images or media-store thumbnails,
 * rotate, crop or scale a picture and either return it or save it beside the original, delete a
 * picture, or report the wallpaper size. Picture records and album listings come from a Photos
 * cache keyed by UUID. The media observer and the editing requests call scheduleUpdate, which
 * posts one shared UpdateTask to the server's Handler to rebuild that cache, under rules guarded
 * by mLock.
 */
package com.motorola.android.motophoneportal.handlers.pictureview;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.provider.MediaStore;

import com.motorola.android.motophoneportal.handlers.HandlerContext;
import com.motorola.android.motophoneportal.handlers.HandlerException;
import com.motorola.android.motophoneportal.handlers.HandlerOutputStream;
import com.motorola.android.motophoneportal.handlers.HandlerRequest;
import com.motorola.android.motophoneportal.handlers.HandlerResponse;
import com.motorola.android.motophoneportal.handlers.HttpHandler;
import com.motorola.android.motophoneportal.handlers.utility.DateTimeUtils;
import com.motorola.android.motophoneportal.handlers.utility.RespUtils;
import com.motorola.android.motophoneportal.utility.Log;
import com.motorola.android.motophoneportal.webserver.webdav.MediaScanner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public class PictureViewHandler extends HttpHandler {
    
    static final boolean DEBUG   = false;
    
    private static final int THUMBNAIL_WIDTH_MAX = 280;
    private static final int THUMBNAIL_HEIGHT_MAX = 280;

    /**
     * Numeric values of the "c" parameter. Command maps each value to one constant. Code 4 has no
     * entry, so a request with c=4 gets null from Command.code and is answered with bad request.
     */
    private static final int ACTION_READ_LIST         = 0;
    private static final int ACTION_DELETE_PHOTO      = 1;
    private static final int ACTION_READ_IMAGE_THUMBNAIL = 2;
    private static final int ACTION_CROP_IMAGE        = 3;
    private static final int ACTION_READ_IMAGE        = 5;
    private static final int ACTION_READ_ALBUMS       = 6;
    private static final int ACTION_DOWNLOAD_IMAGE    = 7;
    private static final int ACTION_CROP_IMAGE_AND_RETURN    = 8;
    private static final int ACTION_SCALE_IMAGE_AND_RETURN    = 9;
    private static final int ACTION_PREFERRED_DESKTOP_SIZE    = 10;

    /**
     * checkParameters rejects a request that carries any name not listed for its command. A new
     * parameter read by a handler method must therefore also be added to that command's available
     * list.
     */
    private static final String CMD_PARAM         = "c";          // command type
    private static final String ID_PARAM          = "id";         // picture identifier (UUID)
    private static final String ALBUM_PARAM       = "a";          // DCIM album id
    private static final String SAVE_LOCATION_PARAM = "sloc";     // file name for save picture operation
    private static final String FORCED_OVERWRITE  = "fo";         // forced overwrite flag
    private static final String SAVE_AS_PARAM     = "sas";        // 1 == save as location specified in SAVE_LOCATION_PARAM
    private static final String BLOCK_PARAM       = "blk";        // block of information about albums
    private static final String BLK_SIZE_PARAM    = "blkSize";    // block size
    private static final String ROTATION_PARAM    = "rot";                // Rotation parameter for crop
    private static final String TYPE_PARAM        = "type";        // Thumbnail type parameter (mini or micro)

    private static final String WIDTH             = "width";
    private static final String HEIGHT            = "height";
    private static final String XOFFSET           = "xoffset";
    private static final String YOFFSET           = "yoffset";
    
    /**
     * Fixed JSON body sent after a successful delete.
     */
    private static final String DELETE_PICTURE_RESPONSE = "{\"DeletePicture\":\"Success\"}";
    private static final String SUCCESS = "Success";
    
    private static final String TAG = "PictureView";

    /**
     * Every image reply uses this type, including thumbnails and crops, because each is re-encoded
     * as JPEG before sending.
     */
    private static final String IMAGE_JPEG_TYPE = "image/jpeg";

    private static final String CONTENT_DISPOSITION = "CONTENT-DISPOSITION";
    
    /**
     * Accepted values of the type parameter. Any other value falls back to the mini kind.
     */
    private static final String MINI_TYPE = "mini";
    private static final String MICRO_TYPE = "micro";
    
    /**
     * Delays in milliseconds for Handler.postDelayed. Media-change notifications wait 1000 ms, and
     * because scheduleUpdate reposts a queued task, a burst of them leads to one rebuild. The
     * first rebuild after init waits 100 ms. Refreshes after edits run at once.
     */
    private static final int    UPDATE_CACHE_DELAY = 1000;  ///< Delay in update cache handler
    private static final int    UPDATE_CACHE_INIT  = 100;   ///< Delay of the first cache update
    private static final int    UPDATE_CACHE_NOW   = 0;     ///< Immediate cache update
    
    private static final long serialVersionUID = 1;
    
    /**
     * The single cache-rebuild task. init, destroy and scheduleUpdate read and change its state
     * fields only while holding mLock.
     */
    private UpdateTask mUpdateTask;
    
    /**
     * Each constant ties an action code to the HTTP methods that may carry it, the parameter names
     * it accepts, the names it requires, and an execute override that forwards to one handler
     * method. For example, c=5 on GET resolves to READ_IMAGE_CMD, which allows only c and id and
     * calls getImage. The same code on POST fails the mPost check.
     */
    enum Command {

    //          Value                Cmd code         IsGet   IsPost   Available parameters            Required parameters
        READ_LIST_CMD               ( ACTION_READ_LIST,         true,   false,  new String [] { CMD_PARAM, ALBUM_PARAM, BLOCK_PARAM },  new String [] { CMD_PARAM })
        {
            @Override
            public void execute(PictureViewHandler pictureViewHandler, HandlerRequest req, HandlerResponse resp) throws IOException
            {
                pictureViewHandler.readList(req, resp);
            }
        },
        
        DELETE_PHOTO_CMD            ( ACTION_DELETE_PHOTO,      false,  true,   new String [] { CMD_PARAM, ID_PARAM },                 new String [] { CMD_PARAM, ID_PARAM })
        {
            @Override
            public void execute(PictureViewHandler pictureViewHandler, HandlerRequest req, HandlerResponse resp) throws IOException
            {
                pictureViewHandler.deletePicture(req, resp);
            }
        },
        
        READ_IMAGE_THUMB_CMD        ( ACTION_READ_IMAGE_THUMBNAIL,  true,   false,  new String [] { CMD_PARAM, ID_PARAM, TYPE_PARAM },   new String [] { CMD_PARAM, ID_PARAM })
        {
            @Override
            public void execute(PictureViewHandler pictureViewHandler, HandlerRequest req, HandlerResponse resp) throws IOException
            {
                pictureViewHandler.getThumbnail(req, resp);
            }
        },
        
        /**
         * Every one of the ten names is required, including sas and fo. A crop-and-save POST that
         * lacks either one is therefore refused by checkParameters before cropImageReq runs.
         */
        CROP_IMAGE_CMD              ( ACTION_CROP_IMAGE,        false,  true,   new String [] { CMD_PARAM, ID_PARAM, XOFFSET, YOFFSET, WIDTH, HEIGHT, ROTATION_PARAM, SAVE_LOCATION_PARAM, SAVE_AS_PARAM, FORCED_OVERWRITE },
                                                                                new String [] { CMD_PARAM, ID_PARAM, XOFFSET, YOFFSET, WIDTH, HEIGHT, ROTATION_PARAM, SAVE_LOCATION_PARAM, SAVE_AS_PARAM, FORCED_OVERWRITE })
        {
            @Override
            public void execute(PictureViewHandler pictureViewHandler, HandlerRequest req, HandlerResponse resp) throws IOException
            {
                pictureViewHandler.cropImageReq(req, resp);
            }
        },
        
        READ_IMAGE_CMD              ( ACTION_READ_IMAGE,        true,   false,  new String [] { CMD_PARAM, ID_PARAM },                 new String [] { CMD_PARAM, ID_PARAM })
        {
            @Override
            public void execute(PictureViewHandler pictureViewHandler, HandlerRequest req, HandlerResponse resp) throws IOException
            {
                pictureViewHandler.getImage(req, resp);
            }
        },
        
        READ_ALBUMS_CMD             ( ACTION_READ_ALBUMS,       true,   false,  new String [] { CMD_PARAM },                           new String [] { CMD_PARAM })
        {
            @Override
            public void execute(PictureViewHandler pictureViewHandler, HandlerRequest req, HandlerResponse resp) throws IOException
            {
                pictureViewHandler.getAlbums(req, resp);
            }
        },
        
        DOWNLOAD_IMAGE_CMD          ( ACTION_DOWNLOAD_IMAGE,    false,  true,   new String [] { CMD_PARAM, ID_PARAM },                 new String [] { CMD_PARAM, ID_PARAM })
        {
            @Override
            public void execute(PictureViewHandler pictureViewHandler, HandlerRequest req, HandlerResponse resp) throws IOException
            {
                pictureViewHandler.downloadImageReq(req, resp);
            }
        },
        
        /**
         * GET-only counterpart of the crop command. It streams the result instead of saving it, so
         * no save-location, save-as or overwrite names are accepted.
         */
        CROP_IMAGE_AND_RETURN_CMD   ( ACTION_CROP_IMAGE_AND_RETURN,    true,   false,  new String [] { CMD_PARAM, ID_PARAM, XOFFSET, YOFFSET, WIDTH, HEIGHT, ROTATION_PARAM },
                                                                                       new String [] { CMD_PARAM, ID_PARAM, XOFFSET, YOFFSET, WIDTH, HEIGHT, ROTATION_PARAM })
        {
            @Override
            public void execute(PictureViewHandler pictureViewHandler, HandlerRequest req, HandlerResponse resp) throws IOException
            {
                pictureViewHandler.cropImageAndReturnReq(req, resp);
            }
        },
        
        SCALE_IMAGE_AND_RETURN_CMD  ( ACTION_SCALE_IMAGE_AND_RETURN,    true,   false,  new String [] { CMD_PARAM, ID_PARAM, WIDTH, HEIGHT }, new String [] { CMD_PARAM, ID_PARAM, WIDTH, HEIGHT })
        {
            @Override
            public void execute(PictureViewHandler pictureViewHandler, HandlerRequest req, HandlerResponse resp) throws IOException
            {
                pictureViewHandler.scaleImageAndReturnReq(req, resp);
            }
        },
        
        /**
         * Accepts no parameter besides c.
         */
        PREFERRED_DESKTOP_SIZE      ( ACTION_PREFERRED_DESKTOP_SIZE,  true,   false,    new String [] { CMD_PARAM },                       new String [] { CMD_PARAM })
        {
            @Override
            public void execute(PictureViewHandler pictureViewHandler, HandlerRequest req, HandlerResponse resp) throws IOException
            {
                pictureViewHandler.preferredDesktopSizeReq(req, resp);
            }
        };


        /**
         * mCode is the key in the lookup map. mGet and mPost decide whether handleGet or
         * handlePost may run the command.
         */
        int mCode;
        boolean mGet;
        boolean mPost;
        String[] mAvailParams;
        String[] mRequiredParams;

        Command(int cmd, boolean g, boolean p, String[] ap, String[] rp) {
            mCode = cmd;
            mGet = g;
            mPost = p;
            mAvailParams = ap;
            mRequiredParams = rp;
            Log.v(TAG, "Creating Command: " + cmd);
        }

        /**
         * Exceptions thrown from execute are caught by handleGet or handlePost and answered with
         * not found.
         */
        abstract public void execute(PictureViewHandler pictureViewHandler, HandlerRequest req, HandlerResponse resp) throws IOException;

        /**
         * Filled once by the static block after all constants exist. If two constants shared a
         * code, put would keep only the later one.
         */
        private static final Map<Integer, Command> mLookup = new HashMap<Integer, Command>();
        static 
        {
            for (Command command : EnumSet.allOf(Command.class))
                mLookup.put(command.mCode, command);
        }

        /**
         * Returns null for a code with no command. Both request entry points treat null as a bad
         * request.
         */
        static Command code(int cmd) {
            return mLookup.get(Integer.valueOf(cmd));
        }
    }

    MediaScanner mMediaScanner = null;
    ContentResolver mContent = null;
    Context mContext    = null;
    Handler mHandler    = null;
    /**
     * Locale that the last cache rebuild ran under. It stays null until updateCache first runs.
     */
    Locale  mCurrentLocale = null;
    
    /**
     * Serializes changes to mUpdateTask's state between request threads, the media observer and
     * destroy.
     */
    private ReentrantLock mLock = new ReentrantLock();
    private Photos mPhotos = null;

    /**
     * Order matters here. The resolver and context must be fetched before the observer is
     * registered and Photos is built. mHandler and mUpdateTask must exist before scheduleUpdate
     * posts the first rebuild 100 ms later. The handler also stores itself as a context attribute
     * under its class name so other components can look it up.
     */
    @Override
    public void init() 
    {
        HandlerContext context = getHandlerContext();

        // make myself available for context
        context.setAttribute("com.motorola.android.motophoneportal.handlers.pictureview.PictureViewHandler", this);
        
        mContent = (ContentResolver)context.getAttribute("contentResolver");
        mContext = (Context)context.getAttribute("applicationContext");
        
        // Passing true for descendants means a change to any individual image row also notifies
        // mMediaObserver.
        mContent.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mMediaObserver);
        
        mPhotos = new Photos(mContext);
        
        // The server's event Handler. Cache rebuilds run on its thread, not on the request thread.
        mHandler = (Handler)context.getAttribute("com.motorola.android.motophoneportal.Server.ServerEventHandler");
        mMediaScanner = new MediaScanner(mContext);
        
        mLock.lock();
        try
        {
            mUpdateTask = new UpdateTask();
        }
        finally
        {
            mLock.unlock();
        }
        
        scheduleUpdate(UPDATE_CACHE_INIT);
    }
    
    /**
     * Each byte becomes exactly two lowercase hex digits, with a leading zero added for values
     * below 0x10. For example, bytes 0x0A and 0xFF give "0aff". Masking with 0xff stops negative
     * bytes from sign-extending into extra digits.
     */
    public String asHex (byte buf[]) {
        StringBuffer strbuf = new StringBuffer(buf.length * 2);
        int i;

        for (i = 0; i < buf.length; i++) {
         if (((int) buf[i] & 0xff) < 0x10)
         strbuf.append("0");

         strbuf.append(Long.toString((int) buf[i] & 0xff, 16));
        }

        return strbuf.toString();
    }
    
    /**
     * Cancels a queued rebuild whenever the task is not idle, then stops media notifications and
     * releases Photos. removeCallbacks only drops a queued post, so a rebuild that is already
     * running is left to finish.
     */
    @Override
    public void destroy()
    {
        mLock.lock();
        try
        {
            if (mUpdateTask.mUpdateTaskState != UpdateTask.TASK_STATE_IDLE)
            {
                mHandler.removeCallbacks(mUpdateTask);
            }
        }
        finally
        {
            mLock.unlock();
        }
        
        mContent.unregisterContentObserver(mMediaObserver);
        mPhotos.destroy();
    }

    /**
     * A missing c means the list command, and a non-numeric c is a bad request. The resolved
     * command must allow GET, and the request's parameter names must fit its lists before it runs.
     * Any exception from the command, such as a malformed number or an unopenable file, becomes a
     * not-found reply.
     */
    @Override
    protected void handleGet(HandlerRequest req, HandlerResponse resp) throws HandlerException, IOException
    {
        String cmdParam = req.getParameter(CMD_PARAM);
        int cmd=ACTION_READ_LIST;  // set default command to READ_LIST
        if (cmdParam == null) 
        {
            cmd=ACTION_READ_LIST;
        }
        else
        {
            try 
            {
                // trim lets a value such as " 5 " parse as 5.
                cmd = Integer.parseInt(cmdParam.trim());
            } 
            catch (NumberFormatException e) 
            {
                Log.e(TAG, "Invalid cmd request");
                resp.sendError(HandlerResponse.RESP_BAD_REQUEST);
                return;
            }
        }
        
        Command cmdValue = Command.code(cmd);
    
        // check if command entered is valid and supported for GET http requests
        if (cmdValue==null || !cmdValue.mGet) 
        {
            Log.e(TAG, "Unknown command: " + cmd + " or invalid HTTP reqeust type for command");
            resp.sendError(HandlerResponse.RESP_BAD_REQUEST);
            return;
        }

        // check command parameters
        if (!checkParameters(req, cmdValue)) 
        {
            resp.sendError(HandlerResponse.RESP_BAD_REQUEST);
            return;
        }

        try 
        {
            cmdValue.execute(this, req, resp);
        }
        catch (Exception err)
        {
            Log.e(TAG, "handler exception: " + err.toString());
            resp.sendError(HandlerResponse.RESP_NOT_FOUND);                
        }    
    }

    /**
     * Follows the same flow as handleGet but is gated on mPost. A POST without c resolves to the
     * list command, which is GET-only, so it is answered with bad request.
     */
    @Override
    protected void handlePost(HandlerRequest req, HandlerResponse resp) throws HandlerException, IOException
    {
        String cmdParam = req.getParameter(CMD_PARAM);
        int cmd=0;
        
        if (cmdParam == null)
        {
            cmd=ACTION_READ_LIST;
        }
        else
        {
            try 
            {
                cmd = Integer.parseInt(cmdParam.trim());
            } 
            catch (NumberFormatException e) 
            {
                Log.e(TAG, "Invalid cmd request");
                resp.sendError(HandlerResponse.RESP_BAD_REQUEST);
                return;
            }
        }
    
        Command cmdValue = Command.code(cmd);
    
        // check if command entered is valid and supported for POST http requests
        if (cmdValue==null || !cmdValue.mPost) 
        {
            Log.e(TAG, "Unknown command: " + cmd + " or invalid HTTP reqeust type for command");
            resp.sendError(HandlerResponse.RESP_BAD_REQUEST);
            return;
        }
    
        // check command parameters
        if (!checkParameters(req, cmdValue)) 
        {
            resp.sendError(HandlerResponse.RESP_BAD_REQUEST);
            return;
        }
    
        try 
        {
            cmdValue.execute(this, req, resp);
        }
        catch (Exception err)
        {
            Log.e(TAG, "handler exception: " + err.toString());
            resp.sendError(HandlerResponse.RESP_NOT_FOUND);
        }
    }
    
    /**
     * Returns a modification time in milliseconds, or -1 when none is given. -1 is returned for a
     * non-numeric c or blk, for commands other than list, image, thumbnail, scale and album list,
     * for a malformed id, and right after a locale change.
     */
    @Override
    protected long getLastModified(HandlerRequest req) 
    {
        long modified = -1;
        
        String cmdParam = req.getParameter(CMD_PARAM);
        String album    = req.getParameter(ALBUM_PARAM);
        int cmd = 0;    // set default command to READ_LIST
        
        if (cmdParam == null)
        {
            cmd=ACTION_READ_LIST;
        }
        else
        {
            try
            {
                cmd = Integer.parseInt(cmdParam.trim());
            }
            catch (NumberFormatException e)
            {
                return -1;
            }
        }

        if (cmd == ACTION_READ_LIST)
        {
            String blkParam = req.getParameter(BLOCK_PARAM);
            int block;
            try
            {
                block = (blkParam!=null)?Integer.valueOf(blkParam):0;
            }
            catch (NumberFormatException e)
            {
                return -1;
            }
            
            // A changed locale, or no rebuild having run yet, means the cached listing is stale.
            // An immediate rebuild is scheduled and -1 is returned so no date is reported.
            if (checkCurrentLocaleChange() == true)
            {
                scheduleUpdate(UPDATE_CACHE_NOW);// locale changed: rebuild the cache now
                modified = -1;
            }
            else
            {
                modified = mPhotos.getAlbumsLastModified(album, block);
            }
        }
        else if (cmd == ACTION_READ_IMAGE || cmd == ACTION_READ_IMAGE_THUMBNAIL || cmd == ACTION_SCALE_IMAGE_AND_RETURN)
        {
            try
            {
                // A missing or malformed id makes fromString throw. The empty catch then leaves
                // modified at -1.
                UUID id = UUID.fromString(req.getParameter(ID_PARAM));
                modified = mPhotos.mPhotosDB.getPhotoLastModified(id);
            }
            catch (Exception err){
                // Nothing to do here
            }
        }
        else if (cmd == ACTION_READ_ALBUMS)
        {
            modified = mPhotos.getAlbumListLastModified();
        }
        
        return modified;
    }

    /**
     * Works in two passes over the request's parameter names. First, each name must appear in
     * mAvailParams, and the check stops at the first stray name. Second, each name in
     * mRequiredParams must appear among the request's names. For example, c=2&id=X&type=micro
     * passes for the thumbnail command, while c=5&id=X&type=micro fails the first pass for
     * READ_IMAGE_CMD. A null array skips its pass.
     */
    private boolean checkParameters(HandlerRequest req, Command cmdValue) {

        boolean valid = true;
        boolean found = false;

        if (cmdValue.mAvailParams != null) {
            Enumeration<String> e = req.getParameterNames();
            while (e.hasMoreElements()) {
                String elem = e.nextElement();
                for (int i=0; i<cmdValue.mAvailParams.length && !found; i++) {
                    if (elem.equals(cmdValue.mAvailParams[i])) {
                        found = true;
                    }
                }
                if (!found) {
                    valid = false;
                    break;
                }
                // Reset found before checking the next request name.
                found = false;
            }
        }
        if (!valid) {
            Log.e(TAG, "request parameters don't match command available parameters!");
        }
        else {
            if (cmdValue.mRequiredParams != null) {
                int j;
                for (j=0; j<cmdValue.mRequiredParams.length && valid; j++) {

                    // A fresh enumeration is needed for each required name because the previous
                    // one has already been consumed.
                    Enumeration<String> e = req.getParameterNames();
                    while (e.hasMoreElements() && !found) {
                        if(e.nextElement().equals(cmdValue.mRequiredParams[j])) found = true;
                    }

                    if (!found) {
                        valid = false;
                        break;
                    }

                    found = false;
                }
            }
            if (!valid) {
                Log.e(TAG, "request parameters don't match command required parameters!");
            }
        }
        return valid;
    }    
    
    /**
     * Streams the cached JSON page for the album and block, using block 0 when blk is absent. A
     * null album id is passed to Photos as-is. A non-numeric blk throws NumberFormatException,
     * which handleGet turns into not found. A null stream from Photos is answered with bad
     * request.
     */
    void readList(HandlerRequest req, HandlerResponse resp) throws IOException
    {
        String albumId = req.getParameter(ALBUM_PARAM);
        String blkParam = req.getParameter(BLOCK_PARAM);
        int block = (blkParam!=null)?Integer.valueOf(blkParam):0;
        
        if (checkCurrentLocaleChange() == true)
        {
            // The rebuild is only posted to the handler thread, so it does not hold up this
            // request.
            scheduleUpdate(UPDATE_CACHE_NOW);// locale changed: rebuild the cache now
        }

        InputStream jsonStream = mPhotos.getPictureListStreamForAlbum(albumId, block);
        
        if (jsonStream!=null)
        {
            try
            {
                // The date comes from the same album and block as the stream, so the reported
                // modification time matches the page that is sent.
                RespUtils.createSendResp(resp, jsonStream, new Date(mPhotos.getAlbumsLastModified(albumId, block)), "application/json", 0);
            }
            finally
            {
                // Closed in finally so the stream is released even if sending fails.
                jsonStream.close();
            }
        }
        else
        {
            resp.sendError(HandlerResponse.RESP_BAD_REQUEST);    
        }
    }    
    
    /**
     * Looks up the record by UUID and answers not found if there is none. Otherwise it asks Photos
     * to delete the picture. An IOException from the lookup or delete becomes not found. Other
     * failures, such as a malformed or missing id, become bad request. Only after a successful
     * delete is a rebuild scheduled and the success body sent.
     */
    void deletePicture(HandlerRequest req, HandlerResponse resp) throws IOException
    {
        try
        {
            UUID uid = UUID.fromString(req.getParameter(ID_PARAM));
            
            ContentValues photo = mPhotos.mPhotosDB.getPhoto(uid);
            if (photo == null) {
                resp.sendError(HandlerResponse.RESP_NOT_FOUND);
                return;
            }
            
            mPhotos.deletePhoto(uid, photo);
        }
        catch (IOException err){
            resp.sendError(HandlerResponse.RESP_NOT_FOUND);
            return;
        }
        catch (Exception err){
            Log.e(TAG, err.toString());
            resp.sendError(HandlerResponse.RESP_BAD_REQUEST);
            return;
        }
        
        // refresh the cache
        scheduleUpdate(UPDATE_CACHE_NOW);
        
        RespUtils.createSendMessage(resp, DELETE_PICTURE_RESPONSE, null, null, 0);
    }
    
    void getImage(HandlerRequest req, HandlerResponse resp) throws IOException
    {
        UUID id;
        
        try
        {
            // UUID.fromString throws on a null or malformed id, and both cases become a bad
            // request.
            id = UUID.fromString(req.getParameter(ID_PARAM));
        }
        catch (Exception err)
        {
            resp.sendError(HandlerResponse.RESP_BAD_REQUEST);
            return;
        }
        
        ContentValues photo = mPhotos.mPhotosDB.getPhoto(id);
        
        if (photo==null)
        {
            resp.sendError(HandlerResponse.RESP_NOT_FOUND);
        }
        else
        {
            // IMAGE_PATH is the picture's file on storage. The reply uses the record's
            // LAST_MODIFIED as its date.
            String imagePath = photo.getAsString("IMAGE_PATH");
            
            if (photo != null && imagePath != null)
            {
                // If the file cannot be opened, FileNotFoundException propagates to handleGet,
                // which answers not found.
                FileInputStream iS = new FileInputStream(imagePath);
                try
                {
                    sendImage(resp, iS, photo.getAsLong("LAST_MODIFIED"), 
                                IMAGE_JPEG_TYPE);
                }
                finally
                {
                    iS.close();
                }
            }
            else
            {
                // This exception also reaches handleGet's catch and becomes a not-found reply.
                throw new FileNotFoundException();
            }
        }
    }
    
    /**
     * Picks the media-store thumbnail kind from type. "micro" selects MICRO_KIND, while an absent
     * or any other value selects MINI_KIND. The thumbnail is fetched by the record's media-store
     * id and re-encoded as JPEG at quality 100 straight into the response.
     */
    void getThumbnail(HandlerRequest req, HandlerResponse resp) throws IOException
    {
        UUID id;
        
        try
        {
            id = UUID.fromString(req.getParameter(ID_PARAM));
        }
        catch (Exception err)
        {
            resp.sendError(HandlerResponse.RESP_BAD_REQUEST);
            return;
        }
        
        String type = req.getParameter(TYPE_PARAM);
        
        int thumbType = MediaStore.Images.Thumbnails.MINI_KIND;
        
        if (type != null)
        {
            if (type.equals(MINI_TYPE))
                thumbType = MediaStore.Images.Thumbnails.MINI_KIND;
            else if (type.equals(MICRO_TYPE))
                thumbType = MediaStore.Images.Thumbnails.MICRO_KIND;
            else
                thumbType = MediaStore.Images.Thumbnails.MINI_KIND;
        }
        
        ContentValues photo = mPhotos.mPhotosDB.getPhoto(id);
        
        if (photo==null)
        {
            resp.sendError(HandlerResponse.RESP_NOT_FOUND);
        }
        else
        {
            String imagePath = photo.getAsString("IMAGE_PATH");
            // Both the file path and the media-store id must be present. If either is missing, the
            // reply is not found.
            String msID = photo.getAsString("MS_IMAGE_ID");
            
            if (imagePath != null && msID != null)
            {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                Bitmap thumb = null;
                                        
                // Long.valueOf throws NumberFormatException for a non-numeric stored id, which
                // handleGet answers with not found.
                thumb = MediaStore.Images.Thumbnails.getThumbnail(mContent, Long.valueOf(msID),
                        thumbType, opts);
                    
                if (thumb != null)
                {
                    // Status and headers are set before the output stream is obtained, because the
                    // body follows them.
                    resp.setStatus(HandlerResponse.RESP_OK);
                    addDefaultHeaders(resp, photo.getAsLong("LAST_MODIFIED"), IMAGE_JPEG_TYPE);

                    HandlerOutputStream sout = resp.getOutputStream();
                    
                    try
                    {
                        if (!thumb.compress(Bitmap.CompressFormat.JPEG, 100, sout))
                        {
                            Log.e(TAG, "Failed to create cropped image JPEG");
                            throw new IOException("Failed to create JPEG");
                        }
                    }
                    finally
                    {
                        // The stream is closed in finally so it is released even when compress
                        // fails.
                        if (sout != null)
                        {
                            sout.close();
                        }
                    }
                }
                else
                {
                    Log.e(TAG, "Thumbnail not found");
                    resp.sendError(HandlerResponse.RESP_NOT_FOUND);
                }    
            }
            else 
            {
                resp.sendError(HandlerResponse.RESP_NOT_FOUND);
            }
        }
    }
    
    /**
     * Sends the album-list JSON held by Photos, dated with its last-modified time. When Photos
     * returns no string, the reply is not found.
     */
    void getAlbums(HandlerRequest req, HandlerResponse resp) throws IOException
    {
        if (mPhotos.getAlbumListResponseStr()!=null)
            RespUtils.createSendMessage(resp, mPhotos.getAlbumListResponseStr(), new Date(mPhotos.getAlbumListLastModified()), null, 0);
        else
            resp.sendError(HandlerResponse.RESP_NOT_FOUND);
    }
    
    /**
     * Rotates, crops and scales the picture through PictureUtility, writes it as a quality-75 JPEG
     * to a temporary file, then renames that file onto the target. With sas "1" the target is sloc
     * in the original's folder. With sas "0" the target is the original's own path. An existing
     * target without fo "1" gives a conflict reply. On success the media scanner is updated, a
     * rebuild is scheduled and a created status is sent.
     */
    void cropImageReq(HandlerRequest req, HandlerResponse resp) throws IOException
    {
        String  sloc     = req.getParameter(SAVE_LOCATION_PARAM);
        String  forcedWrite = req.getParameter(FORCED_OVERWRITE);
        String  saveAs   = req.getParameter(SAVE_AS_PARAM);
        String  id       = req.getParameter(ID_PARAM);
        
        if (id == null)
        {
            resp.sendError(HandlerResponse.RESP_BAD_REQUEST);
            return;
        }

        boolean fwrite;
        boolean sas;
        
        if (forcedWrite != null) {
            // Only the exact string "1" enables overwrite. Any other value, such as "true", means
            // no overwrite.
            fwrite = forcedWrite.equals("1");
        } else {
            fwrite = false;
        }
        
        if (saveAs != null)
        {
            sas = saveAs.equals("1");
        }
        else
        {
            sas = true; // default, means save_as
        }
        
        UUID uid;

        try
        {
            uid = UUID.fromString(id);
        }
        catch (Exception err)
        {
            resp.sendError(HandlerResponse.RESP_BAD_REQUEST);
            return;
        }
        
        ContentValues photo = mPhotos.mPhotosDB.getPhoto(uid);
        if (photo != null)
        {
            String savePath = photo.getAsString("IMAGE_PATH");
            if (savePath == null)
            {
                resp.sendError(HandlerResponse.RESP_NOT_FOUND);
            }
            else
            {
                if (sas)
                {
                    if (sloc == null)
                    {
                        resp.sendError(HandlerResponse.RESP_BAD_REQUEST);
                        return;
                    }
                    
                    // Refusing a slash keeps the new file inside the original's folder. An empty
                    // name is refused as well.
                    if (sloc.contains("/") || sloc.length() == 0)
                    {
                        resp.sendError(HandlerResponse.RESP_BAD_REQUEST);
                        return;
                    }
                    
                    File src = new File(savePath);
                    savePath = src.getParent();
                    
                    if (savePath == null)
                    {
                        resp.sendError(HandlerResponse.RESP_NOT_FOUND);
                        return;
                    }
                    
                    // For example, an IMAGE_PATH of /sdcard/DCIM/Camera/img1.jpg with sloc "copy"
                    // gives /sdcard/DCIM/Camera/copy, and the ".jpg" suffix is added below.
                    savePath = savePath + "/" + sloc;
                }
                
                // The check ignores case, so "copy.JPG" is kept as it is, while "copy.png" becomes
                // "copy.png.jpg".
                if (!savePath.toLowerCase().endsWith(".jpg"))
                {
                    savePath = savePath + ".jpg";
                }
                
                File targetFile = new File(savePath);

                // With sas "0" the target is the original file, which exists, so fo must be "1"
                // for the save to go ahead.
                if (targetFile.exists() && fwrite == false)
                {
                    resp.sendError(HandlerResponse.RESP_CONFLICT);
                }
                else
                {
                    // The temporary file sits in the target's folder, so the final rename stays
                    // within one directory. createNewFile returns false if _tmp_.jpg already
                    // exists there, and the request then ends with not found.
                    File tempFile = new File(targetFile.getParentFile(), "_tmp_.jpg");
                    
                    if (!tempFile.createNewFile())
                    {
                        Log.e(TAG, "Unable to create temporary file to store cropped image!");
                        resp.sendError(HandlerResponse.RESP_NOT_FOUND);
                    }
                    else 
                    {
                        Bitmap bm = null;
                        try 
                        {
                            // All five request values are parsed here. A non-numeric one throws
                            // NumberFormatException, which is an IllegalArgumentException and is
                            // caught below as bad request.
                            bm = PictureUtility.rotateCropScaleImage(
                                        mContent, 
                                        photo.getAsString("MS_IMAGE_ID"), 
                                        Integer.valueOf(req.getParameter(XOFFSET)),
                                        Integer.valueOf(req.getParameter(YOFFSET)),
                                        Integer.valueOf(req.getParameter(WIDTH)),
                                        Integer.valueOf(req.getParameter(HEIGHT)),
                                        Integer.valueOf(req.getParameter(ROTATION_PARAM)),
                                        0,
                                        0,
                                        true);
                        }
                        catch (IOException err)
                        {
                            // Each early exit deletes the temporary file so that the next save in
                            // this folder can create it again.
                            tempFile.delete();
                            resp.sendError(HandlerResponse.RESP_NOT_FOUND);
                            return;
                        }
                        catch (IllegalArgumentException err)
                        {
                            tempFile.delete();
                            resp.sendError(HandlerResponse.RESP_BAD_REQUEST);
                            return;
                        }
                        
                        if (bm == null) 
                        {
                            tempFile.delete();
                            resp.sendError(HandlerResponse.RESP_NOT_FOUND);
                        }
                        else 
                        {
                            // append is false, so writing starts at the beginning of the newly
                            // created empty file.
                            FileOutputStream fos = new FileOutputStream(tempFile, false);

                            try 
                            {
                                if (!bm.compress(Bitmap.CompressFormat.JPEG, 75, fos))
                                {
                                    if (!tempFile.delete()) 
                                    {
                                        Log.e(TAG, "Unable to remove tempfile!");
                                    }
                                    resp.sendError(HandlerResponse.RESP_BAD_REQUEST);
                                    return;
                                }
                            }
                            finally
                            {
                                // Closed in finally so the file is complete and released before it
                                // is renamed or deleted.
                                fos.close();
                            }
                                    
                                    
                            // remove original
                            if (targetFile.exists() && fwrite == true)
                            {
                                if (!targetFile.delete())
                                {
                                    Log.e(TAG, "Unable to remove original file!");
                                    if (!tempFile.delete())
                                    {
                                        Log.e(TAG, "Unable to remove temp file!"); 
                                    }    
                                    resp.sendError(HandlerResponse.RESP_BAD_REQUEST);
                                    return;
                                }
                                else
                                {
                                    // Tell content provider that file is no longer here
                                    removeMediaFile(savePath);
                                }
                            }

                            // From now on we always replace original - either it existed and was forced
                            // to replace or it didn't exist.
                            if (!tempFile.renameTo(targetFile))
                            {
                                Log.e(TAG, "Unable to rename file");
                                if (!tempFile.delete())
                                {
                                    Log.e(TAG, "Unable to remove temp file!");
                                }
                                resp.sendError(HandlerResponse.RESP_BAD_REQUEST);
                                return;
                            }

                            // Tell content provider that file is here
                            addMediaFile(savePath);
                            
                            // refresh the cache
                            scheduleUpdate(UPDATE_CACHE_NOW);
                            
                            // The created status is sent through sendError, with no body
                            // describing the new file.
                            resp.sendError(HandlerResponse.RESP_CREATED);  // Send Created response
                            
                            PictureUtility.garbageCleanup();  // A lot of data processed
                        }
                    }
                }
            }
        }
        else
        {
            resp.sendError(HandlerResponse.RESP_NOT_FOUND);
        }
    }
    
    /**
     * Behaves like getImage but adds an attachment Content-Disposition whose filename is the
     * record's DISPLAY_NAME, so a browser offers to save the file rather than show it. Open
     * failures propagate to the caller's catch as not found.
     */
    void downloadImageReq(HandlerRequest req, HandlerResponse resp) throws IOException
    {
        UUID id;
        
        try
        {
            id = UUID.fromString(req.getParameter(ID_PARAM));
        }
        catch (Exception err)
        {
            resp.sendError(HandlerResponse.RESP_BAD_REQUEST);
            return;
        }
        
        ContentValues photo = mPhotos.mPhotosDB.getPhoto(id);
        
        if (photo==null)
        {
            resp.sendError(HandlerResponse.RESP_NOT_FOUND);
        }
        else
        {
            StringBuilder contentDisposition = new StringBuilder();
            contentDisposition.append("attachment; filename=\"");
            contentDisposition.append(photo.getAsString("DISPLAY_NAME"));
            contentDisposition.append("\"");

            resp.addHeader(CONTENT_DISPOSITION, contentDisposition.toString() );
            
            String imagePath = photo.getAsString("IMAGE_PATH");
            
            if (imagePath != null)
            {
                InputStream is = new FileInputStream(imagePath);
                try
                {
                    // longValue unboxes the stored LAST_MODIFIED for the Date.
                    RespUtils.createSendResp(resp, is, new Date(photo.getAsLong("LAST_MODIFIED").longValue()), IMAGE_JPEG_TYPE, 3600);
                }
                finally
                {
                    if (is!=null)
                    {
                        is.close();
                    }
                }
            }
            else
            {
                resp.sendError(HandlerResponse.RESP_NOT_FOUND);
            }
        }
    }
    
    /**
     * Applies the same rotate, crop and scale call as the save path, but encodes at quality 100
     * straight into the response. Nothing is written to storage and no rebuild is scheduled. A
     * non-numeric value gives bad request, and an IOException from PictureUtility gives not found.
     */
    void cropImageAndReturnReq(HandlerRequest req, HandlerResponse resp)
            throws FileNotFoundException, IOException
    {
        UUID id;
        
        try
        {
            id = UUID.fromString(req.getParameter(ID_PARAM));
        }
        catch (Exception err)
        {
            resp.sendError(HandlerResponse.RESP_BAD_REQUEST);
            return;
        }
        
        String xoffset = req.getParameter(XOFFSET);
        String yoffset = req.getParameter(YOFFSET);
        String width = req.getParameter(WIDTH);
        String height = req.getParameter(HEIGHT);
        String rot = req.getParameter(ROTATION_PARAM);
                            
        ContentValues photo = mPhotos.mPhotosDB.getPhoto(id);
        
        if (photo==null)
        {
            resp.sendError(HandlerResponse.RESP_NOT_FOUND);
        }
        else
        {  
            Bitmap bm = null;
            try 
            {
                bm = PictureUtility.rotateCropScaleImage(
                            mContent, 
                            photo.getAsString("MS_IMAGE_ID"), 
                            Integer.valueOf(xoffset),
                            Integer.valueOf(yoffset),
                            Integer.valueOf(width),
                            Integer.valueOf(height),
                            Integer.valueOf(rot),
                            0,
                            0,
                            true);
            }
            catch (IOException err)
            {
                resp.sendError(HandlerResponse.RESP_NOT_FOUND);
                return;
            }
            catch (IllegalArgumentException err)
            {
                resp.sendError(HandlerResponse.RESP_BAD_REQUEST);
                return;
            }
            
            if (bm == null) 
            {
                resp.sendError(HandlerResponse.RESP_NOT_FOUND);
            }
            else 
            {
                HandlerOutputStream sout;

                resp.setStatus(HandlerResponse.RESP_OK);
                addDefaultHeaders(resp, photo.getAsLong("LAST_MODIFIED"), IMAGE_JPEG_TYPE);
                sout = resp.getOutputStream();
                
                // Quality 100 here, against 75 when a crop is saved to a file.
                if (!bm.compress(Bitmap.CompressFormat.JPEG, 100, sout)) 
                {
                    Log.e(TAG, "Failed to create cropped image JPEG");
                    throw new IOException("Failed to create JPEG");
                }
                
                // Reached only after compress succeeds. On failure the IOException goes to
                // handleGet.
                sout.close();
                PictureUtility.garbageCleanup();  // A lot of data processed
            }
        }
    }
    
    /**
     * Passes zero for the offsets, crop size and rotation, and the requested height then width in
     * the last two size arguments, then streams a quality-100 JPEG. There is no local catch, so a
     * non-numeric width or height throws out to handleGet, which replies not found.
     */
    void scaleImageAndReturnReq(HandlerRequest req, HandlerResponse resp)
            throws FileNotFoundException, IOException
    {
        UUID id;
        
        try
        {
            id = UUID.fromString(req.getParameter(ID_PARAM));
        }
        catch (Exception err)
        {
            resp.sendError(HandlerResponse.RESP_BAD_REQUEST);
            return;
        }
        
        String width = req.getParameter(WIDTH);
        String height = req.getParameter(HEIGHT);
                            
        ContentValues photo = mPhotos.mPhotosDB.getPhoto(id);
        
        if (photo==null)
        {
            resp.sendError(HandlerResponse.RESP_NOT_FOUND);
        }
        else
        {  
            Bitmap bm = PictureUtility.rotateCropScaleImage(
                            mContent, 
                            photo.getAsString("MS_IMAGE_ID"), 
                            0,
                            0,
                            0,
                            0,
                            0,
                            Integer.valueOf(height),
                            Integer.valueOf(width),
                            true);
            
            if (bm == null) 
            {
                resp.sendError(HandlerResponse.RESP_NOT_FOUND);
            }
            else 
            {
                HandlerOutputStream sout;

                resp.setStatus(HandlerResponse.RESP_OK);
                addDefaultHeaders(resp, photo.getAsLong("LAST_MODIFIED"), IMAGE_JPEG_TYPE);
                sout = resp.getOutputStream();
                
                if (!bm.compress(Bitmap.CompressFormat.JPEG, 100, sout)) 
                {
                    Log.e(TAG, "Failed to create cropped image JPEG");
                    throw new IOException("Failed to create JPEG");
                }
                
                sout.close();
                PictureUtility.garbageCleanup();  // A lot of data processed
            }
        }
    }
    
    /**
     * Replies with JSON of the form { "width": W, "height": H }, taken from the wallpaper's
     * desired minimum dimensions.
     */
    void preferredDesktopSizeReq(HandlerRequest req, HandlerResponse resp) throws IOException
    {
        StringBuilder sb = new StringBuilder(128);
        
        sb.append("{ ");
        sb.append("\"width\": ").append(mContext.getWallpaperDesiredMinimumWidth());
        sb.append(", \"height\": ").append(mContext.getWallpaperDesiredMinimumHeight());
        sb.append(" }");
        
        RespUtils.createSendMessage(resp, sb.toString(), null, null, 0);
    }
       
    /**
     * Records the locale before rebuilding, so checkCurrentLocaleChange compares against the
     * locale this rebuild used. synchronized keeps two calls from rebuilding at the same time.
     */
    private synchronized void updateCache()
    {
        mCurrentLocale = mContext.getResources().getConfiguration().locale;
        mPhotos.updatePhotoDatabase();
    }
    
    // Media content observer triggered on any change to the external images, i.e. if a photo is 
    // added or deleted
    private final ContentObserver mMediaObserver = new ContentObserver(mHandler) {
        
        // Each notification calls scheduleUpdate with 1000 ms. Since a queued task is reposted,
        // the rebuild runs once, one second after the last change in a burst. Exceptions are
        // logged and not rethrown from the callback.
        @Override 
        public void onChange(boolean selfChange)
        {
            try
            {
                super.onChange(selfChange);
                Log.v(TAG, "Media changed.");
                scheduleUpdate(UPDATE_CACHE_DELAY);
            }
            catch (Exception err)
            {
                Log.e(TAG, err.toString());
            }
        }        
    };   
    
    // Runnable to update cache contents. This is posted back to handler whenever cache contents update
    // needs to called
    class UpdateTask implements Runnable 
    {
        static final int TASK_STATE_IDLE = 0;       ///< Task not scheduled to handler; no pending update
        static final int TASK_STATE_SCHEDULED = 1;  ///< Task scheduled to handler
        static final int TASK_STATE_RUNNING = 2;    ///< Task running on handler

        int mUpdateTaskState = TASK_STATE_IDLE;     ///< Task state to indicate current status
        boolean mUpdatePending = false;             ///< Flag for pending update if workflow doesn't allow to process it "now"
        
        /**
         * Marks the task running, so scheduleUpdate calls made during the rebuild only set
         * mUpdatePending. It then rebuilds the cache, returns to idle, and posts one follow-up
         * rebuild 1000 ms later if any request arrived during the run. If the rebuild throws, the
         * state returns to idle and no follow-up is posted.
         */
        @Override
        public void run()
        {            
            try 
            {
                mUpdateTaskState = TASK_STATE_RUNNING;
                updateCache();
                
                // Idle must be set before calling scheduleUpdate. Otherwise that call would see
                // RUNNING and only set the pending flag again, with nothing posted.
                mUpdateTaskState = TASK_STATE_IDLE;
                if (mUpdatePending)
                {
                    scheduleUpdate(UPDATE_CACHE_DELAY); // run the update requested while this one was running
                }
            }
            catch (Exception err)
            {
                Log.e(TAG, err.toString());
                if (mUpdateTaskState == TASK_STATE_RUNNING)
                {
                    mUpdateTaskState = TASK_STATE_IDLE;
                }
            }
        }
                    
    }
    
    /**
     * Registers the saved path with the media scanner as an image file.
     */
    void addMediaFile(String path)
    {
        mMediaScanner.add(path, MediaScanner.IMAGE);
    }

    void removeMediaFile(String path)
    {
        mMediaScanner.remove(path, MediaScanner.IMAGE);
    }
        
    /**
     * Acts by task state. When idle, it posts the task after delay. When scheduled, it removes the
     * queued post and reposts with the new delay, so the latest caller's delay wins. For example,
     * a 1000 ms post followed by a delete's call with 0 runs at once. When running, it only sets
     * mUpdatePending for run to pick up.
     */
    private void scheduleUpdate(long delay)
    {
        // Depending on the task state either
        // - schedule the cache update
        // - reschedule the cache update
        // - mark an update as pending while one is running
        
        mLock.lock();
        try
        {
        
            if (mUpdateTask.mUpdateTaskState == UpdateTask.TASK_STATE_IDLE)
            {
                // A fresh post covers any request that was pending earlier.
                mUpdateTask.mUpdatePending = false;
                mUpdateTask.mUpdateTaskState = UpdateTask.TASK_STATE_SCHEDULED;
                mHandler.postDelayed(mUpdateTask, delay);
            }
            else if (mUpdateTask.mUpdateTaskState == UpdateTask.TASK_STATE_SCHEDULED)
            {
                mHandler.removeCallbacks(mUpdateTask);
                mUpdateTask.mUpdatePending = false;
                mHandler.postDelayed(mUpdateTask, delay);
            }
            else if (mUpdateTask.mUpdateTaskState == UpdateTask.TASK_STATE_RUNNING)
            {
                mUpdateTask.mUpdatePending = true;
            }
        }
        finally
        {
            mLock.unlock();
        }
            
    }
    
    /**
     * Public lookup for other components that find this handler through the context attribute set
     * in init. Returns null before Photos exists. A malformed uid makes UUID.fromString throw
     * IllegalArgumentException to the caller.
     */
    public ContentValues getPhoto(String uid)
    {
        
        if (mPhotos == null)
        {
            return null;
        }
        else if (mPhotos.mPhotosDB == null)
        {
            return null;
        }
        else
        {
            return mPhotos.mPhotosDB.getPhoto( UUID.fromString(uid) );
        }
    }
    
    /**
     * Sets Date to now, Expires to 30 calendar days after now, and Last-Modified to the given
     * time, all formatted in GMT by DateTimeUtils, and sets the content type. For example, a reply
     * sent now says it expires thirty days later.
     */
    void addDefaultHeaders(HandlerResponse resp, long modified, String contentType)
    {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, 30 );
        
        resp.setHeader("DATE", DateTimeUtils.getGMTCurrentTimeString());
        resp.setHeader("EXPIRES", DateTimeUtils.getGMTFormatedTime(cal.getTime()));
        resp.setHeader("LAST-MODIFIED", DateTimeUtils.getGMTFormatedTime(modified));
        resp.setContentType(contentType);
    }
    
    /**
     * Sets an OK status and the default headers, then copies the whole input stream into the
     * response body. The caller opens and closes iS.
     */
    void sendImage(HandlerResponse resp, InputStream iS, long modified, String mimetype) throws IOException
    {
        HandlerOutputStream sout;
        
        Calendar.getInstance().add( Calendar.DATE, 30 );
        
        resp.setStatus(HandlerResponse.RESP_OK);
        addDefaultHeaders(resp, modified, mimetype);
        sout = resp.getOutputStream();
               
        PictureUtility.copy(iS, sout);
    }    

    /**
     * Returns true when no rebuild has recorded a locale yet, or when the device's current locale
     * differs from the recorded one. It only reads state. Callers schedule the rebuild, and
     * updateCache then records the new locale.
     */
    private boolean checkCurrentLocaleChange()
    {
        boolean ret = false;
        
        if (mCurrentLocale != null)
        {
            if (!mCurrentLocale.equals(mContext.getResources().getConfiguration().locale))
            {
                ret = true;
            }
        }
        else
        {
            ret = true; // Current locale not defined, that means that no updates have been run
        }
        
        return ret;
    }
  
}
