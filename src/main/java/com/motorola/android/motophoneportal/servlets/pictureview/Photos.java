package com.motorola.android.motophoneportal.servlets.pictureview;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;

import com.motorola.android.motophoneportal.servlets.utility.DateTimeUtils;
import com.motorola.android.motophoneportal.utility.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Photos {
	private static final String TAG = "Photos";
	/* Buffer size for reading/writing data. */
	private static final int DEFAULT_BUFFER_SIZE = 8192;
	/* Response format for the requested set or entire list of pictures. */
	private static final String RESPONSE_HEADER = "\"RESPONSE\": ";
	/* Empty response format for album list and set of pictures. */
	private static final String EMPTY_LIST_RESP = "[]";
	/* MS ContentResolver object. */
	private ContentResolver mContent = null;
	/* Application's context. */
	private Context mContext = null;
	/* Lock for multi-threading reads/writes. */
	private final ReentrantLock mLock = new ReentrantLock();
	/* The last time & date the album list was modified. */
	long mAlbumListLastModified = -1;
	/* String representation of the album list in JSON format. */
	String mAlbumListResponseStr = null;
	/* First entry in album list is where All Pictures are stored. */
	static final int ALL_PICS_IDX = 0;
	/* Album list. */
	final Vector<AlbumEntry> mAlbumList = new Vector<AlbumEntry>();
	/* Date formatter for photo entries. */
	private static final SimpleDateFormat cFormatter = new SimpleDateFormat(
			"MM/d/yyyy");
	/* Thumbnail dimensions in pixels. */
	private static final int THUMBNAIL_HEIGHT_MAX = 280;
	private static final int THUMBNAIL_WIDTH_MAX = 280;
	/* Photo states. */
	static final int PHOTO_STATE_NEW = 0;
	static final int PHOTO_STATE_MODIFIED = 1;
	static final int PHOTO_STATE_NOT_MODIFIED = 2;
	/* <key: DATA, value: PhotoStateEntry> */
	final Hashtable<String, PhotoStateEntry> mPhotoStateTable = new Hashtable<String, PhotoStateEntry>();
	/* Photo state entry that records the id and mod date for each photo. */
	class PhotoStateEntry {
		long modDate;
		String msImageID;
	}

	/* Cache sub directory. */
	private static final String CACHE_FOLDER = "/pictureview";
	/* Cache directory. */
	File mCacheDir = null;
	/* Picture set list block size. */
	static final int DEFAULT_BLOCK_SIZE = 24;
	/**
	 * This is the page size for blocks 1 and up. It also sets how many cache files each album
	 * gets.
	 */
	int mBlockSize = DEFAULT_BLOCK_SIZE;
	/* Database access. */
	PhotosDB mPhotosDB = null;

	static {
		/* Set the TimeZone for the date format. */
		TimeZone local = TimeZone.getDefault();
		cFormatter.setTimeZone(local);
	}

	/* Constructor that initializes the MS ContentResolver object. */
	Photos(Context ctx) {
		mContext = ctx;
		mContent = mContext.getContentResolver();
		mPhotosDB = new PhotosDB(mContext);

		/* Local variable for construction of the cache directory. */
		StringBuilder path = new StringBuilder();
		path.append(mContext.getCacheDir().getAbsoluteFile()).append(
				CACHE_FOLDER);
		// The cache sits under the application cache directory in /pictureview.
		mCacheDir = new File(path.toString());

		/* Create the cache directory if it does not exist. */
		if (!mCacheDir.exists()) {
			mCacheDir.mkdirs();
		}
	}

	/* Close the photos database. */
	protected void destroy() {
		mPhotosDB.close();
	}

	protected void finalize() throws Throwable {
		mPhotosDB = null;
	}

	/*
	 * Creates the picture list to be retrieved by the phone's current
	 * applications's going to the /pictureview phone portal
	 */
	void updatePhotoDatabase() {
		if (!mPhotosDB.ok())
			return;
		// The order matters. Stale cached responses are dropped first. Rows for paths no longer in
		// the media store are removed before the state table is read. The table must be filled
		// before updatePhotosInPhotosDB, because checkPhotoState reads it.
		try {
			/* Lock these operations. */
			mLock.lock();
			/* Clear data directory of cached responses. */
			clearCacheDir(mCacheDir);
			/* Get file paths in MS database */
			String[] paths = getImagePathsFromMediaStore();
			/* Remove database items whose paths aren't in MS */
			mPhotosDB.removePhotosExcept(paths);
			/* Build the hash table of photo states */
			buildPhotoTimeTable();
			/* Update photos in database that from media store */
			updatePhotosInPhotosDB();
			/* Clear cache resources */
			mPhotoStateTable.clear();
			// The list is emptied first so that All Pictures, with a null database album name,
			// always lands at ALL_PICS_IDX.
			mAlbumList.clear();
			/* Create the mAlbumList */
			createAlbumEntry("All Pictures", null);
			/* Get all the albums from the database. */
			String[] albums = mPhotosDB.getAlbumNames();
			if (albums != null) {
				for (int i = 0; i < albums.length; i++)
					createAlbumEntry(albums[i], albums[i]);
			}
			/* Save the album list response string. */
			createAlbumListResponse();
		} finally {
			/* Free lock for multi-threading reading/writing. */
			mLock.unlock();
		}
	}

	/* Build the table of photo states from the photos database */
	private void buildPhotoTimeTable() {
		// The table is keyed by IMAGE_PATH and holds the stored MS id and modification time. A
		// null cursor leaves it empty, so every photo counts as new.
		Cursor c = null;
		mPhotoStateTable.clear();
		try {
			/* Lock these operations. */
			mPhotosDB.lockDB();
			c = mPhotosDB.getAllRows(true, 0, -1);
			if (c == null)
				return;
			if (c.moveToFirst()) {
				do {
					PhotoStateEntry pse = new PhotoStateEntry();
					pse.msImageID = c.getString(c
							.getColumnIndex("MS_IMAGE_ID"));
					pse.modDate = c.getLong(c
							.getColumnIndex("LAST_MODIFIED"));
					mPhotoStateTable.put(c.getString(c
							.getColumnIndex("IMAGE_PATH")), pse);
				} while (c.moveToNext());
			}
		} finally {
			if (null != c)
				c.close();
			/* Unlock so that the reads/writes can continue. */
			mPhotosDB.unlockDB();
		}
	}

	/* Get the image names from the media store */
	private String[] getImageNamesFromMediaStore() {
		String[] projection = { ImageColumns.DISPLAY_NAME };
		String[] retval = null;
		Cursor c = null;
		int i = 0;
		try {
			c = mContent.query(Images.Media.EXTERNAL_CONTENT_URI, projection,
					null, null, null);
			if (c == null) {
				Log.w(TAG, "NO PICTURES IN DATABASE OR NO SDCARD");
				return retval;
			}
			retval = new String[c.getCount()];
			if (c.moveToFirst()) {
				int displayNameIdx = c
						.getColumnIndex(ImageColumns.DISPLAY_NAME);
				do {
					try {
						retval[i++] = c.getString(displayNameIdx);
					} catch (Exception e) {
						Log.e(TAG, "Failed to get display name");
					}
				} while (c.moveToNext());
			}
		} finally {
			if (c != null)
				c.close();
		}
		return retval;
	}

	/* Get the image paths from the media store */
	private String[] getImagePathsFromMediaStore() {
		String[] projection = { ImageColumns.DATA };
		String[] retval = null;
		Cursor c = null;
		int i = 0;
		try {
			c = mContent.query(Images.Media.EXTERNAL_CONTENT_URI, projection,
					null, null, null);
			if (c == null) {
				Log.w(TAG, "NO PICTURES IN DATABASE OR NO SDCARD");
				return retval;
			}
			// The array is sized to the row count, so an empty media store gives an empty array. A
			// failed query returns null instead.
			retval = new String[c.getCount()];
			if (c.moveToFirst()) {
				int displayNameIdx = c.getColumnIndex(ImageColumns.DATA);
				do {
					try {
						// The index advances before getString runs. A row that fails leaves a null
						// slot, and later rows keep their positions.
						retval[i++] = c.getString(displayNameIdx);
					} catch (Exception e) {
						Log.e(TAG, "Failed to get path");
					}
				} while (c.moveToNext());
			}
		} finally {
			if (c != null)
				c.close();
		}
		return retval;
	}

	/*
	 * Get the photo information from MS and update the database, as necessary
	 */
	private void updatePhotosInPhotosDB() {
		Cursor c = null;
		String[] projection = { ImageColumns.DISPLAY_NAME,
				ImageColumns._ID, ImageColumns.BUCKET_DISPLAY_NAME,
				ImageColumns.ORIENTATION, ImageColumns.DATA };
		String where = null;
		String[] whereArgs = null;
		try {
			// Newest photos are inserted first.
			c = mContent.query(Images.Media.EXTERNAL_CONTENT_URI, projection,
					where, whereArgs, "DATE_MODIFIED DESC");
			if (c == null) {
				Log.w(TAG, "NO PICTURES DATABASE");
				Log.w(TAG, "SD card is not inserted or mounted");
			} else if (c.moveToFirst()) {
				ContentValues mscv = new ContentValues();
				do {
					try {
						// One ContentValues object is reused for every row, and it is cleared
						// after each successful add.
						DatabaseUtils.cursorRowToContentValues(c, mscv);
						addImageEntry(mscv);
						mscv.clear();
					} catch (Exception e) {
						Log.e(TAG, "Failed to add image to database");
					}
				} while (c.moveToNext());
			}
		} finally {
			if (null != c)
				c.close();
		}
	}

	/* Add the image entry to the database, as necessary */
	private void addImageEntry(ContentValues mscv) throws Exception {
		String path = mscv.getAsString(ImageColumns.DATA);
		String id = mscv.getAsString(ImageColumns._ID);
		Integer orientation = mscv.getAsInteger(ImageColumns.ORIENTATION);
		if (orientation == null)
			orientation = new Integer(0);
		File target = new File(path);
		// Files missing on disk are skipped. The modification time is cut to whole seconds
		// (1234567 ms becomes 1234000) so it compares equal with the LAST_MODIFIED value stored in
		// checkPhotoState.
		if (target.exists()) {
			/* Get the last modified date truncated to seconds */
			long lm = (target.lastModified()/1000)*1000;
			/* Get the file size */
			long siz = target.length();
			/* Get the album name */
			File tmp = target.getParentFile();
			/* Get the photo state */
			int photoState = checkPhotoState(path, id, lm);
			/* Add to database, if new or modified photo */
			if (photoState != PHOTO_STATE_NOT_MODIFIED) {
				/* Remove from the database if it's modified */
				if (photoState == PHOTO_STATE_MODIFIED) {
					// A modified photo is deleted and added again with a fresh UUID, so its id,
					// LOC and TLOC values all change.
					mPhotosDB.deletePhoto(path);
				}
				ContentValues cv = new ContentValues();
				cv.put("UUID", UUID.randomUUID().toString());
				cv.put("DISPLAY_NAME", mscv
						.getAsString(ImageColumns.DISPLAY_NAME));
				cv.put("MS_IMAGE_ID", id);
				cv.put("LAST_MODIFIED", lm);
				// The album is the absolute path of the folder that holds the file.
				cv.put("ALBUM_NAME", tmp.getAbsolutePath());
				cv.put("SIZE", siz);
				cv.put("ORIENTATION", orientation);
				cv.put("IMAGE_PATH", path);
				StringBuilder imgUri = new StringBuilder();
				imgUri.append("/personalportal/pictureview?c=5&id=").append(
						cv.getAsString("UUID"));
				cv.put("IMAGE_URI", imgUri.toString());
				imgUri.setLength(0);
				imgUri.append("/personalportal/pictureview?c=2&id=").append(
						cv.getAsString("UUID"));
				cv.put("THUMB_URI", imgUri.toString());
				/* Get the image width and height */
				FileInputStream is = new FileInputStream(target);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// Only the dimensions are read; no pixel memory is allocated for the image.
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, opts);
				is.close();
				cv.put("IMAGE_WIDTH", opts.outWidth);
				cv.put("IMAGE_HEIGHT", opts.outHeight);
				mPhotosDB.addPhoto(cv);
			}
		}
	}

	/*
	 * The responses for the picture set list are cached into files, so they
	 * might not have to be created. Each album has a set of cache files in the
	 * cache directory, album size / mBlockSize + 2 of them. Note that the
	 * photo state is checked and the mCachePath is created in
	 * updatePhotoDatabase
	 */
	private void createCacheResponse(AlbumEntry ae, int blk) {
		boolean first = true;
		int offset = 0;
		int count = -1;
		Cursor c = null;
		ContentValues cv = new ContentValues();
		FileOutputStream fos = null;
		GZIPOutputStream gos = null;

		/* Recreate the cache directory if it no longer exists. */
		if (!mCacheDir.exists())
			mCacheDir.mkdirs();

		// The lock order is mLock first, then the database lock, the same as in
		// updatePhotoDatabase. Every exit goes through the unlockDB in finally.
		mPhotosDB.lockDB();
		try {
			/* Create the cache file if it no longer exists. */
			if (!ae.mCachePath[blk].exists()) {
				File tmp = ae.mCachePath[blk].getParentFile();
				tmp.mkdirs();
				ae.mCachePath[blk].createNewFile();
			}
			fos = new FileOutputStream(ae.mCachePath[blk]);
			gos = new GZIPOutputStream(fos,
					DEFAULT_BUFFER_SIZE);
			PrintWriter pw = new PrintWriter(gos);
			/* Get the offset and count. */
			if (blk != 0) {
				// Page blk starts at (blk - 1) * mBlockSize, so with size 24, block 2 starts at
				// offset 24. Block 0 keeps offset 0 and count -1, and is written as a bare JSON
				// array with no header or trailer.
				offset = (blk - 1) * mBlockSize;
				count = mBlockSize;
				pw.write('{');
				pw.write(RESPONSE_HEADER);
			}

			// A null database album name means every photo row, which is the All Pictures entry.
			if (ae.mDBAlbumName == null) {
				c = mPhotosDB.getAllRows(false, offset, count);
			} else {
				c = mPhotosDB.getPhotosFromAlbum(ae.mDBAlbumName, offset,
						count);
			}

			if (c == null) {
				pw.write(EMPTY_LIST_RESP);
			} else if (c.moveToFirst()) {
				pw.write('[');
				do {
					if (!first) {
						pw.write(',');
					} else {
						first = false;
					}
					DatabaseUtils.cursorRowToContentValues(c, cv);
					writePhotoEntryString(cv, pw);
				} while (c.moveToNext());
				pw.write(']');
			} else
				pw.write(EMPTY_LIST_RESP);

			// Only paged blocks get the trailer. TotalBlocks excludes block 0, so it is
			// mCachePath.length - 1.
			if (count != -1) {
				StringBuilder trail = new StringBuilder();
				trail.append(", \"TotalBlocks\": ").append(
						ae.mCachePath.length - 1).append(
						", \"TotalCount\": ").append(ae.mCount).append(
						", \"BlockIndex\": ").append(blk).append(
						", \"BlockSize\": ").append(mBlockSize).append(
						", \"Count\": ").append(c == null ? 0 : c.getCount());
				pw.write(trail.toString());
				pw.write('}');
			}
			pw.flush();
			// The gzip trailer has to be written before closing, or readers of the file get a
			// truncated stream.
			gos.finish();
			pw.close();
		} catch (IOException e) {
			Log.e(TAG, "Failed to save cache response: " + e.toString());
			// A null slot marks a failed block. getPictureListStreamForAlbum then serves nothing
			// for it, and getAlbumsLastModified returns -1, until the album list is rebuilt.
			ae.mCachePath[blk] = null; // In case of incomplete file.
		} finally {
			if (null != gos) {
				try {
					gos.close();
				} catch (IOException e) {
					Log.e(TAG, "Failed to close cache response: " + e.toString());
				}
			}
			if (null != fos) {
				try {
					fos.close();
				} catch (IOException e) {
					Log.e(TAG, "Failed to close cache response: " + e.toString());
				}
			}
			if (null != c)
				c.close();
			/* Unlock so that the reads/writes can continue. */
			mPhotosDB.unlockDB();
		}
	}

	/* Escapes a string for use inside a JSON string value. */
	public static String jsonEscape(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '"' || ch == '\\') {
				sb.append('\\').append(ch);
			} else if (ch < 0x20 || ch == '<' || ch == '>' || ch == '&') {
				sb.append(String.format("\\u%04x", (int) ch));
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/* writePhotoEntryString writes the photo info out to a PrintWriter. */
	private void writePhotoEntryString(ContentValues cv, PrintWriter out)
			throws IOException {
		out.write("{\"id\":\"");
		out.write(cv.getAsString("UUID"));
		out.write("\",\"PicName\":\"");
		out.write(jsonEscape(cv.getAsString("DISPLAY_NAME")));
		out.write("\",\"LOC\":\"");
		out.write(cv.getAsString("IMAGE_URI"));
		out.write("\",\"TLOC\":\"");
		out.write(cv.getAsString("THUMB_URI"));
		out.write("\",\"Size\":\"");
		out.write(cv.getAsString("SIZE"));
		out.write("\",\"LastModified\":\"");
		out.write(cFormatter.format(cv.getAsLong("LAST_MODIFIED")));
		out.write("\",\"AlbumName\":\"");
		out.write(jsonEscape(cv.getAsString("ALBUM_NAME")));
		out.write("\",\"Orientation\":\"");
		out.write(cv.getAsString("ORIENTATION"));
		out.write("\",\"Width\":\"");
		out.write(String.valueOf(cv.getAsInteger("IMAGE_WIDTH")));
		out.write("\",\"Height\":\"");
		out.write(String.valueOf(cv.getAsInteger("IMAGE_HEIGHT")));
		out.write("\"}");
		out.flush();
	}

	/* Search the mAlbumList for that an album with the specified name. */
	private AlbumEntry getAlbum(String albumName) {
		boolean found = false;
		Enumeration<AlbumEntry> al = mAlbumList.elements();
		AlbumEntry ae = null;
		while (al.hasMoreElements() && !found) {
			ae = al.nextElement();
			if (ae.mName.equals(albumName)) {
				found = true;
			}
		}

		if (!found || ae == null)
			ae = null;
		return ae;
	}

	/* Save the response string for the album list */
	private void createAlbumListResponse() {
		StringBuilder sb = new StringBuilder();
		/* Get all the albums from the database. */
		String[] albums = mPhotosDB.getAlbumNames();
		if (albums != null) {
			if (albums.length > 0) {
				sb.append("[");
				for (int i = 0; i < albums.length; i++)
					sb.append("\"").append(jsonEscape(albums[i])).append("\",");
				// This drops the trailing comma, so a and b give ["a","b"]. The list does not
				// include All Pictures.
				sb.setLength(sb.length() - 1);
				sb.append("]");
				mAlbumListResponseStr = sb.toString();
			} else
				mAlbumListResponseStr = EMPTY_LIST_RESP;
		} else {
			mAlbumListResponseStr = EMPTY_LIST_RESP;
		}
		// Cut to whole seconds, so 1500 ms becomes 1000.
		mAlbumListLastModified = DateTimeUtils.getCurrentTimeMs(); 
		/* Truncate to whole seconds */
		mAlbumListLastModified = (mAlbumListLastModified/1000)*1000;
	}

	/* Checks the photo's state */
	private int checkPhotoState(String imagePath, String id, long mod_date) {
		// A photo is NEW when its path is unknown. It is MODIFIED when either the stored time or
		// the media store id differs.
		PhotoStateEntry pse = mPhotoStateTable.get(imagePath);
		if (pse != null) {
			if ((pse.modDate != mod_date)
						|| !pse.msImageID.equals(id)) {
					return PHOTO_STATE_MODIFIED;
			} else
				return PHOTO_STATE_NOT_MODIFIED;				
		} else
			return PHOTO_STATE_NEW;				
	}

	/* Create an entry in the album list. */
	private AlbumEntry createAlbumEntry(String albumName,
			String DBAlbumName) {
		StringBuilder path = new StringBuilder();

		/* Create a new entry for the album. */
		AlbumEntry ae = new AlbumEntry();
		/* Assign the album's name to an instance variable. */
		ae.mName = albumName;
		ae.mDBAlbumName = DBAlbumName;

		/* Base name of the album's cache files. */
		path.append(mCacheDir.getAbsolutePath()).append("/").append(
				ae.mName).append("_");

		/*
		 * Get the number of pictures in the album so that the number of cache
		 * files can be determined.
		 */
		ae.mCount = mPhotosDB
				.getPhotoCountFromAlbum(DBAlbumName);

		if (ae.mCount > -1) {
			int blkCount = (ae.mCount / mBlockSize) + 2; // +1 for all photos
			// +1 for the
			// remainder
			ae.mCachePath = new File[blkCount];
			/* Create the cache paths, as necessary */
			for (int i = 0; i < blkCount; i++) {
				/* Append the index to the end of the new cached filename. */
				String index = String.valueOf(i);
				path.append(index);
				ae.mCachePath[i] = new File(path.toString());
				/* Remove the index from the cached filename string. */
				path.setLength(path.length() - index.length());
			}
		} else {
			// A negative count gets a single file, which holds the whole list.
			path.append("0");
			ae.mCachePath = new File[1];
			ae.mCachePath[0] = new File(path.toString());
		}
		/* Add the new album entry to the list. */
		mAlbumList.add(ae);
		return ae;
	}

	/* Method that deletes all the files within a directory, but not the dir */
	private void clearCacheDir(File dir) {
		if (!dir.exists())
			return;
		/* Delete all the directory's contents. */
		File[] contents = dir.listFiles();
		// The top directory itself is kept. Sub-directories are emptied before they are deleted,
		// because a directory that still has contents cannot be deleted.
		for (int i = 0; i < contents.length; i++) {
			if (contents[i].isFile()) {
				contents[i].delete();
			} else if (contents[i].isDirectory()) {
				/* Recursively clean out the sub-directories. */
				clearCacheDir(contents[i]);
				contents[i].delete();
			}
		}
	}

	/*
	 * getAlbumListLastModified < returns the date and time album list was last
	 * updated.
	 */
	long getAlbumListLastModified() {
		try {
			/* Lock these operations. */
			mLock.lock();
			return mAlbumListLastModified;
		} finally {
			/* Free lock for multi-threading reading/writing. */
			mLock.unlock();
		}
	}

	/*
	 * getAlbumListResponseStr < returns the album names as a JSON list.
	 */
	String getAlbumListResponseStr() {
		try {
			/* Lock these operations. */
			mLock.lock();
			/* Return the album list response. */
			return mAlbumListResponseStr;
		} finally {
			/* Unlock so that the reads/writes can continue. */
			mLock.unlock();
		}
	}

	/*
	 * getAlbumsLastModified < returns the date and time that the album's
	 * contents were last changed.
	 */
	long getAlbumsLastModified(String albumName, int blk) {
		// Returns -1 when the list is empty, the album is unknown, blk is past the last block, or
		// the block was never written or failed.
		try {
			AlbumEntry ae = null;
			/* Lock these operations. */
			mLock.lock();

			/* Make sure that the album list is not empty. */
			if (mAlbumList.size() == 0) {
				return -1;
			} else if (albumName == null) {
				ae = mAlbumList.elementAt(ALL_PICS_IDX);
			} else {
				ae = getAlbum(albumName);
			}

			/* check if cache file exists and return its lastModified */
			if (ae != null) {
				if (blk < ae.mCachePath.length) {
					/* Get the file handle for the cached response. */
					File cache = ae.mCachePath[blk];
					if (cache != null) {
						if (cache.exists())
							return cache.lastModified();
					}
				}
			}
			return -1;
		} finally {
			/* Unlock so that the reads/writes can continue. */
			mLock.unlock();
		}
	}

	/*
	 * getPictureListStreamForAlbum < returns an input stream which a
	 * listing of all pictures in a specified album or all albums.
	 */
	InputStream getPictureListStreamForAlbum(String albumName, int blk) {
		// The cache file is built on first request, under mLock. The result is null when the album
		// or block is unknown or an IOException occurs. The caller owns the returned stream and
		// has to close it.
		GZIPInputStream gis = null;
		try {
			/* Lock these operations. */
			mLock.lock();
			/* Check if albumName is null, if so define album as All Pictures. */
			AlbumEntry ae = null;

			/* Make sure that the album list is not empty. */
			if (mAlbumList.size() == 0) {
				return gis;
			} else if (albumName == null) {
				ae = mAlbumList.elementAt(ALL_PICS_IDX);
			} else {
				ae = getAlbum(albumName);
			}

			/* Return a null GZIPInputStream, if the album was not found. */
			if (ae != null && blk < ae.mCachePath.length
					&& ae.mCachePath[blk] != null) {
				if (!ae.mCachePath[blk].exists()) {
					createCacheResponse(ae, blk);
				}
				if (ae.mCachePath[blk] != null) {
					FileInputStream fis = new FileInputStream(ae.mCachePath[blk]);
					gis = new GZIPInputStream(fis, DEFAULT_BUFFER_SIZE);
				}
			}
		} catch (IOException ioe) {
			Log.e(TAG, ioe.toString());
		} finally {
			/* Unlock so that the reads/writes can continue. */
			mLock.unlock();
		}
		return gis;
	}

	/**
	 * Cached files were cut at the old block size, so they are all removed.
	 */
	void setDefaultBlockSize(int blkSize) {
		try {
			/* Lock these operations. */
			mLock.lock();
			/* Set the default block size. */
			mBlockSize = blkSize;
			/* Remove all existing cache responses. */
			clearCacheDir(mCacheDir);
			/* Rebuild the album entries for the new block size. */
			Vector<AlbumEntry> old = new Vector<AlbumEntry>(mAlbumList);
			mAlbumList.clear();
			for (int i = 0; i < old.size(); i++)
				createAlbumEntry(old.elementAt(i).mName, old.elementAt(i).mDBAlbumName);
		} finally {
			/* Unlock so that the reads/writes can continue. */
			mLock.unlock();
		}
	}

	/*
	 * deletePhoto < deletes the photo from the phone and the database
	 */
	void deletePhoto(UUID uid, ContentValues cv) throws Exception {
		/* MS uri of the photo */
		Uri deleteUri = Uri.withAppendedPath(Images.Media.EXTERNAL_CONTENT_URI,
				cv.getAsString("MS_IMAGE_ID"));
		/* remove it from the database */
		mPhotosDB.deletePhoto(uid);
		/* remove from MS */
		if (mContent.delete(deleteUri, null, null) == 0) {
			// The database row is already gone at this point, even though the media store found
			// nothing to delete.
			throw new IOException("NOT FOUND");
		}
	}
}
