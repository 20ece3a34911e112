package com.motorola.android.motophoneportal.utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility calss used for copying bytes from one stream to another.
 *
 */
public class Streams
{
    final private static String TAG = "Streams";
    final private static int DEFAULT_BUFFER_SIZE = 8192; // 8k
    final private static int MAX_BUFFER_CNT = 10;
    /**
     * This pool is created on first use and is separate from the buffer pool in RespUtils.
     */
    private static Cache<byte[]> mBufferCache = null;

    /*
     * Copy bytes from the input stream to the output stream, then flush and
     * close the output stream before returning. Note that this uses a buffercache
     * to lessen the need to create monster arrays. This buffer cache only contains
     * DEFAULT_BUFFER_SIZE arrays and will only store MAX_BUFFER_CNT buffers.
     */
    public static void copy(InputStream oldStream, OutputStream os) throws IOException
    {
        int totalBytes = 0;

        byte[] buf = null;

        if (mBufferCache == null)
        {
            mBufferCache = new Cache<byte[]>();
            for (int i=0; i<MAX_BUFFER_CNT; i++)
                mBufferCache.addCacheEntry(new byte[DEFAULT_BUFFER_SIZE]);
        }

        try
        {
            // getEntry blocks while all ten buffers are checked out by other copies.
            buf = mBufferCache.getEntry();
            int bytesRead = 0;
            
            while ( (bytesRead = oldStream.read(buf)) >=0)
            {
                os.write(buf, 0, bytesRead);
                totalBytes+=bytesRead;
            }

            os.flush();
            os.close();
        }
        finally
        {
            // Success or failure we don't need this anymore...
            mBufferCache.releaseEntry(buf);
        }
    }
    
    /**
     * Copy the given number of bytes from the input stream to the output.
     * Fails if the stream ends before that many bytes were read.
     * Make use of buffer cache defined above.
     * 
     * @param in
     *            The input stream connected to the data source
     * @param out
     *            The output stream connected to the output
     * @param len
     *            The number of bytes you wish to copy.
     * 
     * @throws IOException
     */
    public static void copy (InputStream in, OutputStream out, long len)
        throws IOException
    {
        long maxread;
        long tot = 0;

        if (len > DEFAULT_BUFFER_SIZE)
        {
            maxread = DEFAULT_BUFFER_SIZE;
        }
        else
        {
            maxread = len;
        }

        byte[] buffer = null;

        if (mBufferCache == null)
        {
            mBufferCache = new Cache<byte[]>();
            for (int i=0; i<MAX_BUFFER_CNT; i++)
                mBufferCache.addCacheEntry(new byte[DEFAULT_BUFFER_SIZE]);
        }

        try
        {
            buffer = mBufferCache.getEntry();

            while (tot < len)
            {
                // The cast is exact because maxread never exceeds 8192. A short read is allowed
                // and only lowers the next request.
                int br = in.read (buffer, 0, (int)maxread);
                
                if (br == -1)
                {
                    Log.w (TAG, "copyStream: End of stream reached before done copying!");
                    throw new IOException ("End of stream reached before done copying");
                }
                
                tot += br;
                out.write (buffer, 0, br);
                
                if ((len - tot) > DEFAULT_BUFFER_SIZE)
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
            // The exception is logged and then rethrown, so callers still see it.
            Log.e (TAG, "copyStream exception: " + ioe.toString ());
            throw ioe;
        }
        finally
        {
            // Success or failure we don't need this anymore...
            mBufferCache.releaseEntry(buffer);
        }
    }
}
