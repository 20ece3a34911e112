/*
 * Keeps a private SQLite table of photo metadata (UUID, name, media-store id, modification time,
 * URIs, size, album, orientation, path, dimensions) and offers insert, update, delete, lookup,
 * paging and album queries over it. The constructor opens the database and creates the table. If
 * that fails, mDB stays null and ok() reports false. The data methods check mDB first and then do
 * nothing or return null or -1. Most methods serialize their database work on the reentrant mLock,
 * and lockDB/unlockDB let a caller hold that same lock across several calls. The paging queries
 * return open cursors that the caller must close.
 */
package com.motorola.android.motophoneportal.servlets.pictureview;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.motorola.android.motophoneportal.utility.Log;

import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public class PhotosDB
{
    private static final String TAG = "PhotosDB";

    private static final String DATABASE_TABLE = "t_myphotos_1";
    private static final String DATABASE_TABLE_BASE = "t_myphotos";
    private static final String DATABASE_VERSION = "1";

    static final String PHOTO_UUID = "UUID";
    static final String DISPLAY_NAME = "DISPLAY_NAME";
    static final String MS_IMAGE_ID = "MS_IMAGE_ID";
    static final String LAST_MODIFIED = "LAST_MODIFIED";
    static final String IMAGE_URI = "IMAGE_URI";
    static final String THUMB_URI = "THUMB_URI";
    static final String SIZE = "SIZE";
    static final String ALBUM_NAME = "ALBUM_NAME";
    static final String ORIENTATION = "ORIENTATION";
    static final String IMAGE_PATH = "IMAGE_PATH";
    static final String IMAGE_WIDTH = "IMAGE_WIDTH";
    static final String IMAGE_HEIGHT = "IMAGE_HEIGHT";

    /**
     * Column order for full-row reads. getPhoto copies these columns into a ContentValues, and
     * getAllRows and getPhotosFromAlbum list them in this order in their SELECT, so a cursor's
     * column indexes follow this order.
     */
    final String SELECT_COLUMNS[] =
    {
        PHOTO_UUID,
        DISPLAY_NAME,
        MS_IMAGE_ID,
        LAST_MODIFIED,
        IMAGE_URI,
        THUMB_URI,
        SIZE,
        ALBUM_NAME,
        ORIENTATION,
        IMAGE_PATH,
        IMAGE_WIDTH,
        IMAGE_HEIGHT
    };

    /**
     * Reduced projection for getAllRows(true, ...): only the path, the media id and the
     * modification time.
     */
    final String PHOTO_STATE_SELECT_COLUMNS[] =
    {
        IMAGE_PATH,
        MS_IMAGE_ID,
        LAST_MODIFIED
    };

    /**
     * Newest first: the paged queries and the whole-table count sort by LAST_MODIFIED descending,
     * so OFFSET/LIMIT pages walk back from the most recently modified photo.
     */
    static final String QUERY_SORT_ORDER = LAST_MODIFIED + " DESC";

    /**
     * Guards mDB. It is reentrant, so a thread that already holds it through lockDB can still
     * enter the methods that lock it again.
     */
    private final ReentrantLock mLock = new ReentrantLock();

    private static final String DATABASE_NAME = "PhotosDB";

    private SQLiteDatabase mDB;
    /**
     * IF NOT EXISTS lets this statement run on every construction and from createPhotoTable
     * without failing when the table is already present. Every column is NOT NULL, so SQLite
     * rejects an insert that leaves any of them out.
     */
    private static final String DATABASE_CREATE =
    "CREATE TABLE IF NOT EXISTS "
        + DATABASE_TABLE
        + " ("
        + PHOTO_UUID + " text not null, "
        + DISPLAY_NAME + " text not null,"
        + MS_IMAGE_ID + " text not null, "
        + LAST_MODIFIED + " long not null, "
        + IMAGE_URI + " text not null, "
        + THUMB_URI + " text not null, "
        + SIZE + " long not null, "
        + ALBUM_NAME + " text not null, "
        + ORIENTATION + " text not null, "
        + IMAGE_PATH + " text not null, "
        + IMAGE_WIDTH + " int not null, "
        + IMAGE_HEIGHT + " int not null );";


    /**
     * Opens or creates the database file in the app's private storage (mode 0) and makes sure the
     * table exists. Any exception is logged and leaves mDB null, which the other methods treat as
     * having no database.
     */
    PhotosDB(Context ctx)
    {
        try
        {
            mLock.lock();
            mDB = ctx.openOrCreateDatabase(DATABASE_NAME, 0, null);
            mDB.execSQL(DATABASE_CREATE);
            // Turns on SQLiteDatabase's own internal locking in addition to mLock.
            mDB.setLockingEnabled(true);

            updatePhotoTableVersion();
        }
        catch (Exception e)
        {
            Log.e(TAG, "PhotosDB: " + e.toString());
            mDB = null;
        }
        finally
        {
            mLock.unlock();
        }
    }


    /**
     * Closes the database when the object is garbage-collected, in case close() was never called.
     */
    @Override
    protected void finalize() throws Throwable
    {
        close();
    }


    void close()
    {
        if (mDB != null)
        {
            try
            {
                mLock.lock();
                mDB.close();
            }
            finally
            {
                mLock.unlock();
            }
        }
    }


    boolean ok()
    {
        return mDB != null;
    }


    private void updatePhotoTableVersion()
    {
        Cursor c = null;

        try
        {
            mLock.lock();
            c = mDB.query("sqlite_master", new String[] { "name" }, "type='table'", null,
                null, null, "name", null);
            if (c.getCount() > 0)
            {
                ContentValues cv = new ContentValues();
                c.moveToFirst();
                DatabaseUtils.cursorRowToContentValues(c, cv);
            }
        }
        finally
        {
            mLock.unlock();
            if (null != c)
            {
                c.close();
            }
        }
    }


    /**
     * Drops the table outright. Until createPhotoTable runs again, later inserts and queries fail
     * because the table no longer exists.
     */
    void deletePhotoTable()
    {
        Log.w(TAG, "deletePhotoTable");
        if (mDB != null)
        {
            try
            {
                mLock.lock();
                mDB.execSQL("DROP TABLE " + DATABASE_TABLE);
            }
            finally
            {
                mLock.unlock();
            }
        }
    }


    void createPhotoTable()
    {
        Log.w(TAG, "createPhotoTable");
        if (mDB != null)
        {
            try
            {
                mLock.lock();
                mDB.execSQL(DATABASE_CREATE);
            }
            finally
            {
                mLock.unlock();
            }
        }
    }


    /**
     * Inserts one row exactly as given. cv must carry every column because all are NOT NULL, and
     * nothing here prevents a second row with the same UUID.
     */
    void addPhoto(ContentValues cv)
    {
        if (mDB != null)
        {
            try
            {
                mLock.lock();
                mDB.insert(DATABASE_TABLE, null, cv);
            }
            finally
            {
                mLock.unlock();
            }
        }
    }


    /**
     * Removes the row or rows whose UUID column equals uid's string form.
     */
    void deletePhoto(UUID uid)
    {
        if (null != mDB)
        {
            try
            {
                mLock.lock();
                mDB.delete(DATABASE_TABLE, PHOTO_UUID + "='" + uid.toString() + "'", null);
            }
            finally
            {
                mLock.unlock();
            }   
        }
    }


    /**
     * Removes rows by file path. Single quotes are doubled, so a path such as it's.jpg becomes
     * 'it''s.jpg' inside the SQL literal.
     */
    void deletePhoto(String imagePath)
    {
        if (null != mDB)
        {
            try
            {
                mLock.lock();
                mDB.delete(DATABASE_TABLE, IMAGE_PATH + "='" + (imagePath.replaceAll("'", "''")) + "'", null);
            }
            finally
            {
                mLock.unlock();
            }
        }
    }


    /**
     * Returns the first matching row as column-name/value pairs, or null when there is no database
     * or no row matches.
     */
    ContentValues getPhoto(UUID uid) throws IllegalArgumentException
    {
        Cursor c = null;
        ContentValues cv = null;

        if (mDB == null)
        {
            return cv;
        }

        try
        {
            mLock.lock();
            c = mDB.query(DATABASE_TABLE, SELECT_COLUMNS, PHOTO_UUID + "='"
                    + uid.toString() + "'", null, null, null, null, null);
            if (c.getCount() > 0)
            {
                cv = new ContentValues();
                c.moveToFirst();
                DatabaseUtils.cursorRowToContentValues(c, cv);
            }
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
            mLock.unlock();
        }
        return cv;
    }


    /**
     * Returns the stored LAST_MODIFIED for uid, or -1 when there is no database or no row matches.
     * The finally block still closes the cursor and releases the lock after the return value is
     * set.
     */
    long getPhotoLastModified(UUID uid) throws IllegalArgumentException
    {
        long ret = -1;
        Cursor c = null;

        if (mDB == null)
        {
            return ret;
        }

        try
        {
            mLock.lock();
            c = mDB.query(DATABASE_TABLE, new String[] { LAST_MODIFIED },
                PHOTO_UUID + "='" + uid.toString() + "'", null, null, null, null, null);
            
            if (c.getCount() > 0)
            {
                c.moveToFirst();
                ret = c.getLong(0);
            }
            return ret;
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
            mLock.unlock();
        }

    }


    /**
     * Rewrites the row whose UUID equals the PHOTO_UUID value inside cv, so cv must include that
     * key. Every other column present in cv is overwritten.
     */
    void updatePhoto(ContentValues cv)
    {
        if (mDB != null)
        {
            try
            {
                mLock.lock();
                mDB.update(DATABASE_TABLE, cv, PHOTO_UUID + "='" + cv.getAsString(PHOTO_UUID) + "'", null);
            }
            finally
            {
                mLock.unlock();
            }
        }
    }


    /**
     * Builds a raw SELECT over all photos, newest first, with either the full or the reduced
     * column list. A count of -1 returns every row. Otherwise it returns rows offset+1 to
     * offset+count, so offset 40 and count 20 give rows 41–60. Returns null on a logged SQL error
     * or when there is no database. The caller owns the cursor and must close it. This method does
     * not take mLock.
     */
    Cursor getAllRows(boolean photoState, int offset, int count)
    {
        Cursor ret = null;

        if (mDB == null)
        {
            return ret;
        }

        String[] selectCol = SELECT_COLUMNS;
        if (photoState)
        {
            selectCol = PHOTO_STATE_SELECT_COLUMNS;
        }

        try
        {
            StringBuilder query = new StringBuilder();
            query.append("SELECT ");
            for (int i = 0; i < selectCol.length; i++)
            {
                query.append(selectCol[i]).append(", ");
            }
            // Drops the trailing ", " that the loop leaves after the last column.
            query.setLength(query.length() - 2);
            query.append(" FROM ").append(DATABASE_TABLE)
                 .append(" ORDER BY ").append(QUERY_SORT_ORDER);

            /* Only append LIMIT and OFFSET clause if passed count is not -1 else show all data */
            if (count != -1)
            {
                query.append(" LIMIT ").append(count).append(" OFFSET ").append(offset);
            }

            ret = mDB.rawQuery(query.toString(), null);
        }
        catch (SQLException e)
        {
            Log.e("Exception on query", e.toString());
        }
        return ret;
    }


    /**
     * Pages the same way as getAllRows but is limited to one album and always returns all columns.
     * Quotes in the album name are doubled so the name stays a single string literal. The caller
     * must close the returned cursor.
     */
    Cursor getPhotosFromAlbum(String albumName, int offset, int count) 
    {
        Cursor ret = null;

        if (mDB == null)
        {
            return ret;
        }

        try
        {
            StringBuilder query = new StringBuilder();
            query.append("SELECT ");
            for (int i = 0; i < SELECT_COLUMNS.length; i++)
            {
                query.append(SELECT_COLUMNS[i]).append(", ");
            }
            query.setLength(query.length() - 2);
            query.append(" FROM ").append(DATABASE_TABLE)
                 .append(" WHERE ").append(ALBUM_NAME).append(" = '")
                 .append(albumName.replace("'", "''")).append("'")
                 .append(" ORDER BY ").append(QUERY_SORT_ORDER);

            /* Only append LIMIT and OFFSET clause if passed count is not -1 else show all data */
            if (count != -1)
            {
                query.append(" LIMIT ").append(count).append(" OFFSET ").append(offset);
            }

            ret = mDB.rawQuery(query.toString(), null);
        }
        catch (SQLException e)
        {
            Log.e("Exception on query", e.toString());
        }
        return ret;
    }


    /**
     * Returns each distinct album name once, because the first query argument requests DISTINCT.
     * An empty table yields an empty array. A null return means there is no database or an SQL
     * error was logged.
     */
    String[] getAlbumNames()
    {
        String[] ret = null;
        Cursor c = null;

        if (mDB == null)
        {
            return ret;
        }

        try
        {
            mLock.lock();
            c = mDB.query(true, DATABASE_TABLE, new String[] { ALBUM_NAME }, null, null, null, null, null, null);

            if (c == null)
            {
                return null;
            }

            // The array length equals the row count, so the fill loop below cannot run past its
            // end.
            ret = new String[c.getCount()];
            int i = 0;
            if (c.moveToFirst())
            {
                do
                {
                    ret[i++] = c.getString(0);
                } while (c.moveToNext());
            }
        }
        catch (SQLException e)
        {
            Log.e("Exception on query", e.toString());
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
            mLock.unlock();
        }
        return ret;
    }


    /**
     * Counts the photos in one album, or in the whole table when albumName is null, by fetching
     * UUIDs and reading the cursor's row count. Returns -1 when there is no database or after a
     * logged SQL error. This method does not take mLock.
     */
    int getPhotoCountFromAlbum(String albumName)
    {
        int count = -1;
        Cursor c = null;

        if (mDB == null)
        {
            return count;
        }

        try 
        {
            if (albumName == null)
            {
                c = mDB.query(DATABASE_TABLE, new String[] { PHOTO_UUID }, null, null,
                    null, null, QUERY_SORT_ORDER);
            }
            else
            {
                c = mDB.query(DATABASE_TABLE, new String[] { PHOTO_UUID }, ALBUM_NAME + " = '"
                    + (albumName.replaceAll("'", "''")) + "'", null, null, null, null);
            }
            count = c.getCount();
        }
        catch (SQLException e)
        {
            Log.e("Exception on query", e.toString());
        }
        finally 
        {
            if (c != null)
            {
                c.close();
            }
        }
        return count;
    }


    /**
     * Deletes every row whose path is not in paths. For {"a","b'c"}, the loop writes the quoted
     * items and the trailing comma is cut, giving IMAGE_PATH NOT IN ( 'a','b''c' ). A null array
     * uses the condition 1, which matches and deletes all rows.
     */
    void removePhotosExcept(String[] paths)
    {
        if (mDB != null)
        {
            StringBuilder where = new StringBuilder();
            if (paths != null)
            {
                where.append(IMAGE_PATH).append(" NOT IN ( ");

                for (int i = 0; i < paths.length; i++)
                {
                    where.append("'").append(paths[i].replaceAll("'", "''")).append("',");
                }

                where.setLength(where.length() - 1);
                where.append(" )");
            }
            else
            {
                where.append("1");
            }

            try
            {
                mLock.lock();
                mDB.delete(DATABASE_TABLE, where.toString(), null);
            }
            finally
            {
                mLock.unlock();
            }
        }
    }


    /**
     * Takes mLock so a caller can run several calls as one unit. Each lockDB must be paired with
     * an unlockDB on the same thread, because ReentrantLock throws IllegalMonitorStateException
     * when a thread that does not own it unlocks.
     */
    void lockDB()
    {
        mLock.lock();
    }


    void unlockDB()
    {
        mLock.unlock();
    }

}
