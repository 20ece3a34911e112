/*
 * Image and stream helpers. They map a MediaStore image id to a file path and decode that file
 * with power-of-two down-sampling, so the estimated decoded size stays within PICTURE_SIZE_LIMIT.
 * The decoded image is then cropped, rotated and scaled, or center-cropped to a square, into a new
 * Bitmap. Decoding reads the file twice: once for bounds only in getImageBounds, then for pixels
 * in getBitmap. The copy methods move bytes between streams using 8 KB buffers borrowed from a
 * shared pool of ten, which is created lazily on first use and returned in a finally block.
 */
package com.motorola.android.motophoneportal.servlets.pictureview;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.provider.MediaStore;

import com.motorola.android.motophoneportal.utility.Cache;
import com.motorola.android.motophoneportal.utility.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.http.HttpServletResponse;

public final class PictureUtility
{
    private static final String TAG = "PictureUtility";

    /**
     * Class-wide lock that rotateCropScaleImage holds around decoding and transforming, so only
     * one of those transforms runs at a time. scaleAndCenterCropImage does not use it.
     */
    private static final ReentrantLock mLock = new ReentrantLock();
    /**
     * Budget for the estimated decoded size at 2 bytes per pixel: 256*1024*20 = 5,242,880 bytes.
     */
    private final static int PICTURE_SIZE_LIMIT = 256*1024*20;

    private static final int DEFAULT_BUFFER_SIZE = 1024*8;
    private static final int MAX_BUFFER_CNT = 10;

    /**
     * Pool of reusable copy buffers, built on the first copy call under the class monitor.
     */
    private static Cache <byte[]> mBufferCache = null;


    /**
     * Loads the image for imageId and crops the requested rectangle, where all four values zero
     * means the whole image. It then rotates by rotation degrees and scales toward the target
     * size, returning a new Bitmap. Crop values are in full-resolution pixels and are reduced
     * along with any down-sampling.
     */
    public static Bitmap rotateCropScaleImage(ContentResolver cr, String imageId,
        int cropX, int cropY, int cropW, int cropH, int rotation,
        int scaleTargetWidth, int scaleTargetHeight, boolean maintainScaleAspectRatio)
            throws IOException, IllegalArgumentException
    {
        String imagePath = getImagePath(cr, imageId);
        Bitmap bm = null;
        boolean cropFlag = false;

        BitmapFactory.Options opts = PictureUtility.getImageBounds(imagePath);
        int downSampleSize = 1;
        // Estimated decoded size at 2 bytes per pixel; for example, a 3000x2000 image gives
        // 12,000,000 bytes.
        int totalSize = opts.outHeight*opts.outWidth*2;

        if (cropX == 0 && cropY == 0 && cropW == 0 && cropH == 0)
        {
            cropX = 0;
            cropY = 0;
            cropW = opts.outWidth;
            cropH = opts.outHeight;
        }
        else
        {
            cropFlag = true;
            int diff = 0;

            // A rectangle that starts left of or above the image is shortened by the overhang, so
            // cropX -10 with cropW 100 becomes cropX 0 and cropW 90. The next two checks cut the
            // width and height back to the image's right and bottom edges.
            if (cropX  < 0)
            {
                diff = 0;
                diff = diff - cropX;
                cropX  = 0;
                cropW -= diff;
            }
            if (cropY < 0)
            {
                diff = 0;
                diff =  diff- cropY;
                cropY  = 0;
                cropH -= diff;
            }
            if ((cropX + cropW) > opts.outWidth)
            {
                cropW = opts.outWidth - cropX;
            }
            if ((cropY + cropH) > opts.outHeight)
            {
                cropH = opts.outHeight - cropY;
            }
        }

        // Halves the resolution until the estimate fits. For example, 12,000,000 becomes 3,000,000
        // after one pass, so downSampleSize is 2 and the crop rectangle is halved to match the
        // smaller decoded bitmap.
        while (totalSize > PICTURE_SIZE_LIMIT)
        {
            downSampleSize *= 2;
            cropX /=2;
            cropY /=2;
            cropW /=2;
            cropH /=2;
            totalSize /= 4;
        }

        try 
	{
            mLock.lock();
            bm = getBitmap(imagePath, downSampleSize);

            Matrix matrix = null;

            if (rotation != 0)
            {
                if (matrix == null)
                {
                    matrix = new Matrix();
                }
                matrix.preRotate(rotation);
                // A 90- or 270-degree turn exchanges width and height. The targets are swapped so
                // they are compared against the unrotated crop, and after rotation the output
                // matches the requested width and height.
                if (rotation != 0 && rotation%180 != 0)
                {
                    int tmp = scaleTargetWidth;
                    scaleTargetWidth = scaleTargetHeight;
                    scaleTargetHeight = tmp;
                }
            }

            // The scale factors compare each target to the cropped size, or to the whole decoded
            // bitmap when no crop was asked for. When the aspect ratio is kept, the smaller factor
            // wins: a 400x300 crop aimed at 200x200 gives 0.5 and 0.667, so the scale is 0.5 and
            // the result is 200x150.
            if (scaleTargetWidth > 0 || scaleTargetHeight > 0)
            {
                float originalSizeX = cropFlag?cropW:bm.getWidth();
                float originalSizeY = cropFlag?cropH:bm.getHeight();
                float targetX = (float) scaleTargetWidth;
                float targetY = (float) scaleTargetHeight;

                float scaleWidth = targetX / originalSizeX;
                float scaleHeight = targetY / originalSizeY;

                if (matrix == null)
                {
                    matrix = new Matrix();
                }

                if (maintainScaleAspectRatio)
                {
                    float scale =((scaleWidth > scaleHeight)?scaleHeight:scaleWidth);
                    matrix.postScale(scale, scale);
                }
                else
                {
                    // preScale puts the scaling before the rotation in the matrix, so each factor
                    // applies to the matching axis of the unrotated crop.
                    matrix.preScale(scaleWidth, scaleHeight);
                }
            }
            if (matrix != null)
            {
                // Crops the rectangle and applies the matrix with filtering in one step. Without
                // rotation or scaling, a plain crop is taken below.
                bm = Bitmap.createBitmap(bm, cropX, cropY, cropW, cropH, matrix, true);
            }
            else
            {
                bm = Bitmap.createBitmap(bm, cropX, cropY, cropW, cropH);
            }

            System.gc();
        }
        finally
        {
            mLock.unlock();
        }

        return bm;
    } // end of method rotateCropScaleImage


