package com.motorola.android.motophoneportal.handlers.pictureview;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.motorola.android.motophoneportal.utility.Log;

import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements a simple DB (backed by sqlite) that stores all the photos available on the phone.
 * 
 */
public class PhotosDB {
    private static final String TAG = "PhotosDB";
    
    private static final String DATABASE_NAME = "PhotosDB";
    // @@ the photos DB table version should be incremented anytime the table 
    // schema is changed (columns added/removed etc) to ensure the SQLite table is recreated
    private static final String DATABASE_VERSION = "1";
    private static final String DATABASE_TABLE_BASE = "t_myphotos";
    /**
     * Bumping DATABASE_VERSION changes the table name, e.g. "t_myphotos_1" to "t_myphotos_2", so
     * CREATE TABLE IF NOT EXISTS builds a fresh table with the new schema; nothing here drops the
     * old one.
     */
    private static final String DATABASE_TABLE = DATABASE_TABLE_BASE + "_" 
                                                        + DATABASE_VERSION;
    static final String LAST_MODIFIED = "LAST_MODIFIED";
    /**
     * Newest first; every paged listing uses this order, so LIMIT/OFFSET pages stay stable only
     * while LAST_MODIFIED values do.
     */
    static final String QUERY_SORT_ORDER = LAST_MODIFIED + " DESC";
    static final String PHOTO_UUID = "UUID";
    static final String DISPLAY_NAME = "DISPLAY_NAME";
    static final String MS_IMAGE_ID = "MS_IMAGE_ID";
    static final String IMAGE_URI = "IMAGE_URI";
    static final String THUMB_URI = "THUMB_URI";
    static final String SIZE = "SIZE";
    static final String ALBUM_NAME = "ALBUM_NAME";
    static final String ORIENTATION = "ORIENTATION";
    static final String IMAGE_PATH = "IMAGE_PATH";
    static final String IMAGE_WIDTH = "IMAGE_WIDTH";
    static final String IMAGE_HEIGHT = "IMAGE_HEIGHT";
    
    // @@ if a new column is added above, the DATABASE_CREATE sql string 
    // MUST be changed to include the column.
    private static final String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS "
        + DATABASE_TABLE 
    	+ " (" 
        + PHOTO_UUID + " text not null" 
        + ", " + DISPLAY_NAME + " text not null" 
        + ",MS_IMAGE_ID text not null" 
        + ", " + LAST_MODIFIED + " long not null" 
        + ", " + IMAGE_URI + " text not null" 
        + ", " + THUMB_URI + " text not null" 
        + ", " + SIZE + " long not null"
        + ", " + ALBUM_NAME + " text not null"
        + ", " + ORIENTATION + " text not null"
        + ", " + IMAGE_PATH + " text not null"
        + ", " + IMAGE_WIDTH + " int not null" 
        + ", " + IMAGE_HEIGHT + " int not null"
        + " );";
    
    private SQLiteDatabase mDB;
    
    /**
     * Reentrant so a method holding the lock can call another locking method, as the constructor
     * does with updatePhotoTableVersion, without deadlocking itself.
     */
    final ReentrantLock mLock = new ReentrantLock();
    
    /**
     * Result cursors list columns in this order, so callers reading by index depend on it.
     */
    final String SELECT_COLUMNS[] = new String[] {PHOTO_UUID, DISPLAY_NAME,
           MS_IMAGE_ID,  LAST_MODIFIED, IMAGE_URI, THUMB_URI, SIZE, ALBUM_NAME,
           ORIENTATION, IMAGE_PATH, IMAGE_WIDTH, IMAGE_HEIGHT };
        
    /**
     * Cursor column order is IMAGE_PATH, MS_IMAGE_ID, LAST_MODIFIED.
     */
    final String PHOTO_STATE_SELECT_COLUMNS[] = new String[] {IMAGE_PATH,
    			 MS_IMAGE_ID, LAST_MODIFIED  }; // Columns needed for getting photo state
    
