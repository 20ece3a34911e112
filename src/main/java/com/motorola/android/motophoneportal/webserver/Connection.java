/*
 * Serves one client socket as a series of HTTP requests, or a single Flash policy request, on a
 * worker thread. init attaches the socket and must run before run. run then loops: it clears the
 * request/response Transaction pair, reads the header block into the request, parses and
 * authorizes it, and passes it to the first response handler that accepts it. The loop ends and
 * the socket closes when the response is not keep-alive or a read, parse or handler step fails,
 * and the connection then removes itself from its SocketServer. Header reads borrow a byte buffer
 * from a cache shared by all connections.
 */
package com.motorola.android.motophoneportal.webserver;

import com.motorola.android.motophoneportal.androidui.R;
import com.motorola.android.motophoneportal.servletcontainer.ServletResponseHandler;
import com.motorola.android.motophoneportal.utility.Cache;
import com.motorola.android.motophoneportal.utility.Log;
import com.motorola.android.motophoneportal.webserver.flash.FlashResponseHandler;
import com.motorola.android.motophoneportal.webserver.webdav.WebDAVResponseHandler;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.Socket;
import java.text.ParseException;

import javax.net.ssl.SSLSocket;

public class Connection implements Runnable
{
    static final String TAG = "Connection";

    /**
     * The four bytes CR LF CR LF packed into one int, compared against a rolling window of the
     * last four bytes scanned.
     */
    private static final int HEADER_MARKER = 0x0D0A0D0A; // CR/LF CR/LF

    // null-terminated flash policy request
    private static final byte[] FLASH_POLICY_REQUEST = {
            '<', 'p', 'o', 'l', 'i', 'c', 'y', '-', 'f', 'i', 'l', 'e', '-',
            'r', 'e', 'q', 'u', 'e', 's', 't', '/', '>', 0 };

    /**
     * Static, so one cache serves every Connection; only the first constructor fills it.
     */
    private static Cache<byte[]> mBufferCache = null;

    Socket client = null;
    private PushbackInputStream pis = null;
    private DataOutputStream dos = null;

    private IResponseHandler[] mResponseHandlers = null;
    private boolean mSSL = false;

    private SocketServer mSocketServer = null;

    /**
     * One pair per Connection, reused for every request on the socket and cleared at the start of
     * each loop pass.
     */
    private final Transaction mRequest = new Transaction();
    private final Transaction mResponse = new Transaction();

    private int mMaxConnections = 0;

    public Connection(final int maxcon)
    {
        mMaxConnections = maxcon;

        createResponseHandlers();

        // Links the pair so handlers reach the response through req.getResponse().
        mRequest.setResponse(mResponse);

        // Only the first Connection built fills the cache, with one buffer per allowed connection,
        // so maxcon of later instances does not change its size.
        if (mBufferCache == null)
        {
            mBufferCache = new Cache<byte[]>();

            for (int i = 0; i < mMaxConnections; i++)
            {
                mBufferCache.addCacheEntry(new byte[Server.mDefaultBufferSize]);
            }
        }
    }

