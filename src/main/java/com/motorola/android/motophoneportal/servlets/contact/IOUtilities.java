package com.motorola.android.motophoneportal.servlets.contact;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers for the contact servlet: quiet closing and plain copying.
 */
public final class IOUtilities
{
    private IOUtilities()
    {
    }

    /**
     * Closes the stream if there is one, ignoring a failure to close.
     */
    public static void closeStream(Closeable stream)
    {
        if (stream != null)
        {
            try
            {
                stream.close();
            }
            catch (IOException e)
            {
                // nothing left to do with it
            }
        }
    }

    /**
     * Copies until end of stream; neither stream is closed.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) >= 0)
        {
            out.write(buf, 0, n);
        }
        out.flush();
    }
}