    /**
     * Opens the photos database, creating it first if it doesn't exist
     * @param ctx   Context in which the database is to be opened
     */
    PhotosDB(Context ctx) {        
        try {
        	mLock.lock();
        	
            // Mode 0 is Context.MODE_PRIVATE.
            mDB = ctx.openOrCreateDatabase(DATABASE_NAME, 0, null);
            
            // create the table
            mDB.execSQL(DATABASE_CREATE);
            mDB.setLockingEnabled(true);
            // Runs with the lock already held; the nested lock() only raises the hold count.
            updatePhotoTableVersion();
        } catch (Exception e) {
            Log.e(TAG, "PhotosDB: " + e.toString());
            // Any failure while opening leaves mDB null; every method then does nothing or returns
            // null or -1, and ok() reports false.
            mDB = null;
        } finally {
        	mLock.unlock();
        }
    }
    
    /**
     * Close the database
     */
    @Override
    protected void finalize() throws Throwable {
        close();
    }
    
    void close() {
        if (mDB != null) {
        	try {
        		// Taken under the lock so the database is not closed while another locking method
        		// is mid-query.
        		mLock.lock();
                mDB.close();
            } finally {
                mLock.unlock();
            }
        }
    }
    
    /** Use this to see if we've successfully opened the database*/
    boolean ok() {
        return mDB != null;
    }
    
    /**
     * Reads the first row of the list of tables in the database.
     */
    private void updatePhotoTableVersion() {
        Cursor c = null;
        try {
        	mLock.lock();
            c = mDB.query("sqlite_master", new String[]{"name"}, "type='table'",
                                      null, null, null, "name", null);
            if(c.getCount() > 0) {
                ContentValues contentValues = new ContentValues();
                c.moveToFirst();
                DatabaseUtils.cursorRowToContentValues(c, contentValues);
                        
            }
        } finally {
        	mLock.unlock();
            if (c != null) c.close();
        }
    }
    
    
    /**
     * Delete the photo table
     */
    void 
    deletePhotoTable() {
    	Log.w(TAG, "deletePhotoTable");
    	if (mDB != null) {
    		try {
	    		mLock.lock();
	    		// Without IF EXISTS this throws SQLException when the table is missing, and the
	    		// exception reaches the caller.
	    		mDB.execSQL("DROP TABLE " + DATABASE_TABLE);
    		} finally {
    			mLock.unlock();
    		}
    	}
    }

    /**
     * Create the photo table
     */    
    void 
    createPhotoTable() {
    	Log.w(TAG, "createPhotoTable");
    	if (mDB != null) {
    		try 
    		{
    			mLock.lock();
    			// IF NOT EXISTS makes a repeat call harmless.
    			mDB.execSQL(DATABASE_CREATE);
    		}
    		finally {
    			mLock.unlock();
    		}
    	}
    }
    
    /**
     * Add photo details to the DB
     * @param photo     the details of the photo
     */
    void 
    addPhoto(ContentValues photo) {
        if (mDB != null) {
            try {
            	mLock.lock();
                // Every column is declared not null, so photo must carry all twelve; a missing one
                // makes insert return -1 instead of throwing, and no row is added.
                mDB.insert(DATABASE_TABLE, null, photo);
            } finally {
            	mLock.unlock();
            }
        }
    }
    
    /**
     * Remove the photo with the specified UUID from the DB
     * @param photoUUID    the UUID of the photo to be removed from the DB
     */
    void 
    deletePhoto(UUID photoUUID) {
        if (mDB != null) {
            try {
            	mLock.lock();
                // UUID.toString() yields only hex digits and dashes, so the literal needs no quote
                // escaping.
                mDB.delete(DATABASE_TABLE, PHOTO_UUID + "='" + photoUUID.toString() + "'", null);
            } finally {
            	mLock.unlock();
            }
        }
    }

    /**
     * Remove the photo with the specified IMAGE_PATH from the DB
     * @param imagePath    the IMAGE_PATH of the photo to be removed from the DB
     */
    void 
    deletePhoto(String imagePath) {
        if (mDB != null) {
            try {
            	mLock.lock();
                // Quotes are doubled so the path stays inside the SQL literal, e.g. it's.jpg
                // becomes 'it''s.jpg'.
                mDB.delete(DATABASE_TABLE, IMAGE_PATH + "='" + imagePath.replaceAll("'", "''") + "'", null);
            } finally {
            	mLock.unlock();
            }
        }
    }

