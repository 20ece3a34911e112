/*
 * Keeps a local photo database in step with the Android media store and serves gzip-compressed
 * JSON photo lists, per album, from files in the app's cache directory. updatePhotoDatabase is the
 * rebuild path: it wipes the cache, drops database rows for vanished files, re-adds new or changed
 * images, and rebuilds the album list and its JSON string. getPictureListStreamForAlbum then
 * writes each album's whole-list or per-block cache file lazily on first request and returns a
 * stream over it. mLock guards the album list, cached strings and cache files. Cursor reads also
 * take mPhotosDB.mLock, always after mLock where both are held.
 */
package com.motorola.android.motophoneportal.handlers.pictureview;

import static com.motorola.android.motophoneportal.servlets.pictureview.Photos.jsonEscape;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.motorola.android.motophoneportal.handlers.utility.DateTimeUtils;
import com.motorola.android.motophoneportal.utility.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * This class provides interface to photos from the media store
 */ 
public class Photos {
    
    private static final String TAG = "Photos";
    
    /**
     * Results of checkPhotoState, which decide whether addImageEntry skips a photo, replaces its
     * database row or inserts a new one.
     */
    static final int PHOTO_STATE_NEW               = 0;
    static final int PHOTO_STATE_MODIFIED          = 1;
    static final int PHOTO_STATE_NOT_MODIFIED      = 2;
    
    /**
     * Slot 0 of every AlbumEntry.mCachePath holds the whole album as a bare JSON array; slots from
     * 1 up hold blocks of mBlockSize photos wrapped in an object with paging fields.
     */
    static final int ALL_PICS_IDX                  = 0;
    
    private static final int DEFAULT_BUFFER_SIZE   = 8192;
    
    /**
     * Number of photos per block file until setDefaultBlockSize changes it.
     */
    static final int DEFAULT_BLOCK_SIZE            = 16;
    private static final int THUMBNAIL_WIDTH_MAX   = 280;
    private static final int THUMBNAIL_HEIGHT_MAX  = 280;
    private ContentResolver mContent = null;
    private Context mContext = null;
    private final ReentrantLock mLock = new ReentrantLock();
    /**
     * Key that opens the object written around a block's photo array in createCacheResponse.
     */
    private static final String RESPONSE_HEADER    = "\"RESPONSE\": ";
    private static final String EMPTY_LIST_RESP    = "[]";
    private static final String CACHE_FOLDER       = "/pictureview";
    
    /**
     * Stays -1 until createAlbumListResponse first runs; read under mLock by
     * getAlbumListLastModified.
     */
    long mAlbumListLastModified = -1;
    String mAlbumListResponseStr = null;
    /**
     * Rebuilt by updatePhotoDatabase with the "All Pictures" entry first, which is why lookups
     * with a null album name take element 0.
     */
    final Vector<AlbumEntry> mAlbumList = new Vector<AlbumEntry>();
    /**
     * Maps image path to the stored media store ID and modification date; filled only during
     * updatePhotoDatabase so checkPhotoState can compare against it, then cleared.
     */
    final Hashtable<String, PhotoStateEntry> mPhotoStateTable = new Hashtable<String, PhotoStateEntry>();
    File mCacheDir = null;
    int mBlockSize = DEFAULT_BLOCK_SIZE;
    
    PhotosDB mPhotosDB = null;
    
    Photos(Context ctx) {
        mContext = ctx;
        mContent = mContext.getContentResolver();
        // The cache directory path is the app cache dir plus CACHE_FOLDER; failing to create it
        // here is only logged, because createCacheResponse tries mkdirs again before writing.
        mPhotosDB = new PhotosDB(mContext);
        
        
        // setup cache directory
        StringBuilder path = new StringBuilder();
        path.append(mContext.getCacheDir().getAbsoluteFile())
            .append(CACHE_FOLDER);
        
        mCacheDir = new File(path.toString());
        if (!mCacheDir.exists()) {
            try {
                if (!mCacheDir.mkdirs()) {
                    Log.e(TAG, "Unable to create cache directory");
                }
            } catch (SecurityException ex) {
                Log.e(TAG, "Unable to create cache directory");
            }
        }
    }

