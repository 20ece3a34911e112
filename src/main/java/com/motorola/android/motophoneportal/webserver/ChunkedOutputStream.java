package com.motorola.android.motophoneportal.webserver;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps a stream in HTTP/1.1 chunked transfer coding. Every write call becomes exactly one chunk:
 * hex length, CRLF, data, CRLF.
 */
public class ChunkedOutputStream extends FilterOutputStream
{
    private static final String TAG = "ChunkedOutputStream";

    public static final byte[] CHUNK_SEP = { (byte) '\r', (byte) '\n' };
    public static final byte[] CHUNK_TERMINATOR = { (byte) '0', (byte) '\r',
            (byte) '\n', (byte) '\r', (byte) '\n' };

    private boolean mTerminated = false;

    public ChunkedOutputStream(OutputStream out)
    {
        super(out);
    }

    @Override
    public void write(int b) throws IOException
    {
        // A single byte is always a chunk of length "1".
        String st = String.format("%X", Integer.valueOf(1));
        out.write(st.getBytes());
        out.write(CHUNK_SEP);
        out.write(b);
        out.write(CHUNK_SEP);
    }

    @Override
    public void write(byte[] b) throws IOException
    {
        // The length is upper-case hex without padding. For example, 300 bytes gives the chunk
        // header "12C".
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int offset, int len) throws IOException
    {
        // Only len bytes are framed, so the size line must use len, not b.length. A zero-length
        // chunk would end the body, so an empty write sends nothing.
        if (len == 0)
        {
            return;
        }
        String st = String.format("%X", Integer.valueOf(len));
        out.write(st.getBytes());
        out.write(CHUNK_SEP);
        out.write(b, offset, len);
        out.write(CHUNK_SEP);
    }

    @Override
    public void close() throws IOException
    {
        // Ends the body with the zero-length last chunk and an empty trailer, once. The wrapped
        // stream is flushed but left open.
        if (!mTerminated)
        {
            out.write(CHUNK_TERMINATOR);
            mTerminated = true;
        }
        out.flush();
    }
}
