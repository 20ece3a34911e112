/*
 * Adapts a webserver Transaction to the handler response interface. Headers are written to the
 * transaction as they are set. The first call to getWriter, getOutputStream or flushBuffer
 * switches to chunked transfer encoding, sends the status and headers, and marks the response
 * committed. Body bytes then go through one HandlerOutputStream over the transaction's data
 * stream, and a writer and a raw stream cannot both be taken. init resets this per-request state
 * because ResponseHandler reuses these objects from a pool.
 */
package com.motorola.android.motophoneportal.handlermanager;

import com.motorola.android.motophoneportal.handlers.HandlerOutputStream;
import com.motorola.android.motophoneportal.handlers.HandlerResponse;
import com.motorola.android.motophoneportal.utility.Log;
import com.motorola.android.motophoneportal.webserver.HttpCode;
import com.motorola.android.motophoneportal.webserver.IResponseHandler;
import com.motorola.android.motophoneportal.webserver.Server;
import com.motorola.android.motophoneportal.webserver.Transaction;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.http.Cookie;

public class HandlerResponseImpl implements HandlerResponse {
	static final String TAG = "HttpResponse";

	Transaction mResponse = null;
	HandlerOutputStream mBos = null;
	PrintWriter mPW = null;
	boolean mIsCommitted = false;
	public HandlerResponseImpl() {
	}

	public void init(Transaction trns) {
		mResponse = trns;
		mBos = null;
		mPW = null;
		mIsCommitted = false;
	}

	public boolean isCommitted() {
		return mIsCommitted;
	}

	public void addCookie(Cookie cookie) {
		// Cookies are ignored
	}

	public void addDateHeader(String name, long date) {
		Date d = new Date(date);
		mResponse.addHeader(name, Server.getTimeString(d));
	}

	public void addHeader(String name, String value) {
		mResponse.addHeader(name, value);
	}

	public void addIntHeader(String name, int value) {
		mResponse.addHeader(name, String.valueOf(value));		
	}

	public boolean containsHeader(String name) {		
		return mResponse.getHeaders().hasHeader(name);
	}

	public void sendError(int statusCode) throws IOException {
		HttpCode code = HttpCode.code(statusCode);

		// When HttpCode.code cannot map the status it yields null; then nothing is sent and no
		// exception is thrown.
		if (code != null) {				
			IResponseHandler.sendError(mResponse, code);
		}
	}

	public void sendError(int statusCode, String message) throws IOException {
		HttpCode code = HttpCode.code(statusCode);

		if (code != null) {				
			IResponseHandler.sendError(mResponse, code, message);
		}
	}
	
	public void sendRedirect(String location) throws IOException {		
		// Redirects always use TEMPORARY_REDIRECT.
		IResponseHandler.sendRedirect(mResponse, location, HttpCode.TEMPORARY_REDIRECT);
	}

	public void setDateHeader(String name, long date) {
		Date d = new Date(date);
		
		// The set methods remove any existing header of that name before adding, which leaves
		// exactly one value; the add methods append another value instead.
		if (mResponse.getHeaders().hasHeader(name)) {
			mResponse.getHeaders().removeHeader(name);
		}
		
		mResponse.addHeader(name, Server.getTimeString(d));
	}

	public void setHeader(String name, String value) {
		if (mResponse.getHeaders().hasHeader(name)) {
			mResponse.getHeaders().removeHeader(name);
		}
		
		mResponse.addHeader(name, value);
	}

	public void setIntHeader(String name, int value) {
		String cl = String.valueOf(value);
		
		if (mResponse.getHeaders().hasHeader(name)) {
			mResponse.getHeaders().removeHeader(name);
		}		
		
		mResponse.addHeader(name, cl);
	}

	public void setStatus(int statusCode) {
		mResponse.setHttpStatusCode(HttpCode.code(statusCode));
	}

	public void flushBuffer() throws IOException {
		Log.v(TAG, "flushBuffer");
		
		if (mPW != null) {
			mPW.flush();
		}

		// Only the first commit sends the response through sendResponseStatic; later calls just
		// flush the writer, if there is one.
		if (!mIsCommitted)
		{
			mResponse.setTransferEncoding(true);			
			setHeader("TRANSFER-ENCODING", "chunked");
			mResponse.setChunkTerminate(false);
			IResponseHandler.sendResponseStatic(mResponse);
			mIsCommitted = true;
		}	
	}

	public HandlerOutputStream getOutputStream() throws IOException {
		if (mPW != null) {
			// Repeated calls return the same stream; once getWriter has been used, this call fails
			// instead.
			throw new IOException("Writer all ready in use");
		}

		if (mBos == null) {
			if (!mIsCommitted) {
				mResponse.setTransferEncoding(true);
				setHeader("TRANSFER-ENCODING", "chunked");
				mResponse.setChunkTerminate(false);
				IResponseHandler.sendHeadersStatic(mResponse);
				mIsCommitted = true;
			}
			mBos = new HandlerOutputStream(mResponse.getDataOutputStream());
		}

		return mBos;
	}

	public PrintWriter getWriter() throws IOException {
		if (mPW == null) {
			// A non-null mBos here means getOutputStream was called, since getWriter assigns mBos
			// only together with mPW.
			if (mBos != null) {
				throw new IOException("Output stream all ready in use");
			}

			if (!mIsCommitted)
			{
				mResponse.setTransferEncoding(true);
				setHeader("TRANSFER-ENCODING", "chunked");
				mResponse.setChunkTerminate(false);
				IResponseHandler.sendHeadersStatic(mResponse);
				mIsCommitted = true;
			}

			// The writer wraps its own HandlerOutputStream, kept in mBos, so flushing the writer
			// also flushes its text into the transaction's data stream.
			mBos = new HandlerOutputStream(mResponse.getDataOutputStream());
			mPW = new PrintWriter(mBos);
		}

		return mPW;
	}

	public void setContentLength(int length) {
		String cl = String.valueOf(length);
		
		if (mResponse.getHeaders().hasHeader("CONTENT-LENGTH")) {
			mResponse.getHeaders().removeHeader("CONTENT-LENGTH");
		}		
		
		mResponse.addHeader("CONTENT-LENGTH", cl);
	}

	public void setContentType(String type) {
		if (mResponse.getHeaders().hasHeader("CONTENT-TYPE")) {
			mResponse.getHeaders().removeHeader("CONTENT-TYPE");
		}		
		
		mResponse.addHeader("CONTENT-TYPE", type);		
	}
}