    /**
     * Returns the details of the photo with the specified UUID
     * @param photoUUID    the UUID of the photo to retrieve details of
     * @return          the photo details, or null if the photo wasn't found
     */
    ContentValues 
    getPhoto(UUID photoUUID) {
        Cursor        cursor = null;
        ContentValues contentValues = null;
        if (mDB == null)
            return null;
        
        try {
        	mLock.lock();
            // Only the first matching row is returned; no match gives null.
            cursor = mDB.query(DATABASE_TABLE, SELECT_COLUMNS, PHOTO_UUID + "='" + photoUUID.toString() + "'",
                           null, null, null, null, null);
            if(cursor.getCount() > 0) {
                contentValues = new ContentValues();
                cursor.moveToFirst();
                DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
                        
            }
        } finally {
            // Close errors are swallowed so the unlock below always runs.
            if (cursor != null) {
            	try {
            		cursor.close();
            	} catch (Exception e) { }
            	catch (Error  e) { }
            }
            
            mLock.unlock();
        }
        return contentValues;
    }
    
    /**
     * Returns the last_modified field of specified UUID photo
     * 
     * @param photoUUID
     * @return -1 if photo wasn't found, else the last_modified field (time in milliseconds)
     */
    long getPhotoLastModified(UUID photoUUID) {
    	// -1 means not found or database not open.
    	long ret = -1;
    	
        Cursor        cursor = null;
        if (mDB == null)
            return ret;
        
        try {
        	mLock.lock();
            cursor = mDB.query(DATABASE_TABLE, new String[] { LAST_MODIFIED }, PHOTO_UUID + "='" + photoUUID.toString() + "'",
                           null, null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                ret = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
            	try {
            		cursor.close();
            	} catch (Exception e) { }
            	catch (Error  e) { }
            }
            
            mLock.unlock();
        }
        
        return ret;
    }
    
    /**
     * Update a photo
     * @param photoDetails    the table of new photo details
     */
    void 
    updatePhoto(ContentValues photoDetails) {
        if (mDB != null) {
            try {
            	mLock.lock();
                // The row is matched by the UUID inside photoDetails; if it has none, getAsString
                // gives null, the clause reads UUID='null', and nothing is updated.
                mDB.update(DATABASE_TABLE, photoDetails, PHOTO_UUID + "='" + photoDetails.getAsString(PHOTO_UUID) + "'", 
                        null);
            } finally {
            	mLock.unlock();
            }
        }
    }
    
    /**
     * Returns a database cursor containing the details of all of the photos in the DB
     * @return          a database cursor containing the details of all of the photos in the DB
     */
    Cursor getAllRows(boolean determinePhotoState, int offset, int limit) {
        if (mDB == null)
            return null;
  
        Cursor cCursor = null;
        StringBuilder query;
        String selectColumns[];
        
		if (determinePhotoState) {
			// Narrower projection used only to work out photo state; callers must read it as
			// IMAGE_PATH, MS_IMAGE_ID, LAST_MODIFIED.
			selectColumns = PHOTO_STATE_SELECT_COLUMNS;
		} else {
			selectColumns = SELECT_COLUMNS;
		}
        
        try {
            query = new StringBuilder();
            query.append("SELECT ");
            for (int i = 0; i < selectColumns.length; ++i) {
            	query.append(selectColumns[i]).append(", ");
            }
                        
            // trim off the last ", "
            query.setLength(query.length()-2);
            // e.g. "SELECT IMAGE_PATH, MS_IMAGE_ID, LAST_MODIFIED FROM t_myphotos_1 ORDER BY
            // LAST_MODIFIED DESC".
            query.append(" FROM ").append(DATABASE_TABLE).append(" ORDER BY ")
   			.append(QUERY_SORT_ORDER);

            // -1 means no paging and offset is then ignored; limit 20, offset 40 returns rows 41
            // to 60.
            if (limit != -1) {
            	query.append(" LIMIT ").append(limit).append(" OFFSET ").append(offset);
            }

            cCursor = mDB.rawQuery(query.toString(), null);

    	} catch (SQLException sqle) {
    		Log.e("Exception on query", sqle.toString() );
    	}
    	
        return cCursor;
    }
    
