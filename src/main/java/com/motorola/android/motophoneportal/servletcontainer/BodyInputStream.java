package com.motorola.android.motophoneportal.servletcontainer;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

/**
 * This class wraps the InputStream of the incoming HTTP request.
 */
public class BodyInputStream extends ServletInputStream {

    /** The inner InputStream passed to the constructor */
    private InputStream mDIS = null;

    /**
     * Construct a new BodyInputStream object.
     *
     * <p>This class is a thin wrapper around the
     * InputStream passed to this constructor.
     *
     * @param dis InputStream to be used to retrieve data.
     */
    public BodyInputStream(InputStream dis) {
        mDIS = dis;
    }

    /**
     * Read a single byte of data from the InputStream.
     *
     * @return The byte read from the InputStream.
     * @throws IOException I/O exception if there is an error reading the InputStream.
     */
    public int read() throws IOException {
        return mDIS.read();
    }
}
