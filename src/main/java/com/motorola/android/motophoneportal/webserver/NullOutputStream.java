package com.motorola.android.motophoneportal.webserver;

import java.io.OutputStream;

/**
 * Swallows whatever is written to it, for reading a request body past.
 */
public class NullOutputStream extends OutputStream
{
    @Override
    public void write(int b)
    {
    }

    @Override
    public void write(byte[] b, int off, int len)
    {
    }
}