    /**
     * Copies is to os until the end of the stream. It flushes the servlet response after every
     * chunk, so data is sent as it is read rather than held back. At the end it closes os but not
     * is.
     */
    public static void copy(InputStream is, OutputStream os, HttpServletResponse response)
        throws IOException
    {
        byte [] buffer = null;
        int sumByteRead = 0;

        synchronized (PictureUtility.class)
        {
            if (mBufferCache == null)
            {
                mBufferCache = new Cache <byte[]>();
                for(int i = 0; i < MAX_BUFFER_CNT; ++i)
                {
                    mBufferCache.addCacheEntry(new byte[DEFAULT_BUFFER_SIZE]);
                }
            }
        }

        try 
        {
            // Borrows one pooled buffer, which the finally block releases even if a read or write
            // throws.
            buffer = mBufferCache.getEntry();

            while (true)
            {
                // read bytes from stream, and store them in buffer
                int byteCount = is.read(buffer);

                // Break when the end of the stream is reached
                if (byteCount < 0)
                {
                    break;
                }
                sumByteRead += byteCount;
                // Write bytes from buffer to an output stream
                os.write(buffer, 0, byteCount);
                response.flushBuffer();
            }

            os.flush();
            os.close();
        }
         finally
        {
            mBufferCache.releaseEntry(buffer);
        }
    }


    /**
     * Runs the same copy loop without flushing a response after each chunk. It closes os at the
     * end but leaves is open.
     */
    public static void copy(InputStream is, OutputStream os) throws IOException
    {
        byte [] buffer = null;
        int sumByteRead = 0;

        synchronized (PictureUtility.class)
        {
            if(mBufferCache == null)
            {
                mBufferCache = new Cache <byte[]>();
                for(int i = 0; i < MAX_BUFFER_CNT; ++i)
                {
                    mBufferCache.addCacheEntry(new byte[DEFAULT_BUFFER_SIZE]);
                }
            }
        }

        try
        {
            buffer = mBufferCache.getEntry();

            while (true)
            {
                // read bytes from stream, and store them in buffer

                int byteCount = is.read(buffer);

                // Break when the end of the stream is reached
                if (byteCount < 0)
                {
                    break;
                }
                sumByteRead += byteCount;
                // Write bytes from buffer to an output stream

                os.write(buffer, 0, byteCount);

            }
            os.flush();
            os.close();
        }
        finally
        {
            mBufferCache.releaseEntry(buffer);
        }
    }