    protected void destroy() {
        mPhotosDB.close();
    }
    
    /**
     * Does nothing when the photo database is not usable.
     */
    void updatePhotoDatabase() {
        
        if (!mPhotosDB.ok()) {
            return;
        }
        
        try {
            mLock.lock();
            // clear cache folder
        	clearCacheDir(mCacheDir);
            
        	String[] paths = getImagePathsFromMediaStore();
        	mPhotosDB.removePhotosExcept(paths);
        	
        	// The state table must be filled before updatePhotosInPhotosDB, since checkPhotoState
        	// reads it for every media store row to decide skip, replace or insert.
        	buildPhotoTimeTable();
            updatePhotosInPhotosDB();

            // The state table is only needed during the update, so it is emptied here; the album
            // list is then rebuilt with "All Pictures" (no database album name, so it covers every
            // photo) followed by one entry per database album.
            mPhotoStateTable.clear();
            mAlbumList.clear();
            createAlbumEntry("All Pictures", null);
            String[] albums = mPhotosDB.getAlbumNames();
            if (albums != null) {
                for (int i = 0; i < albums.length; i++) {
                    createAlbumEntry(albums[i], albums[i]);
                }
            }
            createAlbumListResponse();
        } catch (IOException ioe) {
            Log.e(TAG, ioe.toString());
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Reads rows from getAllRows under the database lock and maps each IMAGE_PATH to its media
     * store ID and LAST_MODIFIED; a null cursor leaves the table empty, so every photo then counts
     * as new.
     */
    private void buildPhotoTimeTable() {
        Cursor c = null;
        mPhotoStateTable.clear();
        try {
            mPhotosDB.mLock.lock();
            c = mPhotosDB.getAllRows(true, 0, -1);
            
            if (c == null) {
                return;
            }
            
            if (c.moveToFirst()) {
                do {
                	PhotoStateEntry pse = new PhotoStateEntry();
                	pse.msImageID = c.getString(c.getColumnIndex("MS_IMAGE_ID"));
                	pse.modDate = c.getLong(c.getColumnIndex("LAST_MODIFIED"));
                	mPhotoStateTable.put(c.getString(c.getColumnIndex("IMAGE_PATH")), pse);
                } while(c.moveToNext() == true);
            }
        } finally {
            if (c != null) {
                c.close();
            }
            mPhotosDB.mLock.unlock();
        }
    }

    /**
     * Returns null when the media store query yields no cursor; otherwise the array is sized to
     * the row count, and a row whose read throws leaves its slot null because the index has
     * already advanced.
     */
    private String[] getImageNamesFromMediaStore() {
        Cursor c = null;
        String[] names = null;
        final String[] projection = { MediaStore.Images.Media.DISPLAY_NAME };
        
        try {
            c = mContent.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, null, null, null);
        
            if (c == null) {
                Log.w(TAG, "NO PICTURES IN DATABASE OR NO SDCARD");
                return null;
            }
            
            names = new String[c.getCount()];
            int i = 0;
            
            if (c.moveToFirst()) {
                int displayNameIdx = c.getColumnIndex(
                        MediaStore.Images.Media.DISPLAY_NAME);
                do {
                    try {
                        names[i++] = c.getString(displayNameIdx);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to get display name");
                    }
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return names;
    }
    
    /**
     * Same pattern as getImageNamesFromMediaStore but collects file paths, which
     * updatePhotoDatabase passes to removePhotosExcept so rows for files no longer in the media
     * store are dropped.
     */
    private String[] getImagePathsFromMediaStore() {
        Cursor c = null;
        String[] paths = null;
        final String[] projection = { MediaStore.Images.Media.DATA };
        
        try {
            c = mContent.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, null, null, null);
        
            if (c == null) {
                Log.w(TAG, "NO PICTURES IN DATABASE OR NO SDCARD");
                return null;
            }
            
            paths = new String[c.getCount()];
            int i = 0;
            
            if (c.moveToFirst()) {
                int pathIdx = c.getColumnIndex(
                        MediaStore.Images.Media.DATA);
                do {
                    try {
                        paths[i++] = c.getString(pathIdx);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to get path");
                    }
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return paths;
    }
    
	/**
	 * Rows come newest first by DATE_MODIFIED; each is copied into a reused ContentValues and
	 * handed to addImageEntry.
	 */
	private void updatePhotosInPhotosDB() {
        Cursor c = null;
        boolean ok = true;
        
        final String[] projection = { MediaStore.Images.Media.DISPLAY_NAME,
                                      MediaStore.Images.Media._ID,
                                      MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                                      MediaStore.Images.Media.ORIENTATION,
                                      MediaStore.Images.Media.DATA};
        try {
            c = mContent.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, null, null, "DATE_MODIFIED DESC");
            if (c == null) {
                Log.w(TAG, "NO PICTURES DATABASE");
                Log.w(TAG, "SD card is not inserted or mounted");
                return;
            }
            
            if (c.moveToFirst()) {
                ContentValues mscv = new ContentValues();
                do {
                    try {
                        DatabaseUtils.cursorRowToContentValues(c, mscv);
                        addImageEntry(mscv);
                        mscv.clear();
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to add image to database: " + e.toString());
                        ok = false;
                    }
                } while(c.moveToNext() && ok);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

	/**
	 * Rows without a path or media store ID, or whose file no longer exists, are skipped; a
	 * missing orientation is stored as 0.
	 */
	private void addImageEntry(ContentValues mscv) throws Exception {
		
        final String path = mscv.getAsString(MediaStore.Images.Media.DATA);
        final String id = mscv.getAsString(MediaStore.Images.Media._ID);
        final String displayName = mscv.getAsString(MediaStore.Images.Media.DISPLAY_NAME);
        Integer orientation = mscv.getAsInteger(MediaStore.Images.Media.ORIENTATION);
        int ph_state = PHOTO_STATE_NEW;
        
        if (path == null || id == null) {
        	return; //incorrect media store entry
        }
        
        if (orientation == null) {
            orientation = 0;
        }
        
        final File target = new File(path);
        if (target.exists()) {
            
            /* round down to nearest thousand */
            long lm = ((target.lastModified() / 1000) * 1000);
            // The date is cut to whole seconds, for example 1234567 ms becomes 1234000, and
            // checkPhotoState compares it with the stored LAST_MODIFIED.
            long siz = ((target.length()) );

            File parent = target.getParentFile();
            
            ph_state = checkPhotoState(path, id, lm);
            
            if(ph_state == PHOTO_STATE_NOT_MODIFIED)
            	return; //nothing to do skip this entry
            
            // A changed photo keeps its path but gets a fresh row and a new UUID, so its old row
            // is removed first.
            if (ph_state == PHOTO_STATE_MODIFIED) {
                // remove item in photo database
                mPhotosDB.deletePhoto(path);
            }
            
            // append this photo into database!
            ContentValues cv = new ContentValues();
            
            String photoUUID = UUID.randomUUID().toString();
            cv.put("UUID", photoUUID);
            cv.put("DISPLAY_NAME", displayName != null ? displayName : "");
            cv.put("MS_IMAGE_ID", id);
            cv.put("LAST_MODIFIED", lm);
            // The album name stored is the parent folder's absolute path, so photos are grouped by
            // the folder they sit in.
            cv.put("ALBUM_NAME", parent != null ? parent.getAbsolutePath() : "");
            cv.put("SIZE", siz);
            cv.put("ORIENTATION", orientation);
            cv.put("IMAGE_PATH", path);

            StringBuilder img = new StringBuilder();
            // Image and thumbnail links carry the generated UUID, not the file path.
            img.append("/personalportal/pictureview?c=5&id=").append(photoUUID);
            cv.put("IMAGE_URI", img.toString());
            img.setLength(0);
            img.append("/personalportal/pictureview?c=2&type=micro&id=").append(photoUUID);
            cv.put("THUMB_URI", img.toString());
            FileInputStream is = new FileInputStream(target);
            try {
                // update width and height
                final BitmapFactory.Options opts = new BitmapFactory.Options();
                // Only the image header is read to fill outWidth and outHeight; no bitmap is
                // allocated, and the stream is closed even if decoding throws.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, opts);
                cv.put("IMAGE_WIDTH", opts.outWidth);
                cv.put("IMAGE_HEIGHT", opts.outHeight);
            } finally {
                is.close();
            }
            
            mPhotosDB.addPhoto(cv);
        }
    }
	
	/**
	 * Writes the gzip-compressed JSON for slot blk of an album. Slot 0 gets the whole album as an
	 * array. Slot n gets rows from offset (n-1)*mBlockSize, so with a block size of 16, block 3
	 * starts at offset 32 and reads up to 16 rows. On IOException the slot is set to null, which
	 * makes getPictureListStreamForAlbum return null for it until the next rebuild.
	 */
	private void createCacheResponse(AlbumEntry ae, int blk) {
	    FileOutputStream fos = null;
        GZIPOutputStream gos = null;
        PrintWriter pw = null;
        Cursor c = null;
        ContentValues cv = new ContentValues();
        boolean dbLocked = false;
        try {
            if (!mCacheDir.exists()) {
                if (!mCacheDir.mkdirs()) {
                    throw new IOException("Unable to create cache directory");
                }
            }
            
            // Album names can contain slashes, as the folder paths stored by addImageEntry do, so
            // a cache file may sit in nested subdirectories that must exist before the file is
            // created.
            if (!ae.mCachePath[blk].exists()) {
                File parent = ae.mCachePath[blk].getParentFile();
                if (parent != null && !parent.exists()) {
                    if (!parent.mkdirs()) {
                        throw new IOException("Unable to create cache directory");
                    }
                }
            }
            
            // createNewFile fails if the file already exists; callers invoke this only when the
            // file is missing.
            if (ae.mCachePath[blk].createNewFile()) {
                fos = new FileOutputStream(ae.mCachePath[blk]);
                gos = new GZIPOutputStream(fos, DEFAULT_BUFFER_SIZE);
                pw = new PrintWriter(gos);
            } else {
                throw new IOException("Unable to create cache file");
            }
            
            // write cache
            mPhotosDB.mLock.lock();
            // The flag lets the finally block release the database lock only if it was actually
            // taken, since the earlier steps can throw before the lock call.
            dbLocked = true;
            boolean first = true;
            int offset = 0;
            int count = -1;
            
            if (blk != ALL_PICS_IDX) {
                offset = (blk - 1) * mBlockSize;
                count = mBlockSize;
                
                pw.write('{');
                pw.write(RESPONSE_HEADER);
            }
            
            // A null database album name marks the "All Pictures" entry, which reads from all rows
            // instead of one album.
            if (ae.mDBAlbumName == null) {
                c = mPhotosDB.getAllRows(false, offset, count);
            } else {
                c = mPhotosDB.getPhotosFromAlbum(ae.mDBAlbumName, offset, count);
            }
            
            if (c == null) {
                pw.write(EMPTY_LIST_RESP);
            } else if (c.moveToFirst()) {
                pw.write('[');
                do {
                    // Commas go before every element except the first, so the array never has a
                    // trailing comma.
                    if (!first) {
                        pw.write(',');
                    } else {
                        first = false;
                    }
                    
                    DatabaseUtils.cursorRowToContentValues(c, cv);
                    writePhotoEntryString(cv, pw);
                
                } while(c.moveToNext());
                pw.write(']');
            } else {
                pw.write(EMPTY_LIST_RESP);
            }
            
            // write footer
            if (blk != ALL_PICS_IDX) {
                StringBuilder footer = new StringBuilder();
                // TotalBlocks excludes slot 0; with 40 photos and a block size of 16, mCachePath
                // has 4 slots, so TotalBlocks is 3 and block 3 reports Count 8.
                footer.append(", \"TotalBlocks\": ").append(ae.mCachePath.length - 1)
                    .append(", \"TotalCount\": ").append(ae.mCount)
                    .append(", \"BlockIndex\": ").append(blk)
                    .append(", \"BlockSize\": ").append(mBlockSize)
                    .append(", \"Count\": ").append(c != null ? c.getCount() : 0);
                pw.write(footer.toString());
                pw.write('}');
            }
            
            // flush and close
            pw.flush();
            // finish writes the gzip trailer so readers see a complete stream.
            gos.finish();
            pw.close();
        } catch(IOException ioe) {
            Log.e(TAG, "Failed to save cache response: " + ioe.toString());
            ae.mCachePath[blk] = null;
        } finally {
            if (pw != null) {
                pw.close();
            } else if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
            }
            if (c != null) {
                c.close();
            }
            if (dbLocked) {
                mPhotosDB.mLock.unlock();
            }
        }
	}

    /**
     * Writes one photo as a JSON object with every value quoted as a string; display and album
     * names go through jsonEscape, null text fields become empty strings, and LastModified is
     * formatted by DateTimeUtils.
     */
    private void writePhotoEntryString(ContentValues cv, PrintWriter out)
    throws IOException {
        
        String photoId = cv.getAsString("UUID");
        String displayName = cv.getAsString("DISPLAY_NAME");
        String imageUri = cv.getAsString("IMAGE_URI");
        String thumbUri = cv.getAsString("THUMB_URI");
        String size = cv.getAsString("SIZE");
        Long lastModified = cv.getAsLong("LAST_MODIFIED");
        String albumName = cv.getAsString("ALBUM_NAME");
        String orientation = cv.getAsString("ORIENTATION");
        Integer width = cv.getAsInteger("IMAGE_WIDTH");
        Integer height = cv.getAsInteger("IMAGE_HEIGHT");
        
        out.write("{\"id\":\"");
        if (photoId != null) {
            out.write(photoId);
        }
        out.write("\",\"PicName\":\"");
        if (displayName != null) {
            out.write(jsonEscape(displayName));
        }
        out.write("\",\"LOC\":\"");
        if (imageUri != null) {
            out.write(imageUri);
        }
        out.write("\",\"TLOC\":\"");
        if (thumbUri != null) {
            out.write(thumbUri);
        }
        out.write("\",\"Size\":\"");
        if (size != null) {
            out.write(size);
        }
        out.write("\",\"LastModified\":\"");
        out.write(DateTimeUtils.getFormatedDate(lastModified.longValue()));
        out.write("\",\"AlbumName\":\"");
        if (albumName != null) {
            out.write(jsonEscape(albumName));
        }
        out.write("\",\"Orientation\":\"");
        if (orientation != null) {
            out.write(orientation);
        }
        out.write("\",\"Width\":\"");
        out.write(String.valueOf(width));
        out.write("\",\"Height\":\"");
        out.write(String.valueOf(height));
        out.write("\"}");
        
        out.flush();
    }
    
    /**
     * Linear search by display name; returns the first match, or null when no entry has that name.
     */
    private AlbumEntry getAlbum(String albumName) {
        Enumeration<AlbumEntry> al = mAlbumList.elements();
        boolean found = false;
        AlbumEntry ae = null;
        while (al.hasMoreElements() && found == false) {
            ae = al.nextElement();
            if (ae.mName.equals(albumName)) {
                found = true;
            }
        }
        return found && ae != null ? ae : null;
    }
    
    /**
     * Builds a JSON array of escaped album names, for example ["a","b"], by appending each with a
     * trailing comma and cutting the last one off; no names, or a null result, gives "[]".
     */
    private void createAlbumListResponse() {
        StringBuilder sb = new StringBuilder();
        String[] albums = mPhotosDB.getAlbumNames();
        if (albums != null) {
            if (albums.length > 0) {
                sb.append("[");
                for (int i = 0; i < albums.length; i++) {
                    sb.append("\"").append(jsonEscape(albums[i])).append("\",");
                }
                sb.setLength(sb.length() - 1);
                sb.append("]");
                mAlbumListResponseStr = sb.toString();
            } else {
                mAlbumListResponseStr = EMPTY_LIST_RESP;
            }
        } else {
            mAlbumListResponseStr = EMPTY_LIST_RESP;
        }
        
        // The timestamp is cut to whole seconds, so 1234567 ms becomes 1234000.
        mAlbumListLastModified =  (DateTimeUtils.getCurrentTimeMs() / 1000) * 1000;
    }
    
    /**
     * A photo counts as unchanged only when its path is known and both the modification date and
     * media store ID match; a known path with either one different counts as modified, and an
     * unknown path as new.
     */
    private int checkPhotoState(String imagePath, String id, long mod_date) {

    	int res = PHOTO_STATE_NEW;
    	
    	PhotoStateEntry pse = mPhotoStateTable.get(imagePath);
    	
        if(pse != null) {
            if(pse.modDate == mod_date && pse.msImageID.equals(id)) {
                res = PHOTO_STATE_NOT_MODIFIED;
            } else {
            	res = PHOTO_STATE_MODIFIED;
            }
        }
        
        return res;
    }
    
    /**
     * Cache files are named cache dir + "/" + name + "_" + slot index, for example ".../All
     * Pictures_0".
     */
    private AlbumEntry createAlbumEntry(String albumName, String DBAlbumName) {

        StringBuilder path = new StringBuilder();
        AlbumEntry ae = new AlbumEntry();
        
        ae.mName = albumName;
        ae.mDBAlbumName = DBAlbumName;
        path.append(mCacheDir.getAbsolutePath())
            .append("/")
            .append(ae.mName)
            .append("_");
        
        ae.mCount= mPhotosDB.getPhotoCountFromAlbum(DBAlbumName);
        if (ae.mCount > -1) {
            // The slot count is count/blockSize + 2: one slot for the whole list plus enough
            // blocks, for example 40/16 = 2, plus 2 gives 4 slots. An exact multiple such as 32
            // still gets a final empty block.
            int blkCount = (ae.mCount / mBlockSize) + 2;
            ae.mCachePath = new File[blkCount];
            for (int i = 0; i < blkCount; i++) {
                String index = String.valueOf(i);
                path.append(index);
                ae.mCachePath[i] =  new File(path.toString());
                path.setLength(path.length() - (index.length()));
            }
        } else {
            path.append("0");
            ae.mCachePath =  new File[1];
            ae.mCachePath[ALL_PICS_IDX] =  new File(path.toString());
        }
        
        mAlbumList.add(ae);
        return ae;
    }
    
    /**
     * Deletes the contents of dir recursively but keeps dir itself; the first file or subdirectory
     * that cannot be deleted stops the sweep with an IOException.
     */
    private void clearCacheDir(File dir) throws IOException {
        // clear cache folder
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile()) {
                        if (!files[i].delete()) {
                            throw new IOException("Unable to clear cache directory");
                        }
                    } else if (files[i].isDirectory()) {
                        clearCacheDir(files[i]);
                        if (!files[i].delete()) {
                            throw new IOException("Unable to clear cache directory");
                        }
                    }
                }
            }
        }
    }
    
    long getAlbumListLastModified() {
        try {
            mLock.lock();
            return mAlbumListLastModified;
        } finally {
            mLock.unlock();
        }
    }
    
    // Contains JSON album list as a string.  Returns null if the album list has not been built yet.
    String getAlbumListResponseStr() {
        try {
            mLock.lock();
            return mAlbumListResponseStr;
        } finally {
            mLock.unlock();
        }
    }
    
    /**
     * Returns the modification time of the cached file for that slot, or -1 when the list is
     * empty, the album or slot is unknown, or the file has not been written yet, since files are
     * created only on first request.
     */
    long getAlbumsLastModified(String albumName, int blk) {
        long ret = -1;
        AlbumEntry ae = null;
        
        try {
            mLock.lock();
            if (mAlbumList.size() == 0) {
                ret = -1;
            } else {
                if (albumName == null) {
                    ae = mAlbumList.elementAt(0);
                } else {
                    ae = getAlbum(albumName);
                }
            }
            
            if (ae != null && blk < ae.mCachePath.length) {
                File cache = ae.mCachePath[blk];
                if (cache != null && cache.exists()) {
                    ret = cache.lastModified();
                }
            }
        } finally {
            mLock.unlock();
        }
        
        return ret;
    }
    
    /**
     * Returns a stream that decompresses the cached JSON; the caller must close it. It returns
     * null for an unknown album, an out-of-range slot, a slot whose earlier creation failed, or
     * any IOException. mLock is released before the caller reads, so a later rebuild may delete
     * the file behind an open stream.
     */
    InputStream getPictureListStreamForAlbum(String albumName, int blk) {

        GZIPInputStream gis = null;
        try {
            AlbumEntry ae = null;
            
            mLock.lock();
            
            if (mAlbumList.size() == 0) {
                ae = null;
            } else {
                if (albumName == null) {
                    ae = mAlbumList.elementAt(0);
                } else {
                    ae = getAlbum(albumName);
                }
            }
            if (ae == null || blk >= ae.mCachePath.length
                        || ae.mCachePath[blk] == null) {
                return null;
            }
            
            if (!ae.mCachePath[blk].exists()) {
                createCacheResponse(ae, blk);
                if (ae.mCachePath[blk] == null) {
                    return null;
                }
            }
            
            FileInputStream fis = new FileInputStream(ae.mCachePath[blk]);
            try {
                gis = new GZIPInputStream(fis, DEFAULT_BUFFER_SIZE);
            } catch (IOException e) {
                // Closes the file stream if the gzip header cannot be read, because no wrapper
                // would otherwise own it.
                fis.close();
                throw e;
            }
            
        } catch (IOException ioe) {
            Log.e(TAG, ioe.toString());
        } finally {
            mLock.unlock();
        }
        
        return gis;
    }

    /**
     * Deleting the cached files makes the next getPictureListStreamForAlbum call write each
     * requested block again using the new size.
     */
    void setDefaultBlockSize(int blkSize) {
        try {
            mLock.lock();
            mBlockSize = blkSize;
            clearCacheDir(mCacheDir);
        } catch (IOException ioe) {
            Log.e(TAG, ioe.toString());
        } finally {
            mLock.unlock();
        }
    }
    
    /**
     * The local row is removed before the media store delete. If the media store deletes no rows,
     * an IOException is thrown even though the local row is already gone.
     */
    void deletePhoto(UUID uid, ContentValues cv) throws Exception {
             
        Uri deleteUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
                cv.getAsString("MS_IMAGE_ID"));
        
        mPhotosDB.deletePhoto(uid);
        if (mContent.delete(deleteUri, null, null) == 0) {
            throw new IOException("NOT FOUND");
        }
    }
    
    private static class PhotoStateEntry {
    	long modDate;	//mod date of the photo
    	String msImageID; //MS ID of the photo
    }
}