    public void init(final Socket clientSocket, SocketServer srv, boolean ssl,
            int inactiveTimeout)
    {
        client = clientSocket;
        mSocketServer = srv;
        mSSL = ssl;

        try
        {
            // The pushback capacity equals the read buffer size, so any bytes read past the header
            // end, at most one buffer's worth, can be unread.
            pis = new PushbackInputStream(client.getInputStream(),
                    Server.mDefaultBufferSize);
            dos = new DataOutputStream(client.getOutputStream());

            mRequest.setInputStream(pis);
            mResponse.setDataOutputStream(dos);

            // A secure socket's handshake session is stored on the request; a plain socket records
            // null.
            if (mSSL)
            {
                SSLSocket soc = (SSLSocket) client;
                mRequest.setSSLSession(soc.getSession());
            }
            else
            {
                mRequest.setSSLSession(null);
            }

            // A read now blocks at most inactiveTimeout ms; an expired read throws
            // SocketTimeoutException, an IOException, which run turns into a closed connection.
            client.setSoTimeout(inactiveTimeout);
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.toString());
            try
            {
                client.close();
            }
            catch (Exception e)
            {
                Log.e(TAG, e.toString());
            }
        }
    }

    @Override
    public void run()
    {
        // Once good is false it is never reset, but a failure always ends the loop in the same
        // pass.
        boolean done = false;
        boolean good = true;
        int authorization = 0;

        while (!done)
        {
            // Clearing both transactions drops the previous request's state before the next
            // request on a keep-alive socket.
            mResponse.clear();
            mRequest.clear();

            try
            {
                // Blocking I/O - will not return until --->
                // A) Handled headers, rest of request still available for
                // reading
                // B) 'Connection: Close" header
                // C) An error occurs or client goes away

                readRequestAndHeaders(mRequest);

                // At this point, we have header info in mRequest

                if (!mRequest.flashRequestPolicy())
                {
                    // A Flash policy request has no HTTP header to parse, so parsing and the
                    // security check run only for ordinary requests.
                    Parser.parseRequest(mRequest);

                    // A handler runs only when this result equals SecurityManager.AUTHORIZED.
                    authorization = Server.SMProcessRequest(mRequest);
                }
            }
            catch (ParseException pe)
            {
                Log.e(TAG, "Request parse failure: " + pe.getMessage());
                // A malformed request or a read failure, including end of stream and timeout, ends
                // the connection with nothing sent.
                mResponse.setKeepAlive(false);
                good = false;
            }
            catch (IOException e)
            {
                mResponse.setKeepAlive(false);
                good = false;
            }

            if (good && authorization == SecurityManager.AUTHORIZED)
            {
                int idx = 0;
                boolean handlerFound = false;

                // Handlers are tried in array order and the first whose canHandleRequest returns
                // true wins.
                while (!handlerFound && idx < mResponseHandlers.length)
                {
                    if (mResponseHandlers[idx].canHandleRequest(mRequest))
                    {
                        handlerFound = true;
                    }
                    else
                    {
                        idx++;
                    }
                }

                if (handlerFound)
                {
                    try
                    {
                        mResponseHandlers[idx].handleRequest(mRequest);
                    }
                    catch (UnsupportedOperationException e)
                    {
                        Log.e(TAG, "Exception during processing: "
                                + e.toString());
                        // An UnsupportedOperationException from the handler becomes a 405 response
                        // and the connection closes.
                        good = false;
                    }

                    if (!good)
                    {
                        try
                        {
                            IResponseHandler.sendError(mResponse,
                                    HttpCode.METHOD_NOT_ALLOWED);
                        }
                        catch (IOException e)
                        {
                            Log.e(TAG, "Unabled to send response!");
                        }
                        mResponse.setKeepAlive(false);
                    }
                }
                else
                {
                    // No handler accepted the request: a 400 is sent and the connection closes.
                    Log.e(TAG, "Unknown reqeust, no handler");

                    try
                    {
                        IResponseHandler.sendError(mResponse,
                                HttpCode.BAD_REQUEST);
                    }
                    catch (IOException e)
                    {
                        Log.e(TAG, "Unabled to send response!");
                    }
                    mResponse.setKeepAlive(false);
                    good = false;
                }
            }

            // Keep-alive can be switched off by a handler, for example through the Connection
            // header logic, or by any failure above.
            if (!mResponse.getKeepAlive() || !good)
            {
                // Connection:close, error or client disconnect - we're finished
                // here, kill the connection
                try
                {
                    if (pis != null)
                    {
                        pis.close();
                        pis = null;
                    }

                    if (dos != null)
                    {
                        dos.close();
                        dos = null;
                    }

                    if (client != null)
                    {
                        client.close();
                    }
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Exception during close: " + e.getMessage());
                }
                done = true;
            }
        }

        // Runs once after the loop, so the server drops this connection only after its socket is
        // closed.
        mSocketServer.removeConnection(this);

        client = null;
    }

    /**
     * Servlet and default handlers are always present; WebDAV and Flash are added by property.
     * With both enabled size is 4 and the order is Flash, Servlet, WebDAV, Default; with only
     * Flash it is Flash, Servlet, Default.
     */
    private void createResponseHandlers()
    {
        boolean ewd = ServerProperties
                .getPropertyAsBool(R.string.ENABLE_WEBDAV);
        boolean efp = ServerProperties
                .getPropertyAsBool(R.string.ENABLE_FLASH_POLICY);

        int size = 2;
        if (ewd)
        {
            size += 1;
        }
        if (efp)
        {
            size += 1;
        }

        mResponseHandlers = new IResponseHandler[size];

        int index = 0;

        IResponseHandler[] handlers = mResponseHandlers;

        // processing order: flash, servlet, WebDAV, then default
        if (efp)
        {
            handlers[index++] = new FlashResponseHandler();
        }

        handlers[index++] = new ServletResponseHandler();

        if (ewd)
        {
            handlers[index++] = new WebDAVResponseHandler();
        }

        handlers[index++] = new DefaultResponseHandler();

        // Each Connection has its own handler instances, and init runs once for each.
        for (int i = 0; i < size; i++)
        {
            mResponseHandlers[i].init();
        }
    }

    /**
     * Reads until CR LF CR LF is seen; the header bytes, blank line included, become the request's
     * header array and any bytes past them are pushed back. End of stream before the marker throws
     * IOException.
     */
    private void readRequestAndHeaders(Transaction req) throws IOException
    {
        boolean found = false;
        boolean good = true;
        int check = 0;

        PushbackInputStream pis = req.getInputStream();

        int offset = 0;
        int bytesRead = 0;
        boolean firstTime = true;

        // The borrowed buffer goes back to the cache in the finally block even if a read throws.
        byte[] buffer = mBufferCache.getEntry();

        try
        {
            // The loop stops at end of stream, when the buffer is full, or once the marker or a
            // Flash policy request is found.
            while (bytesRead != -1
                    && (Server.mDefaultBufferSize - offset) > 0 && !found)
            {
                bytesRead = pis.read(buffer, offset,
                        (Server.mDefaultBufferSize - offset));

                // The Flash check runs only on the first read, since such a request must be the
                // first bytes on the connection.
                if (firstTime)
                {
                    // possible flash policy request
                    for (int i = 0; i < FLASH_POLICY_REQUEST.length && good; i++)
                    {
                        if (buffer[i] == FLASH_POLICY_REQUEST[i])
                        {
                            good = true;
                        }
                        else
                        {
                            good = false;
                        }
                    }

                    if (good)
                    {
                        // valid flash policy request
                        req.setFlashRequestPolicy(true);
                        found = true;
                    }
                    firstTime = false;
                }

                if (bytesRead != -1 && !req.flashRequestPolicy())
                {
                    offset += bytesRead;
                    // Look for the HEADER_END marker
                    for (int i = 0; i < offset && !found; i++)
                    {
                        // Each byte is shifted in and older bytes fall off the top of the int;
                        // after '\r','\n','\r','\n' the value equals HEADER_MARKER.
                        check = (check << 8) | buffer[i];

                        if (check == HEADER_MARKER)
                        {
                            found = true;
                            // For "GET / HTTP/1.1\r\nHost: x\r\n\r\n" (27 bytes) the marker
                            // completes at i = 26, so ksize is 27; if that read returned 40 bytes,
                            // psize is 13.
                            int ksize = i + 1;
                            int psize = offset - i - 1; // # of leftover bytes
                                                        // (should be 0)

                            // Copy the header into it's own byte array and
                            // assign it to the 'req' object
                            if (ksize > 0)
                            {
                                byte[] headerArray = new byte[ksize];

                                System.arraycopy(buffer, 0, headerArray, 0,
                                        ksize);

                                req.setRequestHeaderArray(headerArray);
                            }

                            // Unread the rest of the buffer (this is not
                            // expected to happen)
                            if (psize > 0)
                            {
                                // Bytes past the header, such as the start of a body, go back to
                                // the stream so a handler can read them.
                                pis.unread(buffer, i + 1, psize);
                            }
                        }
                    }
                }
            }
        }
        finally
        {
            mBufferCache.releaseEntry(buffer);
        }

        // Didn't find the end of header marker
        if (bytesRead == -1 && !found)
        {
            // Only a stream that ended after sending some bytes is logged; a client that closes an
            // idle connection ends quietly.
            if (offset > 0)
            {
                Log.e(TAG,
                        "Failed to locate end of HEADER marker in read data!");
            }

            throw new IOException();
        }
    }
}
