package com.motorola.android.motophoneportal.handlers;

import com.motorola.android.motophoneportal.webserver.ChunkedOutputStream;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

/**
 * 
 * An OutputStream that writes through a ChunkedOutputStream. It is a ServletOutputStream, so the
 * servlets' classes that ServletAdapter hands a response to can write to it too.
 *
 */
public class HandlerOutputStream extends ServletOutputStream {

	private ChunkedOutputStream mCOS = null;
	
	public HandlerOutputStream(OutputStream os) {
		mCOS = new ChunkedOutputStream(os);
	}
	
	@Override
	public void write(int oneByte) throws IOException {
		mCOS.write(oneByte);
	}
	
	@Override
	public void write(byte[] b) throws IOException {
		mCOS.write(b);
	}
	
	@Override
	public void write(byte[] b, int offset, int len) throws IOException {
		mCOS.write(b, offset, len);
	}
	
	@Override
	public void flush() throws IOException {
		mCOS.flush();
	}
	
	@Override
	public void close() throws IOException{
		mCOS.close();
	}
}