    /**
     * Returns a database cursor containing the details of all of the photos in the DB
     * for a specified album name
     * @param albumName the album name to get photos for
     * @return          a database cursor containing the details of all of the photos in the DB
     */
    Cursor getPhotosFromAlbum(String albumName, int offset, int limit) {
        if (mDB == null)
            return null;
  
        Cursor cCursor = null;
        StringBuilder query;
        
        try {
            query = new StringBuilder();
            query.append("SELECT ");
            for (int i = 0; i < SELECT_COLUMNS.length; ++i) {
            	query.append(SELECT_COLUMNS[i]).append(", ");
            }
                        
            // trim off the last ", "
            query.setLength(query.length()-2);
            // Quotes in the album name are doubled so it cannot end the literal early.
            query.append(" FROM ").append(DATABASE_TABLE).append(" WHERE ")
            .append(ALBUM_NAME).append(" = ").append("'").append(albumName.replace("'", "''")).append("'")
   			.append(" ORDER BY ").append(QUERY_SORT_ORDER);

            if (limit != -1) {
            	query.append(" LIMIT ").append(limit).append(" OFFSET ").append(offset);
            }

            cCursor = mDB.rawQuery(query.toString(), null);

    	} catch (SQLException sqle) {
    		Log.e("Exception on query", sqle.toString() );
    	}
    	
        return cCursor;
    }
    
    /**
     * Returns an array of available album names
     * @return String array of album names
     */
    String[] getAlbumNames() {
    	String[] albumNames = null;
        Cursor        cursor = null;
        if (mDB == null)
            return null;
        
        try {
        	mLock.lock();
            // distinct=true gives one row per album name; with no orderBy the order is whatever
            // SQLite returns.
            cursor = mDB.query(true, DATABASE_TABLE, new String[] {ALBUM_NAME}, null,
            		null, null, null, null, null);
            if (cursor == null)
            	return null;
            
            // Populate the album array
            albumNames = new String[cursor.getCount()];
            int counter = 0;
        	if (cursor.moveToFirst()) {
    			do {
    		        albumNames[counter++] = cursor.getString(0);
    		    } while (cursor.moveToNext());
    		}
        } catch (SQLException sqle) {
    		Log.e("Exception on query", sqle.toString() );
    	} finally {
            if (cursor != null) {
            	try {
            	cursor.close();
            	} catch (Exception e) { }
            	catch (Error  e) { }
            }
            
            mLock.unlock();
        }

        return albumNames;
    }

    /**
     * Returns a integer corresponding to the number of photos in the specified album
     * @param albumName the album to get the photo count for. If null, returns total photo count
     * @return          a integer corresponding to the number of photos in the specified album
     */
    int 
    getPhotoCountFromAlbum(String albumName) {
        Cursor cCursor = null;
        
        if (mDB == null) {
            return -1;
        }
  
        try	{   
        	// Null counts every row; the sort order does not affect the count.
        	if (albumName == null) {
        		cCursor = mDB.query(DATABASE_TABLE, new String[] { PHOTO_UUID },
        				null, null, null, null, QUERY_SORT_ORDER);
        	} else {
        		cCursor = mDB.query(DATABASE_TABLE, new String[] { PHOTO_UUID },
        				ALBUM_NAME + " = '" + albumName.replaceAll("'", "''") + "'",
        				null, null, null, null);
        	}
            // The finally block still closes the cursor after this return; -1 below means database
            // not open or query failed.
            return cCursor.getCount();

    	} catch (SQLException sqle) {
    		Log.e("Exception on query", sqle.toString() );
    	} finally {
    	    if (cCursor != null) {
        		try {
        			cCursor.close();
        		} catch (Exception e) { }
        		catch (Error  e) { }
    	    }
    	}
    	
        return -1;
    }
    
    /**
     * Deletes all photos from the DB whose IMAGE_PATH does not match any
     * of the specified paths
     * @param paths    The paths that should NOT be removed from the DB. When null, all
     * 				   rows from the DB are deleted.
     */
    void 
    removePhotosExcept(String[] paths) {
        if (mDB != null) {
            StringBuilder where = new StringBuilder();

            // Null paths produces "WHERE 1", which deletes every row.
            if (paths != null) {
            	
	            where.append(IMAGE_PATH).append(" NOT IN ( ");
	
	            // e.g. {"a","b"} builds IMAGE_PATH NOT IN ( 'a','b' ); with an empty array the
	            // setLength below trims the space after "(" instead of a comma.
	            for (int i = 0; i < paths.length; ++i) {
	            	where.append("'").append(paths[i].replaceAll("'", "''")).append("',");
	            }
	  
	            where.setLength(where.length()-1);
	            where.append(" )");
            } else {
            	where.append("1");
            }

            try {
            	mLock.lock();
                mDB.delete(DATABASE_TABLE, where.toString(), null);
            } finally {
            	mLock.unlock();
            }
        }
    }
}
