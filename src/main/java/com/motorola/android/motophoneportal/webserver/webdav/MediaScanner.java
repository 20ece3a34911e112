/*
 * Adds files to and removes them from the Android media database. Images are inserted directly as
 * MediaStore rows built from the file and its decoded header. Audio is passed to a
 * MediaScannerConnection, which works only after its asynchronous connect callback has fired.
 * Removal looks up the row by its data path and deletes it by ID.
 */
package com.motorola.android.motophoneportal.webserver.webdav;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import com.motorola.android.motophoneportal.utility.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;

public class MediaScanner
{
	static final boolean DEBUG = true;
	private static final String TAG = "MediaScanner";
	public static final int IMAGE = 1;
	public static final int AUDIO = 2;
	public static final int VIDEO = 3;

	private MediaScannerConnection mScanner = null;

	/**
	 * Set only by the connection callback. Until then add() sends audio to the unsupported branch,
	 * where it is only logged.
	 */
	private boolean mConnected = false;

	private Context mContext = null;
	private ContentResolver mCR = null;

	private MediaScannerConnection.MediaScannerConnectionClient mMediaScannerClient = 
		new MediaScannerConnection.MediaScannerConnectionClient() 
	{
		@Override public void onMediaScannerConnected()
		{
			mConnected = true;
			Log.v(TAG, "MediaScanner is connected");
		}

		@Override public void onScanCompleted(String path, Uri uri)
		{
			if (DEBUG)
			{
				Log.v(TAG, "Scan complete: " + path);
			}
		}
	};

	public MediaScanner(Context ctx)
	{
		mContext = ctx;
		mCR = ctx.getContentResolver();

		// Register MediaScanner with your Context
		mScanner = new MediaScannerConnection(ctx, mMediaScannerClient);
		// connect() returns before the scanner service binds; onMediaScannerConnected sets
		// mConnected later.
		mScanner.connect();
	}

	public void add(String path, int mediatype)
	{
		if (DEBUG)
		{
			Log.v(TAG, "scan: " + path);
		}

		File target = new File(path);
		if (target.exists())
		{
			// Images skip the scanner: a MediaStore row is built by hand and inserted through the
			// content resolver.
			if(mediatype == IMAGE)
			{
				try
				{
					ContentValues cv = new ContentValues();
					// Reads only the image header to get its MIME type. An IOException here skips
					// the insert and is logged.
					BitmapFactory.Options opt = getImageBounds(path);
					// Splits on every dot, so photo.jpg gives the title photo and a.b.jpg gives a.
					String[] filename = target.getName().split("\\.");  // Strip extension from filename

					cv.put(MediaStore.MediaColumns.DATA, path);
					// MediaStore dates are in seconds, hence dividing the millisecond clock and
					// lastModified by 1000.
					cv.put(MediaStore.MediaColumns.DATE_ADDED, Calendar.getInstance().getTimeInMillis()/1000);
					cv.put(MediaStore.MediaColumns.DATE_MODIFIED, target.lastModified()/1000);
					cv.put(MediaStore.MediaColumns.DISPLAY_NAME, target.getName());
					cv.put(MediaStore.MediaColumns.MIME_TYPE, opt.outMimeType);
					cv.put(MediaStore.MediaColumns.SIZE, target.length());
					cv.put(MediaStore.MediaColumns.TITLE, filename[0]);

					// The bucket name is the parent directory's name, for example DCIM for a file
					// directly inside a DCIM folder.
					cv.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, target.getParentFile().getName());
					cv.put(MediaStore.Images.Media.BUCKET_ID, "");
					cv.put(MediaStore.Images.Media.DATE_TAKEN, "");
					cv.put(MediaStore.Images.Media.DESCRIPTION, "");
					cv.put(MediaStore.Images.Media.IS_PRIVATE, "");
					cv.put(MediaStore.Images.Media.LATITUDE, "");
					cv.put(MediaStore.Images.Media.LONGITUDE, "");
					cv.put(MediaStore.Images.Media.MINI_THUMB_MAGIC, "");
					cv.put(MediaStore.Images.Media.ORIENTATION, "0");
					cv.put(MediaStore.Images.Media.PICASA_ID, "");

					mCR.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
				}
				catch (IOException ioe)
				{
					Log.e(TAG, "add: " + ioe.toString());
				}
			}
			else if(mediatype == AUDIO && mConnected)
			{
				// The system scanner reads the file and inserts the row itself, then reports back
				// through onScanCompleted.
				mScanner.scanFile(path, null);
			}
			else {
				Log.i(TAG, "Unsupported media type!");
			}
		}
		else {Log.w(TAG, "add(" + path + ": File doesn't exist!");}
	}

	/**
	 * Finds the media row whose data column equals path, then deletes it by appending its _ID to
	 * the content URI.
	 */
	public void remove(String path, int mediatype)
	{
		final String[] PROJECTION = new String[] { MediaStore.MediaColumns._ID, };
		String temppath = path;
		ContentResolver cr = mContext.getContentResolver();
		Uri uri = null;

		// Escape single quotes for the SQL selector
		if (path.contains("'"))
		{
			// Doubles each quote so the SQL literal stays intact; for example, it's.jpg becomes
			// it''s.jpg inside _data='...'.
			temppath = path.replaceAll("'", "''");
		}

		// Build a query selector
		String selector = MediaStore.MediaColumns.DATA + "='" + temppath + "'";

		if (mediatype == IMAGE)
		{
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}
		else if (mediatype == AUDIO)
		{
			uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		}

		Cursor cursor = cr.query(uri, PROJECTION, selector, null, null);
		if (cursor != null)
		{
			try
			{
				// Only the first matching row is removed.
				if (cursor.moveToFirst())
				{
					uri = Uri.withAppendedPath(uri, cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)));

					int removecount = cr.delete(uri, null, null);

					// A delete by a single ID affects at most one row, so any count other than 1
					// means nothing was removed.
					if (removecount == 1)
					{
						Log.v(TAG, "Successfully removed item from media database");
					}
					else
					{
						Log.w(TAG, "Failed to remove item from media database");
					}
				}
				else
				{
					Log.w(TAG, "Image not found in Media database");
				}
			}
			finally
			{
				cursor.close();
			}
		}
		else
		{
			Log.e(TAG, "Unable to remove, no cursor!");
		}
	}

	/**
	 * With inJustDecodeBounds set, decodeStream only fills outWidth, outHeight and outMimeType
	 * without allocating pixels, so the returned options, not a bitmap, carry the result.
	 */
	private static BitmapFactory.Options getImageBounds(String path) throws IOException
	{
		FileInputStream is = new FileInputStream(path);
		BitmapFactory.Options opts = null;

		if (is != null)
		{
			opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			if(DEBUG) {Log.v(TAG, "decodeStream");}
			BitmapFactory.decodeStream(is, null, opts);
			if(DEBUG){Log.v(TAG, "opts.hieght=" + opts.outHeight + 
				          ", opts.width=" + opts.outWidth + 
				          ", opts.mimeType=" + opts.outMimeType);}
			is.close();
			System.gc();
		}
		else
		{
			Log.e(TAG, "No inputStream from file");
			throw (new FileNotFoundException());
		}

		return opts;
	}
}