    /**
     * Copies exactly len bytes, asking for at most one buffer or the remaining byte count per
     * read. Throws IOException if the input ends early. out is neither flushed nor closed here.
     */
    public static void copy (InputStream in, OutputStream out, long len)
        throws IOException
    {
        byte [] buffer = null;

        synchronized (PictureUtility.class)
        {
            if(mBufferCache == null)
            {
                mBufferCache = new Cache <byte[]>();
                for(int i = 0; i < MAX_BUFFER_CNT; ++i)
                {
                    mBufferCache.addCacheEntry(new byte[DEFAULT_BUFFER_SIZE]);
                }
            }
        }

        long tot = 0;
        long maxread = DEFAULT_BUFFER_SIZE;
        if (len < maxread)
        {
            maxread = len;
        }
        try
        {
            buffer = mBufferCache.getEntry();

            while (tot < len)
            {
                int br = in.read(buffer, 0, (int)maxread);
                if (br == -1)
                {
                    Log.w(TAG, "copyStream: End of stream reached before done copying!");
                    throw new IOException("End of stream reached before done copying");
                }

                tot += br;
                out.write(buffer, 0, br);

                // Shrinks the final request so no byte past len is consumed; for len 20000 the
                // reads ask for 8192, 8192 and then 3616 bytes.
                if (len - tot > maxread)
                {
                    maxread = DEFAULT_BUFFER_SIZE;
                }
                else
                {
                    maxread = len - tot;
                }
            }
        }
        catch (IOException ioe)
        {
            Log.e(TAG, "copyStream exception: " + ioe.toString()); 
            throw ioe;
        }
        finally
        {
            mBufferCache.releaseEntry(buffer);
        }

        return;
    }


    /**
     * Reuses the Options from a bounds-only pass, sets inSampleSize to downSampleSize, and opens
     * the file again for the full pixel decode.
     */
    private static Bitmap getBitmap (String imagePath, int downSampleSize)
        throws IOException
    {
        Bitmap bm = null;

        BitmapFactory.Options opts = PictureUtility.getImageBounds(imagePath);
        opts.inSampleSize = downSampleSize;
        FileInputStream fis = new FileInputStream(imagePath);

        if (fis == null)
        {
            Log.e(TAG,"No inputStream from file");
            throw new FileNotFoundException();
        }
        opts.inJustDecodeBounds = false;
        bm = BitmapFactory.decodeStream(fis, null, opts);
        fis.close();

        return bm;
    }


    /**
     * Reads only the image header (inJustDecodeBounds), so outWidth and outHeight are filled
     * without allocating pixels. A missing file surfaces as a FileNotFoundException from the
     * FileInputStream constructor.
     */
    private static BitmapFactory.Options getImageBounds(String imagePath)
        throws IOException
    {
        FileInputStream fis = new FileInputStream(imagePath);

        if (fis == null)
        {
            Log.e(TAG, "No inputStream from file");
            throw new FileNotFoundException();
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(fis,null, opts);
        fis.close();
        return opts;
    }


    /**
     * Produces a targetDim x targetDim thumbnail. It decodes with the same down-sampling budget,
     * cuts the largest centered square and scales it uniformly. For an 800x600 bitmap, the square
     * is 600x600 starting at x 100, and a targetDim of 150 scales it by 0.25 to 150x150.
     */
    public static Bitmap scaleAndCenterCropImage(ContentResolver content, String ImageId,
                                                                                    int targetDim, boolean maintainAspectRation)
        throws FileNotFoundException, IOException
    {
        Bitmap bm = null;
        int downSampleSize = 1;

        String imagePath = getImagePath(content, ImageId);

        BitmapFactory.Options opts = PictureUtility.getImageBounds(imagePath);
        int height= opts.outHeight;
        int width= opts.outWidth;

        int totalSize = height*width*2;

        while (totalSize > PICTURE_SIZE_LIMIT)
        {
            downSampleSize *= 2;
            totalSize /= 4;
        }

        bm = getBitmap(imagePath,downSampleSize);

        int rHeight = bm.getHeight();
        int rWidth = bm.getWidth();

        float scaleWidth = ((float) targetDim) / rWidth;
        float scaleHeight = ((float) targetDim) / rHeight;

        Matrix matrix = new Matrix();
        float scale;
        Bitmap resizedBitmap;
        if (rWidth > rHeight)
        {
            scale = scaleHeight;
            matrix.postScale(scale, scale);
            resizedBitmap = Bitmap.createBitmap(bm, (rWidth - rHeight)/2, 0, rHeight, rHeight, matrix,
                    true);
        }
        else
        {
            scale = scaleWidth;
            matrix.postScale(scale, scale);
            resizedBitmap = Bitmap.createBitmap(bm, 0, (rHeight - rWidth)/2, rWidth, rWidth, matrix,
                    true);
        }

        System.gc();
        return resizedBitmap;
    }


    /**
     * Looks up the file path (the DATA column) of an external-storage image by its _ID, which is
     * passed as a bound argument. Returns null when no row matches or the provider returns no
     * cursor.
     */
    public static String getImagePath(ContentResolver cr, String imageId)
    {
        Cursor c = null;
        String imagePath = null;

        StringBuilder where = new StringBuilder(128);
        where.append(android.provider.BaseColumns._ID).append("=?");

        try
        {
            c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA},
                    where.toString(), new String[]{String.valueOf(imageId)}, null);
  
            if (c != null && c.moveToFirst())
            {
                imagePath = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
            }
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
        return imagePath;
    }
}
