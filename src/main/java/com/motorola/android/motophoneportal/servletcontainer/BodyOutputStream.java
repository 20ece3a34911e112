package com.motorola.android.motophoneportal.servletcontainer;

import com.motorola.android.motophoneportal.webserver.ChunkedOutputStream;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

/**
 * This class wraps the OutputStream of the outgoing HTTP response.
 *
 * <p>The BodyOutputStream object is created and used by the HttpResponse
 * class, an implementation of the javax.servlet.http.HttpServletResponse interface.
 * @see com.motorola.android.motophoneportal.servletcontainer.HttpResponse
 *
 */
public class BodyOutputStream extends ServletOutputStream {

    /** The output stream to which data will be written */
    private ChunkedOutputStream mCOS = null;

    /**
     * Construct a new BodyOutputStream object.
     *
     * <p>This class is a thin wrapper around a ChunkedOutputStream
     * created over the OutputStream passed to this constructor.
     *
     * @param os The OutputStream using which to construct.
     */
    public BodyOutputStream(OutputStream os) {
        mCOS = new ChunkedOutputStream(os);
    }

    /**
     * Writes one byte to the outer stream.
     *
     * @param oneByte The value to write.
     * @throws IOException If an IO error occurs writing the byte.
     */
    public void write(int oneByte) throws IOException {
        mCOS.write(oneByte);
    }

    /**
     * Writes multiple bytes into the stream from the buffer passed in as the argument to write.
     *
     * @param b An array of bytes to write to the OutputStream.
     * @throws IOException If an IO error occurs writing the bytes.
     */
    public void write(byte[] b) throws IOException {
        mCOS.write(b);
    }

    /**
     * Writes multiple bytes into the stream from the buffer passed in as the first argument,
     * beginning at an offset passed in as the second argument to write.
     *
     * <p>len bytes will be written and will consist of the bytes starting at offset and ending at
     * offset + len.
     *
     * @param b An array of bytes to write to the OutputStream.
     * @param offset The first byte in the array to write to the OutputStream.
     * @param len The number of bytes to write to (starting with the first).
     * @throws IOException If an IO error occurs writing the bytes.
     */
    public void write(byte[] b, int offset, int len) throws IOException {
        mCOS.write(b, offset, len);
    }

    /**
     * Closes the stream.
     *
     * @throws IOException If an I/O error occurs when closing the OutputStream.
     */
    public void close() throws IOException {
        mCOS.close();
    }
}
